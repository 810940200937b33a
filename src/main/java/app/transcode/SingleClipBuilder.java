/*
 * Builds an ExportRequest that re-encodes one file whole. build probes the file's duration and
 * adds a single source carrying both audio and video, mapped from 0 to that duration, with the
 * filter set by setFilter.
 */
package app.transcode;

import org.cydera.mustar.editor.effects.EffectTimeline;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

import app.transcode.model.CompositionType;
import app.transcode.model.ExportRequest;
import app.transcode.model.MediaSpec;
import app.transcode.model.TrackSource;
import app.transcode.model.TrackTiming;
import app.transcode.encoder.Encoder;
import app.transcode.encoder.TimelineEncoder;
import app.transcode.probe.MediaProbe;

public class SingleClipBuilder {

    private final String outputPath;
    private final Encoder encoder;
    private int height = 768;
    private EffectTimeline filter;
    private String sourcePath;

    /**
     * Convenience form that makes a TimelineEncoder from the bit rate and size.
     */
    public SingleClipBuilder(
            String outputPath,
            int bitRate,
            int width,
            int height,
            String path
    ) {
        this(outputPath, new TimelineEncoder(bitRate, width, height), path);
    }

    public SingleClipBuilder(
            String outputPath,
            Encoder encoder,
            String path
    ) {
        this.outputPath = outputPath;
        this.encoder = encoder;
        this.sourcePath = path;
    }

    /**
     * filter starts null, so setFilter must be called before addEffect or this throws
     * NullPointerException.
     */
    public SingleClipBuilder addEffect(VideoEffect effect) {
        this.filter.addEffect(effect);
        return this;
    }

    public ExportRequest build() {
        ExportRequest timeline = new ExportRequest();

        MediaSpec probe = MediaProbe.probe(sourcePath);

        timeline.outputPath = outputPath;
        timeline.compositionType = CompositionType.Normal;
        timeline.encoder = encoder;

        TrackSource source = new TrackSource();
        source.type = TrackType.Both;
        source.path = sourcePath;
        // Source range and output range are both 0 to the probed duration, so nothing is trimmed
        // or shifted.
        source.timing = new TrackTiming(0, probe.duration, 0, probe.duration, 0);
        source.filter = filter;

        timeline.sources.add(source);
        return timeline;
    }

    public SingleClipBuilder setFilter(EffectTimeline filter) {
        this.filter = filter;
        return this;
    }
}
