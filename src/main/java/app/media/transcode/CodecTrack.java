/*
 * Re-encodes one extractor track in two phases. First every decoded frame is collected as raw
 * bytes in a ReversedFrameStore. Only after the decoder's end-of-stream are the frames sorted by
 * time and fed to the encoder, whose output goes to the BufferedMuxer as video with order 0. Times
 * are mapped through the TimeMapper as frames leave the decoder, and the trim end stops reading
 * input. start creates both codecs in ByteBuffer mode and must precede process, which makes one
 * non-blocking pass over the four stages; the stage helpers return 0 for no work, 1 for a codec
 * state change and 2 for a handled buffer.
 */
package app.media.transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.cydera.mustar.editor.effects.EffectTimeline;

import app.transcode.Diagnostics;
import app.transcode.TrackType;
import app.transcode.timing.TimeMapper;

public class CodecTrack implements TrackPipeline {
    private final MediaExtractor extractor;
    private final int trackIndex;
    private BufferedMuxer muxer;
    private final MediaFormat format;

    /**
     * Shared by drainDecoder and drainEncoder; each uses it only within a single call.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private MediaCodec decoder;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private boolean decoderInputDone;
    private boolean decoderOutputDone;
    private TimeMapper timeMapper;
    /**
     * Fraction of the source read and fraction of stored frames encoded; getProgress averages the
     * two.
     */
    private double sourceProgress = 0;

    private MediaCodec encoder;
    private ByteBuffer[] encoderOutputBuffers;
    private ByteBuffer[] encoderInputBuffers;
    private boolean encoderOutputDone;
    private double encodeProgress = 0;

    /**
     * Holds every decoded frame between the two phases; release deletes its cache files.
     */
    private ReversedFrameStore sampleBuffer = new ReversedFrameStore();
    private boolean decoderStarted;
    private boolean encoderStarted;
    private boolean trimDone;
    private boolean encoderInputDone;

    public CodecTrack(MediaExtractor extractor, int trackIndex, BufferedMuxer muxer, MediaFormat format) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.muxer = muxer;
        this.format = format;
    }

    /**
     * Takes at most one decoder output buffer; its end-of-stream sorts the stored frames by time,
     * which opens the encoding phase in feedEncoder.
     */
    private int drainDecoder(long timeoutUs) {
        if (decoderOutputDone) {
            return 0;
        }

        int result = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            default: {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    decoderOutputDone = true;
                    bufferInfo.size = 0;
                    sampleBuffer.sortByTime();

                    decoder.releaseOutputBuffer(result, false);
                    return 2;
                }

                // Input is queued with source times, so the mapping happens here: source time to
                // progress, then progress to output time.
                long time = bufferInfo.presentationTimeUs;
                double progress = timeMapper.toProgress(time);
                long correctedTime = timeMapper.toOutputTime(progress);

                bufferInfo.presentationTimeUs = correctedTime;

                // Frames are kept if they are empty, map to output time 0 or fall inside the
                // output range; the rest are released without being stored.
                boolean doRender = (bufferInfo.size == 0
                        || correctedTime == 0 || timeMapper.isInOutputRange(correctedTime));

                // Applied after the range check, so it changes only stored times: a kept frame
                // mapped to 800 µs is stored at 0.
                if (bufferInfo.presentationTimeUs <= 1000) {
                    bufferInfo.presentationTimeUs = 0;
                }

                Diagnostics.logEvent("TRANSCODER_DE", "doRender = " + doRender + "; time = " + time + "; correctedTime = " + correctedTime +
                        "; sampleSize = " + bufferInfo.size + "; flags = " + bufferInfo.flags);

                try {
                    if (doRender) {
                        ByteBuffer decoderOutputBuffer = decoderOutputBuffers[result];
                        sampleBuffer.addFrame(decoderOutputBuffer, bufferInfo);
                    }

                    decoder.releaseOutputBuffer(result, false);
                    return 2;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                // The old arrays are stale after this signal; buffer indices dequeued later refer
                // to the new ones.
                decoderInputBuffers = decoder.getInputBuffers();
                decoderOutputBuffers = decoder.getOutputBuffers();
                return 1;
        }

        return 0;
    }

    /**
     * Takes at most one encoder output buffer and passes encoded data to the muxer; a result of 1
     * or 2 makes process call again.
     */
    private int drainEncoder(long timeoutUs) {
        if (encoderOutputDone) return 0;

        int result = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
        switch (result) {
            default: {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encoderOutputDone = true;

                    encoder.releaseOutputBuffer(result, false);
                    return 2;
                }

                // Codec config buffers are released without being written as samples.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    encoder.releaseOutputBuffer(result, false);
                    return 1;
                }

                // Order 0 and type Video are fixed, so this output always fills the muxer's first
                // video turn.
                muxer.writeSample(0, TrackType.Video,encoderOutputBuffers[result], bufferInfo);

                encoder.releaseOutputBuffer(result, false);
                return 2;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                encoderInputBuffers = encoder.getInputBuffers();
                encoderOutputBuffers = encoder.getOutputBuffers();
                return 1;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // Gives the muxer the video format, which starts it once every expected track has
                // a format.
                muxer.setFormat(TrackType.Video, encoder.getOutputFormat());
                return 1;
        }

        return 0;
    }

    /**
     * Feeds at most one sample of this track; the extractor is shared, so a sample of another
     * track at its head makes this return 0 and wait.
     */
    private int feedDecoder(long timeoutUs) {
        if (decoderInputDone) {
            return 0;
        }

        // Extractor returns -1 when no samples are left.
        int index = extractor.getSampleTrackIndex();
        if (index >= 0 && index != trackIndex) {
            return 0;
        }

        // If past trim end time, send end signal
        if (trimDone) {
            if (index < 0) { // No more samples available, signal EOS;
                int result = decoder.dequeueInputBuffer(timeoutUs);
                if (result < 0) {
                    return 0;
                }

                decoderInputDone = true;
                decoder.queueInputBuffer(
                        result, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return 0;
            } else { // Skip samples
                extractor.advance();
                return 0;
            }
        }

        // Check for trim end
        if (index >= 0 && !timeMapper.isBeforeTrimEnd(extractor.getSampleTime())) {
            // Reaching the trim end only sets trimDone; the sample stays at the head and is
            // skipped on later calls before end-of-stream is sent.
            long time = extractor.getSampleTime();
            double normTimeCheck = timeMapper.toProgress(extractor.getSampleTime());
            long correctedTimeCheck = timeMapper.toOutputTime(normTimeCheck);
            Diagnostics.logEvent("TRANSCODER_EX", "TRIM time = " + time + "; correctedTime = " + correctedTimeCheck);
            trimDone = true;
            return 0;
        }

        // With no free input buffer, the sample stays unread and is tried again on the next
        // process call.
        int result = decoder.dequeueInputBuffer(timeoutUs);
        if (result < 0) {
            return 0;
        }

        if (index < 0) { // No more samples available, signal EOS
            decoderInputDone = true;
            decoder.queueInputBuffer(
                    result, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        // The sample is queued with its source time; the corrected time is computed here only for
        // the log.
        long time = extractor.getSampleTime();
        sourceProgress = timeMapper.toProgress(time);
        long correctedTime = timeMapper.toOutputTime(sourceProgress);
        // Clamped so that a negative mapped progress is reported as 0.
        sourceProgress = Math.max(sourceProgress, 0);

        ByteBuffer inputBuffer = decoderInputBuffers[result];
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        Diagnostics.logEvent("TRANSCODER_EX", "time = " + time + "; correctedTime = " + correctedTime +
                "; mSourceProgress = " + sourceProgress + "; sampleSize = " + sampleSize);
        int flags = 0;
        // The extractor's sync flag becomes the codec key-frame flag.
        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }

        decoder.queueInputBuffer(
                result, 0, sampleSize, time,
                flags);

        extractor.advance();
        return 2;
    }

    /**
     * Stays idle until the decoder has finished, so no frame is encoded before all are stored and
     * sorted. Each call moves one stored frame into the encoder, and a null from readFrame means
     * the store is exhausted, so end-of-stream is queued.
     */
    private int feedEncoder(long timeoutUs) {
        if (!decoderOutputDone) {
            return 0;
        }
        if (encoderInputDone) {
            return 0;
        }

        int result = encoder.dequeueInputBuffer(timeoutUs);
        if (result < 0) {
            return 0;
        }

        try {
            ByteBuffer inputBuffer = encoderInputBuffers[result];
            MediaCodec.BufferInfo storedBufferInfo = sampleBuffer.readFrame(inputBuffer);

            if (storedBufferInfo != null) {
                Diagnostics.logEvent("TRANSCODER_EN", "bufferInfo.size = " + storedBufferInfo.size + "; time = " + storedBufferInfo.presentationTimeUs);
                encoder.queueInputBuffer(result, 0, storedBufferInfo.size, storedBufferInfo.presentationTimeUs,
                        storedBufferInfo.flags);
            } else {
                encoder.queueInputBuffer(
                        result, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                encoderInputDone = true;
            }
            encodeProgress = sampleBuffer.getFractionConsumed();

            return 2;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands one frame to the encoder, drains the encoder until it has nothing, takes one decoded
     * frame (looping only past state changes), then feeds input samples while they keep being
     * accepted.
     */
    @Override
    public RenderStatus process(long timeUs) {
        boolean busy = false;
        int status;

        status = feedEncoder(0);
        busy |= (status != 0);

        do {
            status = drainEncoder(0);
            busy |= (status != 0);
        } while (status == 2 || status == 1);

        do {
            status = drainDecoder(0);
            busy |= (status != 0);
        } while (status == 1);

        do {
            status = feedDecoder(0);
            busy |= (status != 0);
        } while (status == 2);

        // The last loop exits only on a status other than 2, so the result is Busy when any stage
        // did work and Waiting otherwise.
        return (status == 2) ? RenderStatus.Busy : (busy ? RenderStatus.Busy : RenderStatus.Waiting);
    }

    @Override
    public void start(Context context, TimeMapper time, EffectTimeline effectTimeline) {
        // Selecting the track lets its samples show up in getSampleTrackIndex on the shared
        // extractor.
        extractor.selectTrack(trackIndex);

        // Create encoder
        try {
            // format is the output format: its MIME picks the encoder, which is configured without
            // a surface, so frames go in as ByteBuffers.
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        encoderStarted = true;
        encoderOutputBuffers = encoder.getOutputBuffers();
        encoderInputBuffers = encoder.getInputBuffers();

        // Create decoder
        MediaFormat trackFormat = extractor.getTrackFormat(trackIndex);
        if (trackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            trackFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        }

        // Keep the compatible color format from the encoder so decoder output can be passed to an encoder.
        trackFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));

        try {
            decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        decoder.configure(trackFormat, null, null, 0);
        decoder.start();
        decoderStarted = true;
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();

        // timeMapper is set last, so process must not run before start.
        timeMapper = time;
    }

    /**
     * Decoding and encoding count equally: a fully read source with half the frames encoded gives
     * (1.0 + 0.5) / 2 = 0.75.
     */
    @Override
    public double getProgress() {
        return (sourceProgress + encodeProgress) / 2.0;
    }

    /**
     * Finished once the decoder has taken and returned end-of-stream and the encoder has emitted
     * its own.
     */
    @Override
    public boolean isFinished() {
        return decoderInputDone && decoderOutputDone && encoderOutputDone;
    }

    /**
     * Stops only codecs that were started and releases any that exist, so it also works after
     * start failed part way.
     */
    @Override
    public void release() {
        sampleBuffer.deleteCacheFiles();

        if (decoder != null) {
            if (decoderStarted) {
                decoder.stop();
            }
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
    }

    @Override
    public long getPresentationTimeUs() {
        return 0;
    }

    @Override
    public void drawFrame(float[] matrix) {

    }
}
