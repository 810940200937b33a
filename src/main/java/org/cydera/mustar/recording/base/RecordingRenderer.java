/*
 * Draws each camera frame through an effects pipeline to the screen and, while recording, into the
 * encoder, collecting per-frame times for the finished clip's metadata. onSurfaceCreated makes the
 * camera texture and posts it to the handler. After that, each onDrawFrame latches the newest
 * frame, advances the recording state machine, picks a video time from the music clock or the
 * player, and calls renderFrame once, or twice when interpolating. recordingStatus goes from 0 to
 * 1 when recording starts and back to 0 once a stop sees at least two counted frames.
 * writeMetadata then turns the collected frame and player times into offsets for the listener.
 */
package org.cydera.mustar.recording.base;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.cydera.mustar.editor.effects.EffectRenderer;
import org.cydera.mustar.editor.effects.EffectTimeline;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.music.MusicPlayer;
import org.cydera.mustar.recording.base.encoder.Recorder;

/**
 * GLSurfaceView renderer for recording.
 */
public class RecordingRenderer implements GLSurfaceView.Renderer {

    /**
     * Wanted recording state, set by the view through setRecording; recordingStatus tracks what
     * the recorder has actually been told.
     */
    private boolean recording;
    private File outputFile;
    private SurfaceTexture surfaceTexture;
    private boolean sizeSet;
    private RecordingListener recordingListener;
    private SimpleExoPlayer player;
    private VideoEffect effect;
    private EffectTimeline collection;
    /**
     * Frames handed to the recorder since the last frame that was not; onDrawFrame stops a
     * recording only when this is above one.
     */
    private int recordedFrames = 0;
    private boolean usePlayer = false;

    /**
     * Camera preview size, -1 until setCameraPreviewSize and again after release; renderFrame
     * draws nothing while either one is not positive.
     */
    private int previewWidth;
    private int previewHeight;
    private int viewWidth;
    private int viewHeight;
    private int cameraTextureId;

    private Recorder recorder;
    private Handler handler;
    private MusicPlayer clock;
    private EffectRenderer effectsPipeline;
    /**
     * One entry per recorded frame, in the same order: the SurfaceTexture timestamp in
     * milliseconds and the player position; writeMetadata pairs them by shared index.
     */
    private List<Long> frameTimes;
    private List<Long> playerTimes;
    /**
     * -1 before the first onSurfaceCreated, then 0 idle, 1 recording, and 2 meaning the recorder
     * must first be given the current EGL context.
     */
    private int recordingStatus;
    /**
     * Index into frameTimes of the frame at the last speed switch, or -1 for none.
     */
    private int switchIndex;
    private boolean interpolateTimes;
    /**
     * Values from the previous draw, used as the far end of the interpolation span; -1 before the
     * first draw.
     */
    private long lastVideoTime;
    private long lastPlayerTime;
    private long lastTimestamp;

    /**
     * Runs as the recorder's stop callback and expects both lists to be non-empty and of equal
     * length. Example: playerTimes [300, 120, 80, 90, 2000, 2500] searches indices 3 down to 0 and
     * finds 80 at index 2 as the start, then searches 3 to 5 and finds 2500 as the end.
     */
    private void writeMetadata() {
        // find lowest point for player times
        long playerStart = 15000L;
        int playerStartIndex = 0;
        // The start search covers only the first half, from the middle back to index 0, and
        // accepts only times below 15000; if none is lower, the index stays 0 and playerStart
        // stays 15000.
        for (int i = playerTimes.size() / 2; i >= 0; i--) {
            long time = playerTimes.get(i);
            if (playerStart > time) {
                playerStart = time;
                playerStartIndex = i;
            }
        }

        // find max for player
        long playerEnd = 0;
        // The end search covers only the second half, from the middle to the end; it stays 0 if no
        // time there is positive.
        for (int i = playerTimes.size() / 2; i < playerTimes.size(); i++) {
            long time = playerTimes.get(i);
            if (playerEnd < time) {
                playerEnd = time;
            }
        }

        long playerStartFrameTime = frameTimes.get(playerStartIndex);
        long recordingStartFrameTime = frameTimes.get(0);
        long playerEndFrameTime = frameTimes.get(frameTimes.size() - 1);

        // write metadata
        Map<String, Long> metadata = new HashMap<>();
        // Offsets are in milliseconds from the first recorded frame, since frameTimes holds
        // timestamps divided by 1,000,000.
        metadata.put("startOffset", playerStartFrameTime - recordingStartFrameTime);
        metadata.put("duration", playerEndFrameTime - recordingStartFrameTime);
        metadata.put("playerStart", playerStart);
        metadata.put("playerEnd", playerEnd);
        // Switch entries are added only when markSwitch ran after this recording had at least one
        // frame, because starting a recording resets switchIndex to -1.
        if (switchIndex >= 0) {
            metadata.put("switchFrameTime", frameTimes.get(switchIndex) - recordingStartFrameTime);
            metadata.put("switchPlayerTime", playerTimes.get(switchIndex));
        }

        // notify the listener
        recordingListener.onRecordingComplete(outputFile, metadata);

        // Cleared so the next recording's indices start again at 0.
        frameTimes.clear();
        playerTimes.clear();
    }

    /**
     * Renders one frame at the given video time and returns the effect output texture, or -1 while
     * the preview size is unknown; when recording, it also hands the texture and timestamp to the
     * recorder and logs the frame's times.
     */
    private int renderFrame(long currentVideoTime, long timestamp, long playerTime, boolean recordingJustStarted) {
        int textureId = -1;
        if (previewHeight > 0 && previewWidth > 0) {
            // Pipeline setup and rendering hold the recorder's lock, so they never interleave with
            // other code synchronizing on that object.
            synchronized (recorder.getLock()) {
                // A timeline takes priority over a single effect; the two setters each clear the
                // other.
                if (collection != null) {
                    effectsPipeline.setTimeline(collection);
                } else {
                    effectsPipeline.setEffect(effect);
                }

                // Set only on the first frame of a recording; when interpolating, both calls of
                // that draw pass the flag, the second one with the current time.
                if (recordingJustStarted) {
                    effectsPipeline.setStartTime(currentVideoTime);
                }
                textureId = effectsPipeline.render(surfaceTexture, cameraTextureId, previewHeight, previewWidth, null, currentVideoTime);
            }

            // A frame counts only when both the recorder and this renderer agree recording is on.
            // A stop that comes before two frames are counted leaves recordingStatus on, so frames
            // go on counting until onDrawFrame can stop with them.
            if (recorder.isRecording() && recordingStatus > 0) {

                // notify recorder of new frame
                recorder.setTextureId(textureId);
                recorder.frameAvailable(timestamp);
                // Nanosecond SurfaceTexture timestamps are stored as milliseconds, for example
                // 1,033,000,000 becomes 1033.
                frameTimes.add(timestamp / 1000000L);
                playerTimes.add(playerTime);
                recordedFrames++;
            } else {
                // The count restarts at zero on any frame that is not recorded.
                recordedFrames = 0;
            }
        }
        return textureId;
    }

    /**
     * Only stores collaborators and sets the -1 and empty starting values; GL objects are made
     * later, in onSurfaceCreated on the GL thread.
     */
    public RecordingRenderer(Handler handler, Recorder recorder, MusicPlayer clock, EffectRenderer.FrameTimingListener timingListener) {
        this.clock = clock;
        this.handler = handler;
        this.recorder = recorder;
        this.effectsPipeline = new EffectRenderer(true);
        effectsPipeline.setTimingListener(timingListener);
        // initial state
        this.cameraTextureId = -1;
        this.recordingStatus = -1;
        this.recording = false;
        this.sizeSet = false;
        this.previewWidth = -1;
        this.previewHeight = -1;
        this.frameTimes = new ArrayList<>();
        this.playerTimes = new ArrayList<>();
        this.switchIndex = -1;
        this.interpolateTimes = false;
        this.lastVideoTime = -1;
        this.lastPlayerTime = -1;
        this.lastTimestamp = -1;
    }

    /**
     * Only records the wish; onDrawFrame acts on it at the next draw.
     */
    public void setRecording(boolean recording) {
        Log.d("Renderer", "changeRecordingState: was " + this.recording + " now " + recording);
        this.recording = recording;
    }

    /**
     * Reads the field once so the check and the send use the same texture even if release clears
     * the field in between; the message reaches CameraCaptureView, which gives the texture to the
     * camera.
     */
    public void requestFrameUpdate() {
        SurfaceTexture texture = surfaceTexture;
        if (texture != null) {
            handler.sendMessage(handler.obtainMessage(0, texture));
        }
    }

    public EffectTimeline getRecordingCollection() {
        return collection;
    }

    public VideoEffect getRecordingEffect() {
        return effect;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Pending message 0 is removed before the texture is released, so no queued message hands it
     * to the camera afterwards; the preview size goes back to -1 so renderFrame draws nothing
     * until setCameraPreviewSize runs again.
     */
    public void release() {
        if (surfaceTexture != null) {
            Log.d("Renderer", "renderer pausing -- releasing SurfaceTexture");
            handler.removeMessages(0);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        effectsPipeline.release();
        this.previewWidth = -1;
        this.previewHeight = -1;
    }

    /**
     * Takes the index of the last recorded frame; with none recorded yet it is -1, and
     * writeMetadata then adds no switch entries.
     */
    public void markSwitch() {
        switchIndex = frameTimes.size() - 1;
    }

    /**
     * Stores the first argument as previewHeight and the second as previewWidth; CameraCaptureView
     * passes the camera's height first, so each field receives the camera value of its own name.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d("Renderer", "setCameraPreviewSize; width = " + width + "; height = " + height);
        this.previewHeight = width;
        this.previewWidth = height;
        this.sizeSet = true;
        Log.d("Renderer", "correctedCameraPreviewSize; width = " + previewHeight + "; height = " + previewWidth);
    }

    public void setInterpolate(boolean interpolate) {
        this.interpolateTimes = interpolate;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.recordingListener = listener;
    }

    public void setRecordingCollection(EffectTimeline collection) {
        this.collection = collection;
        this.effect = null;
    }

    public void setRecordingEffect(VideoEffect effect) {
        this.effect = effect;
        this.collection = null;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setUsePlayer(boolean usePlayer) {
        this.usePlayer = usePlayer;
    }

    //
    // for GLSurfaceView.Renderer
    //
    @Override
    public void onDrawFrame(GL10 gl) {
        // return immediately if the surface has been released
        SurfaceTexture texture = surfaceTexture;
        // surfaceTexture is null before onSurfaceCreated and after release; since onSurfaceCreated
        // also sets recordingStatus to 0, the -1 starting value never reaches the switches below.
        if (texture == null) {
            return;
        }
        // update the texture image to put most recent frame into opengl-land
        texture.updateTexImage();
        // service recording status change
        boolean isFirstFrame = false;
        if (recording) {
            switch (recordingStatus) {
                case 0:
                    Log.d("Renderer", "START recording");
                    if (outputFile == null) {
                        throw new IllegalArgumentException("Output file not specified.");
                    }
                    // start recording
                    recorder.startRecording(new Recorder.RecorderConfig(outputFile, previewWidth, previewHeight, 8388608, EGL14.eglGetCurrentContext()), recordingListener);
                    recordingStatus = 1;
                    isFirstFrame = true;
                    // A switch marked before this recording does not carry into its metadata.
                    switchIndex = -1;
                    break;
                case 1:
                    // continue recording
                    break;
                case 2:
                    // resume recording
                    Log.d("Renderer", "RESUME recording");
                    // Hands the recorder the current EGL context before returning to plain
                    // recording.
                    recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recordingStatus = 1;
                    break;
                default:
                    throw new RuntimeException("unknown status " + recordingStatus);
            }
        } else {
            switch (recordingStatus) {
                case 0:
                    // nothing to do
                    break;
                case 1:
                case 2:
                    // stop recording to file and inform recording listener of the metadata written
                    if (recordedFrames > 1) {
                        Log.d("Renderer", "STOP recording, recordedFrames = " + recordedFrames);
                        // writeMetadata is passed as the stop callback rather than called here.
                        recorder.stopRecording(this::writeMetadata);
                        recordingStatus = 0;
                    }
                    break;
                default:
                    throw new RuntimeException("unknown status " + recordingStatus);
            }
        }

        // Any Throwable from timing, rendering or drawing is caught and printed, so a bad frame is
        // skipped rather than leaving onDrawFrame by an exception.
        try {
            long currentAppTime = clock.getPosition();
            // use the outputted player time if, during recording, player is playing
            long currentVideoTime = currentAppTime;
            // With usePlayer set, the player's position is used outside recording too; without a
            // player, the music clock's position stays.
            if (player != null && (usePlayer || recording)) {
                currentVideoTime = player.getCurrentPosition();
            }

            long timestamp = surfaceTexture.getTimestamp();
            // playerTime stays 0 when no player is set, and that 0 is what gets logged for each
            // frame.
            long playerTime = 0;
            if (player != null) {
                playerTime = player.getCurrentPosition();
            }

            // draw the new frame
            int textureId = -1;
            // Slow speed draws two frames per camera frame: one halfway between the previous and
            // current values, then the current one. Example: timestamps 1,000,000,000 and
            // 1,033,000,000 ns give a step of 16,500,000, so the frames are stamped 1,016,500,000
            // and 1,033,000,000.
            if (interpolateTimes) {
                long deltaVideoTime = (currentVideoTime - lastVideoTime) / 2;
                long deltaPlayerTime = (playerTime - lastPlayerTime) / 2;
                long deltaTimestamp = (timestamp - lastTimestamp) / 2;
                for (int i = 1; i >= 0; i--) {
                    textureId = renderFrame(
                            currentVideoTime - i * deltaVideoTime,
                            timestamp - i * deltaTimestamp,
                            playerTime - i * deltaPlayerTime,
                            isFirstFrame);
                }
            } else {
                textureId = renderFrame(currentVideoTime, timestamp, playerTime, isFirstFrame);
            }

            // Stored on both paths so that turning interpolation on mid-stream uses the last real
            // draw as the start of its span.
            lastVideoTime = currentVideoTime;
            lastPlayerTime = playerTime;
            lastTimestamp = timestamp;

            // send frame to view if there is something
            if (textureId != -1) {
                // Nothing reaches the screen while renderFrame returns -1, as before the preview
                // size is set.
                effectsPipeline.drawToScreen(textureId, viewWidth, viewHeight);
            }

        } catch ( Throwable e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("Renderer", "onSurfaceChanged " + width + "x" + height);
        // Kept as the target size for drawToScreen.
        this.viewWidth = width;
        this.viewHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("Renderer", "onSurfaceCreated");
        // the renderer has been restarted -- stop any recording that is still running
        recording = recorder.isRecording();
        if (recording) {
            recorder.stopRecording(null);
            recording = false;
            // No metadata is written for the stopped file, so its frame and player times are
            // dropped here, or the next recording would start from them.
            frameTimes.clear();
            playerTimes.clear();
        }
        // Every new surface starts idle, which also replaces the initial -1.
        recordingStatus = 0;

        cameraTextureId = effectsPipeline.createTexture();
        surfaceTexture = new SurfaceTexture(cameraTextureId);
        // The buffer gets previewHeight as its width and previewWidth as its height; without a
        // known preview size, a 1280 by 720 buffer is used.
        if (previewHeight > 0 && previewWidth > 0) {
            surfaceTexture.setDefaultBufferSize(previewHeight, previewWidth);
        } else {
            // hard coded value for default
            surfaceTexture.setDefaultBufferSize(1280, 720);
        }
        
        effectsPipeline.initOutput();

        // Posts the new texture to the view so the camera can start feeding it.
        requestFrameUpdate();
    }
}
