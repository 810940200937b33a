/*
 * Checks that EffectTimeline.copy makes an independent snapshot. The effect being recorded is
 * ended in the copy at the current position, the copy shares no effect object with the original,
 * and it holds no current recording.
 */
package org.cydera.mustar.editor.effects;

import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EffectTimelineTest {
    private final EffectTimeline timeline = new EffectTimeline();

    @Test
    public void copyHoldsEffectsOfItsOwn() {
        timeline.startEffect(EffectsFactory.createEffectById("Touch1Effect"), 500);
        timeline.seekTo(800);
        EffectTimeline copy = timeline.copy();
        // The copy was made at 800, so its layer ends there and gets none of the original's later
        // sprites.
        timeline.seekTo(900);
        ((SpriteLayer) timeline.getEffects().get(0)).addSprite(new SpriteState());

        SpriteLayer copied = (SpriteLayer) copy.getEffects().get(0);
        assertNotSame(timeline.getEffects().get(0), copied);
        assertEquals(800, copied.getEndTime());
        assertTrue(copied.getSprites().isEmpty());
        assertFalse(copy.hasCurrent());
    }
}
