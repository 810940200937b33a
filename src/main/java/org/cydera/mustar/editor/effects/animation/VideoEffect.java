/*
 * Defines what every effect offers: start and end times with a duration, a layer, display data
 * such as a title, a color and a preview from one of three sources, flags for paid use, filters
 * and face tracking, and a load, render and unload cycle driven by parameter maps. copy returns
 * another VideoEffect for reuse.
 */
package org.cydera.mustar.editor.effects.animation;

import events.params.EventParams;

import java.util.Map;

public interface VideoEffect extends Cloneable {
    /**
     * Says which of getPreviewDrawable, getPreviewBase64 and getPreviewAsset holds the preview.
     */
    enum SourceType {
        Drawable,
        Base64,
        AssetFile
    }

    void unloadTextures(Map<String, Object> userParams);

    void setTimeRange(int startTime, int endTime);

    String getPreviewBase64();

    Object getTag();

    boolean needsFaceTracking();

    boolean isPaid();

    String getPreviewAsset();

    int getLayer();

    void setPreviewAsset(String asset);

    void loadTextures(Map<String, Object> userParams);

    SourceType getSourceType();

    String getTitle();

    boolean needsSimpleFaceTracking();

    int getEndTime();

    EventParams getLoader();

    int getPreviewDrawable();

    int getColor();

    boolean isFilter();

    void render(Map<String, Object> userParams, Map<String, Object> renderParameters);

    VideoEffect copy();

    int getStartTime();

    int getDuration();

    void setStartTime(int startTime);

    void setPreviewBase64(String base64);

    void setPaid(boolean paid);

    void setEndTime(int endTime);

    void setPreviewDrawable(int drawableId);

    void setColor(int color);
}
