package app.transcode.model;

/**
 * A clip shown side by side with others: it stays in the frame for the whole shared window,
 * holding its first frame before its own start and its last frame after its own end.
 */
public class ClipTiming extends TrackTiming {
    private final long windowStartUs;
    private final long windowEndUs;

    public ClipTiming(long srcStartMs, long srcEndMs, long dstStartMs, long dstEndMs, int rotation, long windowStartMs, long windowEndMs) {
        super(srcStartMs, srcEndMs, dstStartMs, dstEndMs, rotation);
        this.windowStartUs = windowStartMs * 1000;
        this.windowEndUs = windowEndMs * 1000;
    }

    @Override
    public boolean covers(long outputUs) {
        return outputUs >= windowStartUs && outputUs <= windowEndUs;
    }

    @Override
    public boolean hasEnded(long outputUs) {
        return outputUs >= windowEndUs;
    }
}
