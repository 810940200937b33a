/*
 * Runs an ExportRequest into an MP4 file. transcode reorders the sources, numbers the muxer
 * tracks, opens a MediaMuxer and loops until every source is opened and every job has finished.
 * openNextTrack opens one source per call with its own MediaExtractor, shared through a reference
 * count by the video and audio jobs it feeds. A source is opened only while no video job is
 * active, so audio jobs accumulate and run together while video sources run one after another.
 * Each pass steps all jobs, sleeps when none is busy, reports progress and drops finished jobs;
 * transcode releases any that are left.
 */
package app.transcode;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.media.transcode.AudioCodecTrack;
import app.media.transcode.AudioEncoderTrack;
import app.media.transcode.BufferedMuxer;
import app.media.transcode.CodecTrack;
import app.media.transcode.ExtractorTrack;
import app.media.transcode.TrackPipeline;
import app.transcode.model.ExportRequest;
import app.transcode.model.TrackSource;
import app.transcode.probe.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Transcoder {

    private Context context;
    private ExportRequest timeline;

    private MediaMuxer muxer;
    private BufferedMuxer muxerWriter;

    /**
     * Maps a source's list index to its muxer output track. Only Audio and Both sources get an
     * entry.
     */
    private SparseIntArray trackIndexMap = new SparseIntArray();
    /**
     * Holds the longest source duration, the denominator for every progress fraction.
     */
    private long totalDurationUs = 0;

    private double videoProgress = 0;
    private double audioProgress = 0;

    private ProgressListener progressListener;

    /**
     * Holds the sources already handed to openNextTrack. Its size is compared with the source
     * count to tell when nothing is left to open.
     */
    private Set<TrackSource> openedTracks = new HashSet<>();
    private List<VideoJob> videoJobs = new ArrayList<>();
    private List<AudioJob> audioJobs = new ArrayList<>();


    /**
     * One extractor can feed both a video job and an audio job. Each job retains it, and the
     * extractor is released when the count falls to zero, so a Both source's extractor stays alive
     * until both its jobs are done.
     */
    private static class ExtractorHandle {
        private MediaExtractor extractor;
        private int refCount = 0;

        public ExtractorHandle(MediaExtractor extractor) {
            this.extractor = extractor;
        }

        public void retain() {
            this.refCount++;
        }

        public void release() {
            this.refCount--;

            if (this.refCount <= 0) {
                extractor.release();
            }
        }
    }

    private static class VideoJob {
        TrackSource track;
        TrackPipeline codec;
        ExtractorHandle handle;
    }

    private static class AudioJob {
        TrackSource track;
        AudioEncoderTrack codec;
        ExtractorHandle handle;
    }

    public Transcoder(Context context) {
        this.context = context;
    }


    /**
     * Takes the largest durationUs among the sources: sources of 7 s and 15 s give 15 s, and no
     * sources give 0.
     */
    private static long computeDurationUs(ExportRequest composition) {
        long result = 0;
        for (TrackSource source : composition.sources) {
            result = Math.max(result, source.timing.durationUs());
        }
        return result;
    }

    /**
     * Numbers Audio and Both sources 0, 1, 2 in list order and skips Video ones. After
     * moveVideoTracksFirst these sources fill the front of the list, so each one's list index maps
     * to the same number.
     */
    private void mapTrackIndices(ExportRequest composition) {
        int index = 0;
        for (int i = 0; i < composition.sources.size(); i++) {
            switch (composition.sources.get(i).type) {
                case Video:
                    break;
                case Audio:
                    trackIndexMap.put(i, index);
                    index++;
                    break;
                case Both:
                    trackIndexMap.put(i, index);
                    index++;
                    break;
            }
        }
    }

    /**
     * Stays false until every source has been opened and every open job reports finished.
     */
    private boolean allJobsFinished() {
        boolean finished = true;
        for (AudioJob job : audioJobs) {
            if (!job.codec.isFinished()) {
                finished = false;
                break;
            }
        }
        for (VideoJob job : videoJobs) {
            if (!job.codec.isFinished()) {
                finished = false;
                break;
            }
        }

        if (finished) {
            // Finished jobs are removed from the lists, so empty lists also pass the checks above;
            // the opened count then decides.
            return openedTracks.size() == timeline.sources.size();
        }
        return finished;
    }

    /**
     * Returns Both as soon as any source is Both, or when Audio and Video sources are mixed. A
     * list with no sources throws.
     */
    private static TrackType pickTrackType(ExportRequest composition) {
        boolean audio = false;
        boolean video = false;
        for (TrackSource source : composition.sources) {
            switch (source.type) {
                case Video:
                    video = true;
                    break;
                case Audio:
                    audio = true;
                    break;
                case Both:
                    return TrackType.Both;
            }
        }

        if (audio) {
            if (video) {
                return TrackType.Both;
            } else {
                return TrackType.Audio;
            }
        } else {
            if (video) {
                return TrackType.Video;
            } else {
                throw new RuntimeException("No audio / video tracks enabled");
            }
        }
    }

    /**
     * Tags the crash report with each source's type, path and file size in bytes, recording
     * "error" when the size cannot be read, then records the exception itself.
     */
    private void reportFailure(ExportRequest composition, Throwable e) {
        int index = 0;
        for (TrackSource source : composition.sources) {
            FirebaseCrashlytics.getInstance().setCustomKey("source_" + index + "_track", source.type.name());
            FirebaseCrashlytics.getInstance().setCustomKey("source_" + index + "_path", source.path);
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("source_" + index + "_size", new File(source.path).length());
            } catch (Throwable fileThrowable) {
                FirebaseCrashlytics.getInstance().setCustomKey("source_" + index + "_size", "error");
            }
            index++;
        }

        FirebaseCrashlytics.getInstance().recordException(e);
    }


    /**
     * Opens only the first source not yet in openedTracks and then stops, so each call adds at
     * most one source.
     */
    private void openNextTrack() throws IOException {
        for (TrackSource source : timeline.sources) {
            if (!openedTracks.contains(source)) {
                // The source is marked as opened before setDataSource, so a source whose open
                // throws still counts as opened.
                openedTracks.add(source);

                // -- create extractor
                MediaExtractor extractor = new MediaExtractor();
                MediaInfo.TrackInfo trackInfo;
                try {
                    extractor.setDataSource(source.path);
                    trackInfo = MediaInfo.read(extractor);
                } catch (Throwable e) {
                    // The extractor is released here because no handle owns it yet; the error then
                    // propagates to transcode.
                    extractor.release();
                    throw e;
                }

                ExtractorHandle handle = new ExtractorHandle(extractor);

                boolean extractVideo = false;
                boolean extractAudio = false;

                switch (source.type) {
                    case Video:
                        extractVideo = true;
                        break;
                    case Audio:
                        extractAudio = true;
                        break;
                    case Both:
                        extractVideo = true;
                        extractAudio = true;
                        break;
                }

                // A video job needs both a source that wants video and a file that contains a
                // video stream. Its output format comes from the encoder, chosen for this input
                // format.
                if (extractVideo && trackInfo.video != -1) {
                    extractor.selectTrack(trackInfo.video);

                    MediaFormat requiredOutputFormat = timeline.encoder.videoFormatFor(trackInfo.videoFormat);
                    VideoJob block = new VideoJob();
                    block.track = source;
                    block.handle = handle;
                    block.handle.retain();
                    block.codec = new CodecTrack(extractor, trackInfo.video, muxerWriter, requiredOutputFormat);
                    block.codec.start(context, source.timing, source.filter);

                    videoJobs.add(block);
                }

                if (extractAudio && trackInfo.audio != -1) {
                    extractor.selectTrack(trackInfo.audio);

                    MediaFormat requiredOutputFormat = timeline.encoder.audioFormatFor(trackInfo.audioFormat);
                    AudioJob block = new AudioJob();
                    block.track = source;
                    block.handle = handle;
                    block.handle.retain();

                    // The audio output index comes from mapTrackIndices, looked up by the source's
                    // list position.
                    int outputTrackIndex = trackIndexMap.get(timeline.sources.indexOf(source));

                    // When the encoder returns a null format, the audio is handled by an
                    // ExtractorTrack; otherwise an AudioCodecTrack gets the required format.
                    if (requiredOutputFormat == null) {
                        block.codec = new ExtractorTrack(extractor, trackInfo.audio, outputTrackIndex, muxerWriter, TrackType.Audio);
                    } else {
                        block.codec = new AudioCodecTrack(extractor, trackInfo.audio, outputTrackIndex, requiredOutputFormat, muxerWriter);
                    }
                    block.codec.prepare(context, source.timing);

                    audioJobs.add(block);
                }

                // The seek comes after track selection and job setup. It happens whenever the file
                // has a video stream, even if only its audio was selected.
                if (trackInfo.video != -1) {
                    extractor.seekTo(source.timing.getSeekTime(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    Diagnostics.logEvent("TRANSCODER_SEEK", "trackType = " + source.type + "; time = " + source.timing.getSeekTime() + "; result = " + extractor.getSampleTime());
                }
                // A source without a stream of its kind gets no job, so none would release it.
                if (handle.refCount == 0) {
                    extractor.release();
                }

                break;
            }
        }
    }

    private void runLoop() throws IOException {

        long totalLoops = 0;
        while (!allJobsFinished()) {
            totalLoops++;

            // While no video job is active, one more source is opened per pass. Audio-only sources
            // at the front of the list are opened on successive passes until a video job appears.
            if (videoJobs.size() == 0) {
                openNextTrack();
            }

            boolean sleep = true;
            // Results other than Busy leave sleep unchanged, so a single busy job keeps the loop
            // from pausing.
            for (VideoJob job : videoJobs) {
                switch (job.codec.process(0)) {
                    case Busy:
                        sleep = false;
                        break;
                }
            }
            for (AudioJob job : audioJobs) {
                switch (job.codec.step()) {
                    case Busy:
                        sleep = false;
                        break;
                }
            }

            // On every 10th pass, each job's progress is turned into output time over
            // totalDurationUs and averaged per kind. Video uses 1 minus its codec progress, while
            // audio uses its progress as is. The total is the plain mean of the two: video 0.4 and
            // audio 0.6 report 0.5.
            if (totalLoops % 10 == 0) {
                int totalItems = 0;
                double progress = 0;
                for (VideoJob job : videoJobs) {
                    progress += job.track.timing.toOutputTime(1 - job.codec.getProgress()) / (double) totalDurationUs;
                    totalItems++;
                }
                if (totalItems > 0) {
                    videoProgress = progress / totalItems;

                    progress = 0;
                    totalItems = 0;
                }

                for (AudioJob job : audioJobs) {
                    progress += job.track.timing.toOutputTime(job.codec.getProgress()) / (double) totalDurationUs;
                    totalItems++;
                    audioProgress = progress;
                }
                if (totalItems > 0) {
                    audioProgress = progress / totalItems;
                }

                double totalProgress = (videoProgress + audioProgress) / 2f;

                if (progressListener != null) {
                    progressListener.onProgress(totalProgress);
                }
            }

            // Pauses 10 ms only when no job reported Busy during this pass.
            if (sleep) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }


            // Iterator.remove is used because removing from the list inside a for-each would throw
            // ConcurrentModificationException. The codec is released before the handle, so the
            // extractor outlives the codec that reads from it.
            Iterator<VideoJob> iterator = videoJobs.iterator();
            while (iterator.hasNext()) {
                VideoJob block = iterator.next();
                if (block.codec.isFinished()) {
                    videoProgress = (1 - block.codec.getProgress());
                    videoProgress = block.track.timing.toOutputTime(videoProgress) / (double) totalDurationUs;

                    block.codec.release();
                    block.handle.release();

                    iterator.remove();
                }
            }

            Iterator<AudioJob> itt = audioJobs.iterator();
            while (itt.hasNext()) {
                AudioJob block = itt.next();
                if (block.codec.isFinished()) {
                    audioProgress = block.codec.getProgress();
                    audioProgress = block.track.timing.toOutputTime(audioProgress) / (double) totalDurationUs;

                    block.codec.release();
                    block.handle.release();

                    itt.remove();
                }
            }
        }

        // Runs once the loop ends, after every job has been released and removed.
        muxerWriter.endStream();
    }

    /**
     * MediaMuxer accepts an orientation hint only before it starts, so transcode calls this right
     * after constructing the muxer. The hint comes from the first source whose rotation metadata
     * parses as an integer. A missing or non-numeric value moves on to the next source; once the
     * hint is set, later sources are opened but their rotation is not read.
     */
    private void applyOrientation() {
        boolean applied = false;
        for (TrackSource track : timeline.sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(track.path);
                if (!applied) {
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    try {
                        int value = Integer.parseInt(rotation);
                        muxer.setOrientationHint(value);
                        applied = true;
                    } catch (NumberFormatException nfe){
                        continue;
                    }
                }
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    Log.w("MuReverseEngine", "Failed to release retriever.", e);
                }
            }
        }
    }

    /**
     * Moves every non-Video source to the front in its original order, leaving Video sources after
     * them in theirs. Removing at i and inserting at an index no greater than i leaves later
     * positions unchanged, so the next i is still the next unchecked source. For example, [Video,
     * Audio, Video, Both] becomes [Audio, Both, Video, Video].
     */
    private void moveVideoTracksFirst(ExportRequest composition) {
        int index = 0;
        for (int i = 0; i < composition.sources.size(); i++) {
            TrackSource track = composition.sources.get(i);
            if (track.type != TrackType.Video) {
                composition.sources.remove(i);
                composition.sources.add(index, track);
                index++;
            }
        }
    }

    /**
     * Works on the caller's composition.sources in place. The sources are reordered before indices
     * are mapped, and the duration is computed before runLoop uses it for progress.
     */
    public void transcode(ExportRequest composition) throws IOException {
        timeline = composition;

        moveVideoTracksFirst(composition);
        mapTrackIndices(composition);

        totalDurationUs = computeDurationUs(composition);

        try {
            muxer = new MediaMuxer(composition.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            applyOrientation();

            muxerWriter = new BufferedMuxer(muxer, pickTrackType(composition));
            runLoop();
            muxer.stop();
        } catch (Throwable e) {
            e.printStackTrace();
            reportFailure(composition, e);
            throw e;
        } finally {
            // Jobs still in the lists here, such as those left after a failure, are released. A
            // RuntimeException while releasing codecs or extractors becomes an Error, while a
            // muxer release failure is only logged.
            Diagnostics.flush();
            try {
                for (VideoJob block : videoJobs) {
                    block.codec.release();
                    block.handle.release();
                }
                videoJobs.clear();

                for (AudioJob block : audioJobs) {
                    block.codec.release();
                    block.handle.release();
                }
                audioJobs.clear();
            } catch (RuntimeException e) {
                throw new Error("Could not shutdown extractor, codecs and muxer pipeline.", e);
            }
            try {
                if (muxer != null) {
                    muxer.release();
                    muxer = null;
                }
            } catch (RuntimeException e) {
                Log.e("MuReverseEngine", "Failed to release muxer.", e);
            }
        }
    }

    /**
     * runLoop calls this every 10 loop passes with the combined progress, computed from output
     * time over totalDurationUs.
     */
    public interface ProgressListener {
        void onProgress(double progress);
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }
}
