/*
 * A SeekBar whose background is a strip of frames taken from the video. Each effect's time range
 * is drawn over it as a coloured band, and the thumb is drawn last. A change in measured size, or
 * a new path once a size is known, starts a FrameExtractTask on the serial AsyncTask executor and
 * cancels any task still pending. The task samples up to five frames, scales them to the bar's
 * height, and tiles them across the width. If no bitmap comes back, it tries again a second later.
 */
package org.cydera.mustar.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.SeekBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cydera.mustar.editor.effects.EffectTimeline;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class MuVideoSeekBar extends SeekBar {
    private String videoPath;
    private EffectTimeline effectsComposition;
    /**
     * The size the current background was built for. Set by generateBackground, these stop measure
     * passes at the same size from starting the task again.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private Paint barPaint = new Paint();
    private FrameExtractTask thumbnailTask;

    private void drawThumb(Canvas canvas) {
        Drawable thumb = getThumb();
        if (thumb != null) {
            canvas.save();
            // Offset the thumb's canvas by the track padding and the thumb offset
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            thumb.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The height comes first in the arguments, but the task receives width then height, matching
     * how doInBackground reads them.
     */
    private void generateBackground(final int height, final int width) {
        Log.d("MuVideoSeek", "generateBackground");
        if (thumbnailTask != null) {
            // A newer size or path replaces the pending task. A cancelled AsyncTask does not call
            // onPostExecute, so it never sets a background or retries.
            thumbnailTask.cancel(true);
        }
        thumbnailTask = new FrameExtractTask(this, videoPath);
        thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, width, height);
        measuredHeight = height;
        measuredWidth = width;
    }

    private static class FrameExtractTask extends AsyncTask<Integer, Void, Bitmap> {
        /**
         * Bitmaps the task owns. The finally block in doInBackground recycles everything still
         * listed here, which covers scaled samples and bitmaps left behind by cancellation or an
         * exception.
         */
        private final ArrayList<Bitmap> frames = new ArrayList<>();
        private final WeakReference<MuVideoSeekBar> barRef;
        private final String videoPath;

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            Bitmap result = null;
            int destWidth = integers[0];
            int destHeight = integers[1];
            try {
                // Any failure is recorded to Crashlytics and leaves the result null, which makes
                // onPostExecute retry.
                result = extractFrames(destWidth, destHeight);
            } catch (Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                for (Bitmap bitmap : frames) {
                    bitmap.recycle();
                }
                frames.clear();
            }
            return result;
        }

        private Bitmap composeFrames(ArrayList<Bitmap> frameSample, int destWidth, int destHeight, int framesCount) {
            if (frameSample.size() == 0) {
                return null;
            }
            // The strip uses the config of the first sample.
            Bitmap destImage = Bitmap.createBitmap(destWidth, destHeight, frameSample.get(0).getConfig());
            if (destImage == null) {
                return null;
            }
            // The strip is listed while it is drawn, so a failure here still gets it recycled. It
            // is removed again before returning so the finally block leaves it alone.
            frames.add(destImage);
            Canvas destCanvas = new Canvas(destImage);
            int offset = 0;
            for (int i = 0; i < framesCount; ++i) {
                // Slots are spread over the available samples. With 5 samples and 11 slots, the
                // indices come out as 0,0,0,1,1,2,2,3,3,4,4.
                int r = frameSample.size() * i / framesCount;
                Bitmap b = frameSample.get(r);
                destCanvas.drawBitmap(b, offset, 0, null);
                // Each frame is placed directly after the last one. With 56 px frames, 11 slots
                // need 616 px, so the last frame is cut off at a 600 px width.
                offset += b.getWidth();
            }
            frames.remove(destImage);
            return destImage;
        }

        private String extractMetadata(MediaMetadataRetriever retriever, int metadataId, String defaultValue) {
            String value = retriever.extractMetadata(metadataId);
            return value != null ? value : defaultValue;
        }

        private Bitmap extractFrames(int destWidth, int destHeight) throws IOException {
            Bitmap destImage = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                if (isCancelled()) return null;
                // Missing or non-positive metadata falls back to 432x768.
                int videoWidth = Integer.parseInt(extractMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "432"));
                int videoHeight = Integer.parseInt(extractMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "768"));
                if (videoWidth <= 0) videoWidth = 432;
                if (videoHeight <= 0) videoHeight = 768;
                // A frame keeps the video's aspect ratio at the bar's height. For 432x768 at 100
                // px high, that is 56.25 px, and a 600 px bar then needs ceil(600/56.25) = 11
                // frames.
                float targetWidth = (float)videoWidth / (float)videoHeight * destHeight;
                int framesCount = (int)Math.ceil(destWidth / targetWidth);
                long videoDuration = 1000L * Long.parseLong(extractMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")); // ms to mcsec
                ArrayList<Bitmap> frameSample = new ArrayList<>();
                // At most 5 frames are decoded, taken at even steps. A 15000 ms video gives sample
                // times of 0, 3, 6, 9 and 12 seconds.
                for (int i = 0; i < Math.min(framesCount, 5); ++i) {
                    Bitmap extractedImage = retriever.getFrameAtTime(i * videoDuration / Math.min(framesCount, 5), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    Log.d("MuVideoSeek", "extractedImage = " + extractedImage);
                    if (isCancelled()) {
                        if (extractedImage != null) {
                            // A frame that arrives after cancellation is added to frames so the
                            // finally block recycles it.
                            frames.add(extractedImage);
                        }
                        return null;
                    }
                    if (extractedImage != null) {
                        Bitmap scaledImage = Bitmap.createScaledBitmap(extractedImage, (int)targetWidth, destHeight, false);
                        if (scaledImage != null) {
                            // The full-size frame is recycled as soon as the scaled copy exists.
                            // The copy is listed in frames so it is recycled after composing.
                            extractedImage.recycle();
                            frameSample.add(scaledImage);
                            frames.add(scaledImage);
                            if (isCancelled()) return null;
                        }
                    }
                }
                destImage = composeFrames(frameSample, destWidth, destHeight, framesCount);
            } finally {
                retriever.release();
            }
            return destImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            MuVideoSeekBar bar = barRef.get();
            if (bar == null)
                return;
            if (bitmap == null) {
                // With no bitmap, the task runs again after 1000 ms, using the size last passed to
                // generateBackground.
                bar.postDelayed(()->bar.generateBackground(bar.measuredHeight, bar.measuredWidth), 1000);
                return;
            }
            Drawable d = new BitmapDrawable(bitmap);
            bar.setBackground(d);
        }

        private FrameExtractTask(MuVideoSeekBar bar, String videoPath) {
            this.barRef = new WeakReference<>(bar);
            this.videoPath = videoPath;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(effectsComposition != null) {
            List<VideoEffect> vfx = effectsComposition.getEffects();
            for (VideoEffect e: vfx) {
                // The effect's getColor() value is used as the colour. getStartTime() and
                // getEndTime() mark the start and end in the same units as getMax().
                barPaint.setColor(e.getColor());
                int startIndex = e.getStartTime();
                int endIndex = e.getEndTime();
                // The start and end times are turned into fractions of getMax, then into pixels.
                // For a max of 15000, an effect from 3000 to 6000 covers 20% to 40% of the width.
                double left = (double)startIndex / (double)getMax();
                double right = (double)endIndex / (double)getMax();
                canvas.drawRect((int)(left * getWidth()), 0, (int)(right * getWidth()), getHeight(), barPaint);
            }
        }
        // The thumb is drawn after the effect bands so it stays on top.
        drawThumb(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int h = getMeasuredHeight();
        int w = getMeasuredWidth();
        // A new task starts only for a real size that differs from the last one, and only once a
        // path has been set.
        if(h > 0 && w > 0 && (measuredHeight != h || measuredWidth != w) && !TextUtils.isEmpty(videoPath)) {
            generateBackground(h, w);
        }
    }

    public MuVideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEffectsComposition(EffectTimeline comp) {
        effectsComposition = comp;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        // Until the bar has been measured, the task waits and onMeasure starts it instead.
        if (measuredHeight > 0 && measuredWidth > 0 && !TextUtils.isEmpty(videoPath)) {
            generateBackground(measuredHeight, measuredWidth);
        }
    }

}
