/*
 * Supplies effect preview rows to a RecyclerView and keeps weak references to every holder it
 * creates. Setters for selection, visibility and the only-selected mode update live holders
 * directly through those references, without a rebind. Binding applies the same rules to each row
 * it binds. Start and stop of previews follow window attach and detach, or reach all live holders
 * at once. The layout, circle or square, depends on one flag that is the same for all rows.
 */
package org.cydera.mustar.editor.previews;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cydera.mustar.R;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectPreviewAdapter extends RecyclerView.Adapter<EffectPreviewViewHolder> {
    private final EffectPreviewListener listener;
    private final List<VideoEffect> effects;
    /**
     * Weak references let discarded holders be collected; the list is never pruned, so cleared
     * entries are skipped on each walk.
     */
    private ArrayList<WeakReference<EffectPreviewViewHolder>> holders = new ArrayList<>();
    private VideoEffect selectedEffect;
    private boolean showOnlySelectedEffect;
    private boolean squareEffects;
    private boolean needShowEffects = true;
    private String videoPath;

    public EffectPreviewAdapter(final List<VideoEffect> effects, EffectPreviewListener listener) {
        this.effects = effects;
        this.listener = listener;
    }

    /**
     * Rules: needShowEffects false hides every row; showOnlySelectedEffect with a selection shows
     * only the selected row; otherwise every row is visible. With effects A, B, C, B selected and
     * only-selected mode on, A and C become GONE and B stays VISIBLE.
     */
    private void updateHolderVisibility() {
        for (WeakReference<EffectPreviewViewHolder> ref : holders) {
            EffectPreviewViewHolder holder = ref.get();
            if (holder == null) {
                continue;
            }

            // Effects are compared by reference, so a selected effect must be the same object held
            // in the list.
            holder.setSelected(holder.getEffect() == selectedEffect);

            if (!needShowEffects) {
                holder.itemView.setVisibility(View.GONE);
            } else if (showOnlySelectedEffect) {
                if (selectedEffect == null) {
                    holder.itemView.setVisibility(View.VISIBLE);
                } else {
                    holder.itemView.setVisibility(holder.getEffect() == selectedEffect ? View.VISIBLE : View.GONE);
                }
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean getNeedShowEffects() {
        return needShowEffects;
    }

    public VideoEffect getSelectedEffect() {
        return selectedEffect;
    }

    public boolean getShowOnlySelectedEffect() {
        return showOnlySelectedEffect;
    }

    @Override
    public void onBindViewHolder(EffectPreviewViewHolder holder, int position) {
        // Bind runs first because the selection and visibility checks below read the effect it
        // stores.
        holder.bind(effects.get(position), videoPath, listener);

        // A recycled holder may carry another row's state, so selection and visibility are
        // reapplied with the same rules as updateHolderVisibility.
        holder.setSelected(holder.getEffect() == selectedEffect);

        if (!needShowEffects) {
            holder.itemView.setVisibility(View.GONE);
        } else if (showOnlySelectedEffect) {
            if (selectedEffect == null) {
                holder.itemView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setVisibility(holder.getEffect() == selectedEffect ? View.VISIBLE : View.GONE);
            }
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public EffectPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // View type 1 gives the circle layout, any other value the square one.
            int layoutId = viewType == 1 ? R.layout.effect_preview_circle : R.layout.effect_preview_square;
            EffectPreviewViewHolder holder = new EffectPreviewViewHolder(
                    inflater.inflate(layoutId, parent, false));
            holders.add(new WeakReference<>(holder));
            return holder;
        }
        return null;
    }

    public void stopAllPreviews() {
        for (WeakReference<EffectPreviewViewHolder> ref : holders) {
            EffectPreviewViewHolder holder = ref.get();
            if (holder == null) {
                continue;
            }
            holder.stopPreview();
        }
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    // 0 = square preview, 1 = circle preview
    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so toggling squareEffects with a full data change makes
        // rows be recreated with the other layout.
        return squareEffects ? 0 : 1;
    }

    public void startAllPreviews() {
        for (WeakReference<EffectPreviewViewHolder> ref : holders) {
            EffectPreviewViewHolder holder = ref.get();
            if (holder == null) {
                continue;
            }
            holder.startPreview();
        }
    }

    @Override
    public void onViewAttachedToWindow(EffectPreviewViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Previews run only while their row is attached to the window.
        holder.startPreview();
    }

    @Override
    public void onViewDetachedFromWindow(EffectPreviewViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.stopPreview();
    }

    public void setSquareEffects(boolean squareEffects) {
        if (this.squareEffects != squareEffects) {
            this.squareEffects = squareEffects;
            // Rebinding is needed here because view type, unlike visibility, cannot change on an
            // existing holder.
            notifyDataSetChanged();
        }
    }

    public void setNeedShowEffects(boolean needShowEffects) {
        this.needShowEffects = needShowEffects;
        updateHolderVisibility();
    }

    public void setSelectedEffect(VideoEffect selectedEffect) {
        this.selectedEffect = selectedEffect;
        updateHolderVisibility();
    }

    public void setShowOnlySelectedEffect(boolean showOnlySelectedEffect) {
        this.showOnlySelectedEffect = showOnlySelectedEffect;
        updateHolderVisibility();
    }

    public void setVideoPath(String videoPath) {
        if (!TextUtils.equals(this.videoPath, videoPath)) {
            // The path reaches holders only at their next bind; rows already bound are not
            // refreshed.
            this.videoPath = videoPath;
        }
    }

    public interface EffectPreviewListener {
        void onEffectClicked(VideoEffect effect);

        void onEffectLongPressed(VideoEffect effect);

        void onEffectLongPressReleased(VideoEffect effect);
    }
}
