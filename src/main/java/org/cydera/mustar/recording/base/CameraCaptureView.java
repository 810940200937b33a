/*
 * Shows the camera preview on a GL surface and records it with effects, by pairing a lazily chosen
 * camera with a RecordingRenderer that works on the GL thread. Control runs in a loop: the
 * renderer posts message 0 with its new SurfaceTexture to CameraHandler, which gives it to the
 * camera as the preview target and subscribes to its frames. Each camera frame then calls
 * requestRender, and each draw reads the frame, applies effects and feeds the recorder. Recording,
 * speed and preview-size changes go through queueEvent so they run on the GL thread.
 * setCanUseNewApi must come before the first camera use to have any effect.
 */
package org.cydera.mustar.recording.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

import org.cydera.mustar.editor.effects.EffectRenderer;
import org.cydera.mustar.editor.effects.EffectTimeline;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.music.MusicPlayer;
import org.cydera.mustar.recording.PlaybackSpeed;
import org.cydera.mustar.recording.camera2.CameraPreview;
import org.cydera.mustar.recording.camera.CameraPreviewController;
import org.cydera.mustar.recording.base.encoder.Recorder;

public abstract class CameraCaptureView 
    extends GLSurfaceView 
    implements SurfaceTexture.OnFrameAvailableListener, EffectRenderer.FrameTimingListener {
    
    /**
     * Read only when getCamera first builds the camera; changing it later does not replace a
     * camera that already exists.
     */
    private boolean canUseNewApi = false;
    private RecordingRenderer renderer;
    private CameraHandler cameraHandler;
    private CameraController camera;
    /**
     * Set when the camera refuses the renderer's texture; onResume then asks the renderer to send
     * its texture again.
     */
    private boolean previewFailed= false;
    private Recorder recordingRecorder = new Recorder();
    /**
     * The recording state asked for on the calling thread; queued events copy it into the renderer
     * when they run, so a stop issued before a queued start has run leaves the renderer not
     * recording.
     */
    private boolean recordingRequested;

    /**
     * Builds the camera on first use: CameraPreviewController when canUseNewApi is set and the
     * device runs Lollipop or later, otherwise CameraPreview; later calls return that same
     * instance.
     */
    private CameraController getCamera() {
        if (camera == null) {
            if (canUseNewApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                camera = new CameraPreviewController(getContext());
            } else {
                camera = new CameraPreview();
            }
        }

        return camera;
    }

    /**
     * Runs on the handler's thread for message 0. A message whose texture is no longer the
     * renderer's current one is ignored, so an older texture is never given to the camera.
     */
    private void onSurfaceTextureReady(SurfaceTexture texture) {
        if (renderer.getSurfaceTexture() != texture) {
            return;
        }

        previewFailed = !getCamera().setPreviewTexture(texture);
        // Frames are listened for only when the camera took the texture; otherwise nothing
        // triggers a draw until onResume retries.
        if (!previewFailed) {
            texture.setOnFrameAvailableListener(this);
        }
    }

    private void initialize() {
        // The handler is built before the renderer because the renderer posts its texture-ready
        // messages to it.
        cameraHandler = new CameraHandler(this);
        recordingRequested = recordingRecorder.isRecording();
        // GLSurfaceView requires the client version to be set before setRenderer; with
        // RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender, which onFrameAvailable
        // issues for each camera frame.
        setEGLContextClientVersion(2);
        renderer = new RecordingRenderer(cameraHandler, recordingRecorder, MusicPlayer.getInstance(getContext()), this);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void releaseSurface() {
        renderer.release();
    }

    private void applySpeed(PlaybackSpeed speed) {
        // Marks the last recorded frame as the switch point so writeMetadata can report where the
        // speed changed; Slow makes the renderer draw two interpolated frames per camera frame.
        renderer.markSwitch();
        renderer.setInterpolate(speed == PlaybackSpeed.Slow);
    }

    /**
     * Runs on the GL thread; recordingRequested is read here when the event runs rather than
     * captured when it was queued, so a stopRecording called in between wins.
     */
    private void startRendererRecording(File outputFile, SimpleExoPlayer player) {
        renderer.setOutputFile(outputFile);
        renderer.setPlayer(player);
        renderer.setRecording(recordingRequested);
    }

    private void updateRendererRecording() {
        renderer.setRecording(recordingRequested);
    }

    public EffectTimeline getRecordingCollection() {
        return renderer.getRecordingCollection();
    }

    public VideoEffect getRecordingEffect() {
        return renderer.getRecordingEffect();
    }

    public boolean canSwitchCamera() {
        return getCamera().canSwitchCamera();
    }

    public CameraCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void onPause() {
        Log.d("CameraCaptureView","onPause -- releasing camera");
        getCamera().onPause();
        // tell the renderer that it's over
        queueEvent(() -> releaseSurface());
        super.onPause();
        Log.d("CameraCaptureView","onPause complete");
    }

    @Override
    public void onResume() {
        Log.d("CameraCaptureView","onResume -- acquiring camera");
        getCamera().onResume();
        super.onResume();
        // Height is passed as the width argument and width as the height; setCameraPreviewSize
        // swaps them again, so the renderer's previewWidth and previewHeight end up holding the
        // camera's width and height.
        queueEvent(new Runnable() {
            @Override
            public void run() {
            // pass the camera preview size to the renderer, retrying the preview if it failed
            renderer.setCameraPreviewSize(getCamera().getPreviewHeight(), getCamera().getPreviewWidth());
            // The retry works by having the renderer resend its current texture as message 0,
            // which leads back to onSurfaceTextureReady and setPreviewTexture.
            if (previewFailed) {
                renderer.requestFrameUpdate();
            }   
            }});
        Log.d("CameraCaptureView","onResume complete: " + this);
    }

    public void setCameraPreviewFailCallback(Runnable callback) {
        getCamera().setErrorCallback(callback);
    }

    public void setCanUseNewApi(boolean canUseNewApi) {
        this.canUseNewApi = canUseNewApi;
    }

    public void setRecordingCallback(RecordingListener callback) {
        renderer.setRecordingListener(callback);
    }

    public void setRecordingCollection(EffectTimeline collection) {
        renderer.setRecordingCollection(collection);
    }

    public void setRecordingEffect(VideoEffect effect) {
        renderer.setRecordingEffect(effect);
    }

    public void setUseRecordingPlayer(boolean usePlayer) {
        renderer.setUsePlayer(usePlayer);
    }

    /**
     * After this, pending and later handler messages are dropped with a warning, because the
     * handler no longer reaches the view.
     */
    public void destroy() {
        Log.d("CameraCaptureView","onDestroy");
        // drops the handler's reference to this view
        cameraHandler.clearOwner();
    }

    public void setSpeedMode(PlaybackSpeed speed) {
        queueEvent(() -> applySpeed(speed));
    }

    public void startRecording(File outputFile, SimpleExoPlayer player) {
        recordingRequested = true;
        queueEvent(() -> startRendererRecording(outputFile, player));
    }

    public void stopRecording() {
        recordingRequested = false;
        queueEvent(() -> updateRendererRecording());
    }

    public void switchCamera() {
        getCamera().switchCamera();
    }


    /**
     * Static with a weak owner, so queued messages do not keep the view alive; it binds to the
     * Looper of the thread that constructs the view, and onSurfaceTextureReady runs there.
     */
    public static class CameraHandler extends Handler {
        private WeakReference<CameraCaptureView> owner;

        public CameraHandler(CameraCaptureView view) {
            owner = new WeakReference<CameraCaptureView>(view);
        }

        public void clearOwner() {
            owner.clear();
        }

        @Override
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d("CameraCaptureView", "CameraHandler [" + this + "]: what=" + what);
            CameraCaptureView view = owner.get();
            if (view == null) {
                Log.w("CameraCaptureView", "CameraHandler.handleMessage: activity is null");
                return;
            }
            // Only message 0, sent by RecordingRenderer.requestFrameUpdate with a SurfaceTexture,
            // is handled; any other code throws.
            switch (what) {
                case 0:
                    view.onSurfaceTextureReady((SurfaceTexture)inputMessage.obj);
                    break;
                default:
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }
}
