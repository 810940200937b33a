/*
 * Shader effect that owns a list of SpriteState objects and a list of updaters. applyPanning runs
 * every updater in insertion order and passes this layer, so each updater can read or change its
 * sprites for the given touch position and time range.
 */
package org.cydera.mustar.editor.effects.animation;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Map;

import org.cydera.mustar.editor.effects.SpriteState;

public class SpriteLayer extends ShaderVideoEffect implements MovingEffect {

    private ArrayList<SpriteUpdater> updaters = new ArrayList<>();
    private ArrayList<SpriteState> sprites = new ArrayList<>();

    public SpriteLayer(String name, String effectName, int layer) {
        super(name, effectName, layer);
    }

    @Override
    public void applyPanning(Map<String, Object> state, PointF touchPos, long startTime, long endTime) {
        for (SpriteUpdater updater : updaters) {
            updater.update(this, state, touchPos, startTime, endTime);
        }
    }

    public void addUpdater(SpriteUpdater updater) {
        this.updaters.add(updater);
    }

    public void addSprite(SpriteState sprite) {
        this.sprites.add(sprite);
    }

    /**
     * Returns the live list itself, so changes made by callers affect this layer directly.
     */
    public ArrayList<SpriteState> getSprites() {
        return sprites;

    }

    /**
     * The copy keeps the sprites spawned so far in a list of its own.
     */
    @Override
    public VideoEffect copy() {
        SpriteLayer copy = (SpriteLayer) super.copy();
        // The updaters list and spriteLock are not replaced, so they remain shared with the
        // original after clone.
        copy.sprites = new ArrayList<>(sprites);
        return copy;
    }

    private final Object spriteLock = new Object();

    public Object getLock() {
        return this.spriteLock;
    }

    public interface SpriteUpdater {
        void update(SpriteLayer layer, Map<String, Object> state, PointF touchPos, long startTime, long endTime);
    }
}
