/*
 * Decodes one extractor track onto a TextureSurface and paces the release of frames against a time
 * supplied by the caller. start must run first: it selects the track, creates a decoder that
 * outputs to the surface, and stores the TimeMapper. Each process call drains decoder output and
 * then feeds input, both without blocking. feedInput queues samples until the trim end or the end
 * of the track and then queues end-of-stream. drainOutput maps each frame's time to output time
 * and holds the frame back until the requested time passes. drawFrame paints the last released
 * frame.
 */
package app.media.transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.transcode.Diagnostics;
import app.transcode.timeline.RenderTransform;
import app.transcode.timing.TimeMapper;
import org.cydera.mustar.editor.effects.EffectTimeline;

public class TrackDecoder implements TrackPipeline {
    private final MediaExtractor extractor;
    private final int trackIndex;
    /**
     * Shared by drainOutput and renderPendingFrame; once a frame is rendered, its time has already
     * been rewritten to output time.
     */
    private final BufferInfo bufferInfo = new BufferInfo();
    private MediaCodec decoder;
    private ByteBuffer[] inputBuffers;
    private TextureSurface outputSurface;
    private TimeMapper timeMapper;
    /**
     * Counts output buffers consumed, whether rendered or dropped, and is compared against
     * framesToSkip.
     */
    private int processedFrames = 0;
    private boolean inputEos;
    private boolean outputEos;
    private boolean trimReached;
    private double progress = 0;
    private long presentationTimeUs = 0L;
    private RenderTransform transform = new RenderTransform();
    private boolean started;
    /**
     * Index of a decoded buffer held until its output time; -1 when none is held.
     */
    private int pendingOutputIndex = -1;
    /**
     * While this is zero, the first renderable frame is released at once instead of waiting for
     * its time.
     */
    private int renderedFrames = 0;

    public TrackDecoder(MediaExtractor media, int track, int width, int height)
    {
        this.extractor = media;
        this.trackIndex = track;
        transform.setSize(width, height);
    }

    @Override
    public RenderStatus process(long timeMicro){
        RenderStatus status = RenderStatus.Waiting;
        int drainStatus;

        // Repeats while the decoder reports a format or buffer change (1), then queues input until
        // feedInput returns 0.
        do {
            drainStatus = drainOutput(0, timeMicro);
            if (drainStatus != 0) status = RenderStatus.Busy;
        } while (drainStatus == 1);

        while (feedInput(0) != 0) status = RenderStatus.Busy;

        // The last drain result decides the status, e.g. 3 gives ReadyToDraw even if input was
        // queued. Result 0 gives Busy if an earlier drain returned 1 or any input was queued, and
        // Waiting otherwise.
        switch(drainStatus) {
            case 2: return RenderStatus.Busy;
            case 3: return RenderStatus.ReadyToDraw;
            case 4: return RenderStatus.ReadyToDrawLastFrame;
            default: return status;
        }
    }

    // Returns 0 when no output is available, 1 to retry, 2 after handling a buffer,
    // 3 when a frame waits to be drawn and 4 at the end of the stream.
    private int drainOutput(long timeoutUs, long timeMicro) {
        if (outputEos) return 4;

        // A held frame is released only once timeMicro is past its output time; until then 3 is
        // returned without dequeuing, so at most one buffer is held.
        if(pendingOutputIndex >= 0) {
            if (timeMicro <= bufferInfo.presentationTimeUs) {
                return 3;
            }
            renderPendingFrame();
        }

        int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);

        switch (outputIndex) {
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
        }

        // all done?
        if ((MediaCodec.BUFFER_FLAG_END_OF_STREAM & bufferInfo.flags) != 0) {
            outputEos = true;
            // The end-of-stream buffer is forced empty, so it is never rendered and is released
            // below.
            bufferInfo.size = 0;
        }

        boolean doRender = (bufferInfo.size > 0);
        // Frames are dropped until framesToSkip buffers have been processed; with 3 to skip, the
        // fourth output buffer is the first one rendered.
        doRender = doRender && timeMapper.getFramesToSkip() <= processedFrames;

        if(doRender) {
            long sourceTimeUs = bufferInfo.presentationTimeUs;
            double progress = timeMapper.toProgress(sourceTimeUs);
            // Source time is mapped to progress and then to output time, clamped so that a
            // negative result becomes 0.
            bufferInfo.presentationTimeUs = Math.max(timeMapper.toOutputTime(progress), 0);
            presentationTimeUs = bufferInfo.presentationTimeUs;
        }

        Diagnostics.logEvent("TRANSCODER_DE", "doRender = " + doRender + "; time = " + bufferInfo.presentationTimeUs + "; sampleSize = " + bufferInfo.size + "; flags = " + bufferInfo.flags + "; framesToSkip = " + timeMapper.getFramesToSkip());

        if(doRender){
            pendingOutputIndex = outputIndex;
            // The time check applies only after the first render, so the first frame is released
            // at once.
            if(timeMicro <= bufferInfo.presentationTimeUs && renderedFrames != 0) return 3;
            renderPendingFrame();
            return 2;
        } else {
            decoder.releaseOutputBuffer(outputIndex, false);
            pendingOutputIndex = -1;
            processedFrames += 1;
            return 2;
        }
    }

    @Override
    public void drawFrame(float[] matrix){
        outputSurface.draw(
                transform.getWidth(), transform.getHeight(), matrix, transform.getTimeMs());
    }

    private void renderPendingFrame(){
        decoder.releaseOutputBuffer(pendingOutputIndex, true);
        // Waits for the frame to reach the texture before recording its time in milliseconds for
        // drawFrame.
        outputSurface.awaitFrame();
        transform.setTimeMs(bufferInfo.presentationTimeUs / 1000);

        pendingOutputIndex = -1;
        ++renderedFrames;
        processedFrames += 1;
    }

    @Override
    public long getPresentationTimeUs(){return presentationTimeUs;}

    @Override
    public void start(Context context, TimeMapper timeMapper, EffectTimeline effect) {
        extractor.selectTrack(trackIndex);
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        if (inputFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            // Rotation is zeroed in the decoder format; the muxer's orientation hint carries it
            // instead.
            inputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        }

        outputSurface = new TextureSurface(effect);

        try {
            decoder = MediaCodec.createDecoderByType(
                    inputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // Output goes to the surface, so frames are shown by releaseOutputBuffer(index, true)
        // rather than read as bytes.
        decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
        decoder.start();
        // Lets release call stop only on a codec that was started.
        started = true;
        inputBuffers = decoder.getInputBuffers();
        this.timeMapper = timeMapper;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    // Returns 2 after a sample was queued, otherwise 0.
    private int feedInput(long timeoutUs) {
        if (inputEos) return 0;

        int trackIndex = extractor.getSampleTrackIndex();
        // A sample from another track is left in place without advancing, and 0 is returned.
        if (trackIndex >= 0 && trackIndex != this.trackIndex) return 0;
        if(trimReached) {
            // After the trim end, this track's remaining samples are skipped until the extractor
            // runs out (index < 0), and then end-of-stream is queued.
            if(trackIndex < 0){
                int inputIndex = decoder.dequeueInputBuffer(timeoutUs);
                if (inputIndex < 0) return 0;

                inputEos = true;
                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            } else {
                extractor.advance();
                return 0;
            }
        } else {
            // The first sample at or after the trim end is not queued; it only sets trimReached.
            if (trackIndex >= 0 && !timeMapper.isBeforeTrimEnd(extractor.getSampleTime())) {
                Diagnostics.logEvent("TRANSCODER_EX", "TRIM time = " + extractor.getSampleTime() + "; correctedTime = " + timeMapper.toOutputTime(timeMapper.toProgress(extractor.getSampleTime())));
                trimReached = true;
                return 0;
            }
            int inputIndex = decoder.dequeueInputBuffer(timeoutUs);
            if(inputIndex < 0) return 0;
            if(trackIndex < 0){
                inputEos = true;
                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            } else {
                // Convert real presentation time to progress on overall time track
                long time = extractor.getSampleTime();
                // progress is kept for getProgress; correctedTime is only logged, because the
                // sample is queued with its source time and remapped in drainOutput.
                progress = timeMapper.toProgress(time);
                long correctedTime = timeMapper.toOutputTime(progress);
                progress = Math.max(progress, 0);

                ByteBuffer buffer = inputBuffers[inputIndex];
                int sampleSize = extractor.readSampleData(buffer, 0);

                Diagnostics.logEvent("TRANSCODER_EX", "time = " + time + "; correctedTime = " + correctedTime + "; mSourceProgress = " + progress + "; sampleSize = " + sampleSize);

                // The extractor's sync flag is passed on as the key-frame flag.
                boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                decoder.queueInputBuffer(inputIndex, 0, sampleSize, time, flags);
                extractor.advance();
                return 2;
            }
        }
    }

    @Override
    public boolean isFinished() {
        // Finished only when end-of-stream has been both queued on input and received on output.
        return inputEos && outputEos;
    }

    @Override
    public void release() {
        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }
        if (decoder != null) {
            if (started) decoder.stop();
            decoder.release();
            decoder = null;
        }
    }
}
