package app.transcode.encoder;

/**
 * Two 9:16 halves side by side (720x640); a header adds a ninth on top (720x720), the share
 * ClipPairBuilder leaves free above the clips.
 */
public class ClipPairEncoder extends TimelineEncoder {
    public ClipPairEncoder(int bitRate, boolean hasHeader) {
        super(bitRate, 720, hasHeader ? 720 : 640);
    }
}
