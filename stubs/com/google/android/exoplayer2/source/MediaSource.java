// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.MediaSource): a source loads its
// media and serves it to the platform player that SimpleExoPlayer drives.
package com.google.android.exoplayer2.source;

import android.media.MediaDataSource;

import java.io.IOException;

public interface MediaSource {
    interface Listener {
        /** Called on the loading thread. */
        void onLoadError(IOException error);
    }

    MediaDataSource prepareSource(Listener listener);

    void releaseSource();
}
