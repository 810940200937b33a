package org.cydera.mustar.editor.effects;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydera.mustar.editor.effects.animation.MovingEffect;
import org.cydera.mustar.editor.effects.animation.ShaderProgram;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

/**
 * Draws a video or camera frame and the effects active at a time, on the GL thread. The frame
 * arrives in an external texture; it is first copied upright into a 2D texture, which the effects
 * read on texture unit 1 ("framePos"). All effects share one texture map.
 */
public class EffectRenderer {
    private static final String FRAME_VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "uniform mat4 uSTMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    private static final String FRAME_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private static final int FRAME_UNIT = 1;

    /**
     * Camera frames take "realTime" from their timestamps, which run on while the time given (the
     * music position) may stand; video frames take the video position, so export draws what the
     * editor showed.
     */
    private final boolean camera;
    private final Map<String, Object> shared = new HashMap<>();
    private final Map<String, Object> frameData = new HashMap<>();
    private final ArrayList<VideoEffect> loaded = new ArrayList<>();
    private final float[] stMatrix = new float[16];
    // {framebuffer, texture, width, height}
    private final int[] frameTarget = new int[4];
    private final int[] outputTarget = new int[4];

    private EffectTimeline timeline;
    private VideoEffect effect;
    private long startTime = 0;
    private long previousTime = -1;
    private long previousRealTime = -1;
    private FrameTimingListener timingListener;
    private ShaderVideoEffect frameCopy;
    private ShaderProgram frameProgram;
    private VideoEffect frameEffect;
    private VideoEffect screenEffect;

    public EffectRenderer(boolean camera) {
        this.camera = camera;
    }

    /**
     * An external texture for a SurfaceTexture to fill.
     */
    public int createTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    /**
     * GL setup for a new context: whatever the old context held is gone with it.
     */
    public void initOutput() {
        shared.clear();
        loaded.clear();
        frameTarget[0] = outputTarget[0] = 0;
        frameCopy = new ShaderVideoEffect("", "", 0);
        frameProgram = frameCopy.createProgram(FRAME_VERTEX_SHADER, FRAME_FRAGMENT_SHADER);
        frameEffect = EffectsFactory.createRenderEffect();
        screenEffect = EffectsFactory.createRenderTextureEffect();
    }

    /**
     * Takes the place of a single effect; null draws the frame alone.
     */
    public void setTimeline(EffectTimeline timeline) {
        this.timeline = timeline;
        this.effect = null;
    }

    /**
     * One effect drawn at every time, in place of a timeline.
     */
    public void setEffect(VideoEffect effect) {
        this.effect = effect;
        this.timeline = null;
    }

    /**
     * Effects read "time" from this point on ("playerTime" stays the time given to render).
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimingListener(FrameTimingListener timingListener) {
        this.timingListener = timingListener;
    }

    /**
     * Draws into the framebuffer bound now, over width x height.
     */
    public void renderSurface(SurfaceTexture surfaceTexture, int textureId, int width, int height, float[] matrix, long time) {
        long started = SystemClock.elapsedRealtimeNanos();
        int[] target = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);

        surfaceTexture.getTransformMatrix(stMatrix);
        bindTarget(frameTarget, width, height);
        copyFrame(textureId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FRAME_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTarget[1]);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        long realTime = camera ? surfaceTexture.getTimestamp() / 1000000L : time;
        fillFrameData(width, height, matrix, time, realTime);
        frameEffect.render(frameData, shared);
        drawEffects(time);
        GLES20.glDisable(GLES20.GL_BLEND);

        previousTime = time - startTime;
        previousRealTime = realTime;
        if (timingListener != null) {
            // No face detection runs here, so detection takes no time.
            timingListener.reportTimings(0, (SystemClock.elapsedRealtimeNanos() - started) / 1000000.0);
        }
    }

    /**
     * Draws into a texture of its own, width x height, and returns that texture.
     */
    public int render(SurfaceTexture surfaceTexture, int textureId, int width, int height, float[] matrix, long time) {
        bindTarget(outputTarget, width, height);
        renderSurface(surfaceTexture, textureId, width, height, matrix, time);
        return outputTarget[1];
    }

    /**
     * Draws a texture from render over the whole screen.
     */
    public void drawToScreen(int textureId, int viewWidth, int viewHeight) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        screenEffect.render(frameData, shared);
    }

    /**
     * Unloads the textures of every effect drawn so far.
     */
    public void detachEffects() {
        for (VideoEffect loadedEffect : loaded) {
            loadedEffect.unloadTextures(shared);
        }
        loaded.clear();
    }

    public void release() {
        detachEffects();
        for (int[] target : new int[][]{frameTarget, outputTarget}) {
            if (target[0] != 0) {
                GLES20.glDeleteFramebuffers(1, target, 0);
                GLES20.glDeleteTextures(1, target, 1);
                target[0] = 0;
            }
        }
        if (frameProgram != null) {
            frameCopy.deleteProgram(frameProgram);
            frameProgram = null;
        }
    }

    private void fillFrameData(int width, int height, float[] matrix, long time, long realTime) {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        frameData.clear();
        frameData.put("mvpMatrix", matrix != null ? matrix : identity);
        frameData.put("stMatrix", identity.clone());
        frameData.put("srcSize", new PointF(width, height));
        frameData.put("dstSize", new PointF(width, height));
        frameData.put("time", time - startTime);
        frameData.put("playerTime", time);
        frameData.put("realTime", realTime);
        frameData.put("previousRealTime", previousRealTime < 0 ? realTime : previousRealTime);
        frameData.put("framePos", FRAME_UNIT);
        frameData.put("touchPos", timeline != null ? timeline.getTouchPos() : new PointF(0, 0));
    }

    /**
     * Unloads effects that left the timeline, loads those drawn the first time, and lets the
     * effect being recorded spawn at the touch point before it draws.
     */
    private void drawEffects(long time) {
        long effectTime = time - startTime;
        List<VideoEffect> all;
        List<VideoEffect> active;
        VideoEffect current = null;
        if (timeline != null) {
            all = timeline.getEffects();
            active = timeline.getActive(time);
            current = timeline.getCurrent();
        } else {
            all = active = effect != null ? Collections.singletonList(effect) : Collections.emptyList();
        }
        for (int i = loaded.size() - 1; i >= 0; i--) {
            if (!all.contains(loaded.get(i))) loaded.remove(i).unloadTextures(shared);
        }
        for (VideoEffect activeEffect : active) {
            if (!loaded.contains(activeEffect)) {
                activeEffect.loadTextures(shared);
                loaded.add(activeEffect);
            }
            if (activeEffect == current && current instanceof MovingEffect) {
                ((MovingEffect) current).applyPanning(frameData, (PointF) frameData.get("touchPos"),
                        previousTime < 0 ? effectTime : previousTime, effectTime);
            }
            activeEffect.render(frameData, shared);
        }
    }

    /**
     * Copies the external texture, upright, into the 2D frame texture bound as target.
     */
    private void copyFrame(int textureId) {
        int program = frameProgram.program;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + FRAME_UNIT);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), FRAME_UNIT);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        frameCopy.enableVertexAttribs(position, textureCoord);
        frameCopy.drawQuad();
        frameCopy.disableVertexAttribs(position, textureCoord);
        GLES20.glUseProgram(0);
    }

    /**
     * Binds the framebuffer of target, first (re)making it with a width x height texture.
     */
    private static void bindTarget(int[] target, int width, int height) {
        if (target[0] == 0 || target[2] != width || target[3] != height) {
            if (target[0] != 0) {
                GLES20.glDeleteFramebuffers(1, target, 0);
                GLES20.glDeleteTextures(1, target, 1);
            }
            GLES20.glGenFramebuffers(1, target, 0);
            GLES20.glGenTextures(1, target, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target[1]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, target[1], 0);
            target[2] = width;
            target[3] = height;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    public interface FrameTimingListener {
        void reportTimings(double detectionTime, double renderTime);
    }
}
