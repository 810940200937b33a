/*
 * Combines the recording view and its progress bar in one layout and acts as the recording view's
 * callback. Progress, track duration and highlight events only update the bar, while profiling,
 * stop, processing and tutorial events are also passed to the outer listener if one is set.
 * bindViews must run before any other method, because it looks up both child views and registers
 * this screen as the callback; until then the view fields are null. Restore, undo and tutorial
 * setup keep the bar's ticks in step with the recording view's segments.
 */
package org.cydera.mustar.recording;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.react.bridge.ReadableArray;

import events.params.EventParams;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.R;
import org.cydera.mustar.util.OncePromise;

public class MuRecordingScreen extends ConstraintLayout implements MuRecordingView.RecordingCallback, InstanceRegistry.Identifiable, InstanceRegistry.Recyclable {
    private MuRecordingView recordingView;
    private MuRecordingProgressView progressView;
    private MuRecordingView.RecordingCallback listener;

    public MuRecordingScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getInstanceId() {
        return recordingView.getInstanceId();
    }

    public MuRecordingView getRecordingView() {
        return recordingView;
    }

    @Override
    public void onProfilingData(MuRecordingView recordingView, EventParams data) {
        if (listener != null)
            listener.onProfilingData(recordingView, data);
    }

    @Override
    public void onProgress(MuRecordingView recordingView, float currentProgress, boolean finishable) {
        progressView.setProgress(currentProgress, finishable);
    }

    @Override
    public void onStoppedWithProgress(MuRecordingView recordingView, RecordingPart part) {
        // A stopped part moves the bar to its progress and adds a tick there; a null part resets
        // the bar to 0 but leaves the existing ticks.
        if (part != null) {
            progressView.setProgress((float) part.progress, part.finishable);

            progressView.addProgressPoint((float) part.progress);
        }
        else {
            progressView.setProgress(0, false);
        }
        if (listener != null)
            listener.onStoppedWithProgress(recordingView, part);
    }

    @Override
    public void onTrackDurationUpdated(MuRecordingView recordingView, long duration) {
        progressView.setTrackDuration(duration);
    }

    @Override
    public void onUpdateProcessingProgress(MuRecordingView recordingView, double progress) {
        if (listener != null)
            listener.onUpdateProcessingProgress(recordingView, progress);
    }

    @Override
    public void onUpdateProgressHighlight(MuRecordingView recordingView, long currentPlayingPosition) {
        progressView.setProgressHighlight(currentPlayingPosition);
    }

    @Override
    public void onUpdateTutorialProgress(MuRecordingView recordingView, TutorialStep currentStep, TutorialStep nextStep) {
        // The highlight moves to the end time of the current step.
        progressView.setProgressHighlight(currentStep.getEndTime());

        if (listener != null) {
            listener.onUpdateTutorialProgress(recordingView, currentStep, nextStep);
        }
    }

    /**
     * Clears both the recorded segments and the bar's ticks and progress.
     */
    public void reset() {
        recordingView.clearSegments();
        progressView.clearProgress();
    }

    /**
     * Each entry must carry a "progress" number; ticks are queued for every entry before the
     * recording view restores the segments.
     */
    public void applyProgressPoints(ReadableArray currentSegments) {
        int i;
        for(i = 0; i < currentSegments.size(); i++) {
            float progress = (float) currentSegments.getMap(i).getDouble("progress");

            progressView.addProgressPoint(progress);
        }

        recordingView.restoreSegments(currentSegments);
    }

    public void bindViews() {
        recordingView = findViewById(R.id.recording_view);
        progressView = findViewById(R.id.progress_view);

        recordingView.setCallback(this);
    }

    public void removePart(String partId, OncePromise promise) {
        // A null result means the id did not match, and the promise is rejected; otherwise the
        // last tick is removed, the bar is set to the returned part's progress, and the promise
        // resolves with the part's map plus this instance id.
        RecordingPart part = recordingView.undoLastSegment(partId);
        if (part == null)
            promise.reject("Wrong part id = " + partId, "Wrong part id = " + partId);
        else {
            progressView.undoLastProgressPoint();

            progressView.setProgress((float)part.progress, part.finishable);

            promise.resolve(part.toMap().putString("recordingInstanceId", getInstanceId()).build());
        }
    }

    public void setCallback(MuRecordingView.RecordingCallback callback) {
        listener = callback;
    }

    @Override
    public void setInstanceId(String instanceId) {
        recordingView.setInstanceId(instanceId);
    }

    // The registry holds this screen, so the activity's lifecycle reaches the recording view
    // through it.
    @Override
    public void onPreDetach() { recordingView.onPreDetach(); }

    @Override
    public void onDetach() { recordingView.onDetach(); }

    @Override
    public void onRestore() { recordingView.onRestore(); }

    public void setTutorialData(TutorialData tutorialData) {
        recordingView.setTutorialData(tutorialData);

        // The first step is fetched only so the loop can start from the second one.
        TutorialStep step = tutorialData.getNextStep(null);

        // The bar's full width becomes the end time of the last step.
        progressView.setHighlightDuration(tutorialData.getTotalDuration());

        // marks start from the second step
        step = tutorialData.getNextStep(step);
        while (step != null) {
            // Steps that need a stop get full-height ticks, and the rest get half-height hint
            // ticks, each placed at the step's start time.
            if (step.getNeedToStop())
                progressView.addStopMark(step.getStartTime());
            else
                progressView.addHintMark(step.getStartTime());

            step = tutorialData.getNextStep(step);
        }
    }
}
