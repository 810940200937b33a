package org.cydera.mustar.editor.effects.animation;

import android.graphics.PointF;

import java.util.Map;

public interface MovingEffect extends VideoEffect {

    /**
     * The PointF is passed in for the implementation to fill with the movement between the two
     * transition times.
     */
    void applyPanning(Map<String, Object> userParams, PointF outBeginEndMovement, long transitionBegin, long transitionEnd);

}
