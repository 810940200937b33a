/*
 * Creates and destroys the OpenGL ES 2.0 context for a GLSurfaceView, sharing nothing with any
 * other context.
 */
package org.cydera.mustar.editor;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Makes the GLES 2.0 context VideoRenderer and EffectRenderer draw with.
 */
public class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * EGL10 lacks this EGL 1.4 attribute, so its value is given here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Version 2 makes the context GLES 2.0, which the ES2 config from EglConfigChooser
        // supports.
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (!egl.eglDestroyContext(display, context)) {
            // The EGL error code goes into the message, so a failed teardown shows up as an
            // exception, not passing unnoticed.
            throw new RuntimeException("eglDestroyContext failed: " + egl.eglGetError());
        }
    }
}
