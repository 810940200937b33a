/*
 * The three request builders are used to build export requests, and the tests check the source
 * order, timing, encoder choice and transforms that result. addMetadata gives Robolectric's
 * retriever shadow the durations and sizes that the builders look up by path. The recording helper
 * makes a 432x768 timeline of two clips with an optional audio track. SOURCE is a 360x640 input
 * format, used to ask each encoder which output format it picks.
 */
package app.transcode;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.Matrix;

import org.cydera.mustar.editor.effects.EffectTimeline;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transcode.encoder.ReverseEncoder;
import app.transcode.model.CompositionType;
import app.transcode.model.ExportRequest;
import app.transcode.model.TrackSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class RequestBuildersTest {
    private static final MediaFormat SOURCE = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 360, 640);

    private TimelineBuilder recording(String audio) {
        // For clip b, the assertions below read its 1000 and 5000 arguments as a 1 s seek into the
        // file and a 5 s start in the output.
        return new TimelineBuilder("/out.mp4", 2_000_000, 432, 768)
                .addVideo("/a.mp4", 0, 5000, 0, 5000)
                .addVideo("/b.mp4", 1000, 9000, 5000, 20000)
                .setAudioPath(audio);
    }

    @Test
    public void recordingChainsTheClipsAndCapsThemToTheTrack() {
        // The 12000 ms track length is what the builder uses to cap the clips.
        addMetadata("/track.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        ExportRequest request = recording("/track.m4a").build();

        assertEquals(CompositionType.Normal, request.compositionType);
        assertEquals("/out.mp4", request.outputPath);
        // Sources list the clips first, then the audio track at index 2.
        TrackSource second = request.sources.get(1);
        TrackSource audio = request.sources.get(2);
        assertEquals("/b.mp4", second.path);
        assertEquals(1_000_000, second.timing.getSeekTime());
        assertEquals(5_000_000, second.timing.toOutputTime(0));
        // With the 12 s track, the second clip lasts 12 s; with no audio, the last assertion
        // expects 15 s.
        assertEquals(12_000_000, second.timing.durationUs());
        assertEquals(TrackType.Audio, audio.type);
        assertEquals(12_000_000, audio.timing.durationUs());
        MediaFormat video = request.encoder.videoFormatFor(SOURCE);
        assertEquals(432, video.getInteger(MediaFormat.KEY_WIDTH));
        // The recording encoder asks for surface input at the timeline's 432 width rather than the
        // source's 360.
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, video.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        assertEquals(15_000_000, recording(null).build().sources.get(1).timing.durationUs());
    }

    @Test
    public void reverseRecordingWalksTheClipsBackwards() {
        addMetadata("/track.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        ExportRequest request = recording("/track.m4a").setReverse(true).build();

        assertEquals(CompositionType.Reverse, request.compositionType);
        TrackSource first = request.sources.get(0);
        assertEquals("/b.mp4", first.path);
        // In reverse, b comes first, and its timing maps forward time back to front: input time 0
        // lands at 7 s and time 1 lands at 0.
        assertEquals(7_000_000, first.timing.toOutputTime(0));
        assertEquals(0, first.timing.toOutputTime(1));
        // The audio source is also seeked from 0 in reverse.
        assertEquals(0, request.sources.get(2).timing.getSeekTime());
        assertTrue(request.encoder instanceof ReverseEncoder);
        // The reverse encoder keeps the source's 360 width instead of the recording's 432.
        assertEquals(360, request.encoder.videoFormatFor(SOURCE).getInteger(MediaFormat.KEY_WIDTH));
    }

    @Test
    public void singleClipUsesTheWholeFileWithItsEffects() {
        addMetadata("/clip.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        EffectTimeline effects = new EffectTimeline();

        ExportRequest request = new SingleClipBuilder("/edit.mp4", 2_000_000, 540, 960, "/clip.mp4").setFilter(effects).build();

        TrackSource source = request.sources.get(0);
        assertEquals(TrackType.Both, source.type);
        assertSame(effects, source.filter);
        // The single clip covers the whole file: seek 0 and the 4000 ms metadata duration, which
        // is 4 s.
        assertEquals(0, source.timing.getSeekTime());
        assertEquals(4_000_000, source.timing.durationUs());
        assertEquals(960, request.encoder.videoFormatFor(SOURCE).getInteger(MediaFormat.KEY_HEIGHT));
        // For this AAC input the single-clip encoder must return no audio format.
        assertNull(request.encoder.audioFormatFor(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)));
    }

    // A 1920x720 clip (scaleX below 1) still sits centred in its half, at x = -0.5 or 0.5.
    @Test
    public void clipPairCentresAWideClipInItsHalf() {
        for (String path : new String[]{"/left.mp4", "/right.mp4"}) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        }

        // Both clips report 1920x720, so each is scaled to fit the width of its half.
        ExportRequest request = new ClipPairBuilder("/pair.mp4", 2_000_000, false)
                .setFirstClip("/left.mp4", "a", 0, 4).setSecondClip("/right.mp4", "b", 0, 4).build();

        float[] centre = new float[4];
        // Transforming the homogeneous origin (0, 0, 0, 1) gives the clip's centre in normalized
        // output coordinates.
        Matrix.multiplyMV(centre, 0, request.sources.get(0).transform, 0, new float[]{0, 0, 0, 1}, 0);
        assertEquals(-0.5f, centre[0], 1e-5f);
        Matrix.multiplyMV(centre, 0, request.sources.get(1).transform, 0, new float[]{0, 0, 0, 1}, 0);
        assertEquals(0.5f, centre[0], 1e-5f);
    }
}
