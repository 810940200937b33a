/*
 * Reshapes the INVERSE_LERP value with two half-sine arcs meeting at 0.5, where the curve
 * flattens; 0.25 maps to about 0.354.
 */
package org.cydera.mustar.editor.effects.animation;

public class SineEasing implements Interpolator {
    @Override
    public float interpolate(float start, float end, float percent) {
        float linear = Interpolator.INVERSE_LERP.interpolate(start, end, percent);
        return linear < 0.5 ? (float) Math.sin(Math.PI*linear)/2f : (float) (1d - Math.sin(Math.PI*(1f-linear))/2d);
    }
}
