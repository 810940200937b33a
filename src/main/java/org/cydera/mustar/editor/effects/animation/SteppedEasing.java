/*
 * Splits the INVERSE_LERP value into quarters: the first two each ramp 0 to 1, the third 0 to 0.5,
 * the last stays 0.
 */
package org.cydera.mustar.editor.effects.animation;

public class SteppedEasing implements Interpolator {
    @Override
    public float interpolate(float start, float end, float percent) {
        float linear = Interpolator.INVERSE_LERP.interpolate(start, end, percent);
        return linear > 0.75 ? 0f : linear > 0.5 ? (linear - 0.5f)*2f : linear > 0.25 ? (linear - 0.25f)*4f : 4f*linear;
    }
}
