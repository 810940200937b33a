package org.cydera.mustar.editor.effects;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.cydera.mustar.editor.effects.animation.VideoEffect;

/**
 * Effects with their time ranges in ms (getStartTime to getEndTime), in the order they were
 * added. The UI thread edits it while a GL thread draws it, so every member takes the lock.
 */
public class EffectTimeline {
    /**
     * Frame effects are applied from 0 to this position, which covers any clip.
     */
    public static final int WHOLE_CLIP_MS = 1000000;

    private final ArrayList<VideoEffect> effects = new ArrayList<>();
    private VideoEffect current;
    private PointF touchPos = new PointF(0, 0);

    public synchronized void addEffect(VideoEffect effect) {
        effects.add(effect);
    }

    /**
     * A copy of the list, so the caller may iterate while the timeline changes.
     */
    public synchronized List<VideoEffect> getEffects() {
        return new ArrayList<>(effects);
    }

    /**
     * True when any effect is a paid one.
     */
    public synchronized boolean hasAnimating() {
        for (VideoEffect effect : effects) {
            if (effect.isPaid()) return true;
        }
        return false;
    }

    /**
     * Starts recording a copy of the effect at startMs; the same preview effect can be started
     * again for another range. The copy is drawn from now on and its end follows seekTo.
     */
    public synchronized void startEffect(VideoEffect effect, int startMs) {
        current = effect.copy();
        current.setTimeRange(startMs, startMs);
        effects.add(current);
    }

    public synchronized boolean hasCurrent() {
        return current != null;
    }

    public synchronized void seekTo(int positionMs) {
        if (current != null) current.setEndTime(positionMs);
    }

    /**
     * Ends the recording at the last seekTo; the effect stays on the timeline.
     */
    public synchronized VideoEffect takeCurrent() {
        VideoEffect effect = current;
        current = null;
        return effect;
    }

    /**
     * Undo: removes the effect added last, stopping it if it is still being recorded.
     */
    public synchronized void commitPending() {
        if (effects.isEmpty()) return;
        if (effects.remove(effects.size() - 1) == current) current = null;
    }

    /**
     * Removes the frame effects, those applied over the whole clip.
     */
    public synchronized void removeBaseEffects() {
        for (int i = effects.size() - 1; i >= 0; i--) {
            VideoEffect effect = effects.get(i);
            if (effect.getStartTime() <= 0 && effect.getEndTime() >= WHOLE_CLIP_MS) {
                effects.remove(i);
                if (effect == current) current = null;
            }
        }
    }

    public synchronized void setTouchPos(PointF touchPos) {
        this.touchPos = touchPos;
    }

    synchronized PointF getTouchPos() {
        return touchPos;
    }

    synchronized VideoEffect getCurrent() {
        return current;
    }

    /**
     * The effects to draw at timeMs in z-order (getLayer, then order of adding): those whose range
     * holds it, and the one being recorded.
     */
    synchronized List<VideoEffect> getActive(long timeMs) {
        ArrayList<VideoEffect> active = new ArrayList<>();
        for (VideoEffect effect : effects) {
            if (effect == current || (effect.getStartTime() <= timeMs && timeMs < effect.getEndTime())) {
                active.add(effect);
            }
        }
        active.sort((a, b) -> Integer.compare(a.getLayer(), b.getLayer()));
        return active;
    }

    /**
     * A timeline of copies of the effects, for drawing on another GL thread (export).
     */
    public synchronized EffectTimeline copy() {
        EffectTimeline copy = new EffectTimeline();
        for (VideoEffect effect : effects) {
            copy.effects.add(effect.copy());
        }
        return copy;
    }
}
