/*
 * Draws an ExoPlayer's video through a GL external texture with the effect timeline applied.
 * onSurfaceCreated makes the texture and its SurfaceTexture, setPlayer supplies the player, and
 * attachVideoSurface connects them once both exist. onFrameAvailable flags a new frame under the
 * object lock, and onDrawFrame latches it and renders at the player's current position.
 */
package org.cydera.mustar.editor;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.google.android.exoplayer2.SimpleExoPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cydera.mustar.editor.effects.EffectRenderer;
import org.cydera.mustar.editor.effects.EffectTimeline;

public class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Shared between onFrameAvailable and onDrawFrame and only touched under this object's lock.
     */
    private boolean frameAvailable = false;
    private SurfaceTexture surfaceTexture;
    private SimpleExoPlayer player;
    private EffectRenderer renderer = new EffectRenderer(false);
    /**
     * -1 until onSurfaceChanged gives the real size.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private EffectTimeline effects;
    private int textureId;
    private Surface surface;

    /**
     * Needs both the GL-side SurfaceTexture and the player. Both setPlayer and onSurfaceCreated
     * call this, so whichever comes last does the attach; the lock makes the last one see both.
     */
    private synchronized void attachVideoSurface(){
        if (surfaceTexture != null && player != null) {
            // A frame signal from before this attach is dropped; one from the new surface is kept.
            frameAvailable = false;

            Surface s = new Surface(surfaceTexture);
            player.setVideoSurface(s);
            // The previous Surface is released only after the player has switched to the new one.
            if (surface != null) {
                surface.release();
            }
            surface = s;
        }
    }

    public void setEffects(EffectTimeline effects) {
        this.effects = effects;
    }

    public void setPlayer(SimpleExoPlayer player) {
        if(this.player != player){
            this.player = player;
            attachVideoSurface();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Nothing is drawn until a player is set.
        if(player == null) return;
        int time = (int) player.getCurrentPosition();

        synchronized (this) {
            if (frameAvailable) {
                // Latched under the lock so the flag and texture stay in step; a frame signalled
                // afterwards waits for the next draw.
                surfaceTexture.updateTexImage();
                frameAvailable = false;
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        renderer.setTimeline(effects);
        renderer.renderSurface(surfaceTexture, textureId, viewWidth, viewHeight, null, time);

        // glFinish blocks until the GL commands of this frame are done.
        GLES20.glFinish();
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        textureId = renderer.createTexture();
        SurfaceTexture previous = surfaceTexture;
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        renderer.initOutput();

        attachVideoSurface();
        // Released once the player has moved to the new texture's surface.
        if (previous != null) {
            previous.release();
        }
    }
}
