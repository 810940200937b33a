// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.BandwidthMeter): the type that
// AdaptiveTrackSelection.Factory takes; nothing here reads an estimate from it.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
