package app.transcode.model;

import android.opengl.Matrix;

import org.cydera.mustar.editor.effects.EffectTimeline;

import app.transcode.TrackType;

/**
 * One input file of a request: which of its tracks are used, where they land on the output
 * timeline, the effects drawn over its video and where its picture sits in the frame.
 */
public class TrackSource {
    public TrackType type;
    public String path;
    public TrackTiming timing;
    public EffectTimeline filter;
    public float[] transform = new float[16];

    public TrackSource() {
        Matrix.setIdentityM(transform, 0);
    }
}
