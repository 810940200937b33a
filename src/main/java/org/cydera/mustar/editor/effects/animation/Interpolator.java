/*
 * Function from start, end and x to a float, with shared constant strategies; BaseEffect defaults
 * to INVERSE_LERP.
 */
package org.cydera.mustar.editor.effects.animation;

public interface Interpolator {
    float interpolate(float start, float end, float x);

    Interpolator INVERSE_LERP = Easings::inverseLerp;
    Interpolator LINEAR = LinearInterpolator.instance;
    Interpolator LERP = Easings::lerp;
    Interpolator CUSTOM = new SineEasing();
    Interpolator SINE_IN_OUT = Easings::sineInOut;
    Interpolator BACK_IN_OUT = Easings::easeInOutBack;
}
