/*
 * Holds one effect preview row: it shows the effect's image from a Base64 string, a drawable
 * resource or an asset file. It marks paid effects with an icon and colours its card when
 * selected. Touches become a click, or a long press and its release, through 500 ms delayed
 * callbacks. The listener is set by bind, so touches before the first bind report nothing.
 */
package org.cydera.mustar.editor.previews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import java.io.IOException;
import java.io.InputStream;

import org.cydera.mustar.R;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectPreviewViewHolder extends RecyclerView.ViewHolder {
    /**
     * Posted on touch down; if it runs before the finger lifts, the touch counts as a long press.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (listener != null) {
                listener.onEffectLongPressed(effect);
            }
        }
    };
    private VideoEffect effect;
    private EffectPreviewAdapter.EffectPreviewListener listener;
    public ImageView previewImage;
    /**
     * True from the long-press callback until the touch ends; it decides between click and release
     * callbacks.
     */
    private boolean longPressed = false;
    private CardView cardView;
    private View proIcon;

    @SuppressLint("ClickableViewAccessibility")
    public EffectPreviewViewHolder(final View itemView) {
        super(itemView);
        previewImage = itemView.findViewById(R.id.video_view);
        cardView = itemView.findViewById(R.id.corners);
        proIcon = itemView.findViewById(R.id.pro_icon);
        ViewCompat.setElevation(proIcon, 5.0f);

        itemView.setOnTouchListener((view, event) -> {
            return handleTouch(view, event);
        });
    }

    private boolean handleTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Release at 300 ms removes this before it runs and reports a click; release at
                // 700 ms reports long press, then release, and no click.
                view.postDelayed(longPressRunnable, 500);
                break;
            case MotionEvent.ACTION_UP:
                if (!longPressed) {
                    if (listener != null) {
                        listener.onEffectClicked(effect);
                    }
                }
                // falls through: a finished touch also ends a pending or active long press
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                view.removeCallbacks(longPressRunnable);
                if (longPressed) {
                    if (listener != null) {
                        listener.onEffectLongPressReleased(effect);
                    }
                }
                // Reset so the next touch starts as a possible click.
                longPressed = false;
                break;
        }
        // Consuming every event keeps the later up and cancel events of the touch coming to this
        // view.
        return true;
    }

    public VideoEffect getEffect() {
        return effect;
    }

    public void bind(VideoEffect effect, String videoPath, EffectPreviewAdapter.EffectPreviewListener listener) {
        this.effect = effect;
        // Any source type other than the three handled ones throws.
        switch (effect.getSourceType()) {
            case Base64:
                // The preview holds Base64 image bytes. Data that cannot be decoded gives a null
                // bitmap, which clears the image.
                byte[] imageBytes = Base64.decode(effect.getPreviewBase64(), Base64.DEFAULT);
                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                previewImage.setImageBitmap(decodedImage);
                break;
            case Drawable:
                // The effect supplies a resource id here.
                previewImage.setImageResource(effect.getPreviewDrawable());
                break;
            case AssetFile:
                Context context = previewImage.getContext();
                // The asset name gets ".png" appended; a missing file or an image that cannot be
                // decoded falls back to the default preview. The stream is closed by
                // try-with-resources.
                try (InputStream stream = context.getAssets().open(effect.getPreviewAsset() + ".png")) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, new BitmapFactory.Options());
                    if (bitmap != null) {
                        previewImage.setImageBitmap(bitmap);
                    } else {
                        previewImage.setImageResource(R.drawable.preview_default);
                    }
                } catch (IOException e) {
                    previewImage.setImageResource(R.drawable.preview_default);
                }
                break;
            default:
                throw new RuntimeException();
        }

        // The listener is stored only after the image is set, so a throwing bind leaves the
        // previous listener in place.
        this.listener = listener;
        // The pro icon shows only for paid effects.
        this.proIcon.setVisibility(!this.effect.isPaid() ? View.GONE : View.VISIBLE);
    }

    public void stopPreview() {
    }

    public void startPreview() {
    }

    public void setSelected(boolean selected) {
        if (selected) {
            // Selected rows use the app's red card colour, unselected rows white.
            cardView.setCardBackgroundColor(cardView.getResources().getColor(R.color.mustar_red));
        } else {
            cardView.setCardBackgroundColor(Color.WHITE);
        }
    }
}
