package org.cydera.mustar.recording.base.gl.util;

import android.opengl.GLES20;
import android.util.Log;

public class MuPlaybackController {
    private static final String TAG = "MuPlaybackController";

    /**
     * Throws on the first pending GL error, naming the operation that left it.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
