/*
 * Feeds encoded samples from several producers into one MediaMuxer, and holds everything back
 * until each expected track has a format. setFormat records the video and audio formats. Once
 * every track not marked absent has one, the muxer gets its tracks and starts. writeSample keeps
 * an order index per track type: samples at the current order go straight to the muxer, and
 * later-order audio samples are copied into a SampleCache keyed by that order. An end-of-stream at
 * the current order advances the type's order and writes the cache waiting for it. endStream
 * flushes the remaining caches and writes the end-of-stream samples, so it is the last call.
 */
package app.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.transcode.Diagnostics;
import app.transcode.TrackType;
import app.transcode.format.FormatChecker;

public class BufferedMuxer {
    private final MediaMuxer muxer;
    /**
     * Copied samples waiting for their turn, keyed by order index; SparseArray keeps keys
     * ascending, so flushPending writes them in order.
     */
    private SparseArray<SampleCache> pendingCaches;
    /**
     * Before the muxer starts, -1 marks a track as absent and any other value as expected; after
     * startIfReady it holds the track number the muxer returned.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    /**
     * Current order index per TrackType ordinal; it is -1 until the muxer starts, so a sample with
     * order 0 cannot be written directly before then.
     */
    private SparseIntArray orderIndices = new SparseIntArray();
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Static, so shared by every instance: the latest presentation time written per type, reset by
     * each constructor and read here only by the endStream log.
     */
    static long videoTimeUs = 0;
    static long audioTimeUs = 0;

    public BufferedMuxer(MediaMuxer muxer, TrackType outputType) {
        this.muxer = muxer;
        pendingCaches = new SparseArray<>();
        orderIndices.put(TrackType.Video.ordinal(), -1);
        orderIndices.put(TrackType.Audio.ordinal(), -1);
        // A Video output marks audio absent and an Audio output marks video absent; the other
        // index keeps its default 0, meaning expected.
        switch (outputType) {
            case Video:
                audioTrackIndex = -1;
                break;
            case Audio:
                videoTrackIndex = -1;
                break;
        }
        videoTimeUs = 0L;
        audioTimeUs = 0L;
    }

    /**
     * Writes every remaining cache in ascending order index whatever the current order is; the
     * caches are not removed from pendingCaches.
     */
    private void flushPending() {
        for (int i = 0; i < pendingCaches.size(); i++) {
            SampleCache cache = pendingCaches.valueAt(i);
            cache.flush(muxer, videoTrackIndex, audioTrackIndex);
            Diagnostics.logEvent("TRANSCODER_T", "Flushing cache with index = " + pendingCaches.keyAt(i));
        }
    }

    /**
     * Static so SampleCache.flush can map a type to a track using the indices passed in.
     */
    private static int selectIndex(TrackType type, int videoTrackIndex, int audioTrackIndex) {
        switch (type) {
            case Video:
                return videoTrackIndex;
            case Audio:
                return audioTrackIndex;
            default:
                throw new AssertionError();
        }
    }

    private int trackIndexFor(TrackType type) {
        return selectIndex(type, videoTrackIndex, audioTrackIndex);
    }

    /**
     * Does nothing until every expected track has a format; for a Video output audioTrackIndex is
     * -1, so the first video format starts the muxer.
     */
    private void startIfReady() {
        if (videoFormat == null && videoTrackIndex != -1) return;
        if (audioFormat == null && audioTrackIndex != -1) return;
        // addTrack replaces the sentinel with the muxer's real track number, and must run before
        // muxer.start().
        if (videoFormat != null) {
            videoTrackIndex = muxer.addTrack(videoFormat);
            Log.v("MuBufferedMuxer", "Added track #" + videoTrackIndex + " with " + videoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        }
        if (audioFormat != null) {
            audioTrackIndex = muxer.addTrack(audioFormat);
            Log.v("MuBufferedMuxer", "Added track #" + audioTrackIndex + " with " + audioFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
        }
        muxer.start();
        // Audio samples sent before the start carry order 0 against the initial -1, so they were
        // cached under key 0; they are written now, then both orders become 0 so later samples go
        // straight through.
        SampleCache cache = pendingCaches.get(0);
        if (cache != null) {
            cache.flush(muxer, videoTrackIndex, audioTrackIndex);
            pendingCaches.remove(0);
        }
        orderIndices.put(TrackType.Video.ordinal(), 0);
        orderIndices.put(TrackType.Audio.ordinal(), 0);
    }

    /**
     * Flushes any caches still waiting, then closes each present track with a zero-size
     * end-of-stream sample.
     */
    public void endStream() {
        flushPending();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Size 0, so the direct buffers passed below carry no sample bytes.
        bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Send empty EOS frames
        if (videoTrackIndex != -1) {
                muxer.writeSampleData(videoTrackIndex, ByteBuffer.allocateDirect(10).order(ByteOrder.nativeOrder()), bufferInfo);
        }
        if (audioTrackIndex != -1) {
                muxer.writeSampleData(audioTrackIndex, ByteBuffer.allocateDirect(10).order(ByteOrder.nativeOrder()), bufferInfo);
        }
        Diagnostics.logEvent("TRANSCODER_T", "End stream; audioTime = " + audioTimeUs + "; videoTime = " + videoTimeUs);
    }

    /**
     * Ignored for a type that already has a format or was marked absent, so only the first format
     * per track counts; a failed format check is reported to Crashlytics, but the format is still
     * kept and used.
     */
    public void setFormat(TrackType type, MediaFormat format) {
        switch (type) {
            case Video:
                if (videoFormat != null || videoTrackIndex == -1) return;
                try {
                    FormatChecker.checkVideoFormat(format);
                } catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
                videoFormat = format;
                break;
            case Audio:
                if (audioFormat != null || audioTrackIndex == -1) return;
                try {
                    FormatChecker.checkAudioFormat(format);
                } catch (Throwable t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
                audioFormat = format;
                break;
            default:
                throw new AssertionError();
        }
        startIfReady();
    }

    /**
     * orderIndex picks which producer's turn it is for this type. Example: audio order is 0, so a
     * sample with order 1 is cached under key 1; when order 0 sends end-of-stream, the audio order
     * becomes 1 and that cache is written. A lower index, such as one that already sent
     * end-of-stream, throws, and video is never cached.
     */
    public void writeSample(int orderIndex, TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        int currentOrder = orderIndices.get(type.ordinal());
        if (orderIndex < currentOrder) {
            // Can't write if .end-of-stream was sent.
            throw new RuntimeException("Wrong track index.");
        } // Equal means write.
        if (orderIndex > currentOrder) {
            if (type == TrackType.Video) {
                throw new RuntimeException("Can't write video track from future.");
            }
            // Cache
            SampleCache cache = pendingCaches.get(orderIndex);
            if (cache == null) {
                cache = new SampleCache();
                pendingCaches.put(orderIndex, cache);
            }
            // Narrows the buffer to exactly the sample bytes for the copy; with offset 16 and size
            // 100 it spans positions 16 to 116.
            buffer.limit(info.offset + info.size);
            buffer.position(info.offset);
            cache.add(type, buffer, info);
        } else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { // end-of-stream; force flush cache
            currentOrder++;
            orderIndices.put(type.ordinal(), currentOrder);
            SampleCache cache = pendingCaches.get(currentOrder);
            if (cache != null) {
                cache.flush(muxer, videoTrackIndex, audioTrackIndex);
                pendingCaches.remove(currentOrder);
            }
        } else {
            Diagnostics.logEvent("TRANSCODER_T", "orderIndex = " + orderIndex + "; sample = " + type + "; time = " + info.presentationTimeUs + "; size = " + info.size);
            muxer.writeSampleData(trackIndexFor(type), buffer, info);
            switch (type) {
                case Video:
                    videoTimeUs = Math.max(videoTimeUs, info.presentationTimeUs);
                    break;
                case Audio:
                    audioTimeUs = Math.max(audioTimeUs, info.presentationTimeUs);
                    break;
            }
        }
    }

    /**
     * Metadata for one cached sample; no offset is kept because flush recomputes it from the sizes
     * of the earlier samples.
     */
    private static class SampleInfo {
        private final int size;
        private final TrackType type;
        private long timeUs;
        private final int flags;

        private void applyTo(MediaCodec.BufferInfo info, int offset) {
            info.set(offset, size, timeUs, flags);
        }

        private SampleInfo(TrackType track, int size, MediaCodec.BufferInfo bufferInfo) {
            this.type = track;
            this.size = size;
            this.timeUs = bufferInfo.presentationTimeUs;
            this.flags = bufferInfo.flags;
        }
    }

    /**
     * Packs copied samples back to back into one growing direct buffer, and keeps their metadata
     * in arrival order.
     */
    private static class SampleCache {
        private final List<SampleInfo> samples = new ArrayList<>();
        private ByteBuffer buffer;

        public void flush(MediaMuxer muxer, int videoTrackIndex, int audioTrackIndex) {
            if (buffer == null) return;
            // Flip turns the written bytes into the readable range, from position 0 to a limit at
            // the total size.
            buffer.flip();
            int inputOffset = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (SampleInfo sample : samples) {
                // Offsets accumulate: samples of 100 and 200 bytes are written at offsets 0 and
                // 100.
                sample.applyTo(info, inputOffset);
                muxer.writeSampleData(selectIndex(sample.type, videoTrackIndex, audioTrackIndex), buffer, info);
                inputOffset += sample.size;

                switch (sample.type) {
                    case Video:
                        videoTimeUs = Math.max(videoTimeUs, info.presentationTimeUs);
                        break;
                    case Audio:
                        audioTimeUs = Math.max(audioTimeUs, info.presentationTimeUs);
                        break;
                }
            }
            samples.clear();
        }

        /**
         * Expects the buffer's remaining bytes to equal sampleInfo.size, which writeSample ensures
         * by setting position and limit first.
         */
        public void add(TrackType type, ByteBuffer buffer, MediaCodec.BufferInfo sampleInfo) {
            if (this.buffer == null) {
                // Each cache starts with one 512 KiB (524288-byte) buffer.
                this.buffer = ByteBuffer.allocateDirect(1024 * 512).order(ByteOrder.nativeOrder());
            }
            // Example: capacity 524288 with 500000 bytes held leaves 24288, so a 100000-byte
            // sample grows it to max(1048576, 600000) = 1048576 bytes.
            if (this.buffer.remaining() < buffer.remaining()) {
                // A sample that does not fit moves the bytes so far into a buffer at least twice
                // as large.
                ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(this.buffer.capacity() * 2,
                        this.buffer.position() + buffer.remaining())).order(ByteOrder.nativeOrder());
                // Flip before copying so put takes bytes 0 up to the old position and leaves the
                // grown buffer positioned right after them.
                this.buffer.flip();
                this.buffer = grown.put(this.buffer);
            }
            this.buffer.put(buffer);
            samples.add(new SampleInfo(type, sampleInfo.size, sampleInfo));
        }
    }
}
