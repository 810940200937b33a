// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.DefaultTrackSelector): a type only.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {}
}
