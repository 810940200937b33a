/*
 * Renders an ExportRequest's sources into one MPEG-4 file. Each source opens when the output clock
 * reaches its timeline. Its video is decoded and drawn onto the shared VideoEncoder's surface, and
 * its audio goes through an extractor or codec track into the BufferedMuxer. transcode sets up
 * index maps, total duration, muxer and orientation, then runLoop advances the clock frame by
 * frame until the encoder reaches end of stream with no audio pipeline left unfinished. Pipelines
 * retire as their sources end, each releasing its share of the source's extractor; cleanup in
 * transcode releases whatever is left.
 */
package app.transcode;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseIntArray;

import app.media.transcode.AudioCodecTrack;
import app.media.transcode.AudioEncoderTrack;
import app.media.transcode.BufferedMuxer;
import app.media.transcode.ExtractorTrack;
import app.media.transcode.TrackDecoder;
import app.media.transcode.TrackPipeline;
import app.media.transcode.VideoEncoder;
import app.transcode.model.ExportRequest;
import app.transcode.model.TrackSource;
import app.transcode.probe.MediaInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cydera.mustar.recording.base.gl.util.MuPlaybackController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TranscoderEngine {

    // Extractor shared by the video and audio pipelines of one source; released when the last user lets go.
    private static class SharedExtractor {
        /**
         * Number of pipelines holding the extractor. It starts at zero, so an extractor that no
         * pipeline retains has to be released by openTracks itself.
         */
        private int refCount = 0;
        private MediaExtractor extractor;

        public SharedExtractor(MediaExtractor extractor) {
            this.extractor = extractor;
        }

        public void retain() {
            refCount += 1;
        }

        /**
         * Each pipeline calls this once when it is retired or cleaned up; the extractor is
         * released when the count reaches zero.
         */
        public void release() {
            refCount -= 1;
            if (refCount <= 0) {
                extractor.release();
            }
        }
    }
    /**
     * Called on the engine's thread every tenth loop pass with the mean of the video and audio
     * progress fractions.
     */
    public interface ProgressCallback {
        void onProgress(double progress);
    }

    private Context context;
    private ExportRequest composition;
    /**
     * Map a source's position in composition.sources to its ordinal among audio, or video,
     * sources; both maps are filled by mapTrackIndexes.
     */
    private SparseIntArray audioIndexes = new SparseIntArray();
    private SparseIntArray videoIndexes = new SparseIntArray();
    private MediaMuxer muxer;
    private BufferedMuxer muxerWriter;
    /**
     * Longest source duration, the denominator of every progress fraction; zero when there are no
     * sources.
     */
    private long totalDurationUs = 0;
    private ProgressCallback progressListener;
    /**
     * Last computed fractions, kept across passes and overwritten when a pipeline of that kind
     * retires.
     */
    private double videoProgress = 0.0;
    private double audioProgress = 0.0;

    /**
     * One encoder for the whole output, configured from the first video stream opened.
     */
    private VideoEncoder videoEncoder = new VideoEncoder();

    /**
     * Uses TrackSource equality, so sources that compare equal are opened only once.
     */
    private Set<TrackSource> openedTracks = new HashSet<>();

    /**
     * Ties a source to its decoder and to the extractor it may share with the same source's audio
     * pipeline.
     */
    private static class VideoPipeline {
        TrackSource source;
        TrackPipeline pipeline;
        SharedExtractor extractor;
    }

    private static class AudioPipeline {
        TrackSource source;
        AudioEncoderTrack pipeline;
        SharedExtractor extractor;
    }

    private List<VideoPipeline> videoPipelines = new ArrayList<>();
    private List<AudioPipeline> audioPipelines = new ArrayList<>();

    public TranscoderEngine(Context context) {
        this.context = context;
    }

    /**
     * The output length is the longest source duration, not the sum. For example, durations
     * 5000000 and 8000000 give 8000000, and an empty list gives 0.
     */
    private static long maxDurationUs(ExportRequest composition) {
        long res = 0;
        for (TrackSource ts : composition.sources) {
            res = Math.max(res, ts.timing.durationUs());
        }
        return res;
    }

    /**
     * Numbers video and audio sources separately, in list order, and a Both source takes the next
     * number in each. For example, types [Video, Both, Audio] give video {0→0, 1→1} and audio
     * {1→0, 2→1}.
     */
    private void mapTrackIndexes(ExportRequest composition) {
        int currentAudioIndex = 0;
        int currentVideoIndex = 0;
        for (int i = 0; i < composition.sources.size(); ++i) {
            TrackSource track = composition.sources.get(i);
            switch (track.type) {
                case Video:
                    videoIndexes.put(i, currentVideoIndex);
                    currentVideoIndex += 1;
                    break;
                case Audio:
                    audioIndexes.put(i, currentAudioIndex);
                    currentAudioIndex += 1;
                    break;
                case Both:
                    videoIndexes.put(i, currentVideoIndex);
                    currentVideoIndex += 1;
                    audioIndexes.put(i, currentAudioIndex);
                    currentAudioIndex += 1;
                    break;
            }
        }
    }

    /**
     * Audio pipelines are removed once finished, so in practice this waits for the encoder's end
     * of stream, which runLoop signals after every source is opened and every pipeline retired.
     */
    private boolean checkCompositionFinished() {
        for (AudioPipeline pipeline : audioPipelines) {
            if (!pipeline.pipeline.isFinished())
                return false;
        }
        return videoEncoder.isEndOfStream();
    }

    /**
     * Decided from the declared source types, not the streams found in the files. A Both source
     * returns at once, and a list with neither kind, including an empty one, throws.
     */
    private static TrackType resolveOutputType(ExportRequest composition) {
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (TrackSource track : composition.sources) {
            switch (track.type) {
                case Audio:
                    hasAudio = true;
                    break;
                case Video:
                    hasVideo = true;
                    break;
                case Both:
                    return TrackType.Both;
            }
        }

        if (hasAudio) {
            if (hasVideo) {
                return TrackType.Both;
            } else {
                return TrackType.Audio;
            }
        } else {
            if (hasVideo) {
                return TrackType.Video;
            } else {
                throw new RuntimeException("No audio / video tracks enabled");
            }
        }
    }

    /**
     * Sets Crashlytics keys such as source_0_track, source_0_path and source_0_size for every
     * source, then records the failure. A size lookup that throws is stored as error.
     */
    private void reportError(ExportRequest composition, Throwable err) {
        for (int i = 0; i < composition.sources.size(); ++i) {
            TrackSource src = composition.sources.get(i);
            FirebaseCrashlytics.getInstance().setCustomKey("source_" + i + "_track", src.type.name());
            FirebaseCrashlytics.getInstance().setCustomKey("source_" + i + "_path", src.path);
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("source_" + i + "_size", new File(src.path).length());
            } catch (Throwable otherErr) {
                FirebaseCrashlytics.getInstance().setCustomKey("source_" + i + "_size", "error");
            }
        }
        FirebaseCrashlytics.getInstance().recordException(err);
    }

    /**
     * Opens each track once, when its timeline first covers currentTime; openedTracks holds
     * every track already opened.
     */
    private void openTracks(long currentTime) throws IOException {
        for (TrackSource track : composition.sources) {
            if (openedTracks.contains(track)) {
                continue;
            }
            if (!track.timing.covers(currentTime)) {
                continue;
            }

            // Marked opened before any step that can throw, so each source is attempted once.
            openedTracks.add(track);

            MediaExtractor extractor = new MediaExtractor();
            try {
                // On failure the extractor is released, the source type and path go to
                // diagnostics, and the original error is rethrown, which ends the whole transcode.
                extractor.setDataSource(track.path);
            } catch (Throwable err) {
                extractor.release();
                FirebaseCrashlytics.getInstance().setCustomKey("fileType", track.type.name());
                MediaInfo.reportUnreadable(track.path);
                throw err;
            }

            // info.video and info.audio are track indexes within this extractor, with -1 meaning
            // the file has no such stream.
            MediaInfo.TrackInfo info = MediaInfo.read(extractor);

            // Created with count zero; each pipeline that uses the extractor retains it once.
            SharedExtractor sharedExtractor = new SharedExtractor(extractor);

            boolean useVideo = false;
            boolean useAudio = false;

            switch (track.type) {
                case Video:
                    useVideo = true;
                    break;
                case Audio:
                    useAudio = true;
                    break;
                case Both:
                    useVideo = true;
                    useAudio = true;
                    break;
            }

            if (useVideo) {
                if (info.video != -1) {
                    // The first video stream opened fixes the encoder format. Every later decoder
                    // is given the encoder's width and height, not its own size.
                    if (!videoEncoder.isConfigured()) {
                        MediaFormat format = composition.encoder.videoFormatFor(info.videoFormat);
                        videoEncoder.configure(format);
                    }

                    extractor.selectTrack(info.video);

                    VideoPipeline pipeline = new VideoPipeline();
                    pipeline.source = track;
                    pipeline.extractor = sharedExtractor;
                    pipeline.extractor.retain();
                    pipeline.pipeline = new TrackDecoder(extractor, info.video, videoEncoder.getWidth(), videoEncoder.getHeight());
                    pipeline.pipeline.start(context, track.timing, track.filter);
                    videoPipelines.add(pipeline);
                }
            }

            if (useAudio) {
                if (info.audio != -1) {
                    // For a Both source both tracks are selected on the same extractor, which then
                    // feeds the video and audio pipelines together.
                    extractor.selectTrack(info.audio);

                    MediaFormat cloneFormat = composition.encoder.audioFormatFor(info.audioFormat);

                    AudioPipeline pipeline = new AudioPipeline();
                    pipeline.source = track;
                    pipeline.extractor = sharedExtractor;
                    pipeline.extractor.retain();

                    // The source's list position picks its audio ordinal from mapTrackIndexes;
                    // indexOf matches by equals and returns the first match.
                    int audioIndex = audioIndexes.get(composition.sources.indexOf(track));
                    // A null format from the encoder settings sends the stream to ExtractorTrack;
                    // otherwise AudioCodecTrack gets that format.
                    if (cloneFormat == null) {
                        pipeline.pipeline = new ExtractorTrack(extractor, info.audio, audioIndex, this.muxerWriter, TrackType.Audio);
                    } else {
                        pipeline.pipeline = new AudioCodecTrack(extractor, info.audio, audioIndex, cloneFormat, this.muxerWriter);
                    }
                    pipeline.pipeline.prepare(context, track.timing);
                    audioPipelines.add(pipeline);
                }
            }

            // Seeks once, after every needed track is selected, and only for files with a video
            // stream; it lands on the sync frame at or before the timing's seek time.
            if (info.video != -1) {
                extractor.seekTo(track.timing.getSeekTime(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            // A source without a stream of its kind gets no pipeline, so none would release it.
            if (sharedExtractor.refCount == 0) {
                extractor.release();
            }
        }
    }

    /**
     * Each pass opens sources now in range and steps every video and audio pipeline. When every
     * video pipeline is ready, it draws and presents one frame. It then drains the encoder,
     * reports progress every tenth pass, sleeps 10 ms if nothing made progress, and retires
     * pipelines whose sources have ended.
     */
    private void runLoop() throws IOException {
        long iterations = 0;
        // Output clock in the units of the source timings; it starts at 0 and moves forward only
        // as frames are presented or through gaps with no live pipeline.
        long currentTime = 0;

        while (!checkCompositionFinished()) {
            iterations += 1;

            openTracks(currentTime);

            // allTracksReadyToEncode turns false if any video pipeline is Busy or Waiting.
            // shouldSleep turns false when any pipeline reports ReadyToDraw or Busy, so the thread
            // sleeps only on an idle pass.
            boolean allTracksReadyToEncode = true;
            boolean shouldSleep = true;

            for (VideoPipeline vp : videoPipelines) {
                switch (vp.pipeline.process(currentTime)) {
                    case ReadyToDraw:
                        shouldSleep = false;
                        break;
                    case Busy:
                        allTracksReadyToEncode = false;
                        shouldSleep = false;
                        break;
                    case Waiting:
                        allTracksReadyToEncode = false;
                        break;
                }
            }

            for (AudioPipeline ap : audioPipelines) {
                switch (ap.pipeline.step()) {
                    case Busy:
                        shouldSleep = false;
                        break;
                }
            }

            // No frame is composed until every video pipeline is ready. With only audio pipelines
            // live, the clock stays where it is until they retire.
            if (allTracksReadyToEncode && videoPipelines.size() > 0) {
                // Draws to the default framebuffer of the encoder's surface, cleared to opaque
                // black first so areas no source covers stay black.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                videoEncoder.makeSurfaceCurrent();
                MuPlaybackController.checkGlError("glClearColor before");
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                MuPlaybackController.checkGlError("glClearColor");
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                MuPlaybackController.checkGlError("glClear");

                long nextTrackTimeUs = Long.MAX_VALUE;

                for (VideoPipeline vp : videoPipelines) {
                    vp.pipeline.drawFrame(vp.source.transform);
                    // The clock jumps to the earliest presentation time among the drawn frames,
                    // but moves by at least 33000. For example, at 100000 with frames at 120000
                    // and 150000 it becomes max(120000, 133000) = 133000; with frames at 200000 it
                    // becomes 200000.
                    nextTrackTimeUs = Math.min(nextTrackTimeUs, vp.pipeline.getPresentationTimeUs());
                }

                // The frame is stamped with the clock before it advances, multiplied by 1000.
                videoEncoder.presentFrame(currentTime * 1000);
                currentTime = Math.max(nextTrackTimeUs, currentTime + 33000L);
            }

            // Drained on every pass, frame or not, so encoded output keeps flowing to the muxer
            // writer.
            videoEncoder.drainEncoder(muxerWriter);

            // Each kind's progress is the mean, over its live pipelines, of the source's
            // output-time position divided by totalDurationUs; the reported value is the mean of
            // the two kinds. For example, one video pipeline at 4000000 of 8000000, with
            // audioProgress still 0, reports 0.25.
            if (iterations % 10 == 0) {
                int trackCount = 0;
                double videoProgressSum = 0.0;
                for (VideoPipeline vp : videoPipelines) {
                    double progress = vp.pipeline.getProgress();
                    videoProgressSum += (double) vp.source.timing.toOutputTime(progress) / totalDurationUs;
                    trackCount += 1;
                }
                // With no live pipelines of a kind, the previous value is kept, such as the one
                // recorded when its last pipeline retired.
                if (trackCount > 0) {
                    videoProgress = videoProgressSum / trackCount;
                }

                trackCount = 0;
                double audioProgressSum = 0.0;
                for (AudioPipeline ap : audioPipelines) {
                    double progress = ap.pipeline.getProgress();
                    audioProgressSum += (double) ap.source.timing.toOutputTime(progress) / totalDurationUs;
                    trackCount += 1;

                    audioProgress = audioProgressSum;
                }

                if (trackCount > 0) {
                    audioProgress = audioProgressSum / trackCount;
                }

                double progress = (videoProgress + audioProgress)/2.0;

                if (this.progressListener != null) {
                    this.progressListener.onProgress(progress);
                }
            }

            // An interrupt, such as the one from cancelling the future with interruption, becomes
            // a RuntimeException. TranscodeTask treats it as an error, and because the future is
            // cancelled the listener hears onCancel.
            if (shouldSleep) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            {
                Iterator<VideoPipeline> it = videoPipelines.iterator();
                while (it.hasNext()) {
                    VideoPipeline vp = it.next();
                    // A pipeline retires only when its decoder is finished and its source's timing
                    // has ended at the current clock. Its final progress is recorded before
                    // release, and releasing its SharedExtractor may free the extractor.
                    if (vp.pipeline.isFinished() && vp.source.timing.hasEnded(currentTime)) {
                        double progress = vp.pipeline.getProgress();
                        videoProgress = (double) vp.source.timing.toOutputTime(progress) / totalDurationUs;
                        vp.pipeline.release();
                        vp.extractor.release();
                        it.remove();
                    }
                }
            }

            {
                Iterator<AudioPipeline> it = audioPipelines.iterator();
                while (it.hasNext()) {
                    AudioPipeline ap = it.next();
                    // Same retirement rule as for video pipelines; the retiring source's final
                    // position becomes audioProgress.
                    if (ap.pipeline.isFinished() && ap.source.timing.hasEnded(currentTime)) {
                        double progress = ap.pipeline.getProgress();
                        audioProgress = (double) ap.source.timing.toOutputTime(progress) / totalDurationUs;
                        ap.pipeline.release();
                        ap.extractor.release();
                        it.remove();
                    }
                }
            }

            // With no live pipelines, end of stream is signalled if every source has been opened.
            // Otherwise the clock steps 33000 so openTracks can reach a later source across a gap.
            if (audioPipelines.size() == 0 && videoPipelines.size() == 0) {
                if (openedTracks.size() == composition.sources.size()) {
                    videoEncoder.signalEndOfStream();
                } else {
                    currentTime += 33000L;
                }
            }
        }
        // Runs only after the loop ends normally; transcode stops the muxer after this returns.
        muxerWriter.endStream();
    }

    /**
     * The first source whose rotation metadata parses as an integer sets the orientation hint for
     * the whole output. Every source is still opened and released.
     */
    private void setOrientation() {
        boolean initialized = false;
        for (TrackSource track : composition.sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A path the retriever cannot open throws out of here and fails the whole
                // transcode.
                retriever.setDataSource(track.path);
                if (!initialized) {
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        muxer.setOrientationHint(Integer.parseInt(rotation));
                        initialized = true;
                    } catch (NumberFormatException e) {
                        // rotation missing or not numeric; try the next track
                    }
                }
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.w("MuTranscoderEngine", "Failed to release retriever.", e);
                }
            }
        }
    }

    public void setProgressListener(ProgressCallback listener) {
        progressListener = listener;
    }

    public void transcode(ExportRequest composition) throws IOException {
        this.composition = composition;
        // The index maps must exist before runLoop, because openTracks reads audioIndexes when it
        // builds audio pipelines.
        mapTrackIndexes(this.composition);
        totalDurationUs = maxDurationUs(composition);

        try {
            try {
                muxer = new MediaMuxer(composition.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                // MediaMuxer takes an orientation hint only before it is started, so this runs
                // straight after construction.
                setOrientation();
                // Throws here for a request with no audio or video sources, before the loop runs.
                muxerWriter = new BufferedMuxer(this.muxer, resolveOutputType(composition));
                runLoop();
                // Reached only when runLoop returns normally; stop finalizes the MPEG-4 file.
                muxer.stop();
            } catch (Throwable t) {
                reportError(composition, t);
                throw t;
            }

        } finally {
            // Releases pipelines the loop did not retire, then the encoder, after success or failure.
            Diagnostics.flush();
            try {
                for (VideoPipeline vp: videoPipelines) {
                    vp.pipeline.release();
                    vp.extractor.release();
                }
                videoPipelines.clear();

                for (AudioPipeline ap: audioPipelines) {
                    ap.pipeline.release();
                    ap.extractor.release();
                }
                audioPipelines.clear();
                videoEncoder.release();
            } catch (RuntimeException r) {
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", r);
            }

            try {
                // muxer is null when its constructor failed, and it is set to null after release
                // so the field never holds a released muxer.
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                }
            } catch (RuntimeException r) {
                Log.e("MuTranscoderEngine", "Failed to release muxer.", r);
            }
        }
    }
}
