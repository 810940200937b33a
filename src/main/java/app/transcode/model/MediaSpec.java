package app.transcode.model;

/**
 * Probed video size, duration in milliseconds and rotation in degrees.
 */
public class MediaSpec {
    public int width;
    public int height;
    public long duration;
    public int rotation;
}
