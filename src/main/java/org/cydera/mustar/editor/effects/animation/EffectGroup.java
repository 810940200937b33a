/*
 * Composite effect that forwards texture loading, unloading and rendering to its child effects in
 * insertion order, and reports a capability when any child has it.
 */
package org.cydera.mustar.editor.effects.animation;

import java.util.ArrayList;
import java.util.Map;

public class EffectGroup extends BaseEffect {

    private ArrayList<VideoEffect> effects = new ArrayList<>();

    public EffectGroup(String name,
                       String effectName, int layer) {
        super(name, effectName,layer);
    }

    /**
     * Children keep the order they were added in, which is the order they load and render.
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
        // Only children are consulted; flags set on the group itself through BaseEffect setters do
        // not count here or in the two checks below.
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
    public void render(Map<String, Object> state, Map<String, Object> panning) {
        for (VideoEffect effect : effects) {
            effect.render(state, panning);
        }
    }

    @Override
    public VideoEffect copy() {
        // super.copy clones the group and would share the child list, so the list is replaced by
        // each child's own copy to keep edits to the copy off the original's list.
        EffectGroup copy = (EffectGroup) super.copy();
        copy.effects = new ArrayList<>();
        for (VideoEffect effect : effects) {
            copy.effects.add(effect.copy());
        }
        return copy;
    }
}
