/*
 * BufferedMuxer is tested against a real MediaMuxer under Robolectric. The assertions rely on the
 * output file holding exactly the written sample bytes, back to back in write order, so the file's
 * contents show what reached the muxer and when. The first test covers samples written before the
 * formats are set and audio queued behind an earlier audio stream. The second checks that queued
 * audio larger than half a mebibyte comes through whole.
 */
package app.media.transcode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import app.transcode.TrackType;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class BufferedMuxerTest {

    private static void write(BufferedMuxer muxer, int order, TrackType type, int value, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A sample with no flags carries one byte, while a flagged one, such as end of stream, is
        // empty and adds nothing to the file.
        info.set(0, flags == 0 ? 1 : 0, 1000, flags);
        muxer.writeSample(order, type, ByteBuffer.wrap(new byte[]{(byte) value}), info);
    }

    @Test
    public void holdsSamplesUntilTheMuxerStartsAndLaterAudioUntilTheEarlierEnds() throws Exception {
        File out = File.createTempFile("muxed", ".mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        BufferedMuxer buffered = new BufferedMuxer(muxer, TrackType.Both);

        // Audio written before any format is set must be held back, not dropped.
        write(buffered, 0, TrackType.Audio, 1, 0);
        // This order-1 audio, byte 3, must also wait until order 0's audio ends.
        write(buffered, 1, TrackType.Audio, 3, 0);
        buffered.setFormat(TrackType.Audio, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        buffered.setFormat(TrackType.Video, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64));
        write(buffered, 0, TrackType.Video, 2, 0);
        // The test requires this order-1 video write to throw, and its byte 9 never reaches the
        // file.
        assertThrows(RuntimeException.class, () -> write(buffered, 1, TrackType.Video, 9, 0));
        // Ending order 0's audio releases the held order-1 audio, which is why 3 comes after 2.
        write(buffered, 0, TrackType.Audio, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        buffered.endStream();
        muxer.stop();
        muxer.release();

        // The expected order is 1 (order-0 audio), then 2 (video), then 3 (order-1 audio released
        // at order 0's end).
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void holdsMoreThanHalfAMebibyteOfLaterAudio() throws Exception {
        File out = File.createTempFile("muxed", ".mp4");
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        BufferedMuxer buffered = new BufferedMuxer(muxer, TrackType.Audio);
        buffered.setFormat(TrackType.Audio, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 1; i <= 2; i++) {
            // The two samples are 400 KiB each, 800 KiB in all, which is more than half a
            // mebibyte. The first byte of each sample marks which one it is.
            byte[] sample = new byte[400 * 1024];
            sample[0] = (byte) i;
            info.set(0, sample.length, i * 1000, 0);
            buffered.writeSample(1, TrackType.Audio, ByteBuffer.wrap(sample), info);
        }
        write(buffered, 0, TrackType.Audio, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        buffered.endStream();
        muxer.stop();
        muxer.release();

        byte[] written = Files.readAllBytes(out.toPath());
        assertEquals(800 * 1024, written.length);
        // Bytes 0 and 409600 are the starts of the two samples, so both must arrive whole and in
        // write order.
        assertArrayEquals(new byte[]{1, 2}, new byte[]{written[0], written[400 * 1024]});
    }
}
