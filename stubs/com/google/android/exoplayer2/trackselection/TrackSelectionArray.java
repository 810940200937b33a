// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.TrackSelectionArray): a type only.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public static final TrackSelectionArray EMPTY = new TrackSelectionArray();
}
