/*
 * Copies compressed samples of one extractor track straight into the BufferedMuxer without
 * decoding, giving each sample its output time from the TimeMapper. Each step handles at most one
 * sample. A sample of another track makes it wait, and samples outside the output range or past
 * the trim end are skipped. When the extractor runs out, step sends end-of-stream for this track's
 * order slot. prepare or start must set the TimeMapper before the first step.
 */
package app.media.transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.cydera.mustar.editor.effects.EffectTimeline;

import app.transcode.TrackType;
import app.transcode.timing.TimeMapper;

public class ExtractorTrack implements AudioEncoderTrack, TrackPipeline {
    private final MediaExtractor extractor;
    private final int trackIndex;
    /**
     * Passed to writeSample as the order index, so it picks which turn of this type's output the
     * samples fill.
     */
    private final int outputTrackIndex;
    private final BufferedMuxer muxer;
    private final TrackType type;
    private ByteBuffer inputBuffer;
    private int maxInputSize;
    private boolean finished = false;
    private TimeMapper timeMapper;
    private double progress = 0;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private boolean pastTrimEnd;

    public ExtractorTrack(MediaExtractor extractor, int trackIndex, int outputTrackIndex, BufferedMuxer muxer, TrackType type) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.outputTrackIndex = outputTrackIndex;
        this.muxer = muxer;
        this.type = type;

        // A negative trackIndex means there is no source track: the type gets a null format and
        // the track is finished at once.
        if (trackIndex >= 0) {
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            muxer.setFormat(type, format);
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            } else {
                // Without KEY_MAX_INPUT_SIZE, the buffer gets a byte size of 1 MiB, enough for a
                // compressed audio frame or a compressed 1080p video frame.
                maxInputSize = 1024 * 1024;
            }
            inputBuffer = ByteBuffer.allocateDirect(maxInputSize).order(ByteOrder.nativeOrder());
        } else {
            muxer.setFormat(type, null);
            finished = true;
        }
    }

    @Override
    public RenderStatus step() {
        if (finished) {
            return RenderStatus.Waiting;
        }

        final int index = extractor.getSampleTrackIndex();
        // The extractor is empty; the end-of-stream hands this type's turn to the next order
        // index.
        if (index < 0) {
            inputBuffer.clear();
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            muxer.writeSample(outputTrackIndex, type, inputBuffer, bufferInfo);

            finished = true;
        } else if (index != trackIndex) {
            return RenderStatus.Waiting;
        } else {
            // Check trim end
            if (pastTrimEnd) {
                // After the trim end every remaining sample is skipped until the extractor is
                // empty and end-of-stream is sent.
                extractor.advance();
                return RenderStatus.Busy;
            }
            if (!timeMapper.isBeforeTrimEnd(extractor.getSampleTime())) {
                pastTrimEnd = true;
                return RenderStatus.Waiting;
            }

            long sampleTime = extractor.getSampleTime();
            progress = timeMapper.toProgress(sampleTime);
            
            long correctedTime = timeMapper.toOutputTime(progress);
            // Samples mapped outside the output range are dropped, and progress is kept at or
            // above 0.
            if (!timeMapper.isInOutputRange(correctedTime)) {
                progress = Math.max(progress, 0);
                extractor.advance();
                return RenderStatus.Busy;
            }

            // One buffer is reused for every sample, which works because writeSample either writes
            // it at once or copies it into a cache.
            inputBuffer.clear();
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            int flags = 0;
            if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            bufferInfo.set(0, sampleSize, correctedTime, flags);
            muxer.writeSample(outputTrackIndex, type, inputBuffer, bufferInfo);
            extractor.advance();
        }

        return RenderStatus.Busy;
    }

    @Override
    public void prepare(Context context, TimeMapper time) {
        timeMapper = time;
    }

    @Override
    public RenderStatus process(long timeUs) {
        return step();
    }

    @Override
    public void start(Context context, TimeMapper time, EffectTimeline effectTimeline) {
        prepare(context, time);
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
        // Nothing to release here
    }

    @Override
    public long getPresentationTimeUs() {
        return 0;
    }

    @Override
    public void drawFrame(float[] matrix) {

    }
}
