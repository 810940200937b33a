/*
 * Wraps an encoder's input Surface in an EGL window surface with a GLES 2 context. The constructor
 * initialises the display, picks a recordable 8-bit RGB config and creates the context and
 * surface. A caller then makes it current, draws, sets the presentation time and swaps, which
 * hands each frame to the encoder. recreate replaces the context with one shared with another
 * context, and release also releases the Surface, which this object owns.
 */
package app.media.transcode;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on an encoder's input Surface, with its own GLES 2 context: what is drawn
 * while it is current goes to the encoder on each swap.
 */
public class InputSurface {
    /**
     * Config attribute that asks for a surface a video encoder can take.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface eglSurface;
    private Surface surface;

    public InputSurface(Surface surface) {
        this(surface, EGL14.EGL_NO_CONTEXT);
    }

    /**
     * The context shares textures with sharedContext, so what another thread renders can be drawn here.
     */
    public InputSurface(Surface surface, EGLContext sharedContext) {
        this.surface = surface;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL versions are written into version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is requested and used.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("No recordable GLES 2 EGL config");
        }
        config = configs[0];
        createContext(sharedContext);
    }

    private void createContext(EGLContext sharedContext) {
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    private void destroyContext() {
        // The context and surface are unbound from this thread before they are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
    }

    /**
     * Goes on drawing into the same Surface from a context shared with a new sharedContext.
     */
    public void recreate(EGLContext sharedContext) {
        // The Surface object is kept, so the new EGL surface feeds the same encoder input; the new
        // context is made current on the calling thread.
        destroyContext();
        createContext(sharedContext);
        makeCurrent();
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    /**
     * The time is in nanoseconds and stamps the frame that the next swapBuffers hands over.
     */
    public void setPresentationTime(long nanos) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nanos);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    public void release() {
        destroyContext();
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        if (surface != null) {
            surface.release();
        }
    }
}
