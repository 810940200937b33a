// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.ExoPlaybackException).
package com.google.android.exoplayer2;

/** TYPE_SOURCE: the media could not be loaded or read; TYPE_RENDERER: playback of loaded media failed. */
public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    public ExoPlaybackException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }
}
