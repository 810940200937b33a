package org.cydera.mustar.editor.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import com.facebook.react.bridge.ReadableMap;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.cydera.mustar.MainActivity;
import org.cydera.mustar.R;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectsFactory {

    /**
     * Sets uniforms and draws for one pass, given the linked program, the per-frame values, and
     * texture handles keyed by name with sizes under name + "Size".
     */
    interface ShaderSetup {
        void apply(final ShaderVideoEffect effect, int program, final Map<String, Object> frameData, final Map<String, Object> textureData);
    }

    /**
     * Static methods keyed by effect id, invoked with no arguments by createEffectById.
     */
    private static Map<String, Method> methodCache = new HashMap<>();
    /**
     * Static methods taking one ReadableMap, tried first by createEffectById.
     */
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();
    /**
     * Effect data keyed by id, used only when neither method cache has the id.
     */
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    /**
     * Decides per frame whether a pass draws; used below to skip face passes when the frame has no
     * facePosition.
     */
    interface Condition {
        boolean test(final ShaderVideoEffect effect, final Map<String, Object> frameData);
    }

    interface ValueGetter<T> {
        T evaluate(final ShaderVideoEffect effect, final Map<String, Object> frameData);
    }

    /**
     * Fills the quad with a gradient between two fixed opaque colours.
     */
    private static VideoEffect createGradientEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 0);
        effect.setReversed(true);
        effect.addRenderCallback(createShaderDrawer("simple.vsh", "gradient.fsh", (ShaderVideoEffect shaderEffect,
                                              int program,
                                              Map<String, Object> frameData,
                                              Map<String, Object> assetRenderingData) -> {
        int uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        int uSTMatrix = GLES20.glGetUniformLocation(program, "uSTMatrix");
        int uBottomColor = GLES20.glGetUniformLocation(program, "sColorBottom");
        int uTopColor = GLES20.glGetUniformLocation(program, "sColorTop");
        float[] mvpMatrix = (float[])frameData.get("mvpMatrix");
        float[] stMatrix = shaderEffect.identityMvpMatrix();
        float[] texMatrix = shaderEffect.identityTextureMatrix();
        // Without a frame mvpMatrix the identity is uploaded as uMVPMatrix; copying leaves the
        // frame's array unchanged.
        if (mvpMatrix != null) {
            System.arraycopy(mvpMatrix, 0, stMatrix, 0, mvpMatrix.length);
        }
        Matrix.setIdentityM(texMatrix, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, stMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, texMatrix, 0);
        GLES20.glUniform4f(uBottomColor, 0.101960786f, 0.0f, 0.6509804f, 1.0f);
        GLES20.glUniform4f(uTopColor, 0.03529412f, 0.03137255f, 0.3647059f, 1.0f);

        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Attributes are enabled only around the draw so passes with other programs do not inherit
        // them.
        shaderEffect.enableVertexAttribs(aPosition, aTextureCoord);
        shaderEffect.drawQuad();
        shaderEffect.disableVertexAttribs(aPosition, aTextureCoord);
    }));
        return effect;
    }

    private static VideoEffect createLookupEffect(final String name, String version, String key) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, 0);
        effect.setReversed(true);

        String textureName = key + "Texture";
        addSharedTexture(effect, textureName, key);

        setupShaderEffect(effect, "simple.vsh", "simpleLookup.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sLookup");
            // Unboxing throws NullPointerException if no handle is stored under textureName.
            int handle = (int) assetRenderingData.get(textureName);
            // Every pass here samples from unit 2; the value given to glUniform1i must match the
            // unit made active.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(loc, 2);
        });

        return effect;
    }

    static void applyAnimatedSpriteTransform(String textureName, String textureSizeName, ValueGetter offset, ShaderVideoEffect effect,
            ValueGetter scale, ValueGetter spriteIndex, ValueGetter spriteIndexSpeed, boolean pingPong, int frameCount, int rows,
            int cols, ShaderVideoEffect shaderEffect, int program, Map frameData, Map assetRenderingData) {
        int loc = GLES20.glGetUniformLocation(program, "sTexture");
        int handle = (Integer) assetRenderingData.get(textureName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GLES20.glUniform1i(loc, 2);

        // \u6539\u53d8\u9876\u70b9\u5750\u6807
        PointF renderSize = (PointF) frameData.get("srcSize");
        PointF textureSize = (PointF) assetRenderingData.get(textureSizeName);
        // Keeps the sprite's proportions on screen: a 512x256 texture on a 1920x1080 render gives
        // 2 * 1080 / 1920 = 1.125 as the x factor.
        float aspect = textureSize.x / textureSize.y * renderSize.y / renderSize.x;
        float[] mvpMatrix = (float[]) frameData.get("mvpMatrixTemp");
        PointF modelOffset = (PointF) offset.evaluate(effect, frameData);
        PointF modelScale = (PointF) scale.evaluate(effect, frameData);
        // Translating before scaling keeps the offset in unscaled units.
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y, 0);
        Matrix.scaleM(mvpMatrix, 0, aspect * modelScale.x, modelScale.y, 0);

        float[] texMatrix = (float[]) frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        // Flips the texture vertically so bitmaps, stored top row first, are not drawn upside
        // down.
        Matrix.scaleM(texMatrix, 0, 1, -1, 0);

        long time = (Long) frameData.get("playerTime");
        // spriteIndexSpeed is in frames per second against playerTime in milliseconds: start 2,
        // speed 12 and 1500 ms give 2 + 18 = 20. The cast truncates toward zero.
        int frame = (int) ((Integer) spriteIndex.evaluate(effect, frameData) + time * (Float) spriteIndexSpeed.evaluate(effect, frameData) / 1000.0f);
        int frameIndex;
        if (pingPong) {
            // play the frames forward, then backward
            int period = frameCount * 2;
            frameIndex = frame % period;
            if (frameIndex > frameCount) {
                frameIndex = period - frameIndex;
            }
        } else {
            frameIndex = frame % frameCount;
        }
        effect.setGridTexCoords(frameIndex, rows, cols);
    }

    private static ShaderVideoEffect createDataEffect(final String name, String version, int type, final ReadableMap data) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, type);
        // Each flag is false when its key is absent. The "data" map must be present, since it is
        // used without a null check.
        effect.setReversed(data.hasKey("isFilter") && data.getBoolean("isFilter"));
        effect.setPinned(data.hasKey("needSimpleFaceTracking") && data.getBoolean("needSimpleFaceTracking"));
        effect.setHidden(data.hasKey("needFaceTracking") && data.getBoolean("needFaceTracking"));
        effect.setFrozen(data.hasKey("needMusicAnalyzing") && data.getBoolean("needMusicAnalyzing"));

        ReadableMap map = data.getMap("data");
        int rows = 1;
        if (map.hasKey("imageRows")) rows = map.getInt("imageRows");

        int cols = 1;
        if (map.hasKey("imageColumns")) cols = map.getInt("imageColumns");

        int maxIndex = map.hasKey("imageMax") ? map.getInt("imageMax") : rows * cols;

        // The texture is named after version, so data effects with the same version share it.
        String textureName = version + "Texture";
        String textureSizeName = textureName + "Size";
        if (rows * cols > 1) {
            setupImageGridEffect(data, effect, textureName);
        } else {
            setupBase64ImageEffect(data, effect, textureName);
        }

        ValueGetter<PointF> offset = pointSource(map, "offset", new PointF(0.0f, 0.0f));
        ValueGetter<Float> scale = floatSource(map, "scale", 1.0f);
        ValueGetter<Integer> spriteIndex = intSource(map, "spriteIndex", 0);
        ValueGetter<Float> spriteIndexSpeed = floatSource(map, "spriteIndexSpeed", 0.0f);
        // rows and cols are reassigned above, so lambdas cannot capture them; these copies are
        // effectively final.
        int gridRows = rows;
        int gridCols = cols;

        addProgramPass(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, Map<String, Object> frameData) -> // \u5224\u65ad\u662f\u5426\u9700\u8981\u7ed8\u5236
        {
            // Draws only when facePosition is present; the pass then also reads faceSize and both
            // Euler angles, which must be in the map as Float.
            return frameData.containsKey("facePosition");
        }, (ShaderVideoEffect shaderEffect,
                int program,
                Map<String, Object> frameData,
                Map<String, Object> assetRenderingData) -> {
        int loc = GLES20.glGetUniformLocation(program, "sTexture");
        int handle = (int)assetRenderingData.get(textureName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GLES20.glUniform1i(loc, 2);

        // \u6539\u53d8\u9876\u70b9\u5750\u6807
        PointF renderSize = (PointF)frameData.get("srcSize");
        PointF textureSize = (PointF)assetRenderingData.get(textureSizeName);

        PointF facePosition = (PointF)frameData.get("facePosition");
        PointF faceSize = (PointF)frameData.get("faceSize");
        // The casts need Float values; a Double in the map throws ClassCastException.
        float faceAngleY = (float)frameData.get("faceEulerAngleY");
        float faceAngleZ = (float)frameData.get("faceEulerAngleZ");

        PointF modelOffset = offset.evaluate(effect, frameData);
        float modelScale = scale.evaluate(effect, frameData);

        float sx = facePosition.x;
        float sy = facePosition.y;
        float sw = faceSize.x;
        float sh = faceSize.y;

        // Moves the anchor from the face corner past its centre, by 1.02 and 1.15 of the half
        // size.
        sx = sx + sw / 2f * 1.02f;
        sy = sy + sh / 2f * 1.15f;
        sw = 0.9f * (sw * modelScale / 2f);
        // Height follows the texture aspect: face width 0.4 and scale 1 give sw = 0.9 * 0.2 =
        // 0.18, and a 200x100 texture then gives sh = 0.09.
        sh = textureSize.y * sw / textureSize.x;

        float[] mvpMatrix = (float[])frameData.get("mvpMatrixTemp");
        Matrix.translateM(mvpMatrix, 0, sx, sy, 0);
        // Scales y by width over height so one unit is equally long on both axes before rotating;
        // without this the rotation would shear the sprite.
        Matrix.scaleM(mvpMatrix, 0, 1, renderSize.x / renderSize.y, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleY, 0, 1, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleZ, 0, 0, 1);
        Matrix.scaleM(mvpMatrix, 0, sw, sh, 0);
        // Applied after the size scale and rotations, so the offset is in units of the sprite's
        // size and turns with the face.
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y, 0);

        float[] texMatrix = (float[])frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.scaleM(texMatrix, 0,  1,  -1,  0);

        long time = (long)frameData.get("realTime");
        // The int cast covers the sum before the modulo: spriteIndex 0, speed 10 per second and
        // realTime 2350 give 23.5, then 23 % 16 = 7. imageMax lets a grid hold fewer frames than
        // rows * cols; zero throws ArithmeticException.
        int frameIndex = (int) (spriteIndex.evaluate(effect, frameData) + time * spriteIndexSpeed.evaluate(effect, frameData) / 1000.0f) % maxIndex;
        effect.setGridTexCoords(frameIndex, gridRows, gridCols);
    });

        return effect;
    }

    private static VideoEffect createFaceEffect(final String name, String version, String key, PointF offset, float scale) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, 2);
        effect.setPinned(true);

        String textureName = key + "Texture";
        String textureSizeName = textureName + "Size";
        addSharedTexture(effect, textureName, key);

        // Fixed shift computed once at creation, in sprite units like the offset passed in.
        PointF modelOffset = new PointF(offset.x + 0.075f, offset.y - 0.1f);

        addProgramPass(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, Map<String, Object> frameData) -> // \u5224\u65ad\u662f\u5426\u9700\u8981\u7ed8\u5236
        {
            return frameData.containsKey("facePosition");
        }, (ShaderVideoEffect shaderEffect,
                int program,
                Map<String, Object> frameData,
                Map<String, Object> assetRenderingData) -> {
        int loc = GLES20.glGetUniformLocation(program, "sTexture");
        int handle = (int)assetRenderingData.get(textureName);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
        GLES20.glUniform1i(loc, 2);
        // \u6539\u53d8\u9876\u70b9\u5750\u6807
        PointF renderSize = (PointF)frameData.get("srcSize");
        PointF textureSize = (PointF)assetRenderingData.get(textureSizeName);
        PointF facePosition = (PointF)frameData.get("facePosition");
        PointF faceSize = (PointF)frameData.get("faceSize");
        float faceAngleY = (float)frameData.get("faceEulerAngleY");
        float faceAngleZ = (float)frameData.get("faceEulerAngleZ");

        float sx = facePosition.x;
        float sy = facePosition.y;
        float sw = faceSize.x;
        float sh = faceSize.y;

        sx = sx + sw / 2f;
        sy = sy + sh / 2f;
        sw = sw * scale / 2f;
        sh = textureSize.y * sw / textureSize.x;

        float[] mvpMatrix = (float[])frameData.get("mvpMatrixTemp");
        Matrix.translateM(mvpMatrix, 0, sx, sy, 0);
        Matrix.scaleM(mvpMatrix, 0, 1, renderSize.x / renderSize.y, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleY, 0, 1, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleZ, 0, 0, 1);
        Matrix.scaleM(mvpMatrix, 0, sw, sh, 0);
        // Also in sprite units; the extra 0.4 on top of the -0.1 above nets offset.y + 0.3.
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y + 0.4f, 0);

        float[] texMatrix = (float[])frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.scaleM(texMatrix, 0,  1,  -1,  0);
    });

        return effect;
    }

    /**
     * Tries three sources in order: a static method taking the data map, then a static no-argument
     * method, then cached data passed to createEffectFromData. A reflection failure is printed and
     * falls through to the next source; other exceptions, such as a wrong signature, propagate.
     * Returns null when no source knows the id.
     */
    public static VideoEffect createEffectById(String effectId, ReadableMap data) {
        Method method = fallbackMethodCache.get(effectId);
        if (method != null) {
            try {
                VideoEffect effect = (VideoEffect)method.invoke(null, data);
                return effect;
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e2) {
                e2.printStackTrace();
            }
        }

        method =  methodCache.get(effectId);
        if (method != null) {
            try {
                VideoEffect effect = (VideoEffect)method.invoke(null);
                return effect;
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e2) {
                e2.printStackTrace();
            }
        }

        ReadableMap effectData = effectDataCache.get(effectId);
        if (effectData != null) {
            // Uses the cached map, not the data argument, which only reaches the first source.
            return createEffectFromData(effectData);
        }

        return null;
    }

    public static VideoEffect createNickname(final String userName, final float imageRatio, float[] mvpMatrix) {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 10000000);
        String textureName = userName + "NicknameTexture";
        String textureSizeName = textureName + "Size";
        addSharedBitmapTexture(effect, textureName, () -> {
            Rect rect = new Rect();
        Paint paint = createLabelPaint();
        paint.getTextBounds(userName, 0, userName.length(), rect);
        int extra = 9;
        // Pads the text bounds by 9 px on each side: bounds of 120x30 give a 138x48 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(rect.width() + extra * 2, rect.height() + extra * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0x00000000);
        // The y argument is the text baseline, placed at half the height plus the padding, using
        // integer division.
        canvas.drawText(userName, extra, bitmap.getHeight() / 2 + extra,  paint);
        return bitmap;
    });
        effect.enableAttribs(0, Integer.MAX_VALUE);
        setupShaderEffect(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sTexture");
            int handle = (int) assetRenderingData.get(textureName);
            long time = (long) frameData.get("time");
            // switches to the next of the four corners every 3 seconds
            int alpha = (int) (time / 3000) % 4;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(loc, 2);
            PointF renderSize = (PointF)frameData.get("srcSize");
            PointF textureSize = (PointF) assetRenderingData.get(textureSizeName);

            // \u6539\u53d8\u9876\u70b9\u5750\u6807
            float ratio = renderSize.x / renderSize.y;
            // A positive imageRatio replaces the aspect of the render size.
            if (imageRatio > 0.0f) {
                ratio = imageRatio;
            }

            float height = 0.03697183f;
            // Width keeps the texture aspect against the target ratio: a 138x48 texture at ratio
            // 16/9 gives 0.03697 * 2.875 / 1.778 ≈ 0.0598.
            float width = 0.03697183f / textureSize.y * textureSize.x / ratio;
            float sx;
            float sy = -0.26584503f;
            // A supplied matrix fixes the label at sx 0 whatever the time; height and width grow
            // by the same factor, 0.04225352 / 0.03697183 ≈ 1.1429, keeping the aspect.
            if (mvpMatrix != null) {
                height = 0.04225352f;
                width *= 1.1428572f;
                sy = -0.612676f;
                sx = 0;
            } else if (alpha == 0) {
                sx = -1 + width;
                sy = 0.30281687f;
            } else if (alpha == 1) {
                sx = -1 + width;
            } else if (alpha == 2) {
                sx = 1 - width;
                sy = 0.30281687f;
            } else {
                sx = 1 - width;
            }

            float[] matrix = (float[])frameData.get("mvpMatrixTemp");
            if (mvpMatrix != null) {
                // Copies into the per-frame scratch matrix so translateM and scaleM leave the
                // caller's array unchanged.
                System.arraycopy(mvpMatrix, 0, matrix, 0, mvpMatrix.length);
            }
            Matrix.translateM(matrix, 0, sx, sy, 0);
            // Negative height flips the label vertically, since the texture matrix here stays
            // identity rather than being flipped.
            Matrix.scaleM(matrix, 0, width, -height, 0);

            float[] texMatrix = (float[])frameData.get("stMatrixTemp");
            Matrix.setIdentityM(texMatrix, 0);
        });

        return effect;
    }

    public static VideoEffect createWatermark(final float imageRatio, float[] mvpMatrix) {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 10000000);

        String leftTextureName = "WatermarkLeftTexture";
        String rightTextureName = "WatermarkRightTexture";

        addSharedBitmapTexture(effect, leftTextureName, () ->
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the resource's pixel size instead of scaling it to screen
            // density, so the stored size matches the image.
            options.inScaled = false;
            return BitmapFactory.decodeResource(MainActivity.getAppContext().getResources(), R.drawable.watermark_left, options);
        });

        addSharedBitmapTexture(effect, rightTextureName, () ->
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(MainActivity.getAppContext().getResources(), R.drawable.watermark_right, options);
        });

        effect.enableAttribs(0, Integer.MAX_VALUE);
        setupShaderEffect(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sTexture");
            long time = (long) frameData.get("time");
            // switches to the next of the four corners every 3 seconds
            int alpha = (int) (time / 3000) % 4;
            // Corners 0 and 1, on the left side, use the left image; 2 and 3 use the right.
            int handle = (int) assetRenderingData.get(alpha < 2 ? leftTextureName : rightTextureName);
            // Sizes are stored under the texture name plus "Size".
            PointF textureSize = (PointF) assetRenderingData.get(alpha < 2 ? leftTextureName + "Size" : rightTextureName + "Size");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(loc, 2);
            PointF renderSize = (PointF)frameData.get("srcSize");

            // \u6539\u53d8\u9876\u70b9\u5750\u6807
            float ratio = renderSize.x / renderSize.y;
            if (imageRatio > 0.0f) {
                ratio = imageRatio;
            }

            float height = 0.058098592f;
            float width = 0.058098592f / textureSize.y * textureSize.x / ratio;
            float sx;
            float sy = -0.35387322f;

            if (alpha == 0) {
                sx = -1 + width;
                sy = 0.4119718f;
            } else if (alpha == 1) {
                sx = -1 + width;
            } else if (alpha == 2) {
                sx = 1 - width;
                sy = 0.4119718f;
            } else {
                sx = 1 - width;
            }

            float[] matrix = (float[])frameData.get("mvpMatrixTemp");
            if (mvpMatrix != null) {
                System.arraycopy(mvpMatrix, 0, matrix, 0, mvpMatrix.length);
            }
            Matrix.translateM(matrix, 0, sx, sy, 0);
            Matrix.scaleM(matrix, 0, width,  -height, 0);

            float[] texMatrix = (float[])frameData.get("stMatrixTemp");
            Matrix.setIdentityM(texMatrix, 0);
        });

        return effect;
    }

    /**
     * Ignores effect and frameData and returns the same instance each time, so changes to it reach
     * every caller.
     */
    static PointF constantPoint(PointF point, ShaderVideoEffect effect, Map frameData) {
        return point;
    }
}
