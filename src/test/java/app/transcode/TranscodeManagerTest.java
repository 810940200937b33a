/*
 * Drives TranscodeManager exports under Robolectric and checks what is written and how each export
 * ends. ShadowSampleExtractor feeds fake two-byte samples, and codec or muxer shadows pass those
 * bytes through. Each source is tagged by its byte values, video from 10 and audio from 20, so the
 * output can be split back into tracks by value. run starts an export, can cancel it after a
 * callback, and waits for the listener's ending event. The cancel tests plug in a decoder that
 * stalls on its first sample, so the export is still running when it is cancelled.
 */
package app.transcode;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import org.cydera.mustar.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.transcode.model.ExportRequest;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSampleExtractor.class)
public class TranscodeManagerTest {
    private final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
    // The track's last 400 ms (source 600..900 ms) under the 400 ms reversed clip.
    private static final byte[] TRACK_END = {26, 26, 27, 27, 28, 28, 29, 29};
    /**
     * Not final, so a test can switch to another audio type before reverseExport registers the
     * track.
     */
    private MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);

    /**
     * Listener callbacks in order of arrival; the last entry is the export's outcome.
     */
    private final List<String> events = new ArrayList<>();
    private final TranscodeManager.TranscodeListener listener = new TranscodeManager.TranscodeListener() {
        @Override
        public void onProgress(double percent) {
            // Only a progress report that arrives while the list is still empty is kept, so a
            // normal export reads exactly progress then complete, however often progress fires.
            if (events.isEmpty()) events.add("progress");
        }

        @Override
        public void onComplete(String filePath) {
            events.add("complete " + filePath);
        }

        @Override
        public void onError(Exception e) {
            events.add("error " + e.getClass().getSimpleName());
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    };
    /**
     * A fresh temp file for each test, since JUnit builds a new instance for every test.
     */
    private final String out = newFile();
    /**
     * Maps a codec's MIME type to the format it was last configured with, filled by addCodec's
     * codecs.
     */
    private final Map<String, MediaFormat> configured = new HashMap<>();

    private static String newFile() {
        try {
            // createTempFile throws a checked exception, so it is wrapped to let a field
            // initializer call it.
            return File.createTempFile("export", ".mp4").getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String run(ExportRequest request, Callable<?> cancelAfter) throws Exception {
        // The export runs asynchronously behind the returned Future; the Future is used here only
        // for cancelling.
        Future<Void> future = TranscodeManager.getInstance().transcode(request, RuntimeEnvironment.getApplication(), listener);
        if (cancelAfter != null) {
            cancelAfter.call();
            // cancel(true) also asks for the running task to be interrupted.
            future.cancel(true);
        }
        // Done once the newest event is anything but progress, that is complete, error or cancel;
        // Wait.until runs the main looper meanwhile, so callbacks posted there are delivered.
        Wait.until("the export's end", () -> !events.isEmpty() && !events.get(events.size() - 1).equals("progress"));
        return events.get(events.size() - 1);
    }

    // A pass-through codec that keeps the format it is configured with and, given a
    // latch, waits on its first sample until the export is cancelled.
    private void addCodec(boolean encoder, String mime, CountDownLatch stall) {
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer output) {
                // The latch is counted down on the first call only, so only the first sample
                // processed by codecs that share it stalls, and later ones pass straight through.
                if (stall != null && stall.getCount() > 0) {
                    stall.countDown();
                    try {
                        // Holds the export inside the codec until an interrupt ends the sleep;
                        // with no interrupt it resumes after a minute.
                        Thread.sleep(60_000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the export's own code can still see the
                        // interrupt.
                        Thread.currentThread().interrupt();
                    }
                }
                output.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.put(mime, format);
            }
        });
        if (encoder) ShadowMediaCodec.addEncoder(mime, config); else ShadowMediaCodec.addDecoder(mime, config);
    }

    // Returns the video and the audio bytes the muxer wrote.
    private byte[][] reverseExport() throws Exception {
        // Video bytes 10..13, one sample every 100 ms, at 0 to 300 ms.
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        // Audio bytes 20..29 over 0..900 ms, and the metadata below gives the track 1000 ms.
        ShadowSampleExtractor.addFile("/track", audioFormat, 10, 100_000, 20);
        addMetadata("/track", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64)
                .addVideo("/clip.mp4", 0, 400, 0, 400).setReverse(true).setAudioPath("/track").build();

        run(request, null);

        assertEquals(asList("progress", "complete " + out), events);
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Every video byte is below 20 and every audio byte is 20 or more, so each byte goes to
        // its track by value and keeps file order within it.
        for (byte b : Files.readAllBytes(new File(out).toPath())) (b < 20 ? video : audio).write(b);
        return new byte[][]{video.toByteArray(), audio.toByteArray()};
    }

    @Test
    public void reverseExportWritesTheClipBackwardsOverTheTrack() throws Exception {
        byte[][] written = reverseExport();

        // Each sample is two copies of its byte, so the four samples reversed read 13,13 first and
        // 10,10 last.
        assertArrayEquals(new byte[]{13, 13, 12, 12, 11, 11, 10, 10}, written[0]);
        assertArrayEquals(TRACK_END, written[1]);
    }

    // Robolectric's muxer keeps only the bytes; this one also notes each sample as firstByte@ms.
    @Implements(MediaMuxer.class)
    public static class ShadowTimedMuxer extends ShadowMediaMuxer {
        static final List<String> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            // Empty writes are not noted, and timeUs/1000 truncates to milliseconds, for example
            // 600000 µs gives 14@600.
            if (size > 0) samples.add(buffer.get(offset) + "@" + timeUs / 1000);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    // Part A on the track's 0..400 ms, B on 400..1000 ms: B backwards over the output's 0..600 ms,
    // then A backwards over 600..1000 ms, under the track's source 500..1500 ms.
    @Test
    @Config(shadows = {ShadowSampleExtractor.class, ShadowTimedMuxer.class})
    public void reverseExportOfTwoPartsPlaysTheWholeRecordingBackwards() throws Exception {
        // a gives bytes 10..13 and b gives 14..19, so 19 is b's last frame and 10 is a's first.
        ShadowSampleExtractor.addFile("/a.mp4", videoFormat, 4, 100_000, 10);
        ShadowSampleExtractor.addFile("/b.mp4", videoFormat, 6, 100_000, 14);
        // Bytes 20..34 over 0..1400 ms; a 1500 ms track under 1000 ms of video puts the expected
        // audio start at sample 5, byte 25.
        ShadowSampleExtractor.addFile("/track", audioFormat, 15, 100_000, 20);
        addMetadata("/track", MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64).addVideo("/a.mp4", 0, 400, 0, 400)
                .addVideo("/b.mp4", 0, 600, 400, 1000).setReverse(true).setAudioPath("/track").build();

        assertEquals("complete " + out, run(request, null));

        List<String> video = new ArrayList<>();
        List<String> audio = new ArrayList<>();
        for (String sample : ShadowTimedMuxer.samples) (Integer.parseInt(sample.split("@")[0]) < 20 ? video : audio).add(sample);
        // Ten frames in reverse source order, one every 100 ms, at expected times 100..1000 ms.
        assertEquals(asList("19@100", "18@200", "17@300", "16@400", "15@500", "14@600", "13@700", "12@800", "11@900", "10@1000"), video);
        // Audio stays forward: source samples from 500 ms are written at 0..900 ms.
        assertEquals(asList("25@0", "26@100", "27@200", "28@300", "29@400", "30@500", "31@600", "32@700", "33@800", "34@900"), audio);
    }

    @Test
    public void aTrackMp4CannotHoldIsReEncodedToAac() throws Exception {
        // A pass-through AAC encoder, so the re-encoded bytes still equal the source bytes and
        // TRACK_END still matches.
        addCodec(true, MediaFormat.MIMETYPE_AUDIO_AAC, null);
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);

        assertArrayEquals(TRACK_END, reverseExport()[1]);
        // The AAC encoder is expected to get the source's 44100 Hz sample rate.
        assertEquals(44100, configured.get(MediaFormat.MIMETYPE_AUDIO_AAC).getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Test
    public void unreadableSourceEndsInOnError() throws Exception {
        // /missing.mp4 was never added, so the extractor shadow throws IOException, which is
        // expected to reach onError.
        ExportRequest request = new SingleClipBuilder(out, 1_000_000, 64, 64, "/missing.mp4").build();

        assertEquals("error IOException", run(request, null));
    }

    @Test
    public void cancelDuringReverseExportEndsInOnCancel() throws Exception {
        CountDownLatch decoding = new CountDownLatch(1);
        addCodec(false, MediaFormat.MIMETYPE_VIDEO_AVC, decoding);
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64)
                .addVideo("/clip.mp4", 0, 400, 0, 400).setReverse(true).build();

        assertEquals("cancel", run(request, () -> {
            // The cancel waits until the decoder holds its first sample, so it lands during
            // decoding; if that never happens, the test fails after a minute.
            assertTrue("the export's decoder", decoding.await(1, TimeUnit.MINUTES));
            return null;
        }));
    }

    @Test
    public void exportCancelledBeforeItStartsEndsInOnCancel() throws Exception {
        CountDownLatch decoding = new CountDownLatch(1);
        addCodec(false, MediaFormat.MIMETYPE_VIDEO_AVC, decoding);
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64)
                .addVideo("/clip.mp4", 0, 400, 0, 400).setReverse(true).build();
        // The first export is left running and stalls in its decoder on the first sample.
        Future<Void> busy = TranscodeManager.getInstance().transcode(request, RuntimeEnvironment.getApplication(), listener);
        assertTrue("the first export's decoder", decoding.await(1, TimeUnit.MINUTES));

        // The callback returns at once, so the second export is cancelled as soon as transcode
        // returns, while the first still holds the decoder.
        assertEquals("cancel", run(request, () -> null));
        // Cancels the stalled first export once the assertion is done.
        busy.cancel(true);
    }
}
