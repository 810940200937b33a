package app.transcode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.transcode.model.ExportRequest;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSampleExtractor.class)
public class TranscodeManagerTest {
    private final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64);
    private final MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);

    private final List<String> events = new ArrayList<>();
    private final TranscodeManager.TranscodeListener listener = new TranscodeManager.TranscodeListener() {
        @Override
        public void onProgress(double percent) {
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
    private final String out = newFile();
    private Surface decoderSurface;

    private static String newFile() {
        try {
            return File.createTempFile("export", ".mp4").getPath();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String run(ExportRequest request, CountDownLatch cancelWhen) throws Exception {
        Future<Void> future = TranscodeManager.getInstance().transcode(request, RuntimeEnvironment.getApplication(), listener);
        if (cancelWhen != null) {
            cancelWhen.await(10, TimeUnit.SECONDS);
            future.cancel(true);
        }
        for (int i = 0; i < 1000 && (events.isEmpty() || events.get(events.size() - 1).equals("progress")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.get(events.size() - 1);
    }

    // A decoder that waits on its first sample until the export is cancelled.
    private CountDownLatch stallingDecoder() {
        CountDownLatch decoding = new CountDownLatch(1);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer output) {
                decoding.countDown();
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                output.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                decoderSurface = surface;
            }
        }));
        return decoding;
    }

    @Test
    public void reverseExportWritesTheClipBackwardsOverTheTrack() throws Exception {
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        ShadowSampleExtractor.addFile("/track.m4a", audioFormat, 10, 100_000, 20);
        addMetadata("/track.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64)
                .addVideo("/clip.mp4", 0, 400, 0, 400).setReverse(true).setAudioPath("/track.m4a").build();

        run(request, null);

        assertEquals(asList("progress", "complete " + out), events);
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (byte b : Files.readAllBytes(new File(out).toPath())) (b < 20 ? video : audio).write(b);
        assertArrayEquals(new byte[]{13, 13, 12, 12, 11, 11, 10, 10}, video.toByteArray());
        // The track's last 400 ms (source 600..900 ms) under the 400 ms clip.
        assertArrayEquals(new byte[]{26, 26, 27, 27, 28, 28, 29, 29}, audio.toByteArray());
    }

    @Test
    public void unreadableSourceEndsInOnError() throws Exception {
        ExportRequest request = new SingleClipBuilder(out, 1_000_000, 64, 64, "/missing.mp4").build();

        assertEquals("error IOException", run(request, null));
    }

    @Test
    public void cancelDuringReverseExportEndsInOnCancel() throws Exception {
        CountDownLatch decoding = stallingDecoder();
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        ExportRequest request = new TimelineBuilder(out, 1_000_000, 64, 64)
                .addVideo("/clip.mp4", 0, 400, 0, 400).setReverse(true).build();

        assertEquals("cancel", run(request, decoding));
    }

    // The host has no frames for a decoder's Surface, so the normal pipeline stops in
    // TextureSurface.awaitFrame; it gets there with the encoder and the decoder on their surfaces.
    @Test
    public void normalExportDecodesOntoTheEffectSurfaceUntilCancelled() throws Exception {
        CountDownLatch decoding = stallingDecoder();
        MediaFormat[] encoderFormat = new MediaFormat[1];
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer output) {
                output.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                encoderFormat[0] = format;
            }
        }));
        ShadowSampleExtractor.addFile("/clip.mp4", videoFormat, 4, 100_000, 10);
        addMetadata("/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "400");

        assertEquals("cancel", run(new SingleClipBuilder(out, 1_000_000, 64, 96, "/clip.mp4").build(), decoding));
        assertNotNull(decoderSurface);
        assertEquals(96, encoderFormat[0].getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, encoderFormat[0].getInteger(MediaFormat.KEY_COLOR_FORMAT));
    }
}
