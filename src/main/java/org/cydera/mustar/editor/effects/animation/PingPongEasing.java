/*
 * Repeats a wrapped easing every period counted from start; the offset within each period goes
 * into the easing, and when loop is false odd periods return one minus it, mirroring the curve.
 */
package org.cydera.mustar.editor.effects.animation;

public class PingPongEasing implements Interpolator {
    private final float period;
    private final Interpolator easing;
    private final boolean loop;

    public PingPongEasing(Interpolator easing, float period, boolean loop) {
        this.easing = easing;
        this.period = period;
        this.loop = loop;
    }

    @Override
    public float interpolate(float start, float end, float percent) {
        float x = percent - start;
        float xp = x % period;
        int iter = (int) Math.floor(x/period);
        return loop || iter%2==0 ? easing.interpolate(0f, period, xp) : 1f-easing.interpolate(0f, period, xp);
    }
}
