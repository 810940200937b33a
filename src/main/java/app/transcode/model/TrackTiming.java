package app.transcode.model;

import app.transcode.timing.TimeMapper;

/**
 * Maps the source range [srcStart, srcEnd] onto the output range [dstStart, dstEnd], given in
 * milliseconds; every method works in microseconds. A dstStart after dstEnd plays the source
 * backwards.
 */
public class TrackTiming implements TimeMapper {
    private final long srcStartUs;
    private final long srcEndUs;
    private final long dstStartUs;
    private final long dstEndUs;

    public TrackTiming(long srcStartMs, long srcEndMs, long dstStartMs, long dstEndMs, int rotation) {
        this.srcStartUs = srcStartMs * 1000;
        this.srcEndUs = srcEndMs * 1000;
        this.dstStartUs = dstStartMs * 1000;
        this.dstEndUs = dstEndMs * 1000;
    }

    @Override
    public double toProgress(long sourceUs) {
        return (double) (sourceUs - srcStartUs) / (srcEndUs - srcStartUs);
    }

    @Override
    public long toOutputTime(double progress) {
        return dstStartUs + Math.round(progress * (dstEndUs - dstStartUs));
    }

    @Override
    public boolean isBeforeTrimEnd(long sourceUs) {
        return sourceUs < srcEndUs;
    }

    @Override
    public boolean isInOutputRange(long outputUs) {
        return outputUs >= Math.min(dstStartUs, dstEndUs) && outputUs <= durationUs();
    }

    /**
     * The mapping is by time alone: frames decoded from the sync sample before the start map
     * before dstStart, so none is skipped by count.
     */
    @Override
    public int getFramesToSkip() {
        return 0;
    }

    public boolean covers(long outputUs) {
        return isInOutputRange(outputUs);
    }

    public boolean hasEnded(long outputUs) {
        return outputUs >= durationUs();
    }

    public long getSeekTime() {
        return srcStartUs;
    }

    /**
     * The output end, whichever way the range runs.
     */
    public long durationUs() {
        return Math.max(dstStartUs, dstEndUs);
    }
}
