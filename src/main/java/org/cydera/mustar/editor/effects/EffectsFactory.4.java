package org.cydera.mustar.editor.effects;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import util.bridge.EventParams;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.cydera.mustar.R;
import org.cydera.mustar.editor.effects.animation.EffectGroup;
import org.cydera.mustar.editor.effects.animation.RenderableEffectGroup;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SteppedEasing;
import org.cydera.mustar.editor.effects.animation.PingPongEasing;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.util.Constants.EffectNames;

public class EffectsFactory {

    public static VideoEffect createColorRange2Effect(ReadableMap params) {

        // Opaque black and opaque white are used when params is null or a key is absent.
        int colorStart = 0xFF000000;
        int colorFinish = 0xFFFFFFFF;
        if (params != null) {
            if (params.hasKey("colorBlack")) {
                // Color.parseColor throws IllegalArgumentException for strings it cannot parse, so
                // a malformed color fails effect creation.
                colorStart = Color.parseColor(params.getString("colorBlack"));
            }
            if (params.hasKey("colorWhite")) {
                colorFinish = Color.parseColor(params.getString("colorWhite"));
            }
        }
        // The value is read once here and captured by the lambda, so later changes to params do
        // not affect the effect.
        float linesCount = getFloatOr(params, "linesCount", 60f);

        ShaderVideoEffect result = new ShaderVideoEffect("ColorRangeEffectName", "ColorRangeEffect", 1);
        result.setColors(
                new int[]{
                        colorStart, colorStart, colorStart, colorStart
                },
                new int[]{
                        colorFinish, colorFinish, colorFinish, colorFinish
                }
        );
        setupShaderEffect(result, "shardsST.vsh", "colorRange2.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    // glGetUniformLocation returns -1 when the shader has no such active uniform,
                    // and glUniform calls on -1 are silently ignored. A renamed uniform in the
                    // shader therefore fails without an error.
                    int sLinesCount = GLES20.glGetUniformLocation(program, "sLinesCount");
                    GLES20.glUniform1f(sLinesCount, linesCount);
                });
        return result;
    }

    public static VideoEffect createColorRangeEffect(ReadableMap params) {
        int colorStart = 0xFF000000;
        int colorFinish = 0xFFFFFFFF;
        if (params != null) {
            if (params.hasKey("colorBlack")) {
                colorStart = Color.parseColor(params.getString("colorBlack"));
            }
            if (params.hasKey("colorWhite")) {
                colorFinish = Color.parseColor(params.getString("colorWhite"));
            }
        }

        ShaderVideoEffect result = new ShaderVideoEffect("ColorRangeEffectName", "ColorRangeEffect", 0);
        result.setReversed(true);
        result.setColors(
                new int[]{
                        colorStart, colorStart, colorStart, colorStart
                },
                new int[]{
                        colorFinish, colorFinish, colorFinish, colorFinish
                }
        );
        setupShaderEffect(result, "shards.vsh", "colorRange.fsh",
                null);
        return result;
    }

    public static VideoEffect createColoredSplitScreenEffect(ReadableMap params) {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.ColoredSplitScreenEffectName, "JMColoredSplitScreenFilter", 0);
        result.setName("sprites/preview_colored_split_screen");
        result.setReversed(true);
        addSharedTexture(result, "ColoredSplitScreen", "colored_split_screen_filter");
        setupShaderEffect(result, "simpleST.vsh", "colored_split_screen.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uColorMap = GLES20.glGetUniformLocation(program, "uColorMap");
                    // The unboxing cast throws a NullPointerException if no texture was registered
                    // under this key, so the key must match the one given to addSharedTexture.
                    int outFilterTexture = (Integer) intUniforms.get("ColoredSplitScreen");
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    // A sampler uniform takes the texture unit index, not the texture id, so this
                    // 2 must match the GL_TEXTURE2 unit selected above.
                    GLES20.glUniform1i(uColorMap, 2);
                });
        return result;
    }

    /**
     * Passing null params makes each parameterised effect fall back to its defaults.
     */
    public static VideoEffect createEffectById(String effectid) {
        return createEffectById(effectid, null);
    }

    /**
     * Builds an effect from a data map. A known "id" wins. Without it, or when the id yields
     * nothing, the "layers" array is used. The method returns null for null data, a missing
     * "layers" key, or an empty array.
     */
    public static VideoEffect createEffectFromData(ReadableMap data) {
        if (data == null) {
            return null;
        }
        if (data.hasKey("id")) {
            VideoEffect result = createEffectById(data.getString("id"), data);
            if (result != null) {
                return result;
            }
        }
        if (!data.hasKey("layers")) {
            return null;
        }

        String uiName = data.getString("uiName");
        String eventName = data.getString("eventName");
        int zOrder = data.getInt("zOrder");

        String previewImageBase64 = data.hasKey("previewImageBase64") ? data.getString("previewImageBase64") : null;
        String previewImageFile = data.hasKey("previewImageAsset") ? data.getString("previewImageAsset") : null;
        if (previewImageFile != null) {
            // Asset names are prefixed so that they resolve the same way as the built-in previews
            // under "sprites/".
            previewImageFile = "sprites/" + previewImageFile;
        }

        ReadableArray layers = data.getArray("layers");
        if (layers.size() == 0) {
            return null;
        }

        // A single layer is returned unwrapped instead of inside a one-child group.
        if (layers.size() == 1) {
            VideoEffect ef = createDataEffect(uiName, eventName, zOrder, layers.getMap(0));
            if (ef != null) {
                // The preview source is chosen in order: Base64 image first, then asset, then the
                // default drawable.
                if (previewImageBase64 != null) {
                    ef.setSource(previewImageBase64);
                } else if (previewImageFile != null) {
                    ef.setName(previewImageFile);
                } else {
                    ef.setDuration(R.drawable.preview_default);
                }
            }
            return ef;
        } else if (hasTouchOrParticleModifier(layers)) {
            // create RenderableEffectGroup
            RenderableEffectGroup result = new RenderableEffectGroup(uiName, eventName, zOrder);
            if (previewImageBase64 != null) {
                result.setSource(previewImageBase64);
            } else if (previewImageFile != null) {
                result.setName(previewImageFile);
            } else {
                result.setDuration(R.drawable.preview_default);
            }

            for (int i = 0; i < layers.size(); i++) {
                // Each child gets its index appended, for example "Glow0" and "Glow1", and all
                // children share the group's zOrder. Null children are dropped, so the group can
                // end up with no children.
                VideoEffect child = createDataEffect(uiName + i, eventName + i, zOrder, layers.getMap(i));
                if (child != null) {
                    result.addEffect(child);
                }
            }

            return result;

        } else {
            // create simple EffectGroup
            EffectGroup result = new EffectGroup(uiName, eventName, zOrder);
            if (previewImageBase64 != null) {
                result.setSource(previewImageBase64);
            } else if (previewImageFile != null) {
                result.setName(previewImageFile);
            } else {
                result.setDuration(R.drawable.preview_default);
            }
            for (int i = 0; i < layers.size(); i++) {
                VideoEffect child = createDataEffect(uiName + i, eventName + i, zOrder, layers.getMap(i));
                if (child != null) {
                    result.addEffect(child);
                }
            }
            return result;
        }
    }

    public static VideoEffect createFireEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("FireEffectName", "FireEffect", 0);
        result.setName("sprites/hot_bg");
        result.setReversed(true);
        addSharedTexture(result, "FireEffect", "thermal_2");
        setupShaderEffect(result, "simple.vsh", "thermal.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uThermalMap = GLES20.glGetUniformLocation(program, "uThermalMap");
                    int outFilterTexture = (Integer) intUniforms.get("FireEffect");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(uThermalMap, 2);
                });
        return result;
    }

    public static VideoEffect createFrame10Effect() {
        return createFrameEffect("Frame10EffectName", "Frame10Effect", "all_you_need");
    }

    public static VideoEffect createFrame11Effect() {
        return createFrameEffect("Frame11EffectName", "Frame11Effect", "bestday_black");
    }

    public static VideoEffect createFrame12Effect() {
        return createFrameEffect("Frame12EffectName", "Frame12Effect", "bestday_white");
    }

    public static VideoEffect createFrame13Effect() {
        return createFrameEffect("Frame13EffectName", "Frame13Effect", "blue_pink_bubbles");
    }

    public static VideoEffect createFrame14Effect() {
        return createFrameEffect("Frame14EffectName", "Frame14Effect", "confetti_color");
    }

    public static VideoEffect createFrame15Effect() {
        return createFrameEffect("Frame15EffectName", "Frame15Effect", "confetti_gold");
    }

    public static VideoEffect createFrame16Effect() {
        return createFrameEffect("Frame16EffectName", "Frame16Effect", "confetti_ring");
    }

    public static VideoEffect createFrame17Effect() {
        return createFrameEffect("Frame17EffectName", "Frame17Effect", "daisies");
    }

    public static VideoEffect createFrame18Effect() {
        return createFrameEffect("Frame18EffectName", "Frame18Effect", "disco_balls");
    }

    public static VideoEffect createFrame19Effect() {
        return createFrameEffect("Frame19EffectName", "Frame19Effect", "lemons_greenery");
    }

    public static VideoEffect createFrame1Effect() {
        return createFrameEffect("Frame1EffectName", "Frame1Effect", "frame1");
    }

    public static VideoEffect createFrame20Effect() {
        return createFrameEffect("Frame20EffectName", "Frame20Effect", "pink_coral");
    }

    public static VideoEffect createFrame21Effect() {
        return createFrameEffect("Frame21EffectName", "Frame21Effect", "watercolor_blue");
    }

    public static VideoEffect createFrame22Effect() {
        return createFrameEffect("Frame22EffectName", "Frame22Effect", "watercolor_green");
    }

    public static VideoEffect createFrame23Effect() {
        return createFrameEffect("Frame23EffectName", "Frame23Effect", "watercolor_pink");
    }

    public static VideoEffect createFrame24Effect() {
        return createFrameEffect("Frame24EffectName", "Frame24Effect", "watercolor_red");
    }

    public static VideoEffect createFrame2Effect() {
        return createFrameEffect("Frame2EffectName", "Frame2Effect", "frame2");
    }

    public static VideoEffect createFrame3Effect() {
        return createFrameEffect("Frame3EffectName", "Frame3Effect", "frame3");
    }

    public static VideoEffect createFrame4Effect() {
        return createFrameEffect("Frame4EffectName", "Frame4Effect", "frame4");
    }

    public static VideoEffect createFrame5Effect() {
        return createFrameEffect("Frame5EffectName", "Frame5Effect", "frame5");
    }

    public static VideoEffect createFrame6Effect() {
        return createFrameEffect("Frame6EffectName", "Frame6Effect", "frame6");
    }

    public static VideoEffect createFrame7Effect() {
        return createFrameEffect("Frame7EffectName", "Frame7Effect", "frame7");
    }

    public static VideoEffect createFrame8Effect() {
        return createFrameEffect("Frame8EffectName", "Frame8Effect", "frame8");
    }

    public static VideoEffect createFrame9Effect() {
        return createFrameEffect("Frame9EffectName", "Frame9Effect", "after_party");
    }

    public static VideoEffect createHeader(String text) {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 10000000);
        // This key must be built from the same name passed to addSharedBitmapTexture below,
        // because the lambda reads the bitmap's size under it.
        String srcSizeName = "HeaderTexture" + "Size";
        addSharedBitmapTexture(result, "HeaderTexture", () -> {
            Rect textRect = measureTextRect(text);
            TextPaint paint = createTextPaint();
            // createBitmap rejects a zero width or height, so the measured text rect must not be
            // empty.
            Bitmap textBitmap = Bitmap.createBitmap(textRect.width(), textRect.height(), Bitmap.Config.ARGB_8888);
            Canvas fontCanvas = new Canvas(textBitmap);
            // 0x000000 has zero alpha, so the background stays fully transparent behind the text.
            textBitmap.eraseColor(0x000000);
            fontCanvas.translate(4, 9);
            // The layout wraps at the bitmap width, and the translate above offsets the text
            // inside the bitmap.
            StaticLayout staticLayout = buildStaticLayout(text, paint, textRect.width());
            staticLayout.draw(fontCanvas);
            return textBitmap;
        });
        result.enableAttribs(0, Integer.MAX_VALUE);
        setupShaderEffect(result, "simple.vsh", "simpleTexture.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int sTexture = GLES20.glGetUniformLocation(program, "sTexture");
                    int outFilterTexture = (Integer) intUniforms.get("HeaderTexture");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(sTexture, 2);
                    // fit the header texture into the top strip, keeping its aspect ratio
                    float max_x = 0.95f;
                    float max_y = 0.1388889f;
                    final PointF srcSize = floatUniforms.get("srcSize");
                    final PointF dstSize = intUniforms.get(srcSizeName);
                    float new_x = max_x;
                    // The header bitmap is fitted to the frame at 95% width with its aspect ratio
                    // kept. The value stored under srcSizeName is the bitmap's size and srcSize is
                    // the frame's size. For a 400x100 bitmap on a 1080x1920 frame: 0.95 / 400 *
                    // 100 / 1920 * 1080 ≈ 0.1336. That is under 0.1388889, so the width stays at
                    // 0.95.
                    float new_y = max_x / dstSize.x * dstSize.y / srcSize.y * srcSize.x;
                    // When the width-based fit is too tall, the height is clamped to max_y and the
                    // width is recomputed with the same ratio. A 200x100 bitmap on the same frame
                    // would give 0.267 from the width fit, so it is sized by height instead.
                    if (new_y > max_y) {
                        new_x = max_y / dstSize.y * dstSize.x / srcSize.x * srcSize.y;
                        new_y = max_y;
                    }
                    float mvpMatrixTemp[] = floatUniforms.get("mvpMatrixTemp");
                    Matrix.setIdentityM(mvpMatrixTemp, 0);
                    // The header is shifted up by 0.8333333 before scaling, so its position does
                    // not depend on its size.
                    Matrix.translateM(mvpMatrixTemp, 0, 0, 0.8333333f, 0);
                    // The negative Y scale mirrors the quad vertically. Z is scaled to 0, which
                    // flattens the quad onto the plane.
                    Matrix.scaleM(mvpMatrixTemp, 0, new_x, -new_y, 0);
                    float stMatrixTemp[] = floatUniforms.get("stMatrixTemp");
                    Matrix.setIdentityM(stMatrixTemp, 0);
                });
        return result;
    }

    public static VideoEffect createHeartBeatEffect(ReadableMap params) {
        float period = getFloatOr(params, "period", 1f);
        float amplitude = getFloatOr(params, "amplitude", 0.5f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.HeartBeatEffectName, "JMZoomFilter", 0);
        result.setName("sprites/preview_heartbeat");
        result.setReversed(true);
        result.setInterpolator(
                new PingPongEasing(new SteppedEasing(), period * 500f, true));
        setupShaderEffect(result, "heartbeat.vsh", "simple.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uZoom = GLES20.glGetUniformLocation(program, "uZoom");
                    long time = (Long) floatUniforms.get("playerTime");
                    float val = shader.getInterpolator().interpolate(0, -1, time);
                    // The zoom is 1 plus amplitude times the interpolated value. With the default
                    // amplitude of 0.5, a value of -1 gives a zoom of 0.5 and a value of 0 gives
                    // 1.
                    GLES20.glUniform1f(uZoom, 1f + amplitude * val);

                });
        return result;
    }

    public static VideoEffect createHeartDiadem2Effect() {
        return createHeartEffect("HeartDiadem2EffectName", "HeartDiadem2Effect", "heart2");
    }

    public static VideoEffect createHeartDiadem3Effect() {
        return createHeartEffect("HeartDiadem3EffectName", "HeartDiadem3Effect", "heart3");
    }

    public static VideoEffect createHeartDiademEffect() {
        return createHeartEffect("HeartDiademEffectName", "HeartDiademEffect", "heart");
    }

    public static VideoEffect createHorizontalTransitionEffect(ReadableMap params) {
        // The period arrives in seconds and is converted to milliseconds here, to match the time
        // uniform's units.
        final float period = getFloatOr(params, "period", 0.33f) * 1000f;
        ShaderVideoEffect result = new ShaderVideoEffect("Horizontal Transition",
                "HorizontalTransition", 0);
        result.setName("sprites/horizontal_transition_preview");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "horizontal_transition.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uTransitionProgress = GLES20.glGetUniformLocation(program, "uTransitionProgress");
                    long time = (Long) floatUniforms.get("time");
                    // The progress restarts every period milliseconds and stays in [0, 1). With
                    // the default 0.33 s the period is 330 ms, and time 500 gives 170 / 330 ≈
                    // 0.515. A period of 0 gives NaN.
                    float progress = (time % period) / period;
                    GLES20.glUniform1f(uTransitionProgress, progress);
                });
        return result;
    }

    public static VideoEffect createKaleidoscope2Effect(ReadableMap params) {
        float parts = getFloatOr(params, "partsCount", 12f);
        ShaderVideoEffect result = new ShaderVideoEffect("Kaleidoscope2EffectName", "Kaleidoscope2Effect", 0);
        result.setName("sprites/caledoscope_bg");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "kaleidoscope2.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uSourceRate = GLES20.glGetUniformLocation(program, "uSourceRate");
                    int uPartsCount = GLES20.glGetUniformLocation(program, "uPartsCount");
                    final PointF dstSize = floatUniforms.get("dstSize");
                    // The shader receives the output aspect ratio as width over height, for
                    // example 1080 / 1920 = 0.5625. A zero height gives infinity.
                    GLES20.glUniform1f(uSourceRate, dstSize.x / dstSize.y);
                    GLES20.glUniform1f(uPartsCount, parts);
                });
        return result;
    }

    public static VideoEffect createKaleidoscopeEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.KaleidoscopeEffectName, "JMKaleidoscopeFilter", 0);
        result.setReversed(true);
        setupShaderEffect(result, "simple.vsh", "kaleidoscope.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uTime = GLES20.glGetUniformLocation(program, "uTime");
                    long time = (Long) floatUniforms.get("realTime");
                    // The shader time is in seconds, while realTime is in milliseconds.
                    GLES20.glUniform1f(uTime, time / 1000f);
                });
        return result;
    }

    public static VideoEffect createLUT10Effect() {
        return createLookupEffect("LUT10Name", "LUT10Effect", "lut_10");
    }

    public static VideoEffect createLUT11Effect() {
        return createLookupEffect("LUT11Name", "LUT11Effect", "lut_11");
    }

    public static VideoEffect createLUT12Effect() {
        return createLookupEffect("LUT12Name", "LUT12Effect", "lut_12");
    }

    public static VideoEffect createLUT1Effect() {
        return createLookupEffect("LUT1Name", "LUT1Effect", "lut_1");
    }

    public static VideoEffect createLUT2Effect() {
        return createLookupEffect("LUT2Name", "LUT2Effect", "lut_2");
    }

    public static VideoEffect createLUT3Effect() {
        return createLookupEffect("LUT3Name", "LUT3Effect", "lut_3");
    }

    public static VideoEffect createLUT4Effect() {
        return createLookupEffect("LUT4Name", "LUT4Effect", "lut_4");
    }

    public static VideoEffect createLUT5Effect() {
        return createLookupEffect("LUT5Name", "LUT5Effect", "lut_5");
    }

    public static VideoEffect createLUT6Effect() {
        return createLookupEffect("LUT6Name", "LUT6Effect", "lut_6");
    }

    public static VideoEffect createLUT7Effect() {
        return createLookupEffect("LUT7Name", "LUT7Effect", "lut_7");
    }

    public static VideoEffect createLUT8Effect() {
        return createLookupEffect("LUT8Name", "LUT8Effect", "lut_8");
    }

    public static VideoEffect createLUT9Effect() {
        return createLookupEffect("LUT9Name", "LUT9Effect", "lut_9");
    }

    public static VideoEffect createLUTEffect(ReadableMap params) {
        String uiName = getStringOr(params, "uiName", "LUTName");
        String eventName = getStringOr(params, "eventName", "LUTEffect");
        String imageBase64 = getStringOr(params, "imageBase64", "");
        String imageAsset = getStringOr(params, "imageAsset", "");

        ShaderVideoEffect result = new ShaderVideoEffect(uiName, eventName, 0);
        result.setReversed(true);

        // This key is used both to register the texture and to look it up in the lambda, so the
        // two must stay identical.
        String effectTexture = imageBase64 != null ? eventName + "Texture": imageAsset + "Texture";

        if (imageBase64 != null) {
            addSharedBitmapTexture(result, effectTexture, () -> {
                // Base64.decode throws IllegalArgumentException on malformed input.
                // decodeByteArray returns null when the bytes are not a decodable image.
                byte[] data = Base64.decode(imageBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap;
            });
        } else {
            addSharedTexture(result, effectTexture, imageAsset);
        }
        setupShaderEffect(result, "simple.vsh", "simpleLookup.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int sLookup = GLES20.glGetUniformLocation(program, "sLookup");
                    int outFilterTexture = (Integer) intUniforms.get(effectTexture);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(sLookup, 2);
                });
        return result;
    }

    public static VideoEffect createLightTunnelEffect(ReadableMap params) {
        // The default radius is 10/11, which is about 0.909.
        float radius = getFloatOr(params, "radius", 10f / 11f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.LightTunnelEffectName, "CILightTunnel", 0);
        result.setName("sprites/preview_tunnel");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "light_tunnel.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int uSourceRate = GLES20.glGetUniformLocation(program, "uSourceRate");
                    int uRadius = GLES20.glGetUniformLocation(program, "uRadius");
                    final PointF dstSize = floatUniforms.get("dstSize");
                    GLES20.glUniform1f(uSourceRate, dstSize.x / dstSize.y);
                    GLES20.glUniform1f(uRadius, radius);
                });
        return result;
    }

    /**
     * Builds two color-range passes in one group. The first pass uses color1 and color2 and the
     * second uses color3 and color4. The keys are numbered from 1 while the variables are numbered
     * from 0.
     */
    public static VideoEffect createLinesEffect(ReadableMap params) {
        String color0 = getStringOr(params, "color1", "#011723");
        String color1 = getStringOr(params, "color2", "#63FBFF");
        String color2 = getStringOr(params, "color3", "#D249B0");
        String color3 = getStringOr(params, "color4", "#88FF79");
        float linesCount = getFloatOr(params, "linesCount", 60f);
        EffectGroup effect1 = new EffectGroup("", "LinesEffect", 0);
        effect1.addEffect(createColorRangeEffect(EventParams.builder()
                .put("colorBlack", color0)
                .put("colorWhite", color1)
                .build()));
        // Only this second pass takes linesCount, because only createColorRange2Effect reads it.
        effect1.addEffect(createColorRange2Effect(EventParams.builder()
                .put("colorBlack", color2)
                .put("colorWhite", color3)
                .putFloat("linesCount", linesCount)
                .build()));
        return effect1;
    }

    public static VideoEffect createMask2Effect() {
        return createFaceEffect("Mask2EffectName", "Mask2Effect", "mask2", new PointF(0, 0.6f), 1.8f);
    }

    public static VideoEffect createMask3Effect() {
        return createFaceEffect("Mask3EffectName", "Mask3Effect", "mask3", new PointF(-0.05f, -0.4f), 1.5f);
    }

    public static VideoEffect createMaskEffect() {
        return createFaceEffect("MaskEffectName", "MaskEffect", "snowmask", new PointF(0.2f, 0), 1.8f);
    }

    public static VideoEffect createMirrorEffect(ReadableMap params) {
        float rows = getFloatOr(params, "rows", 1);
        float columns = getFloatOr(params, "columns", 1);
        float offsetX = getFloatOr(params, "offsetX", 0);
        float offsetY = getFloatOr(params, "offsetY", 0);
        float rectX = getFloatOr(params, "rectX", 0);
        float rectY = getFloatOr(params, "rectY", 0);
        // The default sampling rect is x 0, y 0, width 0.5, height 1.
        float rectWidth = getFloatOr(params, "rectWidth", 0.5f);
        float rectHeight = getFloatOr(params, "rectHeight", 1f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.MirrorEffectName, "JMMirrorFilter", 0);
        result.setName("sprites/preview_mirror");
        result.setReversed(true);
        // per vertex: position x, y and texture s, t
        result.setPackedVertices(new float[]{
                -1.0f, -1.0f, offsetX, offsetY,
                -1.0f, 1.0f, offsetX, rows + offsetY,
                1.0f, -1.0f, columns + offsetX, offsetY,
                1.0f, 1.0f, columns + offsetX, rows + offsetY,
        });
        setupShaderEffect(result, "simpleST.vsh", "simpleMirrorWrap.fsh",
                (shader, program, floatUniforms, intUniforms) -> {
                    int sRectLocation = GLES20.glGetUniformLocation(program, "sRect");
                    GLES20.glUniform4f(sRectLocation, rectX, rectY, rectWidth, rectHeight);
                });
        return result;
    }

    public static VideoEffect createMirrorTunnelEffect(ReadableMap params) {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.MirrorTunnelEffectName, "JMMirrorTunnelFilter", 0);
        result.setName("sprites/preview_dr_strange");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "mirror_tunnel.fsh",
                null);
        return result;
    }

    private static Map<String, Method> methodCache = new HashMap<>();

    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

}
