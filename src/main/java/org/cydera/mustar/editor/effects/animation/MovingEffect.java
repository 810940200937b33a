package org.cydera.mustar.editor.effects.animation;

import android.graphics.PointF;

import java.util.Map;

public interface MovingEffect extends VideoEffect {

    /**
     * touchPos is the touched point, where touch effects spawn their sprites for the moments from
     * transitionBegin to transitionEnd.
     */
    void applyPanning(Map<String, Object> userParams, PointF touchPos, long transitionBegin, long transitionEnd);

}
