/*
 * Composite like EffectGroup that also acts as a MovingEffect. Loading, unloading, rendering and
 * panning calls go to its children in insertion order, and it reports a capability when any child
 * has it.
 */
package org.cydera.mustar.editor.effects.animation;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Map;

public class RenderableEffectGroup extends BaseEffect implements MovingEffect {

    private ArrayList<VideoEffect> effects = new ArrayList<>();

    public RenderableEffectGroup(String name,
                                 String effectName, int layer) {
        super(name, effectName,layer);
    }

    /**
     * The order of addition fixes the order of rendering and panning.
     */
    public void addEffect(VideoEffect updater) {
        this.effects.add(updater);
    }

    @Override
    public void loadTextures(Map<String, Object> state) {
        for (VideoEffect effect:effects){
            effect.loadTextures(state);
        }
    }

    @Override
    public void unloadTextures(Map<String, Object> state) {
        for (VideoEffect effect:effects){
            effect.unloadTextures(state);
        }
    }

    @Override
    public boolean needsFaceTracking() {
        // The group's own flags from BaseEffect setters are not consulted, either here or in the
        // checks below.
        for (VideoEffect effect:effects){
           if (effect.needsFaceTracking()){
               return true;
           }
        }
        return false;
    }
    @Override
    public boolean needsSimpleFaceTracking() {
        for (VideoEffect effect:effects){
            if (effect.needsSimpleFaceTracking()){
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean isFilter() {
        for (VideoEffect effect:effects) {
            if (effect.isFilter()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyPanning(Map<String, Object> state, PointF touchPos, long startTime, long endTime) {
        // Children that are not a MovingEffect are skipped, so panning reaches only nested moving
        // effects such as a SpriteLayer.
        for (VideoEffect effect : effects) {
            if (effect instanceof MovingEffect) {
                MovingEffect movingEffect = (MovingEffect) effect;
                movingEffect.applyPanning(state, touchPos, startTime, endTime);
            }
        }
    }

    @Override
    public void render(Map<String, Object> state, Map<String, Object> panning) {
        for (VideoEffect effect : effects) {
            effect.render(state, panning);
        }
    }

    @Override
    public VideoEffect copy() {
        // Clone would share the child list, so it is replaced by a fresh list holding each child's
        // copy.
        RenderableEffectGroup copy = (RenderableEffectGroup) super.copy();
        copy.effects = new ArrayList<>();
        for (VideoEffect effect : effects) {
            copy.effects.add(effect.copy());
        }
        return copy;
    }
}
