package app.transcode.timeline;

/**
 * What a decoded frame is drawn with: the output size and the frame's time on the output
 * timeline, in milliseconds as the effects take it.
 */
public class RenderTransform {
    private int width;
    private int height;
    private long timeMs;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
