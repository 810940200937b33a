// Stand-in for ExoPlayer 2.5 (com.google.android.exoplayer2.upstream.DefaultBandwidthMeter): the data
// sources report their transfers to it; as nothing reads a bandwidth estimate, it keeps none.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {
    }

    @Override
    public void onBytesTransferred(Object source, int bytesTransferred) {
    }

    @Override
    public void onTransferEnd(Object source) {
    }
}
