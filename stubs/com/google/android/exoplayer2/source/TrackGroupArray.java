// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.source.TrackGroupArray): a type only.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();
}
