/*
 * Builds an ExportRequest that plays two clips side by side over one shared time span, with the
 * first clip in the left half of the frame and the second in the right. The setters fill in the
 * clips, an optional separate audio file and the header text. build then probes each clip,
 * attaches watermark and nickname overlays placed by buildMatrix, and shapes each picture with
 * applyTransform. When hasHeader is set, both helpers shrink and lower the content, and the second
 * clip's filter also draws the header.
 */
package app.transcode;

import android.opengl.Matrix;

import app.transcode.model.ClipTiming;
import app.transcode.model.CompositionType;
import app.transcode.model.ExportRequest;
import app.transcode.model.MediaSpec;
import app.transcode.model.TrackSource;
import app.transcode.model.TrackTiming;
import app.transcode.encoder.ClipPairEncoder;
import app.transcode.encoder.Encoder;
import app.transcode.probe.MediaProbe;

import org.cydera.mustar.editor.effects.EffectsFactory;
import org.cydera.mustar.editor.effects.EffectTimeline;

public class ClipPairBuilder {

    /**
     * Times are kept in milliseconds, converted from the seconds passed to setFirstClip or
     * setSecondClip.
     */
    private static class Clip {
        private String path;
        private String nickname;
        private long startTime;
        private long endTime;

        public Clip(String path, String nickname, long startTime, long endTime) {
            this.path = path;
            this.nickname = nickname;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    private final String outputPath;
    private final Encoder encoder;
    private final boolean hasHeader;

    private Clip firstClip;
    private Clip secondClip;

    private String headerText;
    private String audioPath;

    /**
     * Builds the overlay matrix handed to the watermark and nickname effects. Matrix calls
     * post-multiply, so the side shift runs in the half-width space. On the left, x maps to 0.5 *
     * (x - 1), sending -1 to -1 and 1 to 0. The header shift sits outside the scale. With a
     * header, height scales by 1 - 100/700, about 0.857.
     */
    private float[] buildMatrix(boolean leftSide) {
        float ratio = 0.5f;
        float[] p = new float[16];
        Matrix.setIdentityM(p, 0);

        float headerRatio = 1;
        if (hasHeader) {
            headerRatio = 1 - (100 / 700f);
            Matrix.translateM(p, 0, 0, -0.1904762f, 0);
        }

        if (leftSide) {
            Matrix.scaleM(p, 0, ratio, headerRatio, 1);
            Matrix.translateM(p, 0, -1, 0, 0);
        } else {
            Matrix.scaleM(p, 0, ratio, headerRatio, 1);
            Matrix.translateM(p, 0, 1, 0, 0);
        }

        return p;
    }

    /**
     * Post-multiplies onto source.transform, so each source should pass through here once. ratio
     * compares the source aspect with a 0.5625 width-to-height frame. 1920x1080 gives exactly 1,
     * so scaleY stays 1; 720x1280 gives 0.316, so height shrinks to 0.316; 2560x1080 gives 1.333,
     * so width scales by 0.75. With a header, height also scales by 1 - 100/900, about 0.889, and
     * the downward shift grows with scaleY.
     */
    private void applyTransform(TrackSource source, MediaSpec videoSpec, boolean leftSide) {

        float ratio = videoSpec.width * (0.5625f / videoSpec.height);

        float scaleX = 1;
        float scaleY = 1;

        if (ratio > 1) {
            scaleX = 1 / ratio;
        } else {
            scaleY = ratio;
        }

        float headerRatio = 1;
        if (hasHeader) {
            headerRatio = 1 - (100 / 900f);
            Matrix.translateM(source.transform, 0, 0, -0.22222222f * (scaleY * headerRatio), 0);
        }

        if (leftSide) {
            Matrix.scaleM(source.transform, 0, scaleX * 0.5f, scaleY * headerRatio, 1);
            // The shift is in scaled units: -1 / scaleX becomes -1 / scaleX * scaleX * 0.5 = -0.5,
            // the centre of the left half, for any scaleX.
            Matrix.translateM(source.transform, 0, -1 / scaleX, 0, 0);
        } else {
            Matrix.scaleM(source.transform, 0, scaleX * 0.5f, scaleY * headerRatio, 1);
            Matrix.translateM(source.transform, 0, 1 / scaleX, 0, 0);
        }

    }

    public ClipPairBuilder(
            String outputPath,
            int bitRate,
            boolean hasHeader
    ) {
        this.outputPath = outputPath;
        this.hasHeader = hasHeader;
        this.encoder = new ClipPairEncoder(bitRate, hasHeader);
    }

    public ClipPairBuilder setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        return this;
    }

    public ClipPairBuilder setHeaderText(String text) {
        this.headerText = text;
        return this;
    }

    public ClipPairBuilder setFirstClip(String path, String nickname, double startTime, double endTime) {
        // The cast truncates: 2.5 s becomes 2500 ms and 1.0009 s becomes 1000 ms.
        this.firstClip = new Clip(path, nickname, (long)(startTime * 1000), (long)(endTime * 1000));
        return this;
    }

    public ClipPairBuilder setSecondClip(String path, String nickname, double startTime, double endTime) {
        this.secondClip = new Clip(path, nickname, (long)(startTime * 1000), (long)(endTime * 1000));
        return this;
    }


    // first clip on the left
    // second clip on the right
    public ExportRequest build() {
        // Both clips must be set first, or reading startTime throws NullPointerException. The span
        // covers both ranges: a first clip of 2000-8000 and a second of 1000-6000 give 1000 to
        // 8000.
        long lowestStartTime = Math.min(
                firstClip.startTime,
                this.secondClip.startTime
        );

        long highestEndTime = Math.max(
                firstClip.endTime,
                this.secondClip.endTime
        );

        ExportRequest timeline = new ExportRequest();

        timeline.outputPath = outputPath;
        timeline.compositionType = CompositionType.Normal;
        timeline.encoder = encoder;

        // The separate audio covers the whole span: it starts at 0, runs for the span's length
        // (7000 in the example above), then takes the span bounds.
        if (audioPath != null) {
            TrackSource audio = new TrackSource();
            audio.type = TrackType.Audio;
            audio.path = audioPath;
            audio.timing = new TrackTiming(
                    0,
                    highestEndTime - lowestStartTime,
                    lowestStartTime,
                    highestEndTime,
                    0
            );

            timeline.sources.add(audio);
        }

        {
            float[] matrix = buildMatrix(true);
            MediaSpec mediaSpec = MediaProbe.probe(firstClip.path);

            TrackSource source = new TrackSource();
            // With a separate audio file the clips add only video; without one, each clip also
            // brings its own sound.
            source.type = audioPath != null ? TrackType.Video : TrackType.Both;
            source.path = firstClip.path;

            source.filter = new EffectTimeline();
            source.filter.addEffect(EffectsFactory.createWatermark(0.5625f, matrix));
            source.filter.addEffect(EffectsFactory.createNickname(firstClip.nickname, 0.5625f, matrix));

            // Each clip passes its full probed duration, its own trimmed range and the shared
            // span, so the shorter clip is placed inside the common timeline.
            source.timing = new ClipTiming(
                    0,
                    mediaSpec.duration,
                    firstClip.startTime,
                    firstClip.endTime,
                    0,
                    lowestStartTime,
                    highestEndTime
            );

            applyTransform(source, mediaSpec, true);
            timeline.sources.add(source);
        }

        {
            float[] matrix = buildMatrix(false);
            MediaSpec mediaSpec = MediaProbe.probe(secondClip.path);

            TrackSource source = new TrackSource();
            source.type = audioPath != null ? TrackType.Video : TrackType.Both;
            source.path = secondClip.path;

            source.filter = new EffectTimeline();
            source.filter.addEffect(EffectsFactory.createWatermark(0.5625f, matrix));
            source.filter.addEffect(EffectsFactory.createNickname(secondClip.nickname, 0.5625f, matrix));
            // Only the second clip's filter carries the header effect.
            if (hasHeader) {
                source.filter.addEffect(EffectsFactory.createHeader(headerText));
            }


            source.timing = new ClipTiming(
                    0,
                    mediaSpec.duration,
                    secondClip.startTime,
                    secondClip.endTime,
                    0,
                    lowestStartTime,
                    highestEndTime
            );

            applyTransform(source, mediaSpec, false);
            timeline.sources.add(source);
        }

        return timeline;
    }


}
