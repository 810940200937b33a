/*
 * Records camera video in parts while an ExoPlayer plays an audio track, so that each part lines
 * up with a span of the track, and then joins the parts into one mp4. startRecording stores the
 * caller's promise and starts the camera with the player. When the camera reports that recording
 * has started, onRecordingStarted starts playback and a 20 ms progress poll, and it drives
 * tutorial steps and speed changes. stopRecording pauses the player. The finished file comes back
 * through onRecordingComplete to onRecordingFinished, which trims the part against the previous
 * one and appends it to segments. exportSegments turns segments into a TimelineBuilder and
 * transcodes it on a new thread, with a second pass for tutorial outro effects, then resolves with
 * the file's metadata and the saved parts.
 */
package org.cydera.mustar.recording;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.audio.transcode.AudioRequest;
import app.audio.transcode.AudioTranscoder;
import app.transcode.SingleClipBuilder;
import app.transcode.TimelineBuilder;
import app.transcode.TranscodeManager;
import app.transcode.model.ExportRequest;

import events.params.EventParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.util.OncePromise;
import org.cydera.mustar.recording.base.CameraCaptureView;
import org.cydera.mustar.recording.base.RecordingListener;

public class MuRecordingView extends CameraCaptureView implements InstanceRegistry.Identifiable, InstanceRegistry.Recyclable, Player.EventListener, RecordingListener {

    /**
     * Stays "-" until setInstanceId is called.
     */
    private String instanceId = "-";

    public String getInstanceId() { return instanceId; }

    @Override
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public MuRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Output size for both export builders; it is 0 until the setter is called.
     */
    private int recordingWidth;
    private int recordingHeight;

    /**
     * Maps a track id to its reversed audio file, filled by createReversedTrack, so that returning
     * to a track reuses the file already built.
     */
    private Map<String, String> reversedPaths = new HashMap<>();
    /**
     * Used both as the file path that setTrackId prepares and as the export's audio path; while it
     * is empty, startRecording rejects and no source is prepared.
     */
    private String trackId = "";
    /**
     * Recorded parts in recording order; the last part's progress gives the position where the
     * next part resumes.
     */
    private ArrayList<RecordingPart> segments = new ArrayList<>();
    /**
     * The committed speed; the default Fast sets the player rate to 1/3.0.
     */
    private PlaybackSpeed speed = PlaybackSpeed.Fast;
    private SimpleExoPlayer player;
    /**
     * Speed switched to during a recording. It is applied to the player at once but becomes speed
     * only after the part has finished.
     */
    private PlaybackSpeed pendingSpeed;
    /**
     * Track position in ms where the next part starts; each setTrackId seeks the player here.
     */
    private long playbackPosition = 0;
    private String reversedTrackPath;
    /**
     * Replaced on each setTrackId, so a new track starts with a fresh task.
     */
    private ProgressTask progressTask = new ProgressTask();
    /**
     * Makes resume run its body only once until releasePlayer clears the flag.
     */
    private boolean resumed = false;

    private TutorialData tutorial;
    private TutorialStep tutorialStep;

    private RecordingCallback callback;
    /**
     * Promise from startRecording or stopRecording(OncePromise), resolved and cleared by the next
     * start or finish event.
     */
    private OncePromise pendingResult;
    /**
     * Set while a transcode runs, so that cancelProcessing can cancel it; every listener outcome
     * clears it again.
     */
    private Future<Void> sessionFuture;

    /**
     * 1024 * 1024 = 1048576, passed to both export builders.
     */
    private int bitrate = 1024 * 1024;
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }

    private boolean recording = false;
    public boolean isRecording() { return recording; }

    /**
     * True from onPreDetach until onRestore; a part that finishes in this window is deleted, not
     * kept.
     */
    private boolean processing = false;

    /**
     * Marks a recording cut short by detach or stopped while processing, so onRestore can
     * re-report the last part and stop cleanly.
     */
    private boolean resumeRecordingPending = false;

    /**
     * Factor between player time and video time. The player runs at abs(1/factor) and each part
     * stores 1/factor: Fast gives 0.333, Slow 1/0.35 ≈ 2.857, Normal 1, and Reverse gives a rate
     * of 1 on the reversed file, with -1 stored in the part.
     */
    private static double speedFactor(PlaybackSpeed speed) {
        switch (speed) {
            case Fast:
                return 3.0;
            case Slow:
                return 0.35;
            case Reverse:
                return -1;
            default:
                return 1.0;
        }
    }

    /**
     * Polled every 20 ms while recording; it reports the progress fraction and whether the take
     * may be finished, and it advances tutorial steps.
     */
    private class ProgressTask implements Runnable {

        private boolean passedThreshold = false;

        public void updateProgress() {

            if (callback == null || player == null)
                return;

            long position = player.getCurrentPosition();
            boolean finishable = false;
            // A step is left once the position has passed its end. The last step stops recording
            // and is the only point where a tutorial run may be finished.
            if (tutorialStep != null) {
                // For a step spanning 0 to 5000 ms, a position of 5010 ms passes both tests. Only
                // one step is advanced per tick.
                if (tutorialStep.getStartTime() < position && tutorialStep.getEndTime() <= position) {

                    tutorialStep = tutorial.getNextStep(tutorialStep);

                    if (tutorialStep == null) {
                        stopRecording();
                        tutorialStep = null;
                        finishable = true;
                    }
                    else {

                        // While recording, setPlaybackSpeed here only sets pendingSpeed and the
                        // player rate, so the part is split at this point.
                        if (tutorialStep.getNeedToStop())
                            stopRecording();
                        else
                            setPlaybackSpeed(tutorialStep.getSpeed(), null);

                        TutorialStep nextStep = tutorial.getNextStep(tutorialStep);
                        callback.onUpdateTutorialProgress(MuRecordingView.this, tutorialStep, nextStep);
                    }
                }
            } else {
                // Without a tutorial, finishing is allowed after 3000 ms of track.
                if (position > 3000)
                    finishable = true;
            }

            // For example, 4500 ms of a 15000 ms track gives 0.3.
            float progress = position / ((float) player.getDuration());
            callback.onProgress(MuRecordingView.this, progress, finishable);
        }

        /**
         * Reposts itself only while recording, so stopRecording ends the loop after at most one
         * more tick.
         */
        @Override
        public void run() {

            if (player == null)
                return;

            long position = player.getCurrentPosition();

            if (!passedThreshold && position > 3000) {
                passedThreshold = true;
            }

            updateProgress();
            if (isRecording()) {
                postDelayed(this, 20);
            }
        }
    }

    /**
     * Registers this view as the player's listener so the Player callbacks below receive its
     * events. No source is prepared here; setTrackId does that.
     */
    private void initPlayer() {

        TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter()));

        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.addListener(this);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Fires after a source has been prepared, which is when the duration becomes known.
        if (callback != null && player != null)
            callback.onTrackDurationUpdated(this, player.getDuration());
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * At the end of the track the poll stops. A running recording is stopped, so its part ends at
     * the track's end and onRecordingFinished records a progress of 1. Otherwise one final
     * progress update is sent.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        if (state == Player.STATE_ENDED) {

            removeCallbacks(progressTask);

            if (isRecording()) {
                stopRecording();
            } else
                progressTask.updateProgress();
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    /**
     * Prepares the same track again at playbackPosition. The id is unchanged, so only the source
     * is rebuilt. A source error (an unreadable track) would only fail again, so it is not retried.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) { if (error.type != ExoPlaybackException.TYPE_SOURCE) setTrackId(trackId); }

    @Override
    public void onPositionDiscontinuity() { }

    /**
     * Playback starts here, not in startRecording, so the track begins only once the camera
     * reports it is recording. removeCallbacks comes before postDelayed so that two polling loops
     * never run at once.
     */
    @Override
    public void onRecordingStarted() {

        getPlayer().setPlayWhenReady(true);

        progressTask.updateProgress();

        removeCallbacks(progressTask);
        postDelayed(progressTask, 20);

        Log.d("TESTEST", "onRecordingStarted");

        if (pendingResult != null) {
            pendingResult.resolve(null);
            pendingResult = null;
        }
    }

    /**
     * Recreates and re-prepares the player when releasePlayer has dropped it, so callers can
     * always use the result.
     */
    private SimpleExoPlayer getPlayer() {

        if (player == null) {
            initPlayer();
            setTrackId(trackId);
        }

        return player;
    }

    /**
     * fps is derived from the per-frame times in ms; for example, 20 + 13.3 ms gives about 30 fps.
     */
    @Override
    public void reportTimings(double detectionTime, double renderTime) {

        if (callback != null) {
            VideoEffect effect = getRecordingEffect();
            callback.onProfilingData(this,
                    EventParams.map()
                            .putNumber("detectionTime", detectionTime)
                            .putNumber("renderTime", renderTime)
                            .putNumber("fps", 1000 / (detectionTime + renderTime))
                            .putString("effect", effect != null ? effect.getTitle() : ""));
        }
    }

    @Override
    public void onRecordingComplete(File output, Map<String, Long> timings) {
        // Moves the work onto the view's thread, where the player, segments and the progress poll
        // are otherwise used.
        post(() -> onRecordingFinished(output, timings));
    }

    private void onRecordingFinished(File result, Map<String, Long> timings) {

        // Keeps a part only when the view is not detaching and a player exists. Otherwise the file
        // is deleted and the player returns to playbackPosition.
        if (!processing && player != null) {

            RecordingPart out = new RecordingPart(
                    UUID.randomUUID().toString(),
                    result,
                    (float) (1 / speedFactor(speed)),
                    timings,
                    0,
                    speed);

            double progress;

            if (player.getPlaybackState() == Player.STATE_ENDED)
                progress = 1;
            else
                progress = player.getCurrentPosition() / (double) player.getDuration();

            // The calls differ only in the last argument. With a tutorial it is whether the track
            // ended; without one it is whether more than 3000 ms were played, as in ProgressTask.
            if (tutorial != null)
                out.updateProgress(
                        progress,
                        player.getDuration(),
                        player.getPlaybackState() != Player.STATE_ENDED,
                        player.getPlaybackState() == Player.STATE_ENDED);
            else
                out.updateProgress(
                        progress,
                        player.getDuration(),
                        player.getPlaybackState() != Player.STATE_ENDED,
                        player.getCurrentPosition() > 3000);

            // Records where in the part the speed switched, using the camera timings, so that
            // export can split the part at that point.
            if (pendingSpeed != null)
                out.setMiddleSpeedFromSwitchTimes(pendingSpeed, (float) (1 / speedFactor(pendingSpeed)), timings);

            // Aligns the new part with the previous one. diff is the video span, delay the player
            // span, and delta the gap after the previous end. A gap in player time is scaled into
            // video time and cut from the start. For example, partDuration 4000, startOffset 0,
            // player span 9800 to 13800 and a previous end of 10000 give delta -200 and
            // startOffset 200. playerStart is then set to 10000, so the parts tile without
            // overlap.
            if (segments.size() > 0) {

                RecordingPart last = segments.get(segments.size() - 1);

                long diff = out.partDuration - out.startOffset;
                long delay = out.playerEnd - out.playerStart;
                long delta = out.playerStart - last.playerEnd;

                // If the player did not move during the part, the span from the previous end is
                // used. If that is also 0, partDuration is set to 0 and the part is dropped below.
                if (delay == 0)
                    delay = out.playerEnd - last.playerEnd;

                if (delay != 0)
                    out.startOffset = Math.max(out.startOffset - delta * diff / delay, 0);
                else
                    out.partDuration = 0;

                out.playerStart = last.playerEnd;
            }

            // The tutorial has run out of steps, so startRecording will not record after this
            // part.
            if (tutorial != null && tutorialStep == null)
                out.resumable = false;

            if (out.partDuration != 0) {

                segments.add(out);

                removeCallbacks(progressTask);
                progressTask.updateProgress();
                playbackPosition = getPlayer().getCurrentPosition();

                notifyStopped(out);

            } else {

                out.videoFile.delete();

                removeCallbacks(progressTask);
                progressTask.updateProgress();
                playbackPosition = getPlayer().getCurrentPosition();

                // An empty part is not kept; the previous last part is reported again as the
                // current state.
                notifyStopped(segments.get(segments.size() - 1));
            }

        } else {

            // Discard path: the file is deleted and the player is moved back, so the next part
            // starts where the last kept part ended.
            if (result != null) {
                result.delete();
                removeCallbacks(progressTask);
            }

            if (player != null)
                player.seekTo(playbackPosition);
        }

        // The speed switched to during the part is the one the next part starts with.
        if (pendingSpeed != null) {
            PlaybackSpeed nextSpeed = pendingSpeed;
            pendingSpeed = null;
            setPlaybackSpeed(nextSpeed, null);
        }

        if (pendingResult != null) {
            pendingResult.resolve(null);
            pendingResult = null;
        }


        Log.d("TESTEST", "onRecordingFinished");
    }

    /**
     * Tells the callback which part is now the last, with its progress.
     */
    private void notifyStopped(RecordingPart newPart) {

        if (callback != null)
            callback.onStoppedWithProgress(MuRecordingView.this, newPart);
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Resolves right after the cancel request, without waiting for the transcoder to stop, and
     * rejects when no transcode is running.
     */
    public void cancelProcessing(OncePromise promise) {

        if (sessionFuture != null) {
            sessionFuture.cancel(true);
            promise.resolve(null);
        } else promise.reject("Current session is null");
    }

    public void setPlaybackSpeed(PlaybackSpeed speed, OncePromise promise) {

        // While recording, a request for the speed playing now changes nothing. Otherwise an
        // equal speed is settled below.
        if (isRecording() && (pendingSpeed != null ? pendingSpeed : this.speed) == speed) {
            if (promise != null)
                promise.resolve(null);
            return;
        }

        // Only the player rate and speed mode change now. speed keeps the part's starting rate,
        // which onRecordingFinished needs together with pendingSpeed to place the switch.
        if (isRecording()) {

            pendingSpeed = speed;

            setMediaPlayerSpeed(speed);
            setSpeedMode(speed);

            if (promise != null)
                promise.resolve(null);

        } else {

            if (this.speed == speed) {

                if (promise != null)
                    promise.resolve(null);

            } else {

                // Reverse plays a different file, so entering or leaving it needs the source to be
                // prepared again.
                boolean needToRecreatePlayer = this.speed == PlaybackSpeed.Reverse || speed == PlaybackSpeed.Reverse;
                this.speed = speed;

                applySpeed();
                setSpeedMode(speed);

                // The first Reverse for a track builds the reversed audio, and the transcoder
                // listener settles the promise.
                if (speed == PlaybackSpeed.Reverse && reversedTrackPath == null) {

                    prepareReversedTrack(promise);

                } else if (needToRecreatePlayer) {

                    setTrackId(trackId);

                    if (promise != null)
                        promise.resolve(null);

                } else {

                    if (promise != null)
                        promise.resolve(null);
                }
            }
        }
    }

    private void applySpeed() {
        setMediaPlayerSpeed(speed);
    }

    /**
     * Pitch stays 1. Only the absolute rate is used, because the reversed file itself plays
     * forward.
     */
    private void setMediaPlayerSpeed(PlaybackSpeed speed) {

        if (player != null)
            player.setPlaybackParameters(new PlaybackParameters((float) Math.abs(1.0 / speedFactor(speed)), 1));
    }

    /**
     * Once the reversed file is written, setTrackId re-prepares the player, now from
     * reversedTrackPath because speed is already Reverse.
     */
    private void prepareReversedTrack(OncePromise promise) {

        try {

            createReversedTrack(new AudioTranscoder.Listener() {
                @Override
                public void onProgress(double progress) { }

                @Override
                public void onCancel() { }

                @Override
                public void onError(Exception error) {

                    FirebaseCrashlytics.getInstance().recordException(error);

                    // Cleared so that setTrackId will not prepare the failed file; reversedPaths
                    // keeps the entry that createReversedTrack stored.
                    reversedTrackPath = null;

                    if (promise != null)
                        promise.reject(error);
                }

                @Override
                public void onComplete() {

                    setTrackId(trackId);

                    if (promise != null)
                        promise.resolve(null);
                }
            });

        } catch (IOException e) {

            FirebaseCrashlytics.getInstance().recordException(e);

            if (promise != null)
                promise.reject(e);
        }
    }

    /**
     * Deletes every part file, returns to the start of the track and restarts a tutorial at its
     * first step. With a tutorial set, callback must already be set.
     */
    public void clearSegments() {

        for (RecordingPart part : segments)
            part.videoFile.delete();

        segments.clear();

        playbackPosition = 0;

        setTrackId(trackId);

        if (tutorial != null) {
            this.tutorialStep = tutorial.getNextStep(null);
            TutorialStep nextStep = tutorial.getNextStep(this.tutorialStep);
            callback.onUpdateTutorialProgress(MuRecordingView.this, tutorialStep, nextStep);
        }
    }

    /**
     * The parts and speed name returned as startData in the export result, in the form
     * restoreSegments reads back with RecordingPart.fromMap.
     */
    private EventParams getSavedState() {

        EventParams result = EventParams.map();
        EventParams parts = EventParams.array();

        for (RecordingPart part : segments)
            parts.push(part.toMap());

        result.putNested("parts", parts);
        result.putString("speed", this.speed.name());

        return result;
    }

    /**
     * The resume position is progress times trackDuration of the last part; for example, 0.4 ×
     * 15000 gives 6000 ms. An empty array only clears the list.
     */
    public void restoreSegments(ReadableArray parts) {

        segments.clear();

        for (int idx = 0; idx < parts.size(); ++idx)
            segments.add(RecordingPart.fromMap(parts.getMap(idx)));

        if (segments.size() > 0) {
            RecordingPart last = segments.get(segments.size() - 1);
            playbackPosition = (long) (last.progress * last.trackDuration);
            setTrackId(trackId);

            notifyStopped(last);
        }
    }

    /**
     * Re-prepares the current track, which also seeks to playbackPosition.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (player == null)
            initPlayer();

        setTrackId(trackId);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The fail callback is updated on every call, but the rest runs once per resumed cycle. Errors
     * from onResume are recorded, not thrown.
     */
    public void resume(Runnable cameraPreviewFailCallback) {

        setCameraPreviewFailCallback(cameraPreviewFailCallback);

        if (resumed)
            return;

        resumed = true;

        try {
            onResume();
        } catch (Throwable exc) {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        if (callback != null && tutorial != null && tutorialStep != null) {
            TutorialStep nextStep = tutorial.getNextStep(this.tutorialStep);
            callback.onUpdateTutorialProgress(MuRecordingView.this, tutorialStep, nextStep);
        }
    }

    /**
     * true allows the single reverse retry in processRecording.
     */
    public void exportRecording(OncePromise promise) { exportSegments(promise, true); }

    private void exportSegments(OncePromise promise, boolean isFinishExport) {

        File outputFile = null;

        try {
            outputFile = MainApplication.createTempFileSafely("recording_output", ".mp4");
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            promise.reject(e);
            return;
        }

        TimelineBuilder builder = new TimelineBuilder(outputFile.getAbsolutePath(), bitrate, recordingWidth, recordingHeight);

        boolean hasAtLeastOneFile = false;

        for (RecordingPart part : segments) {

            // Empty files are skipped, and at least one non-empty part must remain or the export
            // is rejected.
            if (part.videoFile.length() <= 0)
                continue;

            // A part with a speed switch becomes two clips, split at the switch. Each clip maps a
            // video range to a player-time range, so the two sides can be retimed differently.
            if (part.middleSpeed != null) {

                builder.addVideo(
                        part.videoFile.getAbsolutePath(),
                        part.startOffset,
                        part.middleSpeedFromVideoTime,
                        part.playerStart,
                        part.middleSpeedFromPlayerTime);

                builder.addVideo(
                        part.videoFile.getAbsolutePath(),
                        part.middleSpeedFromVideoTime,
                        part.partDuration,
                        part.middleSpeedFromPlayerTime,
                        part.playerEnd);
            } else {

                builder.addVideo(
                        part.videoFile.getAbsolutePath(),
                        part.startOffset,
                        part.partDuration,
                        part.playerStart,
                        part.playerEnd);
            }

            // One Reverse part is enough to set reverse on the whole timeline.
            if (part.speed == PlaybackSpeed.Reverse)
                builder.setReverse(true);

            hasAtLeastOneFile = true;
        }


        if (!hasAtLeastOneFile) {
            promise.reject("No readable files in queue");
            return;
        }

        builder.setAudioPath(trackId);

        // Only a tutorial with outro effects gets the second pass in exportTutorialVideo.
        boolean isTutorial = tutorial != null && tutorial.getOutroEffects() != null;
        File finalOutputFile = outputFile;
        // The transcode is started off the calling thread, and the promise is settled from the
        // listener.
        new Thread(() -> processRecording(builder, isTutorial, finalOutputFile, promise, isFinishExport)).start();
    }

    /**
     * Removes the last part only when its id matches and returns null otherwise. An undo that
     * empties the list resets everything and returns an empty 15000 ms part at the current speed.
     * Otherwise the player seeks to the end of the new last part, which is returned.
     */
    public RecordingPart undoLastSegment(String id) {

        boolean removedSuccessfully = false;

        if (segments.size() > 0) {

            RecordingPart last = segments.get(segments.size() - 1);

            if (TextUtils.equals(last.partId, id)) {
                segments.remove(segments.size() - 1);
                last.videoFile.delete();
                removedSuccessfully = true;
            }
        }

        if (!removedSuccessfully)
            return null;

        if (segments.isEmpty()) {

            clearSegments();

            return RecordingPart.createEmpty(15000.0, (float) (1 / speedFactor(speed)), speed);
        } else {

            RecordingPart last = segments.get(segments.size() - 1);

            playbackPosition = (long) (last.progress * last.trackDuration);

            getPlayer().seekTo(playbackPosition);

            if (tutorial != null) {

                long time = playbackPosition;
                TutorialStep nextTutorialStep = tutorial.getNextStep(null);

                // Walks from the first step past every step that ended by the resume time, so the
                // tutorial restarts at the step holding that time.
                while(nextTutorialStep != null && nextTutorialStep.getStartTime() < time && nextTutorialStep.getEndTime() <= time)
                    nextTutorialStep = tutorial.getNextStep(nextTutorialStep);

                tutorialStep = nextTutorialStep;
                TutorialStep nextStep = tutorial.getNextStep(this.tutorialStep);
                callback.onUpdateTutorialProgress(MuRecordingView.this, tutorialStep, nextStep);
            }

            return segments.get(segments.size() - 1);
        }
    }

    /**
     * Ends the processing window. A recording cut by detach is stopped and its last part
     * re-reported, and the player is re-prepared if the view was resumed.
     */
    @Override
    public void onRestore() {

        processing = false;

        if (resumeRecordingPending) {

            if (segments.size() > 0) {
                notifyStopped(segments.get(segments.size() - 1));
            }

            stopRecording();

            resumeRecordingPending = false;
        }

        if (resumed)
        {
            try {
                onResume();
            } catch (Throwable exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
            }
        }
    }

    /**
     * processing is set first, so the part produced by this stop is discarded in
     * onRecordingFinished and the player goes back to playbackPosition.
     */
    @Override
    public void onPreDetach() {

        processing = true;

        if (resumed) {
            if (isRecording()) {

                resumeRecordingPending = true;

                player.setPlayWhenReady(false);
                stopRecording();
                player.seekTo(playbackPosition);
            }

            onPause();
        }

        removeCallbacks(null);
    }

    @Override
    public void onDetach() {
        destroy();
    }

    /**
     * Only acts while resumed. It clears resumed so that the next resume runs in full, and drops
     * the player so getPlayer builds a new one.
     */
    public void releasePlayer() {

        if (resumed) {

            resumed = false;

            onPause();

            if (player != null) {
                player.release();
                player = null;
            }
        }

        removeCallbacks(null);
    }

    /**
     * Switches capture to the recording player with the tutorial's intro effects and starts at the
     * first step. A camera position of 1 on that step switches the camera.
     */
    public void setTutorialData(TutorialData data) {

        this.tutorial = data;

        setUseRecordingPlayer(true);
        setRecordingCollection(data.getIntroEffects());

        this.tutorialStep = data.getNextStep(null);

        TutorialStep step = this.tutorialStep;
        while(step != null)
            step = data.getNextStep(step);

        if (tutorialStep.getCameraPosition() == 1) {
            switchCamera();
        }
    }

    public void setRecordingWidth(int recordingWidth) {
        this.recordingWidth = recordingWidth;
    }

    public void setRecordingHeight(int recordingHeight) {
        this.recordingHeight = recordingHeight;
    }

    /**
     * Prepares the source for the current speed and seeks to playbackPosition. It runs on every
     * resume, undo, clear and Reverse change, not only when the track changes.
     */
    public void setTrackId(String trackId) {

        if (player == null)
            initPlayer();

        if (!TextUtils.equals(trackId, this.trackId)) {

            this.trackId = trackId;

            // Takes the cached reversed file for the new track, if one exists.
            this.reversedTrackPath = this.reversedPaths.get(trackId);

            // Setting Normal first makes setPlaybackSpeed see a change, so it builds the reversed
            // file for the new track; that call returns here through the nested setTrackId.
            if (this.reversedTrackPath == null && this.speed == PlaybackSpeed.Reverse) {

                this.speed = PlaybackSpeed.Normal;

                setPlaybackSpeed(PlaybackSpeed.Reverse, null);
            }
        }

        String path = this.speed == PlaybackSpeed.Reverse ? this.reversedTrackPath : this.trackId;

        // With no track, or Reverse before its file exists, nothing is prepared, and the rate and
        // seek below are skipped.
        if (TextUtils.isEmpty(path))
            return;

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "MuStar"), new DefaultBandwidthMeter());
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(Uri.fromFile(new File(path)), dataSourceFactory, extractorsFactory, null, null);

        // Both flags reset the position and state, so the seek below sets the position.
        player.prepare(mediaSource, true, true);

        applySpeed();

        removeCallbacks(progressTask);

        progressTask = new ProgressTask();

        player.seekTo(playbackPosition);
    }

    public void setCallback(RecordingCallback callback) {
        this.callback = callback;

    }

    /**
     * A tutorial export reports 0 to 0.5 here and the outro pass reports the rest. A failed
     * reverse export is recorded with its input files and then run once more with retry turned
     * off; a second failure rejects.
     */
    private void processRecording(TimelineBuilder builder, boolean isTutorial, File file, OncePromise promise, boolean isFinishExport) {

        sessionFuture = TranscodeManager.getInstance().transcode(builder.build(), getContext(), new TranscodeManager.TranscodeListener() {
            @Override
            public void onProgress(double value) {
                if (isTutorial) {
                    reportProgress(value * 0.5);
                } else {
                    reportProgress(value);
                }
            }

            @Override
            public void onComplete(String id) {

                sessionFuture = null;

                if (file.length() > 0) {

                    if (isTutorial) {
                        exportTutorialVideo(promise, file);
                    } else {
                        resolveVideoInfo(promise, file);
                    }

                } else {
                    promise.reject("Null length file");
                }
            }

            @Override
            public void onCancel() {

                sessionFuture = null;

                promise.reject("Cancelled", "Cancelled");
            }

            @Override
            public void onError(Exception exc) {

                sessionFuture = null;

                FirebaseCrashlytics.getInstance().setCustomKey("filename", file.getAbsolutePath());
                FirebaseCrashlytics.getInstance().setCustomKey("inputsCount", segments.size());

                for (int idx = 0; idx < segments.size(); ++idx) {
                    File part = segments.get(idx).videoFile;

                    FirebaseCrashlytics.getInstance().setCustomKey("input" + idx, part.getAbsolutePath());
                    FirebaseCrashlytics.getInstance().setCustomKey("input" + idx + "size", part.length());
                }

                FirebaseCrashlytics.getInstance().recordException(exc);

                if (isFinishExport && speed == PlaybackSpeed.Reverse) {
                    exportSegments(promise, false);
                } else {
                    promise.reject(exc);
                }
            }
        });
    }


    private long lastProgressTime = 0;

    /**
     * Sends at most one update per 333 ms; values arriving in between are dropped. The first call
     * always passes because lastProgressTime starts at 0.
     */
    private void reportProgress(double value) {

        long time = System.currentTimeMillis();

        if (time - lastProgressTime > 333) {

            lastProgressTime = time;

            if (callback != null)
                callback.onUpdateProcessingProgress(MuRecordingView.this, value);
        }
    }

    /**
     * Second pass that applies a copy of the outro effects to the first-pass file. Progress maps
     * to 0.5 to 1, so a value of 0.4 reports 0.7.
     */
    private void exportTutorialVideo(OncePromise promise, File file) {

        File outputTutorialFile = null;
        try {
            outputTutorialFile = MainApplication.createTempFileSafely("recording_output_tutorial", ".mp4");
        } catch (IOException e) {
            promise.reject(e);
            return;
        }
        ExportRequest requestTutorial = new SingleClipBuilder(outputTutorialFile.getAbsolutePath(), bitrate, recordingWidth, recordingHeight, file.getAbsolutePath()).setFilter(tutorial.getOutroEffects().copy()).build();

        File finalOutputTutorialFile = outputTutorialFile;
        sessionFuture = TranscodeManager.getInstance().transcode(requestTutorial, getContext(), new TranscodeManager.TranscodeListener() {
            @Override
            public void onProgress(double value) {
                reportProgress(0.5 + value * 0.5);
            }

            @Override
            public void onComplete(String id) {

                sessionFuture = null;

                if (finalOutputTutorialFile.length() > 0) {
                    resolveVideoInfo(promise, finalOutputTutorialFile);
                } else {
                    promise.reject("Null length file");
                }
            }

            @Override
            public void onCancel() {

                sessionFuture = null;

                promise.reject("Cancelled");
            }

            @Override
            public void onError(Exception exc) {

                sessionFuture = null;

                promise.reject(exc);
            }
        });
    }

    /**
     * Reads duration and size from the output. If reading or parsing fails, duration -1 and
     * 480x854 are used instead, so the promise still resolves.
     */
    private void resolveVideoInfo(OncePromise promise, File finalOutputFile) {

        if (finalOutputFile.length() > 0) {

            long duration;
            int width;
            int height;

            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), Uri.fromFile(finalOutputFile));
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                duration = Long.parseLong(time);
                width = Integer.parseInt(videoWidth);
                height = Integer.parseInt(videoHeight);
            } catch (RuntimeException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                duration = -1;
                width = 480;
                height = 854;
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                }
            }

            promise.resolve(
                    EventParams.newMap()
                            .putString("videoId", finalOutputFile.getAbsolutePath())
                            .putNumber("duration", duration)
                            .putInt("width", width)
                            .putInt("height", height)
                            .putNested("startData", getSavedState())
                            .build());

        } else {
            promise.reject("Null length file");
        }
    }

    /**
     * Stores the output path and caches it for trackId as soon as the transcode is started; the
     * listener reports when the file is done.
     */
    public void createReversedTrack(AudioTranscoder.Listener listener) throws IOException {

        File outputFile = MainApplication.createTempFileSafely("track_reversed", ".m4a");

        AudioRequest.Builder builder = new AudioRequest.Builder(outputFile.getAbsolutePath(), net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets.a());
        builder.addTrack(trackId, 0, 0, -1);

        AudioTranscoder.getInstance().transcode(builder.build(), getContext(), listener);

        this.reversedTrackPath = outputFile.getAbsolutePath();
        this.reversedPaths.put(trackId, reversedTrackPath);
    }

    /**
     * recording is cleared first so the progress poll stops reposting. The camera's stop later
     * leads to onRecordingComplete.
     */
    @Override
    public void stopRecording() {
        recording = false;
        getPlayer().setPlayWhenReady(false);
        super.stopRecording();
    }

    /**
     * Resolves at once when already recording. When the last part is not resumable it resolves and
     * re-reports that part without recording. It rejects when no track is set. Otherwise it
     * applies the tutorial step's speed, highlights the step's end and starts the camera into a
     * file named by part index.
     */
    public void startRecording(OncePromise promise) throws IOException {

        Log.d("TESTEST", "startRecording");

        if (isRecording()) {

            promise.resolve(null);

            Log.d("TESTEST", "startRecording isRecording");

        } else {

            if (segments.size() > 0  && !segments.get(segments.size() - 1).resumable) {

                promise.resolve(null);

                notifyStopped(segments.get(segments.size() - 1));

                Log.d("TESTEST", "startRecording canResumeRecording");

            } else {

                if (TextUtils.isEmpty(trackId)) {
                    promise.reject(
                            "Recording error",
                            "Track id is null");
                    Log.d("TESTEST", "startRecording mTrackId");
                } else {
                    if (tutorialStep != null) {
                        setPlaybackSpeed(tutorialStep.getSpeed(), null);
                        callback.onUpdateProgressHighlight(MuRecordingView.this, tutorialStep.getEndTime());
                    }

                    // Settled later by onRecordingStarted or by onRecordingFinished.
                    pendingResult = promise;
                    recording = true;

                    setRecordingCallback(this);

                    File finalOutputFile = MainApplication.createTempFileSafely("recording_" + segments.size(), ".mp4");
                    startRecording(finalOutputFile, player);
                }
            }
        }
    }

    /**
     * While processing, the stop is also noted for onRestore. The promise is resolved when the
     * part finishes.
     */
    public void stopRecording(OncePromise promise) {

        Log.d("TESTEST", "stopRecording");

        if (processing) {
            resumeRecordingPending = true;
        }

        pendingResult = promise;
        stopRecording();
    }

    /**
     * Events the view reports to its owner about progress, tutorial steps, profiling, stopped
     * parts and export progress.
     */
    public interface RecordingCallback {
        void onUpdateTutorialProgress(MuRecordingView view, TutorialStep currentStep, TutorialStep nextStep);
        void onProgress(MuRecordingView view, float value, boolean finishable);
        void onTrackDurationUpdated(MuRecordingView view, long duration);
        void onProfilingData(MuRecordingView view, EventParams data);
        void onUpdateProgressHighlight(MuRecordingView view, long time);
        void onStoppedWithProgress(MuRecordingView view, RecordingPart recordingPart);
        void onUpdateProcessingProgress(MuRecordingView view, double value);
    }
}
