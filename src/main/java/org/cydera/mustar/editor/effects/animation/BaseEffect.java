/*
 * Holds the shared state of a video effect: names, render layer, a millisecond time range, the
 * preview source, feature flags and the interpolator. It also turns a sprite image into an OpenGL
 * texture. loadSprite and createSprite obtain a Bitmap and pass it to uploadTexture, which creates
 * a texture on unit 2 and reports GL failures through checkGlError. checkGlError pushes the render
 * counters to Crashlytics before throwing. copy relies on Object.clone, so a copy shares every
 * referenced object with the original until a subclass replaces it.
 */
package org.cydera.mustar.editor.effects.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.cydera.mustar.MainActivity;

import static android.opengl.GLES20.glActiveTexture;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameteri;

abstract public class BaseEffect implements VideoEffect {
    protected int color;
    protected String base64Data;
    protected boolean ready = false;
    protected String assetName;
    protected final String name;
    /**
     * Times are in milliseconds; getStartSeconds and getDurationSeconds divide by 1000.0, so 2500
     * gives 2.5.
     */
    protected int startTime = 0;
    protected int endTime = 0;
    private static String TAG = "BaseVideoEffect";
    protected boolean paid=false;
    /**
     * Follows whichever preview setter ran last, since setPreviewAsset, setPreviewBase64 and
     * setPreviewDrawable each switch it; values stored by earlier setters remain in their fields.
     */
    protected SourceType source= SourceType.Drawable;
    protected int drawableId = 0;

    private Interpolator interpolator;
    protected boolean needSimpleFaceTracking = false;
    protected boolean needFaceTracking = false;
    protected boolean needMusicAnalyzing = false;
    protected boolean filter = false;
    /**
     * Object.clone copies this reference, so copies hand out the same lock from getTag as the
     * original.
     */
    private final Object lock = new Object();
    @Override
    public Object getTag() { return lock;}

    protected final int layer;
    protected final String effectName;
    /**
     * Also shared with copies after clone.
     */
    protected RenderCounters counters = new RenderCounters();

    protected BaseEffect(String name, String effectName, int layer) {
        this.name = name;
        this.effectName = effectName;
        this.layer = layer;
        // The default inverse-lerp maps a time within [start, end] to a 0..1 fraction rather than
        // easing a value.
        this.interpolator = Interpolator.INVERSE_LERP;
    }

    @Override
    public void setTimeRange(int startTime, int endTime) {
        setStartTime(startTime);
        setEndTime(endTime);
    }

    @Override
    public int getLayer() {
        return layer;
    }

    @Override
    public boolean needsFaceTracking() {
       return needFaceTracking;
    }

    @Override
    public void setPreviewAsset(String name) {
        assetName=name;
        source = SourceType.AssetFile;
    }

    @Override
    public int getStartTime() {
        return startTime;
    }

    @Override
    public String getPreviewBase64() {
        return base64Data;
    }

    @Override
    public SourceType getSourceType() {
        return source;
    }

    @Override
    public boolean needsSimpleFaceTracking() {
        return needSimpleFaceTracking;
    }

    @Override
    public void setPaid(boolean aBoolean) {
        paid = aBoolean;
    }

    @Override
    public boolean isPaid() {
        return paid;
    }

    @Override
    public String getTitle() {
        return effectName;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getPreviewDrawable() {
        return drawableId;
    }

    @Override
    public int getEndTime() {
        return endTime;
    }

    @Override
    public events.params.EventParams getLoader() {
        // Sends the names, paid flag, start and length in seconds; a range of 1500..4000 ms gives
        // effectFrom 1.5 and effectDuration 2.5.
        return events.params.EventParams.create()
                .putString("effectNameUser", getName())
                .putString("effectName", getTitle())
                .putBoolean("isPaid", isPaid())
                .putDouble("effectFrom", getStartSeconds())
                .putDouble("effectDuration", getDurationSeconds());
    }

    @Override
    public void setEndTime(int i) {
        endTime = i;
    }

    @Override
    public VideoEffect copy() {
        // Gives a shallow copy, or null when clone throws CloneNotSupportedException, which
        // Object.clone does unless the runtime class implements Cloneable.
        try {
            return (VideoEffect) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public int getDuration() {
        // There is no ordering check, so an end before the start yields a negative duration.
        return endTime - startTime;
    }

    protected void checkGlError(String op) {
        int error;
        // Throws on the first pending error after logging it and recording the counters, so any
        // further queued errors stay unread.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            counters.logCounters();
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public double getDurationSeconds() {
        return getDuration() / 1000.0;
    }

    public double getStartSeconds() {
        return getStartTime() / 1000.0;
    }

    public String getName(){ return name; }

    /**
     * checkGlError attaches these values as Crashlytics custom keys just before it throws.
     */
    static class RenderCounters {
        int drawCount = 0;
        int surfaceCreatedCount = 0;
        int surfaceCreatedErrorCount = 0;
        int shaderProgramCreatingCount = 0;
        void logCounters(){
            FirebaseCrashlytics.getInstance().setCustomKey("drawCount",drawCount);
            FirebaseCrashlytics.getInstance().setCustomKey("surfaceCreatedCount ",surfaceCreatedCount);
            FirebaseCrashlytics.getInstance().setCustomKey("surfaceCreatedErrorCount ",surfaceCreatedErrorCount);
            FirebaseCrashlytics.getInstance().setCustomKey("shaderProgramCreatingCount ",shaderProgramCreatingCount);
        }
    }

    /**
     * Needs a current GL context on the calling thread because it uploads a texture. A bare name
     * such as "star" becomes "sprites/star.png", while a path already starting with "sprites" is
     * opened as given. It returns null if the asset cannot be opened or decoded, but GL failures
     * from uploadTexture propagate as RuntimeException.
     */
    public SpriteTexture loadSprite(String s) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the image at its stored pixel size instead of scaling it for screen density.
        options.inScaled = false;
        Context context = MainActivity.getAppContext();
        if (!s.startsWith("sprites"))
            s = "sprites/" + s + ".png";
        try (InputStream is = context.getAssets().open(s)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            if (bitmap == null) {
                return null;
            }
            int id = uploadTexture(bitmap);
            SpriteTexture result = new SpriteTexture(id, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            return result;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Catches any Throwable from the callable or the upload, GL errors included, and returns null;
     * a null bitmap also yields null.
     */
    public SpriteTexture createSprite(Callable<Bitmap> callable) {
        try {
            Bitmap call = callable.call();
            if (call != null) {
                int id = uploadTexture(call);
                SpriteTexture result = new SpriteTexture(id, call.getWidth(), call.getHeight());
                call.recycle();
                return result;
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    /**
     * Leaves GL_TEXTURE2 as the active unit with the new texture bound to it, and recycles the
     * bitmap after the upload. It throws when no texture name was generated.
     */
    protected int uploadTexture(Bitmap bitmap) {
        final int[] textureHandle = new int[1];
        glGenTextures(1, textureHandle, 0);
        checkGlError("Sprite glGenTextures");
        if (textureHandle[0] != 0) {
            // Bind to the texture in OpenGL
            glActiveTexture(GLES20.GL_TEXTURE2);
            glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
            checkGlError("Sprite glBindTexture");
            // Set filtering
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            checkGlError("Sprite Set filtering");

            // Load the bitmap into the bound texture.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            checkGlError("Sprite Load the bitmap into the bound texture.");

            bitmap.recycle();
        }

        if (textureHandle[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return textureHandle[0];
    }

    /**
     * size holds the bitmap's width and height in pixels as floats.
     */
    public static class SpriteTexture {
        public final int id;
        public final PointF size;

        public SpriteTexture(int id, int width, int height) {
            this.id = id;
            this.size = new PointF(width, height);
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    @Override
    public String getPreviewAsset() {
        return assetName;
    }

    @Override
    public void setPreviewBase64(String s) {
        base64Data=s;
        source = SourceType.Base64;
    }

    @Override
    public void setPreviewDrawable(int i) {
        drawableId = i;
        source = SourceType.Drawable;
    }

    public void setNeedFaceTracking(boolean needFaceTracking) {
        this.needFaceTracking=needFaceTracking;
    }
    public void setNeedMusicAnalyzing(boolean needMusicAnalyzing) {
        this.needMusicAnalyzing=needMusicAnalyzing;
    }
    public void setNeedSimpleFaceTracking(boolean needSimpleFaceTracking) {
        this.needSimpleFaceTracking=needSimpleFaceTracking;
    }

    @Override
    public void setStartTime(int timeOffset) {
        this.startTime = timeOffset;
    }

    @Override
    public boolean isFilter() {
        return filter;
    }

    @Override
    public void setColor(int color) {
        this.color=color;
    }
}
