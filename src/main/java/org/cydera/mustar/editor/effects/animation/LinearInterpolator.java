/*
 * Stateless singleton that returns x unchanged, ignoring start and end; reach it through instance,
 * since the constructor is private.
 */
package org.cydera.mustar.editor.effects.animation;

public final class LinearInterpolator implements Interpolator {
    public static final LinearInterpolator instance = new LinearInterpolator();
    private LinearInterpolator() { }

    @Override
    public final float interpolate(float start, float end, float x) {
        return Easings.linear(start, end, x);
    }
}
