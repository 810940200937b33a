// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.DefaultLoadControl): the 2.5 default
// buffer thresholds (15 s / 30 s to load, 2.5 s to start, 5 s after a rebuffer).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {
    private static final long MIN_BUFFER_US = 15_000_000;
    private static final long MAX_BUFFER_US = 30_000_000;
    private static final long START_BUFFER_US = 2_500_000;
    private static final long REBUFFER_US = 5_000_000;

    /**
     * An empty Allocator that hands out no memory, where ExoPlayer uses a DefaultAllocator.
     */
    private final Allocator allocator = new Allocator() {};
    private boolean loading;

    @Override
    public void onPrepared() {
        loading = false;
    }

    /**
     * Empty here. ExoPlayer's version sets a byte target from the selected tracks, and reaching
     * that target also stops loading in shouldContinueLoading, which this stub decides on buffered
     * time alone.
     */
    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onStopped() {
        loading = false;
    }

    @Override
    public void onReleased() {
        loading = false;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? REBUFFER_US : START_BUFFER_US);
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        loading = bufferedDurationUs < MIN_BUFFER_US || (loading && bufferedDurationUs < MAX_BUFFER_US);
        return loading;
    }
}
