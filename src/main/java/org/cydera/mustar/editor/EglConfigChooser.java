/*
 * Asks EGL for a single config with 8-bit red, green, blue and alpha that can render OpenGL ES
 * 2.0, and fails if none matches.
 */
package org.cydera.mustar.editor;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA 8888 config that GLES 2.0 can render to, for EglContextFactory's context.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 has no constant for the ES 2.0 renderable bit, so its EGL 1.4 value is defined here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // The config is refused when eglChooseConfig fails or matches nothing; otherwise EGL's
        // first-ranked match is used.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("No RGBA 8888 GLES 2 EGL config");
        }
        return configs[0];
    }
}
