package org.cydera.mustar.editor.effects;

import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EffectTimelineTest {
    private final EffectTimeline timeline = new EffectTimeline();

    private VideoEffect record(VideoEffect effect, int from, int to) {
        timeline.startEffect(effect, from);
        timeline.seekTo(to);
        return timeline.takeCurrent();
    }

    @Test
    public void recordsACopyOfTheEffectPerRangeAndUndoesTheLast() {
        VideoEffect thermal = EffectsFactory.createEffectById("ThermalEffect");
        timeline.startEffect(thermal, 1000);
        timeline.seekTo(1500);
        timeline.seekTo(2500);
        VideoEffect first = timeline.takeCurrent();
        timeline.startEffect(thermal, 3000);
        timeline.seekTo(3200);

        assertNotSame(thermal, first);
        assertEquals(1000, first.getCurrentIndex());
        assertEquals(2500, first.getOffset());
        assertEquals(0, thermal.getOffset());
        assertEquals(2, timeline.getEffects().size());

        timeline.commitPending();
        assertFalse(timeline.hasCurrent());
        assertEquals(singletonList(first), timeline.getEffects());
    }

    @Test
    public void paidFlagFollowsTheEffectsOnTheTimeline() {
        VideoEffect paid = EffectsFactory.createEffectById("ThermalEffect");
        paid.setVisible(true);
        record(EffectsFactory.createEffectById("Frame1Effect"), 0, 1000);
        assertFalse(timeline.hasAnimating());

        timeline.startEffect(paid, 1000);
        assertTrue(timeline.hasAnimating());
        timeline.commitPending();
        assertFalse(timeline.hasAnimating());
    }

    @Test
    public void removeBaseEffectsRemovesOnlyWholeClipEffects() {
        // Frame mode applies at 0 and commits at 1000000, as EditorView does.
        record(EffectsFactory.createEffectById("Frame1Effect"), 0, 1000000);
        VideoEffect filter = record(EffectsFactory.createEffectById("ThermalEffect"), 0, 2000);

        timeline.removeBaseEffects();
        assertEquals(singletonList(filter), timeline.getEffects());
    }

    @Test
    public void copyHoldsEffectsOfItsOwn() {
        timeline.startEffect(EffectsFactory.createEffectById("Touch1Effect"), 500);
        timeline.seekTo(800);
        EffectTimeline copy = timeline.copy();
        timeline.seekTo(900);
        ((SpriteLayer) timeline.getEffects().get(0)).addSprite(new SpriteState());

        SpriteLayer copied = (SpriteLayer) copy.getEffects().get(0);
        assertNotSame(timeline.getEffects().get(0), copied);
        assertEquals(800, copied.getOffset());
        assertTrue(copied.getSprites().isEmpty());
        assertFalse(copy.hasCurrent());
    }
}
