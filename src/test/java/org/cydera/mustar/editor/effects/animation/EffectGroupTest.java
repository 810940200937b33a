/*
 * Checks that copy() on an EffectGroup and on a RenderableEffectGroup gives groups that render
 * each child once, and that the originals still render their own child afterwards. Children are
 * BaseEffects whose render only appends their name to the shared list, so the list records render
 * order.
 */
package org.cydera.mustar.editor.effects.animation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class EffectGroupTest {
    private final List<String> rendered = new ArrayList<>();

    private BaseEffect child(String name) {
        return new BaseEffect(name, name, 0) {
            @Override
            public void loadTextures(Map<String, Object> shared) {
            }

            @Override
            public void unloadTextures(Map<String, Object> shared) {
            }

            @Override
            public void render(Map<String, Object> frame, Map<String, Object> shared) {
                rendered.add(name);
            }
        };
    }

    @Test
    public void copiesHoldEachChildOnceAndLeaveTheOriginalAsItWas() {
        EffectGroup group = new EffectGroup("", "", 0);
        group.addEffect(child("a"));
        RenderableEffectGroup moving = new RenderableEffectGroup("", "", 0);
        moving.addEffect(child("b"));
        VideoEffect groupCopy = group.copy();
        VideoEffect movingCopy = moving.copy();
        for (VideoEffect effect : asList(groupCopy, movingCopy, group, moving)) {
            effect.render(null, null);
        }
        // Copies render first, then originals; a child dropped, duplicated or moved by copy()
        // would change this list.
        assertEquals(asList("a", "b", "a", "b"), rendered);
    }
}
