package app.media.transcode;

import android.content.Context;

import org.cydera.mustar.editor.effects.EffectTimeline;

import app.transcode.timing.TimeMapper;

/**
 * One source track moved through decoding (and, for video, drawing or re-encoding) step by step.
 */
public interface TrackPipeline {
    void start(Context context, TimeMapper timeMapper, EffectTimeline effects);

    RenderStatus process(long timeUs);

    // Draws the current frame with the given matrix into the current GL surface.
    void drawFrame(float[] matrix);

    long getPresentationTimeUs();

    double getProgress();

    boolean isFinished();

    void release();
}
