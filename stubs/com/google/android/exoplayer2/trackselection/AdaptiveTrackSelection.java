// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection):
// the platform player adapts on its own, so the factory is a type only.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {}
    }
}
