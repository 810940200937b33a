/*
 * Turns an AudioRequest into one AAC file. run decodes every track in order into a single growing
 * PCM buffer, then encodes that whole buffer in one pass and muxes it. decode cuts each track to
 * its window and passes the raw frames to arrange, which copies the first sample over the others
 * and reverses the frame order when the track asks for it. All work happens on one shared worker
 * thread, so requests queue behind each other. Both codec loops call checkCancelled on each turn,
 * and the InterruptedException it throws travels up to transcode, which reports it as a cancel.
 */
package app.audio.transcode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Process-wide entry point that runs audio requests one at a time on a background thread: each
 * track is decoded to 16-bit PCM with MediaExtractor and MediaCodec, cut to its window, given the
 * channel asked for and reversed for a negative speed, then all of it is encoded to AAC and muxed.
 */
public class AudioTranscoder {
    /**
     * The single shared instance; its executor is the one worker thread that every request runs
     * on.
     */
    private static final AudioTranscoder instance = new AudioTranscoder();
    /**
     * Each dequeue waits at most 10 ms for a buffer before the loop goes round again and checks
     * for cancellation.
     */
    private static final long TIMEOUT_US = 10000;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "AudioTranscoder"));

    public interface Listener {
        void onProgress(double progress);
        void onCancel();
        void onError(Exception error);
        void onComplete();
    }

    public static AudioTranscoder getInstance() {
        return instance;
    }

    /**
     * Listener callbacks run on the caller's looper thread, or on the main thread when the caller
     * has no looper. Cancelling the future while it runs ends in onCancel.
     */
    public Future<Void> transcode(AudioRequest request, Context context, Listener listener) {
        // The handler is built here, on the calling thread, so callbacks go back to that thread's
        // looper and not to the worker's.
        Looper looper = Looper.myLooper();
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // One of onComplete, onCancel or onError is posted once run returns or throws an
        // Exception, after any progress updates that run posted.
        return executor.submit(() -> {
            try {
                run(request, progress -> handler.post(() -> listener.onProgress(progress)));
                handler.post(listener::onComplete);
            } catch (InterruptedException e) {
                handler.post(listener::onCancel);
            } catch (Exception e) {
                handler.post(() -> listener.onError(e));
            }
            return null;
        });
    }

    private interface ProgressSink {
        void report(double progress);
    }

    /**
     * Thread.interrupted also clears the flag, so one cancel raises the exception once.
     */
    private static void checkCancelled() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    private void run(AudioRequest request, ProgressSink progress) throws IOException, InterruptedException {
        // Every track's PCM is appended to this one buffer, so the whole request is held in memory
        // before encoding starts.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaFormat inputFormat = null;
        for (AudioRequest.Track track : request.tracks) {
            MediaFormat format = decode(track, pcm);
            // The first track's format is the one the format strategy uses to pick the output
            // format.
            if (inputFormat == null) {
                inputFormat = format;
            }
        }
        encode(pcm.toByteArray(), request.formatStrategy.createAudioOutputFormat(inputFormat), request.outputPath, progress);
    }

    /** Appends the track's PCM to out and returns the format of the audio track read. */
    private static MediaFormat decode(AudioRequest.Track track, ByteArrayOutputStream out) throws IOException, InterruptedException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(track.path);
            MediaFormat format = null;
            // Only the first audio track found is selected, because the loop stops as soon as
            // format is set.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + track.path);
            }
            // Seeking to the previous sync sample can start decoding before startUs; the time
            // check below drops those early buffers.
            extractor.seekTo(track.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // An endUs of 0 or less means no end, so the track is read until the extractor runs
            // out.
            long endUs = track.endUs > 0 ? track.endUs : Long.MAX_VALUE;
            // The channel count may change when the decoder reports its real output format; the
            // last value sets the frame size that arrange uses.
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                checkCancelled();
                // Once end-of-stream is queued, no more input is requested; the loop keeps
                // draining output until the decoder returns that flag.
                int inIndex = inputDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(inIndex), 0);
                    long timeUs = extractor.getSampleTime();
                    // Input ends when the extractor has no sample (size -1) or the next sample
                    // reaches endUs; that sample is not decoded, and an empty end-of-stream buffer
                    // goes in its place.
                    inputDone = size < 0 || timeUs >= endUs;
                    decoder.queueInputBuffer(inIndex, 0, inputDone ? 0 : size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    // Only buffers whose time is in [startUs, endUs) are kept; e.g. with a start
                    // of 2,000,000 µs, a buffer stamped 1,980,000 µs from the earlier sync sample
                    // is dropped.
                    if (info.size > 0 && info.presentationTimeUs >= track.startUs && info.presentationTimeUs < endUs) {
                        ByteBuffer buffer = decoder.getOutputBuffer(outIndex);
                        byte[] bytes = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(bytes);
                        pcm.write(bytes);
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    // The loop leaves only when the end-of-stream buffer comes out, so every
                    // queued sample has been drained.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // A frame is 2 bytes per channel because the decoder output is read as 16-bit PCM;
            // Left and a negative speed apply to this track's bytes only.
            out.write(arrange(pcm.toByteArray(), 2 * channels, track.channel == AudioRequest.Channel.Left, track.speed < 0));
            return format;
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /** Copies the first sample of each frame over the others (left), and reverses the frame order (reversed). */
    private static byte[] arrange(byte[] pcm, int frameSize, boolean left, boolean reversed) {
        // Integer division drops a trailing partial frame, if there is one.
        int frames = pcm.length / frameSize;
        byte[] result = new byte[frames * frameSize];
        for (int frame = 0; frame < frames; frame++) {
            int from = frame * frameSize;
            // Reversing writes frame k to slot frames-1-k; e.g. with 3 frames, frame 0 goes to
            // slot 2.
            int to = (reversed ? frames - 1 - frame : frame) * frameSize;
            for (int i = 0; i < frameSize; i++) {
                // With left, i % 2 always reads byte 0 or 1 of the frame, which is the first
                // 16-bit sample; a stereo frame [L0 L1 R0 R1] becomes [L0 L1 L0 L1].
                result[to + i] = pcm[left ? from + i % 2 : from + i];
            }
        }
        return result;
    }

    private static void encode(byte[] pcm, MediaFormat format, String outputPath, ProgressSink progress) throws IOException, InterruptedException {
        // The frame size again takes 2 bytes per sample, now with the output format's channel
        // count.
        int frameSize = 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        // The muxer is started only when the encoder reports its output format, so muxing records
        // whether finally must call stop.
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean muxing = false;
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int fed = 0;
            int percent = -1;
            int muxerTrack = -1;
            boolean inputDone = false;
            while (true) {
                checkCancelled();
                int inIndex = inputDone ? -1 : encoder.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                    // Only whole frames go into a buffer, so each buffer starts on a frame
                    // boundary and its time stays exact; the last buffer takes whatever is left.
                    int size = Math.min(buffer.remaining() / frameSize * frameSize, pcm.length - fed);
                    buffer.put(pcm, fed, size);
                    // The time comes from the frames fed so far; e.g. at 44100 Hz stereo, 176400
                    // bytes fed is 44100 frames, which gives 1,000,000 µs.
                    long timeUs = (fed / frameSize) * 1000000L / sampleRate;
                    fed += size;
                    // The buffer that takes the last byte carries end-of-stream; with empty pcm
                    // that is the first buffer, with size 0.
                    inputDone = fed == pcm.length;
                    encoder.queueInputBuffer(inIndex, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // Progress is the whole percent of bytes fed and is reported only when it
                    // changes; max(..., 1) keeps an empty input from dividing by zero.
                    int done = (int) (100L * fed / Math.max(pcm.length, 1));
                    if (done != percent) {
                        percent = done;
                        progress.report(done / 100.0);
                    }
                }
                int outIndex = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Samples can only be written to a started muxer, so the track is added and
                    // the muxer started here, on the encoder's format change.
                    muxerTrack = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (outIndex >= 0) {
                    // Codec-config buffers and empty buffers are released without being written as
                    // samples.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer buffer = encoder.getOutputBuffer(outIndex);
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        muxer.writeSampleData(muxerTrack, buffer, info);
                    }
                    encoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            encoder.release();
            // MediaMuxer.stop throws if the muxer never started, so stop is called only when the
            // flag is set.
            if (muxing) {
                muxer.stop();
            }
            muxer.release();
        }
    }
}
