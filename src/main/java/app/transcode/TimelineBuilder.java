/*
 * Builds an ExportRequest that lays clips one after another on a video track, optionally in
 * reverse, with an optional audio file underneath. addVideo stores each clip's values in five
 * parallel lists at the same index. build walks those lists, caps every clip's output end at a
 * time limit, and starts each clip at the previous clip's capped end. The limit is 15 seconds
 * unless an audio file is set, in which case it is that file's duration.
 */
package app.transcode;

import app.transcode.model.CompositionType;
import app.transcode.model.ExportRequest;
import app.transcode.model.MediaSpec;
import app.transcode.model.TrackSource;
import app.transcode.model.TrackTiming;
import app.transcode.encoder.ReverseEncoder;
import app.transcode.encoder.TimelineEncoder;
import app.transcode.probe.MediaProbe;

import java.util.ArrayList;

public class TimelineBuilder {

    private final String outputPath;
    private final int bitRate;
    private int width = 432;
    private int height = 768;

    /**
     * Index i in each list describes the same clip. addVideo is the only writer and adds to all
     * five together, so the lists always have the same length.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ArrayList<Long> sourceStarts = new ArrayList<>();
    private ArrayList<Long> sourceEnds = new ArrayList<>();
    private ArrayList<Long> outputStarts = new ArrayList<>();
    private ArrayList<Long> outputEnds = new ArrayList<>();

    private String audioPath;
    private boolean reverse = false;

    public TimelineBuilder(
            String outputPath,
            int bitRate,
            int width,
            int height
    ) {
        this.outputPath = outputPath;
        this.bitRate = bitRate;
        this.width = width;
        this.height = height;
    }

    public TimelineBuilder setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        return this;
    }

    public TimelineBuilder addVideo(String videoPath, long sourceStart, long sourceEnd, long outputStart, long outputEnd) {
        this.videoPaths.add(videoPath);
        this.sourceStarts.add(sourceStart);
        this.sourceEnds.add(sourceEnd);
        this.outputStarts.add(outputStart);
        this.outputEnds.add(outputEnd);
        return this;
    }

    public ExportRequest build() {
        ExportRequest timeline = new ExportRequest();
        timeline.outputPath = outputPath;

        if (reverse) {
            timeline.compositionType = CompositionType.Reverse;
        } else {
            timeline.compositionType = CompositionType.Normal;
        }

        // All track times here are in milliseconds.
        int limit = 15 * 1000;
        if (audioPath != null) {
            limit = MediaProbe.audioDurationMs(audioPath);
        }

        long videoStart;
        if (reverse) {
            timeline.encoder = new ReverseEncoder(bitRate);
            // videoStart is the last clip's capped end. Reverse walks the clips from the last
            // added to the first. Clip i, on the track from the previous clip's capped end (0 for
            // the first) to its own, plays backwards from videoStart - that start to videoStart -
            // its end, so the output runs from the last clip's end back to the first's start.
            videoStart = videoPaths.isEmpty() ? 0 : Math.min(outputEnds.get(videoPaths.size() - 1), limit);
            for (int i = videoPaths.size() - 1; i >= 0; i--) {
                long sourceStart = sourceStarts.get(i);
                long sourceEnd = sourceEnds.get(i);
                long outputEnd = outputEnds.get(i);

                // probeAt gets the source start scaled by 1000, e.g. 2000 becomes 2,000,000.
                MediaSpec spec = MediaProbe.probeAt(videoPaths.get(i), sourceStart * 1000);

                TrackSource source = new TrackSource();
                source.type = TrackType.Video;
                source.path = videoPaths.get(i);
                // e.g. outputEnd 20000 with limit 15000 gives 15000. The next clip starts at this
                // capped end, not at a running sum of ends.
                long videoEnd = outputEnd > limit ? limit : outputEnd;
                long clipStart = i > 0 ? Math.min(outputEnds.get(i - 1), limit) : 0;
                // For capped ends 5000 and 12000, videoStart is 12000: clip 1 gets 7000 to 0 and
                // clip 0 gets 12000 to 7000.
                source.timing = new TrackTiming(sourceStart, sourceEnd, videoStart - clipStart, videoStart - videoEnd, spec.rotation);
                timeline.sources.add(source);
            }
        } else {
            timeline.encoder = new TimelineEncoder(bitRate, width, height);
            videoStart = 0;
            // For ends 5000, 12000 and 20000 with a limit of 15000, the clips get 0-5000,
            // 5000-12000 and 12000-15000, leaving videoStart at 15000, the end of the video track.
            for (int i = 0; i < videoPaths.size(); i++) {
                long sourceStart = sourceStarts.get(i);
                long sourceEnd = sourceEnds.get(i);
                long outputEnd = outputEnds.get(i);

                MediaSpec spec = MediaProbe.probeAt(videoPaths.get(i), sourceStart * 1000);

                TrackSource source = new TrackSource();
                source.type = TrackType.Video;
                source.path = videoPaths.get(i);
                long videoEnd = outputEnd > limit ? limit : outputEnd;
                // spec.rotation, read at the clip's source start, is passed along with each clip's
                // timing.
                source.timing = new TrackTiming(sourceStart, sourceEnd, videoStart, videoEnd, spec.rotation);
                timeline.sources.add(source);
                videoStart = videoEnd;
            }
        }

        // The audio is added after the video and spans the output from 0 to videoStart, the end of
        // the video track.
        if (audioPath != null) {
            TrackSource audio = new TrackSource();
            audio.type = TrackType.Audio;
            audio.path = audioPath;

            if (reverse) {
                long duration = limit;
                // Takes the last videoStart milliseconds of the audio: a limit of 20000 with
                // videoStart 15000 starts at 5000. The max keeps the start from going negative.
                long segmentStart = Math.max(limit - videoStart, 0);
                long segmentEnd = 0;
                audio.timing = new TrackTiming(segmentStart, duration, segmentEnd, videoStart, 0);
            } else {
                long segmentStart = 0;
                // Forward playback takes the audio from its start, cut at the shorter of the limit
                // and the video length.
                long segmentEnd = Math.min(limit, videoStart);
                audio.timing = new TrackTiming(segmentStart, segmentEnd, 0, videoStart, 0);
            }

            timeline.sources.add(audio);
        }

        return timeline;
    }

    public TimelineBuilder setReverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }
}
