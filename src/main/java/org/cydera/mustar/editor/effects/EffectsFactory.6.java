package org.cydera.mustar.editor.effects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.cydera.mustar.util.EffectNames;
import org.cydera.mustar.editor.effects.animation.BaseEffect;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectsFactory {

    private static Map<String, Method> methodCache = new HashMap<>();
    private static Map<String, Method> fallbackMethodCache = new HashMap<String, Method>();
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    /**
     * Produces a value from the effect and the values map each time it is evaluated.
     */
    interface ValueGetter<T> {
        T evaluate(ShaderVideoEffect effect, Map<String, Object> values);
    }

    /**
     * Per-pass hook that receives the program id, the per-call values and the map shared between
     * effects.
     */
    interface ShaderSetup {
        void apply(ShaderVideoEffect effect, int program, Map<String, Object> values, Map<String, Object> shared);
    }

    public static VideoEffect createTouch3Effect() {
        return createPicEffect("Touch3EffectName", "Touch3Effect", "touch_particle_3");
    }

    public static VideoEffect createTouch4Effect() {
        return createPicEffect("Touch4EffectName", "Touch4Effect", "touch_particle_4");
    }

    public static VideoEffect createTouch5Effect() {
        return createPicEffect("Touch5EffectName", "Touch5Effect", "touch_particle_5");
    }

    public static VideoEffect createTouch6Effect() {
        return createPicEffect("Touch6EffectName", "Touch6Effect", "touch_particle_6");
    }

    public static VideoEffect createVerticalTransitionEffect(ReadableMap data) {
        // The period is given in seconds and converted to milliseconds, so 0.33 becomes 330.
        float period = getFloatOr(data, "period", 0.33f) * 1000;
        ShaderVideoEffect effect = new ShaderVideoEffect(
                "Vertical Transition",
                "VerticalTransition",
                0);
        effect.setName("sprites/vertical_transition_preview");
        effect.setReversed(true);
        setupShaderEffect(effect, "simpleST.vsh", "vertical_transition.fsh", (ShaderVideoEffect shaderVideoEffect, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int transitionProgress = GLES20.glGetUniformLocation(program, "uTransitionProgress");
            long time = (Long) values.get("time");
            // Progress repeats every period ms and stays in [0, 1). Example: period 330 and time
            // 500 give 170 / 330 ≈ 0.52. A period of 0 yields NaN.
            GLES20.glUniform1f(transitionProgress, time % period / period);
        });
        return effect;
    }

    public static VideoEffect createWBInverseEffect(ReadableMap data) {
        ShaderVideoEffect effect = new ShaderVideoEffect(
                EffectNames.EffectKey.WBInverseEffectName, "JMWBInverseFilter",
                0);
        effect.setName("sprites/preview_wbinverse");
        effect.setReversed(true);
        setupShaderEffect(effect, "simpleST.vsh", "wb_inverse.fsh", null);
        return effect;
    }

    public static VideoEffect createWatermark() {
        return createWatermark(0, null);
    }


    public static VideoEffect createWhiteAndBlackEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect(
                EffectNames.EffectKey.BlackAndWhiteEffectName, "JMBlackAndWhiteFilter",
                0);
        effect.setReversed(true);
        setupShaderEffect(effect, "simple.vsh", "wb.fsh", null);
        return effect;
    }

    private static void setupShaderEffect(ShaderVideoEffect effect, String vertexShader, String fragmentShader, ShaderSetup setup) {
        addProgramPass(effect, vertexShader, fragmentShader, null, setup);
    }

    private static void setupSTMatrixEffect(ShaderVideoEffect effect, String vertexShader, String fragmentShader, ShaderSetup setup) {
        effect.addRenderCallback(createShaderDrawer(vertexShader, fragmentShader, (ShaderVideoEffect shaderEffect, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int stMatrixUniform = GLES20.glGetUniformLocation(program, "uSTMatrix");
            float[] globalMVPMatrix = (float[]) values.get("mvpMatrix");
            float[] globalSTMatrix = (float[]) values.get("stMatrix");
            // The global matrices are copied into identity matrices. The copies are stored as
            // mvpMatrixTemp and stMatrixTemp, which the setup callbacks read. A null global leaves
            // the identity in place. A global longer than the identity array overflows the copy.
            float[] mvpMatrix = shaderEffect.identityMvpMatrix();
            float[] stMatrix = shaderEffect.identityTextureMatrix();
            if (globalMVPMatrix != null) {
                System.arraycopy(globalMVPMatrix, 0, mvpMatrix, 0, globalMVPMatrix.length);
            }
            if (globalSTMatrix != null) {
                System.arraycopy(globalSTMatrix, 0, stMatrix, 0, globalSTMatrix.length);
            }
            values.put("mvpMatrixTemp", mvpMatrix);
            values.put("stMatrixTemp", stMatrix);
            GLES20.glUniformMatrix4fv(stMatrixUniform, 1, false, stMatrix, 0);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            // The attributes stay enabled only around the setup callback.
            shaderEffect.enableVertexAttribs(position, textureCoord);
            if (setup != null) {
                setup.apply(shaderEffect, program, values, shared);
            }
            shaderEffect.disableVertexAttribs(position, textureCoord);
        }));
    }

    private static void setupBase64ImageEffect(ReadableMap data, ShaderVideoEffect effect, String name) {
        ReadableMap params = data.getMap("data");
        String base64 = params.hasKey("imageBase64") ? params.getString("imageBase64") : null;
        String asset = params.hasKey("imageAsset") ? params.getString("imageAsset") : null;
        // An inline base64 image takes precedence over imageAsset. Decoding is deferred into the
        // callback, so it runs only when the texture is created.
        if (base64 != null) {
            final String base64final = base64;
            addSharedBitmapTexture(effect, name, () -> {
                byte[] decoded = Base64.decode(base64final, 0);
                return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            });
        } else {
            addSharedTexture(effect, name, asset);
        }
    }

    private static void setupBlendSizeEffect(SpriteLayer filter, String name) {
        String sizeName = name + "Size";
        setupSTMatrixEffect(filter, "simple.vsh", "simpleBlend.fsh", (ShaderVideoEffect layer, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int mvpMatrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureUniform = GLES20.glGetUniformLocation(program, "sTexture");
            // The texture must already be stored in shared under name, and values must carry
            // previousRealTime and realTime. Each of these fails on unboxing if missing.
            int texture2D = (Integer) shared.get(name);
            // Texture unit 2 must match the sampler value set two lines below.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2D);
            GLES20.glUniform1i(textureUniform, 2);
            int colorUniform = GLES20.glGetUniformLocation(program, "sColor");
            long previousTime = (Long) values.get("previousRealTime");
            long time = (Long) values.get("realTime");
            float[] mvpMatrix = (float[]) values.get("mvpMatrixTemp");
            PointF srcSize = (PointF) values.get("srcSize");
            PointF blendSize = (PointF) shared.get(sizeName);
            SpriteLayer spriteFilter = (SpriteLayer) layer;
            // The lock is held during the loop because spawners add sprites under the same lock.
            synchronized (spriteFilter.getLock()) {
                ArrayList<SpriteState> sprites = spriteFilter.getSprites();
                int position = GLES20.glGetAttribLocation(program, "aPosition");
                int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
                for (int i = 0; i < sprites.size(); ++i) {
                    SpriteState sprite = sprites.get(i);
                    // Grid sprites set texture coordinates for their current frame and re-enable
                    // the attributes for each sprite. Single-cell sprites draw with whatever
                    // coordinates are already in place.
                    if (sprite.rows * sprite.columns > 1) {
                        int frame = sprite.frameAt(time);
                        layer.setGridTexCoords(frame, sprite.rows, sprite.columns);
                        layer.enableVertexAttribs(position, textureCoord);
                    }
                    sprite.draw(mvpMatrixUniform, mvpMatrix, colorUniform, srcSize, blendSize, time);
                    if (!sprite.isVisible()) {
                        // Invisible sprites are removed in place. The decrement keeps i on the
                        // element that shifted into this slot.
                        sprites.remove(i);
                        --i;
                    }
                }
            }
            // Panning comes after drawing and runs outside the lock, from previousRealTime to
            // realTime.
            spriteFilter.applyPanning(values, new PointF(), previousTime, time);
        });
    }

    // Calls the spawner once for every spawn moment between startTime and endTime, spawnRate times per second.
    private static void addTimedSpawner(SpriteLayer filter, int spawnRate, SpriteLayer.SpriteUpdater spawner) {
        filter.addUpdater((layer, values, baseTime, startTime, endTime) -> {
            double time = startTime;
            // The product is taken as long. The ceil below includes a moment equal to startTime,
            // and the strict comparison leaves a moment equal to endTime to the next window. A
            // spawnRate of 0 makes both bounds 0, so nothing spawns.
            long spawnTime = (long) spawnRate * endTime;
            // Spawn moments are counted in units of ms × spawnRate, so they sit 1000 apart and
            // turn back into milliseconds when divided by spawnRate. Example: rate 13 over a
            // window of 100–250 ms gives nextSpawn 2000 and spawnTime 3250, so the spawner runs at
            // about 153.8 and 230.8 ms.
            double nextSpawn = Math.ceil(startTime * (long) spawnRate / 1000.0) * 1000;
            while (nextSpawn < spawnTime) {
                double spawnDelay = nextSpawn / spawnRate;
                // The spawner gets the previous spawn moment as its startTime (the window start
                // for the first one) and the moment being spawned as its endTime, both truncated
                // to whole milliseconds.
                spawner.update(layer, values, baseTime, (long) time, (long) spawnDelay);
                nextSpawn += 1000;
                time = spawnDelay;
            }
        });
    }

    private static void setupImageGridEffect(ReadableMap data, ShaderVideoEffect effect, String name) {
        ReadableMap params = data.getMap("data");
        String base64 = params.hasKey("imageBase64") ? params.getString("imageBase64") : null;
        String asset = params.hasKey("imageAsset") ? params.getString("imageAsset") : null;
        int imageRows = params.hasKey("imageRows") ? params.getInt("imageRows") : 1;
        int imageColumns = params.hasKey("imageColumns") ? params.getInt("imageColumns") : 1;
        // As in setupBase64ImageEffect, base64 wins over the asset. Rows and columns default to 1.
        if (base64 != null) {
            final String base64final = base64;
            addBitmapTextureGrid(effect, name, () -> {
                byte[] decoded = Base64.decode(base64final, 0);
                return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            }, imageRows, imageColumns);
        } else {
            addAssetTextureGrid(effect, name, asset, imageRows, imageColumns);
        }
    }

    private static void addAssetTextureGrid(ShaderVideoEffect effect, String name, String asset, int imageRows, int imageColumns) {
        String sizeName = name + "Size";
        String countName = name + "RefCount";
        String rowName = name + "RowCount";
        String columnName = name + "ColumnCount";
        ShaderVideoEffect.TextureCallback textureLoader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            // The first effect to load creates the texture, and later ones only raise the
            // reference count. This shares one texture among all effects using the same name.
            if (!shared.containsKey(name)) {
                BaseEffect.Texture texture = layer.loadSprite(asset);
                shared.put(name, texture.id);
                // The stored size is per cell. Example: a 512×256 sheet with 4 columns and 2 rows
                // records 128×128.
                shared.put(sizeName, new PointF(texture.size.x / imageColumns, texture.size.y / imageRows));
                shared.put(countName, 1);
                shared.put(rowName, imageRows);
                shared.put(columnName, imageColumns);
            } else {
                shared.put(countName, (Integer) shared.get(countName) + 1);
            }
        };
        ShaderVideoEffect.TextureCallback textureUnloader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            // Unloading without a prior load does nothing.
            if (!shared.containsKey(countName)) {
                return;
            }
            int count = (Integer) shared.get(countName) - 1;
            // The GL texture and all its keys are removed only when the last reference is
            // released.
            if (count <= 0) {
                GLES20.glDeleteTextures(1, new int[]{(Integer) shared.get(name)}, 0);
                shared.remove(name);
                shared.remove(sizeName);
                shared.remove(countName);
                shared.remove(rowName);
                shared.remove(columnName);
            } else {
                shared.put(countName, count);
            }
        };
        effect.addTextureLoader(textureLoader);
        effect.addTextureUnloader(textureUnloader);
        effect.addRenderCallback((ShaderVideoEffect layer, Map<String, Object> values, Map<String, Object> shared) -> {
            // The texture is loaded on demand if rendering starts before the loader has run.
            if (!shared.containsKey(name)) {
                textureLoader.apply(layer, shared);
            }
            // If the stored id no longer names a texture in the current GL context, the texture is
            // reloaded. Only the id is replaced; size and count keep their values.
            if (!GLES20.glIsTexture((Integer) shared.get(name))) {
                BaseEffect.Texture texture = layer.loadSprite(asset);
                shared.put(name, texture.id);
            }
        });
    }

    /**
     * This follows the same sharing, release and reload rules as addAssetTextureGrid. The bitmap
     * callback runs again on each reload.
     */
    private static void addBitmapTextureGrid(ShaderVideoEffect effect, String name, Callable<Bitmap> callback, int imageRows, int imageColumns) {
        String sizeName = name + "Size";
        String countName = name + "RefCount";
        String rowName = name + "RowCount";
        String columnName = name + "ColumnCount";
        ShaderVideoEffect.TextureCallback textureLoader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            if (!shared.containsKey(name)) {
                BaseEffect.Texture texture = layer.createSprite(callback);
                shared.put(name, texture.id);
                shared.put(sizeName, new PointF(texture.size.x / imageColumns, texture.size.y / imageRows));
                shared.put(countName, 1);
                shared.put(rowName, imageRows);
                shared.put(columnName, imageColumns);
            } else {
                shared.put(countName, (Integer) shared.get(countName) + 1);
            }
        };
        ShaderVideoEffect.TextureCallback textureUnloader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            int count = (Integer) shared.get(countName) - 1;
            if (count <= 0) {
                GLES20.glDeleteTextures(1, new int[]{(Integer) shared.get(name)}, 0);
                shared.remove(name);
                shared.remove(sizeName);
                shared.remove(countName);
                shared.remove(rowName);
                shared.remove(columnName);
            } else {
                shared.put(countName, count);
            }
        };
        effect.addTextureLoader(textureLoader);
        effect.addTextureUnloader(textureUnloader);
        effect.addRenderCallback((ShaderVideoEffect layer, Map<String, Object> values, Map<String, Object> shared) -> {
            if (!shared.containsKey(name)) {
                textureLoader.apply(layer, shared);
            }
            if (!GLES20.glIsTexture((Integer) shared.get(name))) {
                BaseEffect.Texture texture = layer.createSprite(callback);
                shared.put(name, texture.id);
            }
        });
    }

    private static void setupTimeBlendEffect(SpriteLayer filter, String name) {
        String sizeName = name + "Size";
        setupSTMatrixEffect(filter, "simple.vsh", "simpleBlend.fsh", (ShaderVideoEffect layer, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int mvpMatrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureUniform = GLES20.glGetUniformLocation(program, "sTexture");
            int texture2D = (Integer) shared.get(name);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2D);
            GLES20.glUniform1i(textureUniform, 2);
            int colorUniform = GLES20.glGetUniformLocation(program, "sColor");
            // This pass reads "time" rather than "realTime", and it leaves invisible sprites in
            // the list.
            long time = (Long) values.get("time");
            float[] mvpMatrix = (float[]) values.get("mvpMatrixTemp");
            PointF srcSize = (PointF) values.get("srcSize");
            PointF blendSize = (PointF) shared.get(sizeName);
            SpriteLayer spriteFilter = (SpriteLayer) layer;
            synchronized (spriteFilter.getLock()) {
                ArrayList<SpriteState> sprites = spriteFilter.getSprites();
                int position = GLES20.glGetAttribLocation(program, "aPosition");
                int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
                for (int i = 0; i < sprites.size(); ++i) {
                    SpriteState sprite = sprites.get(i);
                    if (sprite.rows * sprite.columns > 1) {
                        int frame = sprite.frameAt(time);
                        // When blendSize is the per-cell size stored by the grid loaders, this
                        // offset is one over the whole texture width. Example: 128 px cells in 4
                        // columns give 1/512.
                        layer.setGridTexCoordsWithOffset(frame, sprite.rows, sprite.columns, 1f / blendSize.x / sprite.columns);
                        layer.enableVertexAttribs(position, textureCoord);
                    }
                    sprite.draw(mvpMatrixUniform, mvpMatrix, colorUniform, srcSize, blendSize, time);
                }
            }
        });
    }

    /**
     * Converts JSON into React Native bridge arrays, recursing into nested objects and arrays.
     * Values other than Integer, Double and Boolean are cast to String.
     */
    private static WritableArray toWritableArray(JSONArray array) throws JSONException {
        WritableArray result = Arguments.createArray();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (item instanceof JSONObject) {
                result.pushMap(toWritableMap((JSONObject) item));
            } else if (item instanceof JSONArray) {
                result.pushArray(toWritableArray((JSONArray) item));
            } else if (item instanceof Integer) {
                result.pushInt((Integer) item);
            } else if (item instanceof Double) {
                result.pushDouble((Double) item);
            } else if (item instanceof Boolean) {
                result.pushBoolean((Boolean) item);
            } else {
                result.pushString((String) item);
            }
        }
        return result;
    }

    /**
     * This is the map counterpart of toWritableArray and uses the same type rules.
     */
    private static WritableMap toWritableMap(JSONObject object) throws JSONException {
        WritableMap result = Arguments.createMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = object.get(key);
            if (item instanceof JSONObject) {
                result.putMap(key, toWritableMap((JSONObject) item));
            } else if (item instanceof JSONArray) {
                result.putArray(key, toWritableArray((JSONArray) item));
            } else if (item instanceof Integer) {
                result.putInt(key, (Integer) item);
            } else if (item instanceof Double) {
                result.putDouble(key, (Double) item);
            } else if (item instanceof Boolean) {
                result.putBoolean(key, (Boolean) item);
            } else {
                result.putString(key, (String) item);
            }
        }
        return result;
    }

    private static SpriteLayer createParticleEffect2(String type, String name, int order, ReadableMap effectData) {
        SpriteLayer filter = new SpriteLayer(type, name, order);
        // Each flag defaults to false when its key is missing. spawnCount has no default and must
        // be present.
        filter.setReversed(effectData.hasKey("isFilter") ? effectData.getBoolean("isFilter") : false);
        filter.setPinned(effectData.hasKey("needSimpleFaceTracking") ? effectData.getBoolean("needSimpleFaceTracking") : false);
        filter.setHidden(effectData.hasKey("needFaceTracking") ? effectData.getBoolean("needFaceTracking") : false);
        filter.setFrozen(effectData.hasKey("needMusicAnalyzing") ? effectData.getBoolean("needMusicAnalyzing") : false);
        ReadableMap data = effectData.getMap("data");
        int spawnCount = data.getInt("spawnCount");
        int imageRows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int imageColumns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        boolean isAnimationCycled = data.hasKey("isAnimationCycled") ? data.getBoolean("isAnimationCycled") : false;
        ValueGetter<PointF> startPos = pointSource(data, "startPos", new PointF(0.0f, 0.0f));
        ValueGetter<PointF> startSize = pointSource(data, "startSize", new PointF(1.0f, 1.0f));
        ValueGetter<Float> startRotation = floatSource(data, "startRotation", 0f);
        ValueGetter<Float> startAlpha = floatSource(data, "startAlpha", 1f);
        ValueGetter<PointF> speed = pointSource(data, "speed", new PointF(0.0f, 0.0f));
        ValueGetter<PointF> sizeChange = pointSource(data, "sizeChange", new PointF(0.0f, 0.0f));
        ValueGetter<Float> rotationSpeed = floatSource(data, "rotationSpeed", 0f);
        ValueGetter<Float> alphaChange = floatSource(data, "alphaChange", 0f);
        ValueGetter<Float> lifeTime = floatSource(data, "lifeTime", -1f);
        ValueGetter<Integer> spriteIndex = intSource(data, "spriteIndex", 0);
        ValueGetter<Float> spriteIndexSpeed = floatSource(data, "spriteIndexSpeed", 0f);
        // Every getter is evaluated anew for each spawned sprite.
        addTimedSpawner(filter, spawnCount, (layer, values, baseTime, startTime, endTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.frame = spriteIndex.evaluate(layer, values);
            sprite.frameRate = spriteIndexSpeed.evaluate(layer, values);
            sprite.rows = imageRows;
            sprite.columns = imageColumns;
            sprite.looping = isAnimationCycled;
            sprite.startTime = startTime;
            sprite.duration = lifeTime.evaluate(layer, values);
            sprite.position = startPos.evaluate(layer, values);
            sprite.scale = startSize.evaluate(layer, values);
            sprite.rotation = startRotation.evaluate(layer, values);
            sprite.alpha = startAlpha.evaluate(layer, values);
            sprite.velocity = speed.evaluate(layer, values);
            sprite.scaleVelocity = sizeChange.evaluate(layer, values);
            sprite.rotationSpeed = rotationSpeed.evaluate(layer, values);
            sprite.alphaSpeed = alphaChange.evaluate(layer, values);
            // Sprites are added under the layer lock because the render passes iterate the sprite
            // list under that lock.
            synchronized (layer.getLock()) {
                layer.addSprite(sprite);
            }
        });
        return filter;
    }

    private static VideoEffect createHeartEffect(String type, String name, String assetName) {
        SpriteLayer filter = new SpriteLayer(type, name, 2);
        filter.setPinned(true);
        addSharedTexture(filter, "HeartEffectTexture", assetName);
        setupSTMatrixEffect(filter, "simple.vsh", "simpleBlend.fsh", (ShaderVideoEffect layer, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int mvpMatrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureUniform = GLES20.glGetUniformLocation(program, "sTexture");
            int texture2D = (Integer) shared.get("HeartEffectTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2D);
            GLES20.glUniform1i(textureUniform, 2);
            int colorUniform = GLES20.glGetUniformLocation(program, "sColor");
            long previousTime = (Long) values.get("previousRealTime");
            long time = (Long) values.get("realTime");
            float[] mvpMatrix = (float[]) values.get("mvpMatrixTemp");
            PointF srcSize = (PointF) values.get("srcSize");
            PointF blendSize = (PointF) shared.get("HeartEffectTextureSize");
            SpriteLayer spriteFilter = (SpriteLayer) layer;
            ArrayList<SpriteState> sprites = spriteFilter.getSprites();
            for (int i = 0; i < sprites.size(); ++i) {
                SpriteState sprite = sprites.get(i);
                sprite.draw(mvpMatrixUniform, mvpMatrix, colorUniform, srcSize, blendSize, time);
                if (!sprite.isVisible()) {
                    sprites.remove(i);
                    --i;
                } else if (sprite.alphaAt(time) == 1f) {
                    sprite.update(time);
                    sprite.alphaSpeed = -2.2222223f;
                }
            }
            // Panning runs only while face bounds are present.
            if (values.containsKey("faceBounds")) {
                spriteFilter.applyPanning(values, new PointF(), previousTime, time);
            }
        });
        addTimedSpawner(filter, 13, (layer, values, baseTime, startTime, endTime) -> {
            RectF faceBounds = (RectF) values.get("faceBounds");
            // Requires faceBounds in values, because a missing entry fails on this copy. The
            // values below all come from this one copy.
            faceBounds = new RectF(faceBounds);
            float x = randomFloat(faceBounds.left, faceBounds.right);
            // x0 maps x onto -1..1 across the face: -1 at the left edge, 0 at the centre, 1 at the
            // right edge.
            float x0 = (2 * x - 2 * faceBounds.left - faceBounds.width()) / faceBounds.width();
            // Spawn points lie on a parabola. At the centre y is the bottom edge, and at either
            // side it drops by a third of the height. Example: face 0–300 wide, 300 high, bottom
            // 400, x 75: x0 is -0.5 and y = 400 − 100 × 0.25 = 375.
            float y = faceBounds.bottom - faceBounds.height() / 3 * x0 * x0;
            SpriteState sprite = new SpriteState();
            // Each sprite starts at its spawn moment and starts fully transparent.
            sprite.startTime = endTime;
            sprite.position = new PointF(x, y);
            // Speed and size are proportional to face width, so particles keep their proportion to
            // the face.
            sprite.velocity = new PointF(randomFloat(-0.06944445f, 0.06944445f) * faceBounds.width() / 1.5f, randomFloat(0.1388889f, 0.2777778f) * faceBounds.width() / 1.5f);
            float scale = randomFloat(0.05f, 0.1f) * faceBounds.width();
            sprite.scale = new PointF(scale, scale);
            sprite.scaleVelocity = new PointF(scale * 1.5f, scale * 1.5f);
            sprite.alpha = 0f;
            sprite.alphaSpeed = 2.2222223f;
            // Rotation lands between 45 and 135.
            sprite.rotation = randomFloat(-45f, 45f) + 90f;
            layer.addSprite(sprite);
        });
        return filter;
    }


}
