// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.TrackSelection): a type only.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {}
}
