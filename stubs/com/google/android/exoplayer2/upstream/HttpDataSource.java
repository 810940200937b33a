// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.HttpDataSource).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    abstract class BaseFactory implements Factory {
        private final RequestProperties defaultRequestProperties = new RequestProperties();

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(defaultRequestProperties);
        }

        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);
    }

    /** Extra request headers; the app sets none, so this is a type only. */
    final class RequestProperties {}

    /**
     * Unlike ExoPlayer's class, this carries no DataSpec or error type, and its constructors take
     * just a message or a cause.
     */
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
