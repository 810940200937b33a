/*
 * Draws a horizontal recording bar: a translucent track, a filled progress bar, a highlight bar
 * for the playback position, and thin ticks for saved progress points and tutorial stop and hint
 * times. Most public mutators post their work to the UI thread, so list changes run there in call
 * order before a redraw is requested; setProgress alone writes its fields directly on the caller's
 * thread. Progress values are fractions of the track duration. Highlight, stop and hint times
 * share the units of the highlight duration, which spans the full bar width.
 */
package org.cydera.mustar.recording;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MuRecordingProgressView extends View {
    private Paint progressPaint;
    private Paint finishedPaint;
    private Paint trackPaint;
    private Paint markerPaint;
    /**
     * Latest progress as a fraction of the track duration; 0 hides the progress bar.
     */
    private float progress = 0;
    /**
     * Length that maps to the full bar width; while it or trackDuration is 0, progress fractions
     * are drawn unscaled.
     */
    private long highlightDuration;
    private long trackDuration;
    private boolean finishable;
    private long highlightPosition = 0;
    /**
     * Fractions at which earlier recorded parts ended, drawn as ticks; undo removes only the last
     * entry.
     */
    private ArrayList<Float> progressPoints = new ArrayList<>();
    private ArrayList<Long> hintMarks = new ArrayList<>();
    private ArrayList<Long> stopMarks = new ArrayList<>();

    public MuRecordingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.argb(0x3f, 0, 0, 0));

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.parseColor("#FF2D55"));

        finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        finishedPaint.setColor(Color.parseColor("#2AB200"));
        
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.parseColor("#FFFFFF"));
    }

    public void addStopMark(long stopTime) {
        post(() -> appendStopMark(stopTime));
    }

    private void appendStopMark(long stopTime) {
        stopMarks.add(stopTime);
        postInvalidate();
    }

    public void addProgressPoint(float progress) {
        post(() -> appendProgressPoint(progress));
    }

    private void appendProgressPoint(float progress) {
        // A value equal to the last stored point is dropped, so repeated reports at the same
        // fraction add one tick, not several.
        if (progressPoints.size() != 0 && progress == progressPoints.get(progressPoints.size() - 1))
            return;

        progressPoints.add(progress);
        postInvalidate();
    }

    public void addHintMark(long startTime) {
        post(() -> appendHintMark(startTime));
    }

    private void appendHintMark(long startTime) {
        hintMarks.add(startTime);
        postInvalidate();
    }

    public void clearProgress() {
        post(this::resetProgress);
    }

    private void resetProgress() {
        progressPoints.clear();
        progress = 0;
        postInvalidate();
    }

    public void setProgressHighlight(long position) {
        post(() -> setHighlightPositionNow(position));
    }

    private void setHighlightPositionNow(long position) {
        highlightPosition = position;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int left = 0;
        int right = getWidth();
        int top = 0;
        int bottom = getHeight();
        canvas.drawRect(left, top, right, bottom, trackPaint);

        // The highlight width is width * position / highlightDuration, e.g. 400 px * 15000 / 60000
        // = 100 px.
        if (highlightPosition > 0)
            canvas.drawRect(left, top, left + (float) (right - left) * ((float) highlightPosition / (float) highlightDuration), bottom, markerPaint);

        if (progress > 0) {
            float realProgress = progress;
            // Rescales from track fraction to bar fraction, e.g. progress 0.5 with a 30000 track
            // and 60000 highlight gives 0.25 of the width.
            if (highlightDuration > 0 && trackDuration > 0) {
                realProgress = progress * trackDuration / highlightDuration;
            }
            canvas.drawRect(left, top, left + (float) (right - left) * realProgress, bottom, finishable ? finishedPaint : progressPaint);
        }

        // Progress-point ticks are 2 dp wide.
        float markerWidth = getResources().getDisplayMetrics().density * 2;

        for(float progress: progressPoints) {
            // scale the point from track time to highlight time when both durations are known
            float realProgress = progress;
            if (highlightDuration > 0 && trackDuration > 0) {
                realProgress = progress * trackDuration / highlightDuration;
            }
            // The tick ends at the point's x position and extends markerWidth to its left.
            float l = left + realProgress * (float)(right - left) - markerWidth;
            float t = top;
            float r = l + markerWidth;
            float b = bottom;
            canvas.drawRect(l, t, r, b, markerPaint);
        }

        // Stop and hint ticks are 1 dp wide.
        markerWidth /= 2;

        for(long time: stopMarks) {
            float l = left + (float) (right - left) * 1f * (float) time / (float) highlightDuration - markerWidth;
            float t = top;
            float r = l + markerWidth;
            float b = bottom;
            canvas.drawRect(l, t, r, b, markerPaint);
        }

        for(long time: hintMarks) {
            float l = left + (float) (right - left) * 1f * (float) time / (float) highlightDuration - markerWidth;
            // Hint ticks cover only the lower half of the bar, which sets them apart from
            // full-height stop ticks.
            float t = (top + bottom) / 2;
            float r = l + markerWidth;
            float b = bottom;
            canvas.drawRect(l, t, r, b, markerPaint);
        }
    }

    public void setHighlightDuration(long highlightDuration) {
        post(() -> setHighlightDurationNow(highlightDuration));
    }

    private void setHighlightDurationNow(long highlightDuration) {
        this.highlightDuration = highlightDuration;
        postInvalidate();
    }

    public void setTrackDuration(long trackDuration) {
        post(() -> setTrackDurationNow(trackDuration));
    }

    private void setTrackDurationNow(long trackDuration) {
        this.trackDuration = trackDuration;
        postInvalidate();
    }

    public void setProgress(float progress, boolean finishable) {
        // Unlike the other mutators this is not posted; the fields change immediately and only the
        // redraw is queued.
        this.progress = progress;
        this.finishable = finishable;

        postInvalidate();
    }

    public void undoLastProgressPoint() {
        post(this::removeLastProgressPoint);
    }

    private void removeLastProgressPoint() {
        // Undo on an empty list changes nothing but still requests a redraw.
        if (progressPoints.size() > 0)
            progressPoints.remove(progressPoints.size() - 1);

        postInvalidate();
    }
}
