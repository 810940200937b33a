// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultDataSourceFactory): its
// sources read file URIs themselves and hand every other URI to the base factory's source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this(context, listener, () -> new DefaultHttpDataSource(userAgent, null, listener,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, false, null));
    }

    /**
     * context and listener are ignored here, whereas 2.5 hands the listener to the sources it
     * creates, so their transfers get reported.
     */
    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener, DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(baseDataSourceFactory.createDataSource());
    }

    private static final class DefaultDataSource implements DataSource {
        private final DataSource baseDataSource;
        private RandomAccessFile file;
        private DataSource current;

        DefaultDataSource(DataSource baseDataSource) {
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            // Only file URIs and URIs without a scheme are read here, whereas 2.5 also reads asset
            // and content URIs itself before falling back to the base source.
            if (scheme == null || scheme.equals("file")) {
                file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
                file.seek(dataSpec.position);
                return file.length() - dataSpec.position;
            }
            current = baseDataSource;
            return current.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return file != null ? file.read(buffer, offset, readLength) : current.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            } else if (current != null) {
                current.close();
                current = null;
            }
        }
    }
}
