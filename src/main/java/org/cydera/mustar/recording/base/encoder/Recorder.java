package org.cydera.mustar.recording.base.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import app.media.transcode.InputSurface;
import app.transcode.encoder.TimelineEncoder;

import org.cydera.mustar.editor.effects.EffectsFactory;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.recording.base.RecordingListener;

/**
 * Encodes the renderer's output texture into an H.264 MP4, one file per recording. The work runs
 * on an encoder thread whose EGL context shares textures with the renderer's; the renderer calls
 * in from the GL thread.
 */
public class Recorder {
    private static final String TAG = "Recorder";
    private static final long TIMEOUT_US = 10000;
    /**
     * Dequeue timeouts to wait for the encoder's end of stream, about half a second.
     */
    private static final int END_OF_STREAM_TRIES = 50;

    public static class RecorderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final EGLContext sharedContext;

        public RecorderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.sharedContext = sharedContext;
        }
    }

    private final Object lock = new Object();
    private volatile boolean recording;
    private volatile int textureId = -1;
    private Handler handler;

    // Used on the encoder thread only.
    private MediaCodec codec;
    private MediaMuxer muxer;
    private InputSurface inputSurface;
    private VideoEffect drawer;
    private RecorderConfig config;
    private int trackIndex = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Held while the output texture is drawn into or sampled.
     */
    public Object getLock() {
        return lock;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * The listener's onRecordingStarted runs on the main thread once the encoder has started.
     */
    public void startRecording(RecorderConfig config, RecordingListener listener) {
        if (recording) {
            return;
        }
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        recording = true;
        handler.post(() -> {
            if (prepare(config)) {
                new Handler(Looper.getMainLooper()).post(listener::onRecordingStarted);
            }
        });
    }

    public void frameAvailable(long timestampNs) {
        int texture = textureId;
        Handler encoder = handler;
        if (encoder != null) {
            encoder.post(() -> drawFrame(texture, timestampNs));
        }
    }

    public void updateSharedContext(EGLContext sharedContext) {
        Handler encoder = handler;
        if (encoder != null) {
            encoder.post(() -> {
                if (inputSurface != null) {
                    inputSurface.recreate(sharedContext);
                    drawer = EffectsFactory.createRenderTextureEffect();
                }
            });
        }
    }

    /**
     * Finishes the file on the encoder thread, then runs onStopped there (it may be null).
     */
    public void stopRecording(Runnable onStopped) {
        Handler encoder = handler;
        if (encoder == null) {
            return;
        }
        handler = null;
        recording = false;
        encoder.post(() -> {
            finish();
            if (onStopped != null) {
                onStopped.run();
            }
            encoder.getLooper().quitSafely();
        });
    }

    /**
     * A failure is reported and leaves no encoder: frames are then dropped until the stop.
     */
    private boolean prepare(RecorderConfig config) {
        this.config = config;
        try {
            // The same surface-input H.264 format as the export's encoder, at the part's size.
            MediaFormat format = new TimelineEncoder(config.bitRate, config.width, config.height).videoFormatFor(null);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is allowed only between configure and start.
            inputSurface = new InputSurface(codec.createInputSurface(), config.sharedContext);
            inputSurface.makeCurrent();
            codec.start();
            muxer = new MediaMuxer(config.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            trackIndex = -1;
            drawer = EffectsFactory.createRenderTextureEffect();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start the encoder", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            release();
            return false;
        }
    }

    private void drawFrame(int texture, long timestampNs) {
        if (codec == null) {
            return;
        }
        drainEncoder(false);
        synchronized (lock) {
            GLES20.glViewport(0, 0, config.width, config.height);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            drawer.render(new HashMap<>(), new HashMap<>());
            // The renderer may draw into the texture again once the lock is left.
            GLES20.glFinish();
        }
        inputSurface.setPresentationTime(timestampNs);
        inputSurface.swapBuffers();
    }

    /**
     * Hands what the encoder has output to the muxer. At the end it signals the end of input
     * and waits for the encoder's last buffer.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        int tries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries > END_OF_STREAM_TRIES) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // The codec config travels in the output format, not as a sample.
                if (trackIndex >= 0 && bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void finish() {
        if (codec == null) {
            return;
        }
        try {
            drainEncoder(true);
            codec.stop();
            if (trackIndex >= 0) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to finish " + config.outputFile, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            release();
        }
    }

    private void release() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        drawer = null;
    }
}
