// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultBandwidthMeter): the
// estimate is the rate of the last finished transfer.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private long startMs;
    private long bytes;
    private long bitrateEstimate = NO_ESTIMATE;

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        startMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        if (elapsedMs > 0) {
            bitrateEstimate = bytes * 8000 / elapsedMs;
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
