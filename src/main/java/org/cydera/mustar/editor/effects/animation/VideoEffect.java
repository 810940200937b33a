package org.cydera.mustar.editor.effects.animation;

import events.params.EventParams;

import java.util.Map;

/**
 * loadTextures, render and unloadTextures take the user parameters. In ShaderVideoEffect, all
 * three must run on one thread, and copy() clears that per-instance state.
 */
public interface VideoEffect extends Cloneable {
    /**
     * Says how the value from getSource is to be read.
     */
    enum SourceType {
        Drawable,
        Base64,
        AssetFile
    }

    void unloadTextures(Map<String, Object> userParams);

    void enableAttribs(int first, int second);

    String getName();

    Object getTag();

    boolean isReady();

    boolean isEnabled();

    String getSource();

    int getLayer();

    void setName(String name);

    void loadTextures(Map<String, Object> userParams);

    SourceType getSourceType();

    String getTitle();

    boolean isVisible();

    int getOffset();

    EventParams getLoader();

    int getWidth();

    int getHeight();

    boolean isLooping();

    void render(Map<String, Object> userParams, Map<String, Object> renderParameters);

    VideoEffect copy();

    int getCurrentIndex();

    int getDuration();

    void setOffset(int offset);

    void setSource(String source);

    void setVisible(boolean visible);

    void setLayer(int layer);

    void setDuration(int duration);

    void setCurrentIndex(int index);
}
