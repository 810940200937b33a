/*
 * Runs one audio track through a decoder and an encoder in small non-blocking steps. feedDecoder
 * pushes extractor samples in, moveDecoded carries one decoded buffer to the encoder with its
 * timestamp remapped, and drainEncoder writes encoded output to the muxer. prepare must be called
 * first and release last. A decoded buffer that finds no free encoder input is kept in
 * pendingDecodedIndex and retried on the next step, so no audio is lost while the encoder is full.
 */
package app.media.transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.transcode.TrackType;
import app.transcode.timing.TimeMapper;

/**
 * Decodes a source audio track and encodes it to the output format, trimming and remapping
 * timestamps through the TimeMapper as ExtractorTrack does. A decoded buffer waits until the
 * encoder has an input buffer for it.
 */
public class AudioCodecTrack implements AudioEncoderTrack {
    private final MediaExtractor extractor;
    private final int trackIndex;
    private final int outputTrackIndex;
    private final MediaFormat outputFormat;
    private final BufferedMuxer muxer;
    /**
     * Reused for every dequeue; decodedInfo still describes the pending buffer until that buffer
     * is moved.
     */
    private final MediaCodec.BufferInfo decodedInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo encodedInfo = new MediaCodec.BufferInfo();

    private MediaCodec decoder;
    private MediaCodec encoder;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private ByteBuffer[] encoderInputBuffers;
    private ByteBuffer[] encoderOutputBuffers;
    private TimeMapper timeMapper;
    /**
     * Holds -1 when no decoded buffer is waiting; otherwise it is the decoder output index that
     * waits for an encoder input buffer.
     */
    private int pendingDecodedIndex = -1;
    private boolean decoderInputDone;
    /**
     * Set once a sample at or past the trim end is seen, so later samples are skipped without
     * checking their time.
     */
    private boolean pastTrimEnd;
    private boolean finished;
    private double progress = 0;

    public AudioCodecTrack(MediaExtractor extractor, int trackIndex, int outputTrackIndex, MediaFormat outputFormat, BufferedMuxer muxer) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputTrackIndex = outputTrackIndex;
        this.outputFormat = outputFormat;
        this.muxer = muxer;
    }

    @Override
    public void prepare(Context context, TimeMapper time) {
        timeMapper = time;
        MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
        try {
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            // The interface's prepare throws no checked exception, so a failure to create a codec
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // The buffer arrays are fetched after start and replaced whenever a codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        decoderInputBuffers = decoder.getInputBuffers();
        decoderOutputBuffers = decoder.getOutputBuffers();
        encoderInputBuffers = encoder.getInputBuffers();
        encoderOutputBuffers = encoder.getOutputBuffers();
    }

    @Override
    public RenderStatus step() {
        // After the end-of-stream sample is written, step does nothing and reports Waiting.
        if (finished) {
            return RenderStatus.Waiting;
        }
        // The non-short-circuit | runs all three stages on every step; with ||, a busy encoder
        // drain would stop the decoder stages from running.
        boolean busy = drainEncoder() | moveDecoded() | feedDecoder();
        return busy ? RenderStatus.Busy : RenderStatus.Waiting;
    }

    private boolean drainEncoder() {
        int index = encoder.dequeueOutputBuffer(encodedInfo, 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The muxer gets the audio format from the encoder's own output format, not from
            // outputFormat.
            muxer.setFormat(TrackType.Audio, encoder.getOutputFormat());
            return true;
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            encoderOutputBuffers = encoder.getOutputBuffers();
            return true;
        } else if (index < 0) {
            return false;
        }
        if ((encodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            // Like ExtractorTrack, the end-of-stream advances the muxer's audio order.
            encodedInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            finished = true;
        }
        // Codec-config buffers are not written as samples; the end-of-stream buffer is written,
        // with zero size.
        if ((encodedInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            muxer.writeSample(outputTrackIndex, TrackType.Audio, encoderOutputBuffers[index], encodedInfo);
        }
        encoder.releaseOutputBuffer(index, false);
        return true;
    }

    // Moves one decoded buffer into the encoder, at its output time; buffers outside the output
    // range are dropped.
    private boolean moveDecoded() {
        if (pendingDecodedIndex < 0) {
            int index = decoder.dequeueOutputBuffer(decodedInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();
            }
            if (index < 0) {
                // A format change or a change of buffer arrays counts as work; only
                // INFO_TRY_AGAIN_LATER means the decoder had nothing.
                return index != MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            pendingDecodedIndex = index;
        }
        boolean endOfStream = (decodedInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // Source time becomes output time through progress; e.g. with source 1000–3000 ms mapped
        // to output 0–2000 ms, 1,500,000 µs gives 0.25 and then 500,000 µs.
        long outputTime = timeMapper.toOutputTime(timeMapper.toProgress(decodedInfo.presentationTimeUs));
        if (endOfStream || timeMapper.isInOutputRange(outputTime)) {
            int input = encoder.dequeueInputBuffer(0);
            // With no free encoder input, the buffer stays pending and its info stays in
            // decodedInfo for the next step.
            if (input < 0) {
                return false;
            }
            ByteBuffer source = decoderOutputBuffers[pendingDecodedIndex];
            source.limit(decodedInfo.offset + decodedInfo.size).position(decodedInfo.offset);
            encoderInputBuffers[input].clear();
            encoderInputBuffers[input].put(source);
            // End-of-stream is passed on with time 0 and its flags, so the encoder ends once the
            // decoder does.
            encoder.queueInputBuffer(input, 0, decodedInfo.size, endOfStream ? 0 : outputTime, decodedInfo.flags);
        }
        // Both moved buffers and out-of-range buffers reach this point, so dropped audio is
        // released too.
        decoder.releaseOutputBuffer(pendingDecodedIndex, false);
        pendingDecodedIndex = -1;
        return true;
    }

    // Same trim rule as CodecTrack: past the trim end this track's samples are skipped, and
    // end-of-stream goes in once the extractor is empty.
    private boolean feedDecoder() {
        if (decoderInputDone) {
            return false;
        }
        int index = extractor.getSampleTrackIndex();
        // A sample that belongs to another selected track is left in place, and the extractor is
        // not advanced.
        if (index >= 0 && index != trackIndex) {
            return false;
        }
        if (index >= 0 && (pastTrimEnd || !timeMapper.isBeforeTrimEnd(extractor.getSampleTime()))) {
            pastTrimEnd = true;
            extractor.advance();
            return true;
        }
        int input = decoder.dequeueInputBuffer(0);
        if (input < 0) {
            return false;
        }
        // An empty extractor (index -1) gets one end-of-stream input, since decoderInputDone stops
        // later calls.
        if (index < 0) {
            decoderInputDone = true;
            decoder.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        long time = extractor.getSampleTime();
        // Samples before the source start, which come from a seek to an earlier sync sample, give
        // negative progress, which is clamped to 0.
        progress = Math.max(timeMapper.toProgress(time), 0);
        int size = extractor.readSampleData(decoderInputBuffers[input], 0);
        decoder.queueInputBuffer(input, 0, size, time, 0);
        extractor.advance();
        return true;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void release() {
        // The fields are cleared, so a second release does nothing.
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }
}
