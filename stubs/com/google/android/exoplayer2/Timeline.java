// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.Timeline): one window of known duration.
package com.google.android.exoplayer2;

public final class Timeline {
    public final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }
}
