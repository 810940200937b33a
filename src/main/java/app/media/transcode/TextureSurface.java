/*
 * Gives a producer a Surface whose frames land in an OpenGL texture, then draws that texture
 * through the EffectRenderer. onFrameAvailable and awaitFrame hand over one frame at a time under
 * frameLock. awaitFrame must run for each frame before the next one arrives, and draw renders the
 * frame it latched.
 */
package app.media.transcode;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.cydera.mustar.editor.effects.EffectRenderer;
import org.cydera.mustar.editor.effects.EffectTimeline;

public class TextureSurface implements SurfaceTexture.OnFrameAvailableListener {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean frameAvailable;
    private Object frameLock = new Object();

    private EffectRenderer renderer;
    private int textureId;

    public TextureSurface(EffectTimeline timeline) {
        renderer = new EffectRenderer(false);
        setup(timeline);
    }

    private void setup(EffectTimeline timeline) {
        renderer.initOutput();
        renderer.setTimeline(timeline);

        textureId = renderer.createTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /**
     * Waits in slices of 10 seconds, but any wake-up without a frame throws, so a missing frame
     * ends the wait; the flag is cleared before updateTexImage latches the frame into the texture.
     */
    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(10_000);
                    if (!frameAvailable) {
                        throw new RuntimeException("Surface frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
    }

    public void draw(int width, int height, float[] matrix, long timeMs) {
        renderer.renderSurface(surfaceTexture, textureId, width, height, matrix, timeMs);
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Afterwards getSurface returns null and the object cannot be used again.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        surface.release();
        surfaceTexture.release();

        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        renderer.detachEffects();
        surface = null;
        surfaceTexture = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }
}
