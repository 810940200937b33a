package org.cydera.mustar.views.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

/**
 * A rotating arc. One turn takes the animation duration; each turn uses the next stroke color. A
 * duration of 0 leaves the arc still.
 */
public class MuProgressSpinnerView extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final long startTime = SystemClock.uptimeMillis();
    private int duration;
    private float sweepAngle = 10f;
    private int[] strokeColors = {Color.parseColor("#FF2D55")};

    public MuProgressSpinnerView(Context context) {
        super(context);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSpinnerAnimationDuration(int ms) {
        duration = ms;
        invalidate();
    }

    public void setArcSweepAngle(float degrees) {
        sweepAngle = degrees;
        invalidate();
    }

    public void setStrokeColors(int[] colors) {
        strokeColors = colors;
        invalidate();
    }

    public void setStrokeWidthInDip(float dip) {
        arcPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long elapsed = SystemClock.uptimeMillis() - startTime;
        float angle = 0;
        int turn = 0;
        if (duration > 0) {
            angle = 360f * (elapsed % duration) / duration;
            turn = (int) (elapsed / duration);
            postInvalidateOnAnimation();
        }

        // The stroke is centred on the oval, so the oval is inset by half of it to stay inside the view.
        float inset = arcPaint.getStrokeWidth() / 2;
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        arcPaint.setColor(strokeColors[turn % strokeColors.length]);
        canvas.drawArc(arcBounds, angle, sweepAngle, false, arcPaint);
    }
}
