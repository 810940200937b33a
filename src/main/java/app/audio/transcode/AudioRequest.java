package app.audio.transcode;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What AudioTranscoder writes: the audio of each track, cut from its start to its end (in µs of
 * the source), one after another, into an .m4a at outputPath in the strategy's format.
 */
public class AudioRequest {
    /** Left puts the input's left channel on every output channel; Stereo keeps all channels. */
    public enum Channel { Left, Stereo }

    static class Track {
        final String path;
        final long startUs;
        long endUs;
        final Channel channel;
        final double speed;

        Track(String path, long startUs, long endUs, Channel channel, double speed) {
            this.path = path;
            this.startUs = startUs;
            this.endUs = endUs;
            this.channel = channel;
            this.speed = speed;
        }
    }

    final String outputPath;
    final MediaFormatStrategy formatStrategy;
    final List<Track> tracks;

    private AudioRequest(Builder builder) {
        outputPath = builder.outputPath;
        formatStrategy = builder.formatStrategy;
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    public static class Builder {
        private final String outputPath;
        private final MediaFormatStrategy formatStrategy;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String outputPath, MediaFormatStrategy formatStrategy) {
            this.outputPath = outputPath;
            this.formatStrategy = formatStrategy;
        }

        /** An endUs of 0 means the end of the file; a speed of -1 plays the track backwards. */
        public Builder addTrack(String path, long startUs, long endUs, Channel channel, double speed) {
            tracks.add(new Track(path, startUs, endUs, channel, speed));
            return this;
        }

        public Builder addTrack(String path, long startUs, long endUs, double speed) {
            return addTrack(path, startUs, endUs, Channel.Stereo, speed);
        }

        /** Sets the end, in µs of the source, of the track added last. */
        public Builder setEndUs(long endUs) {
            tracks.get(tracks.size() - 1).endUs = endUs;
            return this;
        }

        public AudioRequest build() {
            return new AudioRequest(this);
        }
    }
}
