package org.cydera.mustar.editor.effects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydera.mustar.MainActivity;
import org.cydera.mustar.calculator.Calculator;
import org.cydera.mustar.editor.effects.animation.Easings;
import org.cydera.mustar.editor.effects.animation.ShaderProgram;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectsFactory {
    private static Random random = new Random();
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    private static VideoEffect createSnowflakeEffect() {
        String tag = "";
        SpriteLayer layer = new SpriteLayer(tag, "", 2);
        final String textureName = "SnowflakeEffect2";
        addSharedTexture(layer, textureName + "Texture", "snowflake_1");
        setupSTMatrixEffect(layer, "simple.vsh", "simpleBlend.fsh", (effect, program, rootParams, textureProvider) -> {
            int uMVPLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int uTextureLoc = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) textureProvider.get(textureName + "Texture");
            // Texture unit 2 and the sampler value 2 must match. Changing one without the other
            // samples the wrong unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uTextureLoc, 2);

            int uColorLoc = GLES20.glGetUniformLocation(program, "sColor");
            long previousPlayerTime = (Long) rootParams.get("previousRealTime");
            long playerTime = (Long) rootParams.get("realTime");
            float[] matrix = (float[]) rootParams.get("mvpMatrixTemp");
            PointF textureSize = (PointF) rootParams.get("srcSize");
            PointF effectiveTextureSize = (PointF) textureProvider.get(textureName + "TextureSize");
            SpriteLayer spriteLayer = (SpriteLayer) effect;
            ArrayList<SpriteState> sprites = spriteLayer.getSprites();
            // Sprites that become invisible after drawing are removed in place. The i-- keeps the
            // element that slides into slot i from being skipped.
            for (int i = 0; i < sprites.size(); i++) {
                SpriteState sprite = sprites.get(i);
                sprite.draw(uMVPLoc, matrix, uColorLoc, textureSize, effectiveTextureSize, playerTime);
                if (!sprite.isVisible()) {
                    sprites.remove(i);
                    i--;
                }
            }
            spriteLayer.applyPanning(rootParams, new PointF(), previousPlayerTime, playerTime);
        });
        addTimedSpawner(layer, 13, (spriteLayer, params, dragPos, previousPlayerTime, playerTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.startTime = playerTime;
            sprite.position = new PointF(randomFloat(-1f, 1f), 1f);
            // randomFloat accepts reversed bounds, so this y velocity lies between -1 and -0.42.
            sprite.velocity = new PointF(randomFloat(-5f/24f, 0), randomFloat(-0.42f, -1));
            float scale = randomFloat(0.05f, 0.2f);
            sprite.scale = new PointF(scale, scale);
            // The sprite starts its own size above the top edge, so it enters from outside the
            // frame.
            sprite.position.y += scale;
            sprite.alpha = 1f;
            sprite.alphaSpeed = 0;
            sprite.rotation = randomFloat(0, 360f);
            sprite.rotationSpeed = randomFloat(-60f, 60f);
            spriteLayer.addSprite(sprite);
        });
        return layer;
    }

    private static ShaderVideoEffect createSpriteEffect(String tag, String id, int order, ReadableMap params) {
        ShaderVideoEffect effect = new ShaderVideoEffect(tag, id, order);
        effect.setReversed(params.hasKey("isFilter") && params.getBoolean("isFilter"));
        effect.setPinned(params.hasKey("needSimpleFaceTracking") && params.getBoolean("needSimpleFaceTracking"));
        effect.setHidden(params.hasKey("needFaceTracking") && params.getBoolean("needFaceTracking"));
        effect.setFrozen(params.hasKey("needMusicAnalyzing") && params.getBoolean("needMusicAnalyzing"));
        ReadableMap data = params.getMap("data");
        int imageRows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int imageColumns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        // When imageMax is absent, every cell of the grid is used. It can be set lower when the
        // last cells of the sheet are empty.
        int imageMax = data.hasKey("imageMax") ? data.getInt("imageMax") : imageRows * imageColumns;
        boolean isAnimationMirrored = data.hasKey("isAnimationMirrored") && data.getBoolean("isAnimationMirrored");
        ValueGetter<Integer> spriteIndex2 = intSource(data, "spriteIndex", 0);
        ValueGetter<Float> spriteIndexSpeed2 = floatSource(data, "spriteIndexSpeed", 0f);

        final String textureName = id + "Texture";
        final String textureNameSize = textureName + "Size";
        // A grid texture is needed only when there is more than one cell. A 1x1 sheet loads a
        // single image instead.
        if (imageRows * imageColumns > 1) {
            setupImageGridEffect(params, effect, textureName);
        } else {
            setupBase64ImageEffect(params, effect, textureName);
        }
        ReadableArray modifiers = data.getArray("modifiers");
        for (int i = 0; i < modifiers.size(); i++) {
            ReadableMap modifier = modifiers.getMap(i);
            // Modifier bounds arrive in seconds and are scaled to milliseconds to match
            // playerTime.
            double from = modifier.getDouble("from") * 1000;
            double to = modifier.getDouble("to") * 1000;
            ValueGetter<PointF> getterHolder = pointSource(modifier, "posFrom", new PointF(0, 0));
            ValueGetter<PointF> getterHolder2 = pointSource(modifier, "posTo", new PointF(0, 0));
            float scaleFrom = modifier.hasKey("scaleFrom") ? (float) modifier.getDouble("scaleFrom") : 1f;
            float scaleTo = modifier.hasKey("scaleTo") ? (float) modifier.getDouble("scaleTo") : 1f;
            float alphaFrom = modifier.hasKey("alphaFrom") ? (float) modifier.getDouble("alphaFrom") : 1f;
            float alphaTo = modifier.hasKey("alphaTo") ? (float) modifier.getDouble("alphaTo") : 1f;
            String easing = modifier.hasKey("easing") ? modifier.getString("easing") : "";

            effect.addRenderCallback((ve, rootParams, boundTextures) -> {
                // Time is measured from getCurrentIndex(). Outside the window [from, to] the
                // modifier leaves positions and tint untouched.
                double currentPosition = (long) rootParams.get("playerTime") - ve.getCurrentIndex();
                if (currentPosition < from || currentPosition > to) return;
                float interpolate = Easings.interpolateByName(easing, 0, 1, (float) ((currentPosition - from) / (to - from)));
                PointF posFrom = getterHolder.evaluate(effect, rootParams);
                PointF posTo = getterHolder2.evaluate(effect, rootParams);
                PointF pos = new PointF(posFrom.x + (posTo.x - posFrom.x) * interpolate, posFrom.y + (posTo.y - posFrom.y) * interpolate);
                PointF textureSize = (PointF) rootParams.get("srcSize");
                PointF effectiveSize = (PointF) boundTextures.get(textureNameSize);
                // Converts the horizontal half-size into a vertical one so the sprite keeps the
                // texture's proportions on the output. For example, srcSize 1080x1920 and texture
                // 512x256 give 1920/1080 * 2 ≈ 3.56.
                float aspect = textureSize.y/textureSize.x * (effectiveSize.x / effectiveSize.y);
                float scale = scaleFrom + interpolate * (scaleTo - scaleFrom);
                float alpha = alphaFrom + interpolate * (alphaTo - alphaFrom);
                float positions[] = new float[4*2];
                // Corners are written in the order (-x,-y), (+x,-y), (-x,+y), (+x,+y). Y is
                // negated, so positive posFrom/posTo values move the sprite downward.
                positions[0] = pos.x - scale;
                positions[1] = -pos.y - scale / aspect;
                positions[2] = pos.x + scale;
                positions[3] = -pos.y - scale / aspect;
                positions[4] = pos.x - scale;
                positions[5] = -pos.y + scale / aspect;
                positions[6] = pos.x + scale;
                positions[7] = -pos.y + scale / aspect;
                effect.writePoints(positions);
                int alphaInt = (int) (alpha * 255);
                // The "texture id" slot carries a packed ARGB tint here, not a GL texture name;
                // the draw pass reads it back through getTextureId() and unpacks it in
                // setColorUniform. For example, alpha 0.5 becomes 127, giving argb(127, 255, 255,
                // 255).
                effect.setTextureId(Color.argb(alphaInt, 255, 255, 255));
            });
        }

        addProgramPass(effect, "simple.vsh", "simpleBlend.fsh", null, (ve, program, rootParams, boundTextures) -> {
            int uTextureLoc = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) boundTextures.get(textureName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uTextureLoc, 2);

            float[] stMatrix = (float[]) rootParams.get("stMatrixTemp");
            // Resets the shared scratch matrix and flips the texture vertically. The matrix comes
            // from rootParams and keeps whatever values the previous pass left in it.
            Matrix.setIdentityM(stMatrix, 0);
            Matrix.scaleM(stMatrix, 0, 1f, -1f, 0);

            long playerTime = (long) rootParams.get("playerTime");
            int index = spriteIndex2.evaluate(effect, rootParams);
            float spriteIndexSpeed = spriteIndexSpeed2.evaluate(effect, rootParams);
            // playerTime is in milliseconds and the speed is in frames per second. The compound
            // assignment truncates the float back to int. For example, 2500 ms at 10 frames/s adds
            // 25.
            index += playerTime * spriteIndexSpeed / 1000f;

            if (isAnimationMirrored) {
                // play forward, then backward
                int cycleLength = imageMax * 2;
                // Mirrored playback bounces through the frames. With imageMax 4 the cycle is 8: a
                // raw index of 5 maps to 3, 7 maps to 1, and 0 to 4 pass through unchanged.
                index = index % cycleLength;
                if (index > imageMax) {
                    index = cycleLength - index;
                }
            } else {
                // imageMax must be non-zero, because integer % by zero throws ArithmeticException.
                index = index % imageMax;
            }

            effect.setGridTexCoords(index, imageRows, imageColumns);
            int uColorLoc = GLES20.glGetUniformLocation(program, "sColor");
            // Unpacks the tint stored by the modifier callbacks. If no modifier window covers the
            // current time, the value last written stays in effect.
            setColorUniform(uColorLoc, effect.getTextureId());
        });
        return effect;
    }

    private static VideoEffect createPicEffect(String tag, String id, String pic) {
        return buildPicEffect(tag, id, pic, 1f, false);
    }

    private static VideoEffect buildPicEffect(String tag, String id, String pic, float alpha, boolean mirror) {
        SpriteLayer spriteLayer = new SpriteLayer(tag, id, 2);

        spriteLayer.setName("sprites/pic_" + pic);

        final String textureName = pic;
        addSharedTexture(spriteLayer, textureName + "Texture", pic);
        setupTimeBlendEffect(spriteLayer, textureName + "Texture");

        addTimedSpawner(spriteLayer, 50, (effect, rootParams, dragPos, previousPlayerTime, playerTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.startTime = playerTime;
            sprite.position = new PointF(dragPos.x, dragPos.y);
            sprite.velocity = new PointF(randomFloat(-0.5f, 0.5f), randomFloat(-0.5f, 0.5f));
            // The alpha argument here only scales the sprite's size. Every sprite still starts
            // fully opaque.
            float scale = randomFloat(0.025f, 0.05f) * alpha;
            sprite.scale = new PointF(scale, scale);
            sprite.alpha = 1f;
            // Mirrored sprites shrink toward zero at a rate equal to their starting scale. The
            // others keep their size and fade out instead.
            if (mirror) {
                sprite.scaleVelocity = new PointF(-scale, -scale);
            } else {
                sprite.alphaSpeed = -1f;
            }

            synchronized (effect.getLock()) {
                effect.addSprite(sprite);
            }
        });
        return spriteLayer;
    }

    private static SpriteLayer createParticleEffect(String tag, String id, int order, ReadableMap params) {
        // The particle layer is built first. The texture and the time-blend pass are then attached
        // using the same id-based texture name.
        SpriteLayer spriteLayer = createParticleEffect2(tag, id, order, params);

        ReadableMap data = params.getMap("data");
        int imageRows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int imageColumns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        String textureName = id + "Texture";
        if (imageRows * imageColumns > 1) {
            setupImageGridEffect(params, spriteLayer, textureName);
        } else {
            setupBase64ImageEffect(params, spriteLayer, textureName);
        }
        setupTimeBlendEffect(spriteLayer, textureName);
        return spriteLayer;
    }

    private static float getFloatOr(ReadableMap map, String field, float defaultValue) {
        if (map != null && map.hasKey(field)) {
            return (float) map.getDouble(field);
        }
        return defaultValue;
    }

    private static String getStringOr(ReadableMap map, String field, String defaultValue) {
        if (map != null && map.hasKey(field)) {
            return map.getString(field);
        }
        return defaultValue;
    }

    private static TextPaint createTextPaint() {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36f);
        textPaint.setColor(0xFFFFFFFF);
        return textPaint;
    }

    // Maps an anchor name to the key of its position in the root params.
    private static String touchAnchor(String anchor) {
        if (TextUtils.isEmpty(anchor)) {
            return null;
        }
        // Any anchor name that begins with "touchPoint" resolves to the same "touchPos" entry,
        // whatever its suffix.
        if (anchor.startsWith("touchPoint")) {
            return "touchPos";
        }
        return null;
    }

    private static Paint createLabelPaint() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(36f);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        textPaint.setShadowLayer(4f, 0, 2f, Color.argb(0xff, 0, 0, 0));
        return textPaint;
    }

    private static boolean hasTouchOrParticleModifier(ReadableArray modifiers) {
        for (int i = 0; i < modifiers.size(); i++) {
            ReadableMap modifier = modifiers.getMap(i);
            String type = modifier.getString("type");
            if (TextUtils.equals(type, "particle") || TextUtils.equals(type, "touch")) {
                return true;
            }
        }
        return false;
    }

    private static ShaderVideoEffect.RenderCallback createShaderDrawer(String vsFile, String fsFile, ShaderSetup setup) {
        // Sources are read once when the drawer is built. The program, however, is created and
        // deleted on every render call.
        String vs = readShaderSource(vsFile);
        String fs = readShaderSource(fsFile);
        return (effect, rootParams, boundTextures) -> {
            ShaderProgram program = effect.createProgram(vs, fs);
            if (program != null) {
                GLES20.glUseProgram(program.program);
                if (setup != null) {
                    setup.apply(effect, program.program, rootParams, boundTextures);
                }
                // The program is unbound before it is deleted, so no pass is left pointing at a
                // deleted program.
                GLES20.glUseProgram(0);
                effect.deleteProgram(program);
            }
        };
    }

    private static void collectParams(Calculator calculator, ArrayList<HashMap<String, Object>> list, ReadableMap effect, Set<String> params) {
        for (String param : params) {
            // Each supported value becomes its own single-entry map in the list. Boolean, map and
            // null values are ignored, and array elements that are neither strings nor numbers are
            // dropped.
            switch (effect.getType(param)) {
                case Number: {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put(param, calculator.fromNumber(effect.getDouble(param)));
                    list.add(map);
                    break;
                }
                case String: {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put(param, calculator.fromString(effect.getString(param)));
                    list.add(map);
                    break;
                }
                case Array: {
                    ReadableArray array = effect.getArray(param);
                    ArrayList<Object> values = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        if (array.getType(i) == ReadableType.String) {
                            values.add(calculator.fromString(array.getString(i)));
                        } else if (array.getType(i) == ReadableType.Number) {
                            values.add(calculator.fromNumber(array.getDouble(i)));
                        }
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put(param, values);
                    list.add(map);
                    break;
                }
            }
        }
    }

    private static StaticLayout buildStaticLayout(String text, TextPaint textPaint, int width) {
        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        return layout;
    }

    private static ValueGetter<Float> floatSource(ReadableMap map, String paramId, float defaultValue) {
        if (!map.hasKey(paramId)) {
            return (effect, rootParams) -> defaultValue;
        }
        switch (map.getType(paramId)) {
            case Number: {
                final float value = (float) map.getDouble(paramId);
                return (effect, rootParams) -> value;
            }
            case Map: {
                ReadableMap getterMap = map.getMap(paramId);
                String anchor = getterMap.hasKey("anchor") ? getterMap.getString("anchor") : null;
                final String anchorId = touchAnchor(anchor);
                final float mul = getterMap.hasKey("mul") ? (float) getterMap.getDouble("mul") : 1f;
                ValueGetter<Float> floatHolder = floatSource(getterMap, "val", 0f);
                return (effect, rootParams) -> {
                    float a = 0f;
                    // With an anchor, the x of the anchored point, scaled by mul, is added to
                    // "val". Without one, only "val" counts.
                    if (anchor != null) {
                        a = ((PointF) rootParams.get(anchorId)).x;
                    }
                    return a * mul + floatHolder.evaluate(effect, rootParams);
                };
            }
            case Array: {
                ReadableArray array = map.getArray(paramId);
                // Array semantics: empty uses the default, one element is a constant, two elements
                // give a random value in the range, and three or more pick one element at random
                // on each evaluation.
                if (array.size() == 0) {
                    // use defaultValue
                    return (effect, rootParams) -> defaultValue;
                }
                if (array.size() == 1) {
                    final float value = (float) array.getDouble(0);
                    return (effect, rootParams) -> value;
                }
                if (array.size() == 2) {
                    final float from = (float) array.getDouble(0);
                    final float to = (float) array.getDouble(1);
                    return (effect, rootParams) -> randomFloat(from, to);
                }
                // randomInt(0, size) yields a valid index from 0 to size - 1.
                return (effect, rootParams) -> (float) array.getDouble(randomInt(0, array.size()));
            }
        }
        return (effect, rootParams) -> defaultValue;
    }

    private static Rect measureTextRect(String text) {
        String[] lines = text.split("\n");
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36f);
        textPaint.setColor(0xFFFFFFFF);
        int maxLineWidth = 0;
        for (String line : lines) {
            // Adds 18 px of padding to the widest line. The float width is truncated when stored.
            float lineWidth = textPaint.measureText(line) + 18;
            if (lineWidth > maxLineWidth) {
                maxLineWidth = (int) lineWidth;
            }
        }
        StaticLayout layout = buildStaticLayout(text, textPaint, maxLineWidth);
        // The same 18 px padding is added to the laid-out height. The layout wraps at the padded
        // width, so lines normally stay unbroken.
        float textHeight = layout.getHeight() + 18;
        return new Rect(0, 0, maxLineWidth, (int) textHeight);
    }

    private static ValueGetter<Integer> intSource(ReadableMap map, String paramId, int defaultValue) {
        if (!map.hasKey(paramId)) {
            return (effect, rootParams) -> defaultValue;
        }
        switch (map.getType(paramId)) {
            case Number: {
                final int value = map.getInt(paramId);
                return (effect, rootParams) -> value;
            }
            case Array: {
                ReadableArray array = map.getArray(paramId);
                if (array.size() == 0) {
                    // use defaultValue
                    return (effect, rootParams) -> defaultValue;
                }
                if (array.size() == 1) {
                    final int value = array.getInt(0);
                    return (effect, rootParams) -> value;
                }
                if (array.size() == 2) {
                    final int from = array.getInt(0);
                    final int to = array.getInt(1);
                    // The upper bound is exclusive here, so [2, 5] yields 2, 3 or 4. The float
                    // version in floatSource picks from a continuous range instead.
                    return (effect, rootParams) -> randomInt(from, to);
                }
                return (effect, rootParams) -> array.getInt(randomInt(0, array.size()));
            }
        }
        return (effect, rootParams) -> defaultValue;
    }

    private static void setColorUniform(int location, int color) {
        GLES20.glUniform4f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, (float) Color.alpha(color) / 255f);
    }

    private static ReadableMap parseJsonMap(String json) {
        try {
            return toWritableMap(new JSONObject(json));
        } catch (JSONException e) {
            // Malformed JSON yields an empty map rather than an exception, so later hasKey checks
            // fall back to their defaults.
            e.printStackTrace();
            return Arguments.createMap();
        }
    }

    private static ValueGetter<PointF> pointSource(ReadableMap map, String paramId, PointF defaultValue) {
        if (!map.hasKey(paramId)) {
            return new PointFSupplier(defaultValue);
        }
        switch (map.getType(paramId)) {
            case Map: {
                ReadableMap getterMap = map.getMap(paramId);
                String anchor = getterMap.hasKey("anchor") ? getterMap.getString("anchor") : null;
                final String anchorId = touchAnchor(anchor);
                // A single "val" offsets both axes by the same amount. Otherwise "x" and "y" are
                // evaluated separately, each with its own multiplier.
                if (getterMap.hasKey("val")) {
                    final float mul = getterMap.hasKey("mul") ? (float) getterMap.getDouble("mul") : 1f;
                    ValueGetter<Float> valHolder = floatSource(getterMap, "val", 0f);
                    return (effect, rootParams) -> {
                        float val = valHolder.evaluate(effect, rootParams);
                        if (anchor != null) {
                            PointF touchPos = (PointF) rootParams.get(anchorId);
                            return new PointF(touchPos.x * mul + val, touchPos.y * mul + val);
                        }
                        return new PointF(val, val);
                    };
                }
                final float xMul = getterMap.hasKey("xMul") ? (float) getterMap.getDouble("xMul") : 1f;
                ValueGetter<Float> xHolder = floatSource(getterMap, "x", 0f);
                final float yMul = getterMap.hasKey("yMul") ? (float) getterMap.getDouble("yMul") : 1f;
                ValueGetter<Float> yHolder = floatSource(getterMap, "y", 0f);
                return (effect, rootParams) -> {
                    if (anchor != null) {
                        PointF touchPos = (PointF) rootParams.get(anchorId);
                        return new PointF(touchPos.x * xMul + xHolder.evaluate(effect, rootParams), touchPos.y * yMul + yHolder.evaluate(effect, rootParams));
                    }
                    return new PointF(xHolder.evaluate(effect, rootParams), yHolder.evaluate(effect, rootParams));
                };
            }
        }
        // Returns a fresh copy on each call, so callers can modify the point without changing
        // defaultValue.
        return (effect, rootParams) -> new PointF(defaultValue.x, defaultValue.y);
    }

    private static float randomFloat(float x, float y) {
        // Result lies between x (inclusive) and y (exclusive), in either order of the bounds.
        return x + random.nextFloat() * (y - x);
    }

    private static int randomInt(int x, int y) {
        // y must be greater than x, otherwise Random.nextInt throws IllegalArgumentException. The
        // result excludes y.
        return x + random.nextInt(y - x);
    }

    private static String readShaderSource(String fileName) {
        Context context = MainActivity.getAppContext();
        String shader = null;
        try (InputStream is = context.getAssets().open("shaders/" + fileName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, and GLSL needs them back, for example so that
                // // comments and #directives end at the line break.
                builder.append(line).append('\n');
            }
            shader = builder.toString();
        } catch (IOException exception) {
        }
        // Returns null if the asset cannot be opened or read.
        return shader;
    }

    interface ShaderSetup {
        void apply(ShaderVideoEffect effect, int program, Map<String, Object> rootParams, Map<String, Object> boundTextures);
    }

    interface ValueGetter<T> {
        T evaluate(ShaderVideoEffect effect, Map<String, Object> rootParams);
    }
}
