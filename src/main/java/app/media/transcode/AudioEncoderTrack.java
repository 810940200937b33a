package app.media.transcode;

import android.content.Context;

import app.transcode.timing.TimeMapper;

/**
 * One source audio track written to the muxer, one step per call.
 */
public interface AudioEncoderTrack {
    void prepare(Context context, TimeMapper timeMapper);

    RenderStatus step();

    double getProgress();

    boolean isFinished();

    void release();
}
