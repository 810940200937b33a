// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.ExtractorMediaSource): a loader
// thread reads the whole stream through the DataSource its factory creates, as the 2.5 loader
// buffers ahead, and the platform player reads from what has arrived.
package com.google.android.exoplayer2.source;

import android.media.MediaDataSource;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private Loader loader;

    /**
     * extractorsFactory is ignored here, whereas 2.5 uses it to find the extractor for the
     * stream's container.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * Hands the bytes straight to the platform player, whereas 2.5's prepareSource takes the
     * player and reports the timeline through its listener.
     */
    @Override
    public MediaDataSource prepareSource(Listener listener) {
        loader = new Loader(dataSourceFactory.createDataSource(), listener);
        new Thread(loader, "ExtractorMediaSource:Loader").start();
        return loader;
    }

    @Override
    public void releaseSource() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private final class Loader extends MediaDataSource implements Runnable {
        private final DataSource dataSource;
        private final Listener listener;
        private byte[] data = new byte[64 * 1024];
        private int loaded;
        private long length = C.LENGTH_UNSET;
        private boolean done;
        private boolean canceled;

        Loader(DataSource dataSource, Listener listener) {
            this.dataSource = dataSource;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                long opened = dataSource.open(new DataSpec(uri, 0));
                synchronized (this) {
                    if (opened != C.LENGTH_UNSET) {
                        length = opened;
                        data = new byte[(int) opened];
                    }
                    notifyAll();
                }
                byte[] chunk = new byte[16 * 1024];
                int read;
                while (!isCanceled() && (read = dataSource.read(chunk, 0, chunk.length)) != -1) {
                    append(chunk, read);
                }
            } catch (IOException e) {
                // Loading stops at the first error here, whereas the 2.5 loader retries a failed
                // load a number of times before the error fails playback.
                if (!isCanceled()) {
                    if (eventHandler != null && eventListener != null) {
                        eventHandler.post(() -> eventListener.onLoadError(e));
                    }
                    listener.onLoadError(e);
                }
            } finally {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                    // The data read so far stays usable.
                }
                synchronized (this) {
                    done = true;
                    length = loaded;
                    notifyAll();
                }
            }
        }

        private synchronized boolean isCanceled() {
            return canceled;
        }

        synchronized void cancel() {
            canceled = true;
            notifyAll();
        }

        private synchronized void append(byte[] chunk, int count) {
            if (loaded + count > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, loaded + count));
            }
            System.arraycopy(chunk, 0, data, loaded, count);
            loaded += count;
            notifyAll();
        }

        private void await() throws IOException {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            while (!done && !canceled && position >= loaded) {
                await();
            }
            if (position >= loaded) {
                return -1;
            }
            int count = (int) Math.min(size, loaded - position);
            System.arraycopy(data, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public synchronized long getSize() throws IOException {
            while (length == C.LENGTH_UNSET && !done && !canceled) {
                await();
            }
            return length;
        }

        @Override
        public void close() {
        }

        /** Names the media by its URI (the platform player's shadow under Robolectric keys media by it). */
        @Override
        public String toString() {
            return uri.toString();
        }
    }
}
