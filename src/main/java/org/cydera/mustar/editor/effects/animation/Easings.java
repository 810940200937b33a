/*
 * Static easing helpers that take start, end and a progress or time value and return a float;
 * interpolateByName picks one by a name string.
 */
package org.cydera.mustar.editor.effects.animation;

import android.text.TextUtils;

public final class Easings {

    /**
     * The result is unclamped: start 10, end 20 and time 0.25 give 12.5, and times beyond 1
     * extrapolate.
     */
    static public float lerp(float start, float end, float time) {
        float change = (end - start);
        return start + change * time;
    }

    /**
     * Gives the fraction of the way time lies from start to end, so 1000, 3000 and 1500 give 0.25.
     * It returns 0 when end is not after start, avoiding division by zero, and does not clamp.
     */
    static public float inverseLerp(float start, float end, float time) {
        float change = (end - start);
        if (end <= start) {
            return 0;
        }
        return (time - start) / change;
    }

    static public float linear(float start, float end, float time) {
        return time;
    }

    /**
     * Time 0.25 gives sin(π/4)/2 ≈ 0.354, and both branches meet at 0.5 when time is 0.5.
     */
    static public float sineInOut(float start, float end, float time) {
        float progress;
        if (time < .5) {
            progress = (float) (Math.sin(Math.PI * time) / 2);
        } else {
            progress = (float) (1 - Math.sin(Math.PI * (1 - time)) / 2);
        }
        return Interpolator.LERP.interpolate(start, end, progress);
    }

    static public float easeInOutBack(float start, float end, float time) {
        float progress;
        float currentTime;
        float change = (end - start);

        currentTime = time / (0.5f);
        // end is reused as the overshoot constant (≈2.595), since the span already sits in change.
        // Time 0.5 gives the midpoint and time 1 gives end.
        end = 1.70158f * 1.525f;
        if (currentTime < 1) {
            progress = change / 2 * (currentTime * currentTime * ((end + 1) * currentTime - end));
        } else {
            currentTime -= 2;
            progress = change / 2 * (currentTime * currentTime * ((end + 1) * currentTime + end) + 2);
        }
        return start + progress;
    }

    public static float interpolateByName(String name, float start, float end, float x) {
        // Null, empty or unrecognised names fall back to plain lerp.
        if (TextUtils.isEmpty(name)) {
            return Interpolator.LERP.interpolate(start, end, x);
        } else if (TextUtils.equals(name, "InOutBack")) {
            return Interpolator.BACK_IN_OUT.interpolate(start, end, x);
        } else if (TextUtils.equals(name, "SineInOut")) {
            return Interpolator.SINE_IN_OUT.interpolate(start, end, x);
        } else {
            return Interpolator.LERP.interpolate(start, end, x);
        }
    }
}
