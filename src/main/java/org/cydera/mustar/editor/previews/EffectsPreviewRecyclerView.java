/*
 * A RecyclerView that owns an EffectPreviewAdapter and forwards preview control, selection and
 * visibility settings to it. setEffects creates that adapter, so every forwarding method except
 * setVideoPath needs setEffects to have run first. Each layout request also posts a forced measure
 * and layout at the current size.
 */
package org.cydera.mustar.editor.previews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectsPreviewRecyclerView extends RecyclerView {
    // Forces an immediate measure and layout pass after each layout request
    private final Runnable relayoutRunnable = () -> {
        measureAndLayout();
    };
    /**
     * Replaced by each setEffects call; null until the first one.
     */
    private EffectPreviewAdapter adapter;
    /**
     * Kept so an adapter created by a later setEffects receives the path.
     */
    private String videoPath;

    public EffectsPreviewRecyclerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void measureAndLayout() {
        // Measures at the view's current size with EXACTLY specs, so children are laid out again
        // without the view resizing.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public void stopPreviews() {
        adapter.stopAllPreviews();
    }

    public void startPreviews() {
        adapter.startAllPreviews();
    }

    public void setEffects(ArrayList<VideoEffect> effects, EffectPreviewAdapter.EffectPreviewListener listener) {
        // A new adapter starts with no selection, its rows shown and every other flag false. Only
        // the video path carries over from earlier calls.
        adapter = new EffectPreviewAdapter(effects, listener);
        adapter.setVideoPath(videoPath);
        setAdapter(adapter);
    }

    public boolean getNeedShowEffects() {
        return adapter.getNeedShowEffects();
    }

    public VideoEffect getSelectedEffect() {
        return adapter.getSelectedEffect();
    }

    public boolean getShowOnlySelectedEffect() {
        return adapter.getShowOnlySelectedEffect();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Posted rather than run directly, so the forced pass happens after the current layout
        // request returns.
        post(relayoutRunnable);
    }

    public void setIsSquareEffects(boolean isSquareEffects) {
        adapter.setSquareEffects(isSquareEffects);
    }

    public void setNeedShowEffects(boolean needShowEffects) {
        adapter.setNeedShowEffects(needShowEffects);
    }

    public void setSelectedEffect(VideoEffect effect) {
        adapter.setSelectedEffect(effect);
    }

    public void setShowOnlySelectedEffect(boolean showOnlySelectedEffect) {
        adapter.setShowOnlySelectedEffect(showOnlySelectedEffect);
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        if (adapter != null) {
            adapter.setVideoPath(videoPath);
        }
    }
}
