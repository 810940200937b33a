/*
 * Builds the editor's video effects from a name, a bridge map or a list of timed entries, and
 * returns them as VideoEffect objects. Names are resolved through three static registries; data
 * maps are dispatched on each layer's "type" to builders that assemble ShaderVideoEffect or
 * SpriteLayer instances, singly or grouped. Builders add texture loaders and unloaders that share
 * GL textures through a reference-counted shared map. They also add render callbacks that compile
 * a program each frame, set uniforms from per-frame values, usually draw a quad, and delete the
 * program. Sprite builders add timed spawners that create SpriteState particles at a fixed rate
 * per second.
 */
package org.cydera.mustar.editor.effects;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import events.params.EventParams;
import org.cydera.mustar.MainActivity;
import org.cydera.mustar.R;
import org.cydera.mustar.calculator.Calculator;
import org.cydera.mustar.calculator.EvalContext;
import org.cydera.mustar.calculator.Expression;
import org.cydera.mustar.editor.effects.animation.BaseEffect;
import org.cydera.mustar.editor.effects.animation.Easings;
import org.cydera.mustar.editor.effects.animation.EffectGroup;
import org.cydera.mustar.editor.effects.animation.Interpolator;
import org.cydera.mustar.editor.effects.animation.PingPongEasing;
import org.cydera.mustar.editor.effects.animation.RenderableEffectGroup;
import org.cydera.mustar.editor.effects.animation.ShaderProgram;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SineEasing;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.SteppedEasing;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.cydera.mustar.util.EffectNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds effects by name from three registries that are filled once, when the class loads. A name
 * is looked up by its exact map key, which need not match the creator's method name;
 * BlackAndWhiteEffect maps to createWhiteAndBlackEffect.
 * Builds video effects from bridge data. Shared sprite textures are reference-counted in the
 * shared map, keyed by texture name.
 * Static factory for the editor's video effects. Each method builds a new effect, gives it a
 * vertex and fragment shader and, where needed, a callback that sets uniforms on every frame from
 * the shaderData and textureData maps. Time values such as "realTime" and "playerTime" are read as
 * milliseconds, which is why periods given in seconds are multiplied by 1000.
 */
public class EffectsFactory {

    /**
     * Backs randomFloat and randomInt for every builder. It is created without a seed, so particle
     * positions, sizes and speeds differ from run to run and cannot be replayed.
     */
    private static Random random = new Random();
    // Creators without parameters, looked up by effect name
    private static Map<String, Method> methodCache = new HashMap<>();
    // Creators that take a ReadableMap of parameters, looked up by effect name
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();
    // Effects described by a JSON configuration
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    static {
        // Registration stops at the first getMethod that throws, because one catch covers the
        // whole block. Every later entry, including all JSON descriptions, is then missing. Each
        // key must name a public static method with exactly the listed parameter types, since
        // getMethod finds only public members.
        try {
            methodCache.put("BlackAndWhiteEffect", EffectsFactory.class.getMethod("createWhiteAndBlackEffect"));
            methodCache.put("ThermalEffect", EffectsFactory.class.getMethod("createThermalEffect"));
            methodCache.put("BrokenMirrorEffect", EffectsFactory.class.getMethod("createBrokenMirror"));
            methodCache.put("MaskEffect", EffectsFactory.class.getMethod("createMaskEffect"));
            methodCache.put("Mask2Effect", EffectsFactory.class.getMethod("createMask2Effect"));
            methodCache.put("Mask3Effect", EffectsFactory.class.getMethod("createMask3Effect"));
            methodCache.put("SnowflakesEffect", EffectsFactory.class.getMethod("createSnowflakesEffect"));
            methodCache.put("HeartDiademEffect", EffectsFactory.class.getMethod("createHeartDiademEffect"));
            methodCache.put("HeartDiadem2Effect", EffectsFactory.class.getMethod("createHeartDiadem2Effect"));
            methodCache.put("HeartDiadem3Effect", EffectsFactory.class.getMethod("createHeartDiadem3Effect"));
            methodCache.put("SnowBackgroundEffect", EffectsFactory.class.getMethod("createSnowBackgroundEffect"));
            methodCache.put("BrokenMirror2Effect", EffectsFactory.class.getMethod("createBrokenMirror2Effect"));
            methodCache.put("ColorMirrorEffect", EffectsFactory.class.getMethod("createColorMirrorEffect"));
            methodCache.put("FireEffect", EffectsFactory.class.getMethod("createFireEffect"));
            methodCache.put("ColorMirror2Effect", EffectsFactory.class.getMethod("createColorMirror2Effect"));
            methodCache.put("LUT1Effect", EffectsFactory.class.getMethod("createLUT1Effect"));
            methodCache.put("LUT2Effect", EffectsFactory.class.getMethod("createLUT2Effect"));
            methodCache.put("LUT3Effect", EffectsFactory.class.getMethod("createLUT3Effect"));
            methodCache.put("LUT4Effect", EffectsFactory.class.getMethod("createLUT4Effect"));
            methodCache.put("LUT5Effect", EffectsFactory.class.getMethod("createLUT5Effect"));
            methodCache.put("LUT6Effect", EffectsFactory.class.getMethod("createLUT6Effect"));
            methodCache.put("LUT7Effect", EffectsFactory.class.getMethod("createLUT7Effect"));
            methodCache.put("LUT8Effect", EffectsFactory.class.getMethod("createLUT8Effect"));
            methodCache.put("LUT9Effect", EffectsFactory.class.getMethod("createLUT9Effect"));
            methodCache.put("LUT10Effect", EffectsFactory.class.getMethod("createLUT10Effect"));
            methodCache.put("LUT11Effect", EffectsFactory.class.getMethod("createLUT11Effect"));
            methodCache.put("LUT12Effect", EffectsFactory.class.getMethod("createLUT12Effect"));
            methodCache.put("MusicBeatEffect", EffectsFactory.class.getMethod("createMusicBeatEffect"));
            methodCache.put("Frame1Effect", EffectsFactory.class.getMethod("createFrame1Effect"));
            methodCache.put("Frame2Effect", EffectsFactory.class.getMethod("createFrame2Effect"));
            methodCache.put("Frame3Effect", EffectsFactory.class.getMethod("createFrame3Effect"));
            methodCache.put("Frame4Effect", EffectsFactory.class.getMethod("createFrame4Effect"));
            methodCache.put("Frame5Effect", EffectsFactory.class.getMethod("createFrame5Effect"));
            methodCache.put("Frame6Effect", EffectsFactory.class.getMethod("createFrame6Effect"));
            methodCache.put("Frame7Effect", EffectsFactory.class.getMethod("createFrame7Effect"));
            methodCache.put("Frame8Effect", EffectsFactory.class.getMethod("createFrame8Effect"));
            methodCache.put("Frame9Effect", EffectsFactory.class.getMethod("createFrame9Effect"));
            methodCache.put("Frame10Effect", EffectsFactory.class.getMethod("createFrame10Effect"));
            methodCache.put("Frame11Effect", EffectsFactory.class.getMethod("createFrame11Effect"));
            methodCache.put("Frame12Effect", EffectsFactory.class.getMethod("createFrame12Effect"));
            methodCache.put("Frame13Effect", EffectsFactory.class.getMethod("createFrame13Effect"));
            methodCache.put("Frame14Effect", EffectsFactory.class.getMethod("createFrame14Effect"));
            methodCache.put("Frame15Effect", EffectsFactory.class.getMethod("createFrame15Effect"));
            methodCache.put("Frame16Effect", EffectsFactory.class.getMethod("createFrame16Effect"));
            methodCache.put("Frame17Effect", EffectsFactory.class.getMethod("createFrame17Effect"));
            methodCache.put("Frame18Effect", EffectsFactory.class.getMethod("createFrame18Effect"));
            methodCache.put("Frame19Effect", EffectsFactory.class.getMethod("createFrame19Effect"));
            methodCache.put("Frame20Effect", EffectsFactory.class.getMethod("createFrame20Effect"));
            methodCache.put("Frame21Effect", EffectsFactory.class.getMethod("createFrame21Effect"));
            methodCache.put("Frame22Effect", EffectsFactory.class.getMethod("createFrame22Effect"));
            methodCache.put("Frame23Effect", EffectsFactory.class.getMethod("createFrame23Effect"));
            methodCache.put("Frame24Effect", EffectsFactory.class.getMethod("createFrame24Effect"));
            methodCache.put("Touch1Effect", EffectsFactory.class.getMethod("createTouch1Effect"));
            methodCache.put("Touch2Effect", EffectsFactory.class.getMethod("createTouch2Effect"));
            methodCache.put("Touch3Effect", EffectsFactory.class.getMethod("createTouch3Effect"));
            methodCache.put("Touch4Effect", EffectsFactory.class.getMethod("createTouch4Effect"));
            methodCache.put("Touch5Effect", EffectsFactory.class.getMethod("createTouch5Effect"));
            methodCache.put("Touch6Effect", EffectsFactory.class.getMethod("createTouch6Effect"));
            methodCache.put("SnowTouchEffect", EffectsFactory.class.getMethod("createSnowTouchEffect"));
            methodCache.put("SmileTouch1Effect", EffectsFactory.class.getMethod("createSmileTouch1Effect"));
            methodCache.put("SmileTouch2Effect", EffectsFactory.class.getMethod("createSmileTouch2Effect"));
            methodCache.put("SmileTouch3Effect", EffectsFactory.class.getMethod("createSmileTouch3Effect"));
            methodCache.put("SmileTouch4Effect", EffectsFactory.class.getMethod("createSmileTouch4Effect"));
            methodCache.put("SmileTouch5Effect", EffectsFactory.class.getMethod("createSmileTouch5Effect"));
            methodCache.put("SmileTouch6Effect", EffectsFactory.class.getMethod("createSmileTouch6Effect"));
            methodCache.put("SmileTouch7Effect", EffectsFactory.class.getMethod("createSmileTouch7Effect"));
            methodCache.put("SmileTouch8Effect", EffectsFactory.class.getMethod("createSmileTouch8Effect"));
            methodCache.put("SmileTouch9Effect", EffectsFactory.class.getMethod("createSmileTouch9Effect"));
            methodCache.put("SmileTouch10Effect", EffectsFactory.class.getMethod("createSmileTouch10Effect"));
            methodCache.put("SmileTouch11Effect", EffectsFactory.class.getMethod("createSmileTouch11Effect"));
            methodCache.put("SmileTouch12Effect", EffectsFactory.class.getMethod("createSmileTouch12Effect"));
            methodCache.put("SmileTouch13Effect", EffectsFactory.class.getMethod("createSmileTouch13Effect"));
            methodCache.put("SmileTouch14Effect", EffectsFactory.class.getMethod("createSmileTouch14Effect"));
            methodCache.put("SmileTouch15Effect", EffectsFactory.class.getMethod("createSmileTouch15Effect"));
            methodCache.put("SmileTouch16Effect", EffectsFactory.class.getMethod("createSmileTouch16Effect"));
            methodCache.put("SmileTouch17Effect", EffectsFactory.class.getMethod("createSmileTouch17Effect"));
            methodCache.put("SmileTouch18Effect", EffectsFactory.class.getMethod("createSmileTouch18Effect"));
            methodCache.put("SplitEffect", EffectsFactory.class.getMethod("createSplitEffect"));
            // Creators in this registry take the bridge map as their only argument.
            // createEffectById looks here before methodCache, so if a name were registered in
            // both, the parameterized creator would win.
            fallbackMethodCache.put("PulseEffect", EffectsFactory.class.getMethod("createPulseEffect", ReadableMap.class));
            fallbackMethodCache.put("WBInverseEffect", EffectsFactory.class.getMethod("createWBInverseEffect", ReadableMap.class));
            fallbackMethodCache.put("SplitScreenEffect", EffectsFactory.class.getMethod("createSplitScreenEffect", ReadableMap.class));
            fallbackMethodCache.put("ColoredSplitScreenEffect",
                    EffectsFactory.class.getMethod("createColoredSplitScreenEffect", ReadableMap.class));
            fallbackMethodCache.put("MirrorEffect", EffectsFactory.class.getMethod("createMirrorEffect", ReadableMap.class));
            fallbackMethodCache.put("MirrorTunnelEffect", EffectsFactory.class.getMethod("createMirrorTunnelEffect", ReadableMap.class));
            fallbackMethodCache.put("ChromaticEffect", EffectsFactory.class.getMethod("createChromaticEffect", ReadableMap.class));
            fallbackMethodCache.put("HeartBeatEffect", EffectsFactory.class.getMethod("createHeartBeatEffect", ReadableMap.class));
            fallbackMethodCache.put("PixelEffect", EffectsFactory.class.getMethod("createPixelEffect", ReadableMap.class));
            fallbackMethodCache.put("StrobeEffect", EffectsFactory.class.getMethod("createStrobeEffect", ReadableMap.class));
            fallbackMethodCache.put("ASCIIEffect", EffectsFactory.class.getMethod("createASCIIEffect", ReadableMap.class));
            fallbackMethodCache.put("LightTunnelEffect", EffectsFactory.class.getMethod("createLightTunnelEffect", ReadableMap.class));
            fallbackMethodCache.put("Kaleidoscope2Effect", EffectsFactory.class.getMethod("createKaleidoscope2Effect", ReadableMap.class));
            fallbackMethodCache.put("SmileEffect", EffectsFactory.class.getMethod("createSmileEffect", ReadableMap.class));
            fallbackMethodCache.put("RealTimeHorizontalTransition",
                    EffectsFactory.class.getMethod("createRealTimeHorizontalTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("RealTimeVerticalTransition",
                    EffectsFactory.class.getMethod("createRealTimeVerticalTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("HorizontalTransition",
                    EffectsFactory.class.getMethod("createHorizontalTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("VerticalTransition",
                    EffectsFactory.class.getMethod("createVerticalTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("LUTEffect", EffectsFactory.class.getMethod("createLUTEffect", ReadableMap.class));
            fallbackMethodCache.put("ColorRangeEffect", EffectsFactory.class.getMethod("createColorRangeEffect", ReadableMap.class));
            fallbackMethodCache.put("ColorBurstEffect", EffectsFactory.class.getMethod("createColorBurstEffect", ReadableMap.class));
            fallbackMethodCache.put("PartsScrollTransitionEffect",
                    EffectsFactory.class.getMethod("createPartsScrollTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("SpinTransitionEffect",
                    EffectsFactory.class.getMethod("createSpinTransitionEffect", ReadableMap.class));
            fallbackMethodCache.put("LinesEffect", EffectsFactory.class.getMethod("createLinesEffect", ReadableMap.class));
            // JSON descriptions are parsed into bridge maps once, here. createEffectById hands the
            // stored map to createEffectFromData, which builds a new effect from it on every call.
            // If parsing fails, an empty map is stored, and createEffectFromData returns null for
            // it because it has neither "id" nor "layers".
            effectDataCache.put("TestMaskEffect",
                    parseJson("{  \n   \"uiName\":\"TestMaskEffectName\",\n   \"eventName\":\"TestMaskEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"glass_sheet\",\n            \"imageRows\":14,\n            \"imageColumns\":6,\n            \"spriteIndexSpeed\":50,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":0.5\n            },\n            \"scale\":{  \n               \"val\":0.8\n            }\n         }\n      }\n   ]\n}"));
            // Three "mask" layers and no "touch" or "particle" layer, so createEffectFromData
            // builds a plain EffectGroup whose children are named "Bunny Mask0" to "Bunny Mask2".
            // The ears layer limits its 7 by 6 grid of 42 cells to 37 frames through imageMax.
            effectDataCache.put("BunnyMask",
                    parseJson("{  \n   \"uiName\":\"Bunny Mask\",\n   \"eventName\":\"BunnyMaskEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"sth_tiles\",\n            \"imageRows\":3,\n            \"imageColumns\":2,\n            \"spriteIndexSpeed\":10,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":-0.1\n            },\n            \"scale\":{  \n               \"val\":1.5\n            }\n         }\n      },\n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"ears_tiles\",\n            \"imageRows\":7,\n            \"imageColumns\":6,\n            \"imageMax\":37,\n            \"spriteIndexSpeed\":25,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":2.0\n            },\n            \"scale\":{  \n               \"val\":1\n            }\n         }\n      },\n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"nose\",\n            \"offset\":{  \n               \"x\":0,\n               \"y\":0\n            },\n            \"scale\":{  \n               \"val\":0.33\n            }\n         }\n      }\n   ]\n}"));
            // A single "touch" layer, so createEffectFromData returns the SpriteLayer from
            // createSpriteLayer directly. Ten sprites spawn per second. startPos is anchored to
            // "touchPos" with yMul 1 and no x or y, so each sprite starts exactly at the touch
            // point. The 9 by 9 grid is advanced at 81 cells per second.
            effectDataCache.put("ExplosionsTouchEffect",
                    parseJson("{  \n   \"uiName\":\"Explosions Touch\",\n   \"eventName\":\"ExplosionsTouchEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"touch\",\n         \"data\":{  \n            \"imageAsset\":\"explosion_sheet\",\n            \"imageRows\":9,\n            \"imageColumns\":9,\n            \"spriteIndexSpeed\":81,\n            \"spawnCount\":10,\n            \"startPos\":{  \n               \"anchor\":\"touchPoint\",\n               \"yMul\":1.0\n            },\n            \"startSize\":{  \n               \"x\":0.25,\n               \"y\":0.25\n            },\n            \"alphaChange\":-1.0\n         }\n      }\n   ]\n}"));
            // Only "fsh" is given, so createGenericEffect falls back to simple.vsh for the vertex
            // shader and draws with default uniforms.
            effectDataCache.put("TestWBEffect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"shader\" : {\n               \"fsh\" : \"wb.fsh\"\n            }\n         }\n      }\n   ]\n}"));
            // Two generic layers. The first has empty data and draws simple.vsh with simple.fsh.
            // The second binds the image named "nose" to texture unit 2, and its uniformsInt entry
            // makes sTexture resolve to that unit. Its "vertices" array replaces the quad's mesh
            // instead of being sent as a uniform.
            effectDataCache.put("TestWB2Effect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"isFilter\":true,\n         \"data\":{  \n\n         }\n      },\n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"images\" : [ { \"name\" : \"nose\", \"asset\" : \"nose\" } ],\n            \"shader\":{  \n               \"fsh\":\"simpleTexture.fsh\"\n            },\n            \"uniforms\":{  \n               \"vertices\":[  \n                  -1.0,\n                  -1.0,\n                  0.0,\n                  0.0,\n                  0.0,\n                  -1.0,\n                  0.5,\n                  0.0,\n                  -1.0,\n                  0.0,\n                  0.0,\n                  0.5,\n                  0.0,\n                  0.0,\n                  0.5,\n                  0.5\n               ]\n            },\n            \"uniformsInt\":{  \n               \"sTexture\":\"nose\"\n            }\n         }\n      }\n   ]\n}"));
            // The expression t reads playerTime, which buildUniformMap turns into seconds, so t *
            // 2 grows by one every half second. uZoom is then evaluated from t on every frame.
            effectDataCache.put("TestZoomEffect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"shader\" : {\n               \"vsh\" : \"heartbeat.vsh\"\n            },\n            \"expressions\" : [\n               { \"t\" : \"playerTime\" }\n            ],\n            \"uniforms\" : {\n               \"uZoom\" : \"1 + easeHeartbeat( fract( t * 2 ) )\"\n            }\n         }\n      }\n   ]\n}"));
        } catch (NoSuchMethodException e) {
            // Only the stack trace is printed. The class still loads, and lookups of unregistered
            // names return null.
            e.printStackTrace();
        }
    }

    /**
     * Builds the layer for a "touch" or "animated_touch" entry. createSpawningLayer installs the
     * spawner described by the entry's data, then one texture is attached and setupTimeBlendEffect
     * installs the drawing pass. The texture key is the eventName plus "Texture", so two layers
     * with the same eventName share one GL texture through the reference count.
     */
    private static SpriteLayer createSpriteLayer(String streamId, String eventName, int index, ReadableMap json) {
        SpriteLayer layer = createSpawningLayer(streamId, eventName, index, json);
        ReadableMap data = json.getMap("data");
        int rows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int columns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        String textureName = eventName + "Texture";
        // A grid of more than one image is treated as a sprite sheet
        if (rows * columns > 1) {
            setupImageGridEffect(json, layer, textureName);
        } else {
            setupBase64ImageEffect(json, layer, textureName);
        }
        // The drawing pass is added after the texture callbacks, so the texture's render callback
        // comes first in the layer's list.
        setupTimeBlendEffect(layer, textureName);
        return layer;
    }

    /**
     * Builds the sparkling layer of the snow background group. A hundred particles per second
     * appear at random places over the whole view, fade in, and after half a second switch to a
     * fast fade-out. Drawing is driven by realTime and previousRealTime rather than playerTime.
     */
    private static VideoEffect createShineEffect() {
        SpriteLayer layer = new SpriteLayer("", "", 2);
        // This key differs from the one createSnowTouchEffect uses for the same asset, so the two
        // effects keep separate textures.
        addSharedTexture(layer, "ShineEffectTexture", "shine_particle");
        setupSTMatrixEffect(layer, "simple.vsh", "simpleBlend.fsh", (effect, program, params, textures) -> {
            int mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) textures.get("ShineEffectTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 2);
            int colorLocation = GLES20.glGetUniformLocation(program, "sColor");
            long previousTime = (Long) params.get("previousRealTime");
            long time = (Long) params.get("realTime");
            float[] mvpMatrix = (float[]) params.get("mvpMatrixTemp");
            PointF srcSize = (PointF) params.get("srcSize");
            PointF textureSize = (PointF) textures.get("ShineEffectTextureSize");
            SpriteLayer spriteLayer = (SpriteLayer) effect;
            ArrayList<SpriteState> particles = spriteLayer.getSprites();
            // The loop is index-based so that a removal can step i back. Otherwise the sprite that
            // slides into slot i would be skipped for this frame.
            for (int i = 0; i < particles.size(); i++) {
                SpriteState particle = particles.get(i);
                particle.draw(mvpMatrixLocation, mvpMatrix, colorLocation, srcSize, textureSize, time);
                if (!particle.isVisible()) {
                    particles.remove(i);
                    i--;
                } else if ((time - particle.startTime) / 1000F >= 0.5F) {
                    // After half a second the particle restarts and fades out quickly
                    particle.update(time);
                    particle.alphaSpeed = -5.0F;
                }
            }
            // Called once per frame after all particles are drawn, with a zero offset and this
            // frame's time span.
            spriteLayer.applyPanning(params, new PointF(), previousTime, time);
        });
        // Rate 100 means one particle every 10 ms of realTime. A 33 ms frame therefore spawns
        // three or four particles.
        addTimedSpawner(layer, 100, (target, params, value, time, life) -> {
            SpriteState particle = new SpriteState();
            // The last spawner argument is the exact spawn moment from addTimedSpawner, so
            // particles spawned within one frame get staggered start times rather than the frame's
            // time.
            particle.startTime = life;
            particle.position = new PointF(randomFloat(-1.0F, 1.0F), randomFloat(-1.0F, 1.0F));
            // randomFloat(-1/6, 1/6) on each axis gives each particle a random drift direction and
            // speed.
            particle.velocity = new PointF(randomFloat(-0.16666667F, 0.16666667F), randomFloat(-0.16666667F, 0.16666667F));
            float size = randomFloat(0.05F, 0.2F);
            particle.scale = new PointF(size, size);
            particle.alpha = 0.0F;
            particle.alphaSpeed = 0.8F;
            particle.rotation = randomFloat(0.0F, 360.0F);
            particle.rotationSpeed = randomFloat(-300.0F, 300.0F);
            target.addSprite(particle);
        });
        return layer;
    }

    /**
     * Calls buildPicEffect with the last two arguments fixed at 3.0F and true.
     */
    private static VideoEffect createDefaultEffect(String name, String firstAsset, String secondAsset) {
        // The third argument is the sprite asset. With mirror true, sprites shrink at a speed
        // equal to their own size instead of fading. The factor 3.0 multiplies the random size
        // range from 0.025 to 0.05 into 0.075 to 0.15.
        return buildPicEffect(name, firstAsset, secondAsset, 3.0F, true);
    }

    /**
     * Builds the falling snow of the snow background group. Thirteen flakes per second start at a
     * random x along y = 1 and fall downward, drifting slightly left. Flakes are removed once they
     * report themselves invisible.
     */
    private static VideoEffect createSnowflakeEffect() {
        String tag = "";
        SpriteLayer layer = new SpriteLayer(tag, "", 2);
        // The key becomes "SnowflakeEffect2Texture" and is bound to the "snowflake_1" asset.
        // createSnowflakesEffect uses a different key and asset, so their textures never share a
        // reference count.
        final String textureName = "SnowflakeEffect2";
        addSharedTexture(layer, textureName + "Texture", "snowflake_1");
        setupSTMatrixEffect(layer, "simple.vsh", "simpleBlend.fsh", (effect, program, rootParams, textureProvider) -> {
            int uMVPLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int uTextureLoc = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) textureProvider.get(textureName + "Texture");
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
            // Same remove-and-step-back iteration as in createShineEffect, so no sprite is skipped
            // after a removal.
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
            // y starts at 1 and is raised by the flake's scale two lines below, so every flake
            // starts above the y = 1 line by its own size.
            sprite.position = new PointF(randomFloat(-1f, 1f), 1f);
            // randomFloat only interpolates between its bounds, so the reversed pair (-0.42, -1)
            // yields a value between -1 and -0.42. Every flake therefore moves downward.
            sprite.velocity = new PointF(randomFloat(-5f/24f, 0), randomFloat(-0.42f, -1));
            float scale = randomFloat(0.05f, 0.2f);
            sprite.scale = new PointF(scale, scale);
            sprite.position.y += scale;
            sprite.alpha = 1f;
            sprite.alphaSpeed = 0;
            sprite.rotation = randomFloat(0, 360f);
            sprite.rotationSpeed = randomFloat(-60f, 60f);
            spriteLayer.addSprite(sprite);
        });
        return layer;
    }

    /**
     * Builds the layer for a "sprite" entry: one textured quad whose position, size and opacity
     * follow the keyframe windows in data.modifiers, and whose sprite-sheet cell advances with
     * playerTime. Each modifier adds its own render callback before the program pass. The
     * modifiers write the quad's corners with writePoints and store the tint with setTextureId.
     * The pass reads the tint back with getTextureId and sends it as sColor.
     */
    private static ShaderVideoEffect createSpriteEffect(String tag, String id, int order, ReadableMap params) {
        ShaderVideoEffect effect = new ShaderVideoEffect(tag, id, order);
        effect.setFilter(params.hasKey("isFilter") && params.getBoolean("isFilter"));
        effect.setNeedSimpleFaceTracking(params.hasKey("needSimpleFaceTracking") && params.getBoolean("needSimpleFaceTracking"));
        effect.setNeedFaceTracking(params.hasKey("needFaceTracking") && params.getBoolean("needFaceTracking"));
        effect.setNeedMusicAnalyzing(params.hasKey("needMusicAnalyzing") && params.getBoolean("needMusicAnalyzing"));
        ReadableMap data = params.getMap("data");
        int imageRows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int imageColumns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        // imageMax is the number of frames actually used. It defaults to rows times columns and is
        // used as a modulus, so it must be at least 1.
        int imageMax = data.hasKey("imageMax") ? data.getInt("imageMax") : imageRows * imageColumns;
        boolean isAnimationMirrored = data.hasKey("isAnimationMirrored") && data.getBoolean("isAnimationMirrored");
        // These getters are evaluated on every frame. A two-element array therefore draws a new
        // random start index or speed each frame rather than once per effect.
        ValueGetter<Integer> spriteIndexSource = intSource(data, "spriteIndex", 0);
        ValueGetter<Float> spriteIndexSpeedSource = floatSource(data, "spriteIndexSpeed", 0f);

        final String textureName = id + "Texture";
        final String textureNameSize = textureName + "Size";
        if (imageRows * imageColumns > 1) {
            setupImageGridEffect(params, effect, textureName);
        } else {
            setupBase64ImageEffect(params, effect, textureName);
        }
        // data.modifiers must be present. Each entry is one time window with its own start and end
        // values.
        ReadableArray modifiers = data.getArray("modifiers");
        for (int i = 0; i < modifiers.size(); i++) {
            ReadableMap modifier = modifiers.getMap(i);
            // Window bounds are given in seconds in the data and compared with milliseconds at
            // draw time. For example, 1.5 becomes 1500.
            double from = modifier.getDouble("from") * 1000;
            double to = modifier.getDouble("to") * 1000;
            ValueGetter<PointF> posFromSource = pointSource(modifier, "posFrom", new PointF(0, 0));
            ValueGetter<PointF> posToSource = pointSource(modifier, "posTo", new PointF(0, 0));
            float scaleFrom = modifier.hasKey("scaleFrom") ? (float) modifier.getDouble("scaleFrom") : 1f;
            float scaleTo = modifier.hasKey("scaleTo") ? (float) modifier.getDouble("scaleTo") : 1f;
            float alphaFrom = modifier.hasKey("alphaFrom") ? (float) modifier.getDouble("alphaFrom") : 1f;
            float alphaTo = modifier.hasKey("alphaTo") ? (float) modifier.getDouble("alphaTo") : 1f;
            // An absent easing name becomes the empty string, which is passed to
            // Easings.interpolateByName unchanged.
            String easing = modifier.hasKey("easing") ? modifier.getString("easing") : "";

            effect.addRenderCallback((ve, rootParams, boundTextures) -> {
                // Time is measured from getStartTime(). Outside the window [from, to] the
                // modifier leaves positions and tint untouched.
                double currentPosition = (long) rootParams.get("playerTime") - ve.getStartTime();
                if (currentPosition < from || currentPosition > to) return;
                // Raw progress is (t - from) / (to - from) before easing. For example, from 1000
                // ms, to 3000 ms and t = 2000 ms give 0.5. The eased value then drives position,
                // scale and alpha alike.
                float interpolate = Easings.interpolateByName(easing, 0, 1, (float) ((currentPosition - from) / (to - from)));
                PointF posFrom = posFromSource.evaluate(effect, rootParams);
                PointF posTo = posToSource.evaluate(effect, rootParams);
                // Straight interpolation between the two points. From (0, 0) to (0.4, -0.2) at
                // progress 0.5 gives (0.2, -0.1).
                PointF pos = new PointF(posFrom.x + (posTo.x - posFrom.x) * interpolate, posFrom.y + (posTo.y - posFrom.y) * interpolate);
                PointF textureSize = (PointF) rootParams.get("srcSize");
                PointF effectiveSize = (PointF) boundTextures.get(textureNameSize);
                // Corrects the quad's height for both the frame's and the texture's proportions.
                // For a 1920 by 1080 frame and a 512 by 256 texture: 1080 / 1920 × 512 / 256 =
                // 1.125. The half-height is then scale / 1.125.
                float aspect = textureSize.y/textureSize.x * (effectiveSize.x / effectiveSize.y);
                float scale = scaleFrom + interpolate * (scaleTo - scaleFrom);
                float alpha = alphaFrom + interpolate * (alphaTo - alphaFrom);
                // Four x, y pairs: two corners with the lower y, then two with the higher y. The
                // half-width is scale, and the data's y is negated before use.
                float positions[] = new float[4*2];
                positions[0] = pos.x - scale;
                positions[1] = -pos.y - scale / aspect;
                positions[2] = pos.x + scale;
                positions[3] = -pos.y - scale / aspect;
                positions[4] = pos.x - scale;
                positions[5] = -pos.y + scale / aspect;
                positions[6] = pos.x + scale;
                positions[7] = -pos.y + scale / aspect;
                effect.writePoints(positions);
                // Only the alpha channel varies; red, green and blue stay at 255. For example,
                // alpha 0.5 becomes 127 after the int cast truncates 127.5.
                int alphaInt = (int) (alpha * 255);
                effect.setTextureId(Color.argb(alphaInt, 255, 255, 255));
            });
        }

        // The pass binds the sheet to texture unit 2, flips its vertical texture axis, selects the
        // current cell, and applies the tint the modifiers stored.
        addProgramPass(effect, "simple.vsh", "simpleBlend.fsh", null, (ve, program, rootParams, boundTextures) -> {
            int uTextureLoc = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) boundTextures.get(textureName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uTextureLoc, 2);

            // stMatrixTemp is the per-frame copy that addProgramPass published just before calling
            // this setup. addProgramPass uploads it after the setup returns, so resetting it here
            // changes only this draw.
            float[] stMatrix = (float[]) rootParams.get("stMatrixTemp");
            Matrix.setIdentityM(stMatrix, 0);
            // Scaling t by -1 turns the texture upside down. The z factor of 0 has no effect on a
            // 2D lookup.
            Matrix.scaleM(stMatrix, 0, 1f, -1f, 0);

            long playerTime = (long) rootParams.get("playerTime");
            int index = spriteIndexSource.evaluate(effect, rootParams);
            float spriteIndexSpeed = spriteIndexSpeedSource.evaluate(effect, rootParams);
            // Compound assignment adds the float to index and then truncates. With spriteIndex 0,
            // speed 10 frames per second and playerTime 2350 ms: 23.5 is added and index becomes
            // 23.
            index += playerTime * spriteIndexSpeed / 1000f;

            if (isAnimationMirrored) {
                // play forward, then backward
                int cycleLength = imageMax * 2;
                // Mirrored playback bounces through the frames. With imageMax 4 the cycle is 8: a
                // raw index of 4 maps to 3, 7 maps to 0, and 0 to 3 pass through unchanged.
                index = index % cycleLength;
                if (index >= imageMax) {
                    index = cycleLength - 1 - index;
                }
            } else {
                // Plain looping wraps around. With imageMax 4, an index of 9 shows cell 1.
                index = index % imageMax;
            }

            effect.setGridTexCoords(index, imageRows, imageColumns);
            int uColorLoc = GLES20.glGetUniformLocation(program, "sColor");
            // The colour is the tint stored by the modifier callbacks through setTextureId.
            setColorUniform(uColorLoc, effect.getTextureId());
        });
        return effect;
    }

    /**
     * Touch particles that fade out, at the base size range of 0.025 to 0.05.
     */
    private static VideoEffect createPicEffect(String tag, String id, String pic) {
        return buildPicEffect(tag, id, pic, 1f, false);
    }

    /**
     * Builds a touch layer that emits 50 sprites per second at the current drag position, each
     * drifting in a random direction. The texture key is the asset name plus "Texture", so every
     * effect using the same picture shares one texture. The preview comes from "sprites/pic_" plus
     * the picture name.
     */
    private static VideoEffect buildPicEffect(String tag, String id, String pic, float alpha, boolean mirror) {
        SpriteLayer spriteLayer = new SpriteLayer(tag, id, 2);

        spriteLayer.setPreviewAsset("sprites/pic_" + pic);

        final String textureName = pic;
        addSharedTexture(spriteLayer, textureName + "Texture", pic);
        setupTimeBlendEffect(spriteLayer, textureName + "Texture");

        addTimedSpawner(spriteLayer, 50, (effect, rootParams, dragPos, previousPlayerTime, playerTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.startTime = playerTime;
            sprite.position = new PointF(dragPos.x, dragPos.y);
            sprite.velocity = new PointF(randomFloat(-0.5f, 0.5f), randomFloat(-0.5f, 0.5f));
            // The alpha argument scales the size range here and does not set the sprite's opacity.
            // For example, 3.0 turns 0.025–0.05 into 0.075–0.15.
            float scale = randomFloat(0.025f, 0.05f) * alpha;
            sprite.scale = new PointF(scale, scale);
            sprite.alpha = 1f;
            // Mirrored sprites shrink by their own scale per time unit and keep their opacity
            // change unset. The others keep their size and get an alphaSpeed of -1.
            if (mirror) {
                sprite.scaleVelocity = new PointF(-scale, -scale);
            } else {
                sprite.alphaSpeed = -1f;
            }

            // Adding holds the layer's lock, the same lock setupTimeBlendEffect holds while it
            // walks the sprite list, so a sprite cannot be added while that pass is iterating.
            synchronized (effect.getLock()) {
                effect.addSprite(sprite);
            }
        });
        return spriteLayer;
    }

    /**
     * Builds the layer for a "particle" or "animated_particle" entry. It follows the same steps as
     * createSpriteLayer: the spawner from data, one texture keyed by id plus "Texture", and the
     * time-blend drawing pass.
     */
    private static SpriteLayer createParticleEffect(String tag, String id, int order, ReadableMap params) {
        SpriteLayer spriteLayer = createSpawningLayer(tag, id, order, params);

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

    /**
     * A null map or a missing key gives the default. This lets registered creators run when
     * createEffectById(String) passes null data.
     */
    private static float getFloatOr(ReadableMap map, String field, float defaultValue) {
        if (map != null && map.hasKey(field)) {
            return (float) map.getDouble(field);
        }
        return defaultValue;
    }

    /**
     * A null map or a missing key gives the default, as in getFloatOr.
     */
    private static String getStringOr(ReadableMap map, String field, String defaultValue) {
        if (map != null && map.hasKey(field)) {
            return map.getString(field);
        }
        return defaultValue;
    }

    /**
     * A white, anti-aliased 36 px paint. measureTextRect builds an identical paint, so the
     * measured size matches what createHeader draws.
     */
    private static TextPaint createTextPaint() {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36f);
        textPaint.setColor(0xFFFFFFFF);
        return textPaint;
    }

    // Maps an anchor name to the key of its position in the root params.
    private static String touchAnchor(String anchor) {
        // An absent or empty anchor means the value is not tied to any point.
        if (TextUtils.isEmpty(anchor)) {
            return null;
        }
        // Any name that begins with "touchPoint" maps to the touch position in the frame values.
        // Every other name is treated like no anchor.
        if (anchor.startsWith("touchPoint")) {
            return "touchPos";
        }
        return null;
    }

    /**
     * A white 36 px label paint whose shadow is blurred by 4 px and shifted 2 px down, so the text
     * stays readable on light video.
     */
    private static Paint createLabelPaint() {
        Paint textPaint = new Paint();
        textPaint.setTextSize(36f);
        textPaint.setAntiAlias(true);
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
        textPaint.setShadowLayer(4f, 0, 2f, Color.argb(0xff, 0, 0, 0));
        return textPaint;
    }

    /**
     * Despite its parameter name, this scans the effect's layers. Only the exact types "particle"
     * and "touch" count, so a list of "animated_touch" layers still becomes a plain EffectGroup.
     */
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

    /**
     * Shader files are read once, when the drawer is built. On each frame the drawer compiles a
     * program, binds it, runs the setup, unbinds it and deletes it. It sets no matrices and draws
     * nothing itself, so the setup must do all drawing.
     */
    private static ShaderVideoEffect.RenderCallback createShaderDrawer(String vsFile, String fsFile, ShaderSetup setup) {
        String vs = readShaderSource(vsFile);
        String fs = readShaderSource(fsFile);
        return (effect, rootParams, boundTextures) -> {
            ShaderProgram program = effect.createProgram(vs, fs);
            if (program != null) {
                GLES20.glUseProgram(program.program);
                if (setup != null) {
                    setup.apply(effect, program.program, rootParams, boundTextures);
                }
                GLES20.glUseProgram(0);
                effect.deleteProgram(program);
            }
        };
    }

    /**
     * Turns each uniform entry into a one-key map holding Calculator values and appends it to the
     * list in key-set order. Numbers become constants, strings become parsed expressions, and
     * arrays become lists of either. Entries of any other type, such as booleans or maps, add
     * nothing to the list.
     */
    private static void collectParams(Calculator calculator, ArrayList<HashMap<String, Object>> list, ReadableMap effect, Set<String> params) {
        for (String param : params) {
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
                        // Array elements that are neither strings nor numbers are dropped. The
                        // stored list can therefore be shorter than the source array, which
                        // changes which glUniform call is chosen later.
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
        // Centred lines with a line-spacing multiplier of 1, no extra spacing and no font padding.
        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        return layout;
    }

    /**
     * Returns a getter instead of a value, so random forms are drawn again at each evaluation.
     * Accepted forms: absent gives the default; a number is a constant; a map adds an anchored
     * point's x times mul to its own "val"; an array of 0, 1, 2 or more elements gives the
     * default, a constant, a uniform random value between the two, or a random element.
     */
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
                // "val" is read through floatSource again, so it can itself be a number, a range
                // or a nested map.
                ValueGetter<Float> floatHolder = floatSource(getterMap, "val", 0f);
                return (effect, rootParams) -> {
                    float a = 0f;
                    // With a touch anchor, the x of the anchored point, scaled by mul, is added to
                    // "val". Without one, or with an anchor of another name, only "val" counts.
                    if (anchorId != null) {
                        // When anchored, the frame values must hold a PointF under the anchor's
                        // key, otherwise unboxing fails. For example, a touch at x 0.3 with mul 2
                        // and val 0.1 gives 0.7.
                        a = ((PointF) rootParams.get(anchorId)).x;
                    }
                    return a * mul + floatHolder.evaluate(effect, rootParams);
                };
            }
            case Array: {
                ReadableArray array = map.getArray(paramId);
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
                    // For [0.1, 0.3], each evaluation yields a new value from 0.1 up to, but not
                    // including, 0.3.
                    return (effect, rootParams) -> randomFloat(from, to);
                }
                // With three or more elements, one is picked uniformly. For [1, 2, 5], the index
                // is 0, 1 or 2, because randomInt excludes its upper bound.
                return (effect, rootParams) -> (float) array.getDouble(randomInt(0, array.size()));
            }
        }
        // Booleans, strings and nulls fall back to the default.
        return (effect, rootParams) -> defaultValue;
    }

    /**
     * Sizes the header bitmap. The width is the widest line plus 18 px, and the height is the
     * wrapped layout's height plus 18 px. For example, a widest line of 200.4 px gives a width of
     * 218.
     */
    private static Rect measureTextRect(String text) {
        String[] lines = text.split("\n");
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(36f);
        textPaint.setColor(0xFFFFFFFF);
        int maxLineWidth = 0;
        for (String line : lines) {
            // Lines are split on "\n" for measuring, while the StaticLayout below is given the
            // full text. The extra 18 px of width leaves room so the layout's own line breaking
            // still fits each line.
            float lineWidth = textPaint.measureText(line) + 18;
            if (lineWidth > maxLineWidth) {
                maxLineWidth = (int) lineWidth;
            }
        }
        StaticLayout layout = buildStaticLayout(text, textPaint, maxLineWidth);
        float textHeight = layout.getHeight() + 18;
        return new Rect(0, 0, maxLineWidth, (int) textHeight);
    }

    /**
     * The int counterpart of floatSource, without the anchored map form. A map, like any other
     * unlisted type, gives the default.
     */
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
                    // randomInt excludes its upper bound, so [2, 5] yields 2, 3 or 4. The second
                    // element must be larger than the first, because Random.nextInt requires a
                    // positive bound.
                    return (effect, rootParams) -> randomInt(from, to);
                }
                return (effect, rootParams) -> array.getInt(randomInt(0, array.size()));
            }
        }
        return (effect, rootParams) -> defaultValue;
    }

    private static void setColorUniform(int location, int color) {
        // Spreads a packed ARGB colour into four 0..1 floats. For example, 0x80FF0000 becomes (1,
        // 0, 0, 0.502).
        GLES20.glUniform4f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, (float) Color.alpha(color) / 255f);
    }

    /**
     * Malformed JSON prints a stack trace and returns an empty map instead of throwing.
     */
    private static ReadableMap parseJson(String json) {
        try {
            return toWritableMap(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return Arguments.createMap();
        }
    }

    /**
     * Point getters. An absent key returns the stored default instance itself through
     * constantPoint. A map with "val" puts the same number on both axes, plus the anchored point
     * times mul. A map with x and y handles each axis with its own multiplier. Any other type
     * returns a fresh copy of the default.
     */
    private static ValueGetter<PointF> pointSource(ReadableMap map, String paramId, PointF defaultValue) {
        if (!map.hasKey(paramId)) {
            return (effect, rootParams) -> constantPoint(defaultValue, effect, rootParams);
        }
        switch (map.getType(paramId)) {
            case Map: {
                ReadableMap getterMap = map.getMap(paramId);
                String anchor = getterMap.hasKey("anchor") ? getterMap.getString("anchor") : null;
                final String anchorId = touchAnchor(anchor);
                if (getterMap.hasKey("val")) {
                    final float mul = getterMap.hasKey("mul") ? (float) getterMap.getDouble("mul") : 1f;
                    ValueGetter<Float> valHolder = floatSource(getterMap, "val", 0f);
                    return (effect, rootParams) -> {
                        float val = valHolder.evaluate(effect, rootParams);
                        if (anchorId != null) {
                            PointF touchPos = (PointF) rootParams.get(anchorId);
                            // For a touch at (0.2, -0.4), mul 2 and val 0.1, this gives (0.5,
                            // -0.7). The same val is added to both axes.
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
                    if (anchorId != null) {
                        PointF touchPos = (PointF) rootParams.get(anchorId);
                        // For the explosions effect, with xMul and yMul 1 and no x or y, a touch
                        // at (0.2, -0.4) starts the sprite at (0.2, -0.4).
                        return new PointF(touchPos.x * xMul + xHolder.evaluate(effect, rootParams), touchPos.y * yMul + yHolder.evaluate(effect, rootParams));
                    }
                    return new PointF(xHolder.evaluate(effect, rootParams), yHolder.evaluate(effect, rootParams));
                };
            }
        }
        return (effect, rootParams) -> new PointF(defaultValue.x, defaultValue.y);
    }

    private static float randomFloat(float x, float y) {
        // For x < y the result lies in [x, y). With the bounds reversed, it lies in (y, x],
        // because the same formula simply runs backward.
        return x + random.nextFloat() * (y - x);
    }

    private static int randomInt(int x, int y) {
        // The result lies in [x, y). y must be greater than x, since Random.nextInt throws for a
        // bound of 0 or less.
        return x + random.nextInt(y - x);
    }

    /**
     * Reads "shaders/" plus the file name from the app's assets and appends "\n" after every line,
     * so line-based directives in the shader stay separate. An IOException leaves the result null.
     * It needs MainActivity's application context to be available.
     */
    private static String readShaderSource(String fileName) {
        Context context = MainActivity.getAppContext();
        String shader = null;
        // try-with-resources closes the asset stream. The reader wraps that stream, so closing the
        // stream also ends the reader's use.
        try (InputStream is = context.getAssets().open("shaders/" + fileName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            shader = builder.toString();
        } catch (IOException exception) {
        }
        return shader;
    }

    // Loads a sprite texture once and shares it between effects through a reference count
    private static void addSharedTexture(ShaderVideoEffect videoEffect, final String textureName, final String spriteName) {
        // Each shared texture occupies three entries in the shared map: the GL id under
        // textureName, the size under textureName + "Size", and the reference count under
        // textureName + "RefCount". Drawing passes read the size entry directly.
        final String sizeKey = textureName + "Size";
        final String refCountKey = textureName + "RefCount";

        // The first load under a name loads the sprite and sets the count to 1; later loads only
        // increment the count. For example, two active Touch1 effects leave
        // "touch_particle_1TextureRefCount" at 2.
        ShaderVideoEffect.TextureCallback textureLoader = (effect, data) -> {
            if (!data.containsKey(textureName)) {
                BaseEffect.SpriteTexture spriteTexture = effect.loadSprite(spriteName);
                data.put(textureName, spriteTexture.id);
                data.put(sizeKey, spriteTexture.size);
                data.put(refCountKey, 1);
            } else {
                data.put(refCountKey, (Integer) data.get(refCountKey) + 1);
            }
        };

        ShaderVideoEffect.TextureCallback textureUnloader = (effect, data) -> {
            // Without a count entry there is nothing to release. An unload without a matching
            // load, or a repeated unload after deletion, therefore does nothing.
            if (!data.containsKey(refCountKey)) {
                return;
            }

            int refCount = (Integer)data.get(refCountKey) - 1;
            // When the last reference goes, the GL texture is deleted and all three entries are
            // removed. A later load then starts again from scratch.
            if (refCount <= 0) {
                int[] textures = {(Integer)data.get(textureName)};
                GLES20.glDeleteTextures(1, textures, 0);
                data.remove(textureName);
                data.remove(sizeKey);
                data.remove(refCountKey);
            } else {
                data.put(refCountKey, refCount);
            }
        };

        videoEffect.addTextureLoader(textureLoader);
        videoEffect.addTextureUnloader(textureUnloader);

        // Each frame, the texture is loaded on demand if the shared map lacks it, which also sets
        // the count to 1. It is reloaded when glIsTexture reports that the stored id is no longer
        // a texture in the current context; only the id is replaced, while the size and count
        // stay.
        videoEffect.addRenderCallback((effect, data, shared) -> {
            if (!shared.containsKey(textureName)) {
                textureLoader.apply(effect, shared);
            }
            
            if (!GLES20.glIsTexture((Integer)shared.get(textureName))) {
                BaseEffect.SpriteTexture spriteTexture = effect.loadSprite(spriteName);
    
                int textureId = spriteTexture.id;
                shared.put(textureName, textureId);
            }
        });
    }

    /**
     * The bitmap counterpart of addSharedTexture: the texture is built from the callable through
     * createSprite, and the same three shared entries and reference counting are kept.
     */
    private static void addSharedBitmapTexture(ShaderVideoEffect shaderVideoEffect, final String textureName, final Callable<Bitmap> spriteBitmapCallable) {
        final String sizeKey = textureName + "Size";
        final String refCountKey = textureName + "RefCount";

        ShaderVideoEffect.TextureCallback textureLoader = (effect, data) -> {
            if (!data.containsKey(textureName)) {
                BaseEffect.SpriteTexture spriteTexture = effect.createSprite(spriteBitmapCallable);
                data.put(textureName, spriteTexture.id);
                data.put(sizeKey, spriteTexture.size);
                data.put(refCountKey, 1);
            } else {
                data.put(refCountKey, (Integer)data.get(refCountKey) + 1);
            }
        };

        ShaderVideoEffect.TextureCallback textureUnloader = (effect, data) -> {
            int refCount = (Integer)data.get(refCountKey) - 1;
            if (refCount <= 0) {
                int[] textures = {(Integer)data.get(textureName)};
                GLES20.glDeleteTextures(1, textures, 0);
                data.remove(textureName);
                data.remove(sizeKey);
                data.remove(refCountKey);
            } else {
                data.put(refCountKey, refCount);
            }
        };

        shaderVideoEffect.addTextureLoader(textureLoader);
        shaderVideoEffect.addTextureUnloader(textureUnloader);

        // A reload calls the callable again. The callable must therefore be able to rebuild the
        // same bitmap on every call, as the base64 decoders and text renderers here do.
        shaderVideoEffect.addRenderCallback((effect, data, shared) -> {
            if (!shared.containsKey(textureName)) {
                textureLoader.apply(effect, shared);
            }

            if (!GLES20.glIsTexture((Integer)shared.get(textureName))) {
                BaseEffect.SpriteTexture spriteTexture = effect.createSprite(spriteBitmapCallable);

                int textureId = spriteTexture.id;
                shared.put(textureName, textureId);
            }
        });
    }

    /**
     * A per-frame gate for addProgramPass. The pass draws only when check returns true; the face
     * effects use it to skip frames without a detected face.
     */
    interface Condition {
        boolean check(ShaderVideoEffect videoEffect, Map<String, Object> map);
    }

    /**
     * Runs while the program is bound. It sets effect-specific uniforms and may edit the
     * mvpMatrixTemp and stMatrixTemp arrays in the frame map before addProgramPass uploads them.
     */
    interface ShaderSetup {
        void apply(ShaderVideoEffect videoEffect, int programId, Map<String, Object> miscUniforms, Map<String, Object> sharedData);
    }

    /**
     * Adds one complete draw to the effect's render callbacks. Each frame it tests the condition,
     * compiles the program, copies the global matrices into fresh arrays, binds the video frame's
     * unit to sTexture and runs the setup. It then uploads the matrices, enables position, texture
     * and optional colour attributes, draws the quad, disables them, unbinds and deletes the
     * program.
     */
    private static void addProgramPass(ShaderVideoEffect shaderVideoEffect, final String vertexShaderName, final String fragmentShaderName, final Condition condition, final ShaderSetup setup) {
        // Sources are read when the pass is built, not on every frame.
        final String vertexShaderSource = readShaderSource(vertexShaderName);
        final String fragmentShaderSource = readShaderSource(fragmentShaderName);

        shaderVideoEffect.addRenderCallback((effect, data, shared) -> {
            if (condition == null || condition.check(effect, data)) {
                ShaderProgram program = effect.createProgram(vertexShaderSource, fragmentShaderSource);
                // If the program cannot be created, this frame draws nothing for the pass and the
                // callback returns quietly.
                if (program == null) {
                    return;
                }

                int uMVPMatrix = GLES20.glGetUniformLocation(program.program, "uMVPMatrix");
                int uSTMatrix = GLES20.glGetUniformLocation(program.program, "uSTMatrix");
                int sTexture = GLES20.glGetUniformLocation(program.program, "sTexture");

                float[] mvpMatrix = (float[])data.get("mvpMatrix");
                float[] stMatrix = (float[])data.get("stMatrix");

                // Fresh identity arrays are used on each frame, so edits by one setup never leak
                // into another effect's matrices. The globals are copied in only when present.
                final float[] mvpUniform = effect.identityMvpMatrix();
                final float[] stUniform = effect.identityTextureMatrix();

                if (mvpMatrix != null) {
                    System.arraycopy(mvpMatrix, 0, mvpUniform, 0, mvpMatrix.length);
                }

                if (stMatrix != null) {
                    System.arraycopy(stMatrix, 0, stUniform, 0, stMatrix.length);
                }

                // These are published so the setup can change this draw's transforms. The same
                // arrays are uploaded after the setup returns.
                data.put("mvpMatrixTemp", mvpUniform);
                data.put("stMatrixTemp", stUniform);

                GLES20.glUseProgram(program.program);
                Integer framePosition = (Integer)data.get("framePos");
                // framePos is the texture unit of the video frame and defaults to 1. Setups that
                // bind their own image point sTexture at unit 2 instead.
                GLES20.glUniform1i(sTexture, (framePosition != null ? framePosition : 1));

                if (setup != null) {
                    setup.apply(effect, program.program, data, shared);
                }

                // Uploaded after the setup, so translations and scales the setup applies to the
                // Temp arrays take effect.
                GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpUniform, 0);
                GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, stUniform, 0);

                int position = GLES20.glGetAttribLocation(program.program, "aPosition");
                int textureCoord = GLES20.glGetAttribLocation(program.program, "aTextureCoord");

                effect.enableVertexAttribs(position, textureCoord);

                // -1 marks a colour attribute that is not in use, so only aColor is enabled when
                // one colour set exists.
                int color = -1;
                int color2 = -1;

                // Colour attributes are used only by effects configured through setColors, such as
                // the colour mirror and colour range effects.
                if (effect.isColorActive()) {
                    color = GLES20.glGetAttribLocation(program.program, "aColor");

                    if (effect.isColorEnabled()) {
                        color2 = GLES20.glGetAttribLocation(program.program, "aColor2");
                    }

                    effect.enableColorAttribs(color, color2);
                }

                effect.drawQuad();

                effect.disableVertexAttribs(position, textureCoord);

                if (effect.isColorActive()) {
                    effect.disableColorAttribs(color, color2);
                }

                // The program is unbound before it is deleted, so no current program refers to a
                // deleted name.
                GLES20.glUseProgram(0);

                effect.deleteProgram(program);
            }
        });
    }

    /**
     * Builds a timeline from entries that each hold "from" and "to" in seconds plus an
     * "effectData" map. Entries whose effect cannot be built are skipped. A null array gives null,
     * and an empty array gives an empty timeline.
     */
    public static EffectTimeline createCollectionFromData(ReadableArray arrayData) {
        if (arrayData == null) {
            return null;
        }

        EffectTimeline timeline = new EffectTimeline();

        int size = arrayData.size();
        for (int i = 0; i < size; i++) {
            ReadableMap videoEffectData = arrayData.getMap(i);
            // Seconds become whole milliseconds by truncation. For example, 1.2345 becomes 1234.
            int from = ((int)(videoEffectData.getDouble("from") * 1000));
            int to = ((int)(videoEffectData.getDouble("to") * 1000));
            VideoEffect effect = createEffectFromData(videoEffectData.getMap("effectData"));
            if (effect == null) {
                continue;
            }

            effect.setTimeRange(from, to);
            timeline.addEffect(effect);
        }

        return timeline;
    }

    /**
     * Builds a full-screen mix toward one colour in three timed stages after the effect's start: a
     * rise over appearTime, a hold at full strength for burstTime, and a fall over fadeTime. After
     * that the mix strength stays at 0. The defaults are 100, 500 and 1000 ms; the data gives the
     * times in seconds.
     */
    public static VideoEffect createColorBurstEffect(ReadableMap eData) {
        long appearTime = 100;
        long fadeTime = 1000;
        long burstTime = 500;

        int whiteColor = Color.WHITE;
        if (eData != null) {
            if (eData.hasKey("colorWhite")) {
                // Color.parseColor throws IllegalArgumentException for an unrecognised colour
                // string.
                whiteColor = Color.parseColor(eData.getString("colorWhite"));
            }

            if (eData.hasKey("appearTime")) {
                appearTime = ((long)(eData.getDouble("appearTime") * 1000));
            }

            if (eData.hasKey("fadeTime")) {
                fadeTime = ((long)(eData.getDouble("fadeTime") * 1000));
            }

            if (eData.hasKey("burstTime")) {
                burstTime = ((long)(eData.getDouble("burstTime") * 1000));
            }
        }

        // Final copies are needed because the lambda below captures them, and the locals above are
        // reassigned.
        final long FINAL_APPEAR_TIME = appearTime;
        final long FINAL_FADE_TIME = fadeTime;
        final long FINAL_BURST_TIME = burstTime;
        final int FINAL_WHITE_COLOR = whiteColor;

        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMixEffectName", "ColorMixEffect", 0);
        effect.setFilter(true);
        setupShaderEffect(effect, "simple.vsh", "simpleMix.fsh", (videoEffect, programId, data, shared) -> {
            int sColor = GLES20.glGetUniformLocation(programId, "sColor");
            int sProgress = GLES20.glGetUniformLocation(programId, "sProgress");
            
            setColorUniform(sColor, FINAL_WHITE_COLOR);

            long playerTime = (Long)data.get("playerTime");
            // Effect time is measured from getStartTime(), not from the start of playback.
            long effectTime = playerTime - videoEffect.getStartTime();

            // With the defaults: at 50 ms the rise is halfway, from 100 to 600 ms the strength is
            // 1, from 600 to 1600 ms it falls, and from 1600 ms it is 0.
            if (effectTime < FINAL_APPEAR_TIME) {
                float alpha = Interpolator.CUSTOM.interpolate(0, FINAL_APPEAR_TIME, effectTime);
                GLES20.glUniform1f(sProgress, alpha);
            } else if (effectTime >= FINAL_APPEAR_TIME && effectTime < FINAL_APPEAR_TIME + FINAL_BURST_TIME) {
                GLES20.glUniform1f(sProgress, 1.f);
            } else if (effectTime >= FINAL_APPEAR_TIME + FINAL_BURST_TIME && effectTime < FINAL_APPEAR_TIME + FINAL_BURST_TIME + FINAL_FADE_TIME) {
                // The third argument counts down from fadeTime to 0 across the fall. At 1100 ms
                // with the defaults it is 1000 - (1100 - 500 - 100) = 500, halfway, mirroring the
                // rise.
                float beta = Interpolator.CUSTOM.interpolate(0, FINAL_FADE_TIME, FINAL_FADE_TIME - (effectTime - FINAL_BURST_TIME - FINAL_APPEAR_TIME));
                GLES20.glUniform1f(sProgress, beta);
            } else {
                GLES20.glUniform1f(sProgress, 0.f);
            }
        });

        return effect;
    }

    /**
     * Splits the colour channels of the frame in three directions by an amount that swings with a
     * ping-pong sine easing over playerTime. The default amplitude is 1/30 of the view.
     */
    public static VideoEffect createChromaticEffect(ReadableMap eData) {
        final float CYCLES = getFloatOr(eData, "period", 1.0f);
        final float AMPLITUDE = getFloatOr(eData, "amplitude", 0.5f / 15.0f);

        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.EffectKey.ChromaticEffectName, "JMChromaticFilter", 0);
        effect.setPreviewAsset("sprites/preview_chromatic");
        effect.setFilter(true);
        // The easing receives period × 500, so the default period of 1 gives 500.
        effect.setInterpolator(new PingPongEasing(new SineEasing(), CYCLES * 500, false));
        setupShaderEffect(effect, "chromatic.vsh", "chromatic.fsh", (videoEffect, programId, data, shared) -> {
            int uSourceRate = GLES20.glGetUniformLocation(programId, "uSourceRate");

            PointF sourceSize = (PointF)data.get("dstSize");

            // Width over height of the output, passed so the shader can correct offsets for
            // non-square frames.
            GLES20.glUniform1f(uSourceRate, sourceSize.x / sourceSize.y);

            int uChromaticRadiusHandleRed = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleRed");
            int uChromaticRadiusHandleGreen = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleGreen");
            int uChromaticRadiusHandleBlue = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleBlue");

            long playerTime = (Long) data.get("playerTime");
            // The easing is asked for a value between 0 and -1, so the radius is at most one
            // amplitude and has the opposite sign.
            double radius = videoEffect.getInterpolator().interpolate(0, -1, playerTime) * AMPLITUDE;
            double angleRed = Math.PI * 2;
            double angleGreen = 2.092300707290802;
            double angleBlue = 4.184601414581604;

            // Each channel's offset is the radius rotated by that channel's angle. Because cos 2π
            // is 1 and sin 2π is about 0, red moves along x only.
            GLES20.glUniform2f(uChromaticRadiusHandleRed, (float)(radius * Math.cos(angleRed)), (float)(radius * Math.sin(angleRed)));
            GLES20.glUniform2f(uChromaticRadiusHandleGreen, (float)(radius * Math.cos(angleGreen)), (float)(radius * Math.sin(angleGreen)));
            GLES20.glUniform2f(uChromaticRadiusHandleBlue, (float)(radius * Math.cos(angleBlue)), (float)(radius * Math.sin(angleBlue)));
        });

        return effect;
    }

    /**
     * Paints the frame through a fixed mesh of coloured shards. Each of the 24 rows below has five
     * numbers: x, y, z (always 0) and two more in the 0..1 range. Each row is matched by one entry
     * in each colour array.
     */
    public static VideoEffect createColorMirrorEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMirrorEffectName", "ColorMirrorEffect", 0);
        effect.setPreviewAsset("sprites/color_mirror_2_bg");
        effect.setFilter(true);

        effect.setVerticesFromDoubles(new double[] {
            -1,                           1,                   0,                           1,                           0.53406554,
            -1,                           0.453202,            0,                           1,                           0.26066655,
            1,                            1,                   0,                           0,                           0.53406554,
            0.2731377,                    0.453202,            0,                           0.36343116,                  0.26066655,
            1,                            0.84236455,          0,                           0,                           0.45524782,
            1,                            0.84236455,          0,                           0.70719755,                  0.5600996,
            0.2731377,                    0.453202,            0,                           0.34376642,                  0.36551833,
            1,                            0.059113264,         0,                           0.70719755,                  0.16847396,
            0.2731377,                    0.453202,            0,                           0.63656884,                  0.6427348,
            1,                            0.059113264,         0,                           1,                           0.44569045,
            -1,                           0.453202,            0,                           0,                           0.6427348,
            1,                            -0.4014778,          0,                           1,                           0.21539491,
            -1,                           0.17241383,          0,                           0,                           0.50234073,
            0.34537244,                   -0.40394092,         0,                           0.6726862,                   0.21416336,
            0.18284428,                   -0.4975369,          0,                           0.59142214,                  0.16736537,
            0.18284428,                   -0.4975369,          0,                           0.13846058,                  0.27756548,
            -1,                           0.17241383,          0,                           0.7298827,                   0.61254084,
            -0.72911966,                  -1,                  0,                           0.59444255,                  0.026333915,
            -1,                           -1,                  0,                           0.7298827,                   0.026333915,
            -0.72911966,                  -1,                  0,                           0.00034466386,               0.2949099,
            -0.72911966,                  -1,                  0,                           0.00034466386,               0.2949099,
            0.34537244,                   -0.40394092,         0,                           0.5375907,                   0.59293944,
            1,                            -1,                  0,                           0.86490446,                  0.2949099,
            1,                            -0.4014778,          0,                           0.86490446,                  0.594171
        });

        // The two colour arrays hold groups of 5, 3, 7, 4 and 5 entries, 24 in all. That is one
        // entry per mesh row above, so any edit to the mesh must keep these counts aligned.
        effect.setColors(
            new int[] {
                Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"),
                Color.parseColor("#191474"), Color.parseColor("#191474"), Color.parseColor("#191474"),
                Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"),
                Color.parseColor("#3a114b"), Color.parseColor("#3a114b"), Color.parseColor("#3a114b"), Color.parseColor("#3a114b"),
                Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c")
            },
            new int[] {
                Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"),
                Color.parseColor("#E463A1"), Color.parseColor("#E463A1"), Color.parseColor("#E463A1"),
                Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"),
                Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"),
                Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91")
            }
        );

        // There is no setup, so only the default matrices and the video frame sampler are set.
        setupShaderEffect(effect, "shards.vsh", "shards.fsh", null);
        return effect;
    }

    /**
     * Draws the frame as text-like symbols. The symbol size defaults to 0.03 and is sent together
     * with the output's aspect ratio.
     */
    public static VideoEffect createASCIIEffect(ReadableMap eData) {
        final float SYMBOL_SIZE = getFloatOr(eData, "symbolSize", 0.03f);

        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.EffectKey.ASCIIEffectName, "JMASCIIFilter", 0);
        effect.setPreviewAsset("sprites/preview_ascii");
        effect.setFilter(true);
        setupShaderEffect(effect, "simpleST.vsh", "ascii.fsh", (videoEffect, programId, data, shared) -> {
            int uSourceRate = GLES20.glGetUniformLocation(programId, "uSourceRate");
            int uSymbolSize = GLES20.glGetUniformLocation(programId, "uSymbolSize");
            PointF sourceSize = (PointF)data.get("dstSize");
            GLES20.glUniform1f(uSourceRate, sourceSize.x / sourceSize.y);
            GLES20.glUniform1f(uSymbolSize, SYMBOL_SIZE);
        });

        return effect;
    }

    /**
     * Colours the frame through the "colored_split_screen_2" map. Its shared-map key has no
     * "Texture" suffix, so other code must look it up under "ColorMirror2Effect".
     */
    public static VideoEffect createColorMirror2Effect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMirror2EffectName", "ColorMirror2Effect", 0);
        effect.setPreviewAsset("sprites/color_mirror_3_bg");
        effect.setFilter(true);
        addSharedTexture(effect, "ColorMirror2Effect", "colored_split_screen_2");
        setupShaderEffect(effect, "simpleST.vsh", "colored_split_screen_2.fsh", (videoEffect, programId, data, shared) -> {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            int uColorMap = GLES20.glGetUniformLocation(programId, "uColorMap");
            int textureId = (Integer)shared.get("ColorMirror2Effect");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uColorMap, 2);
        });

        return effect;
    }

    /**
     * Maps the frame through the "broken_mirror_opengl" image, bound to texture unit 2 as
     * uMirrorMap.
     */
    public static VideoEffect createBrokenMirror() {
        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.EffectKey.BrokenMirrorEffectName, "JMBrokenMirrorFilter", 0);
        effect.setPreviewAsset("sprites/preview_broken_mirror");
        effect.setFilter(true);
        addSharedTexture(effect, "BrokenMirrorTexture", "broken_mirror_opengl");
        setupShaderEffect(effect, "simpleST.vsh", "broken_mirror.fsh", (videoEffect, programId, data, shared) -> {
            int uMirrorMap = GLES20.glGetUniformLocation(programId, "uMirrorMap");
            int textureId = (Integer)shared.get("BrokenMirrorTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uMirrorMap, 2);
        });

        return effect;
    }

    /**
     * Cuts the frame into shards purely through geometry. Each of the 45 rows is x, y, z (always
     * 0) and two values in 0..1, and some rows repeat their neighbour. The shaders are the plain
     * pass-through pair.
     */
    public static VideoEffect createBrokenMirror2Effect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("BrokenMirror2EffectName", "BrokenMirror2Effect", 0);
        effect.setPreviewAsset("sprites/broken_mirror_1_bg");
        effect.setFilter(true);
        effect.setVerticesFromDoubles(new double[] {
            -1,                           1,                   0,                           0.2420486,                   0.8624505,
            -1,                           0.865625,            0,                           0.2420486,                   0.795263,
            0.4388889,                    1,                   0,                           0.9614931,                   0.8624505,
            0.4388889,                    0.865625,            0,                           0.9614931,                   0.795263,
            0.4388889,                    1,                   0,                           0.00844121,                  0.28877944,
            0.4388889,                    0.865625,            0,                           0.00844121,                  0.22159195,
            1,                            1,                   0,                           0.28899676,                  0.28877944,
            1,                            0.865625,            0,                           0.28899676,                  0.22159195,
            1,                            0.865625,            0,                           1,                           0.5471183,
            -1,                           0.865625,            0,                           0,                           0.5471183,
            -1,                           0.51874995,          0,                           0,                           0.3736808,
            -1,                           0.51874995,          0,                           0.2656154,                   0.2303145,
            0.3777778,                    0.77656245,          0,                           0.9545043,                   0.35922074,
            -1,                           0.23125005,          0,                           0.2656154,                   0.08656454,
            0.3777778,                    0.77656245,          0,                           0.8118272,                   0.925314,
            -1,                           0.23125005,          0,                           0.122938305,                 0.6526578,
            -1,                           0.012500048,         0,                           0.122938305,                 0.5432828,
            -1,                           0.012500048,         0,                           0.122938305,                 0.5432828,
            0.3777778,                    0.77656245,          0,                           0.8118272,                   0.925314,
            0.14999998,                   -0.72187495,         0,                           0.6979383,                   0.1760953,
            0.5333333,                    -0.665625,           0,                           0.8896049,                   0.2042203,
            0.5333333,                    -0.665625,           0,                           0.38184404,                  0.052537844,
            0.44444442,                   0,                   0,                           0.3373996,                   0.38535035,
            1,                            -0.6,                0,                           0.6151774,                   0.08535032,
            0.44444442,                   0,                   0,                           0.06334269,                  0.50646627,
            1,                            -0.6,                0,                           0.34112048,                  0.20646629,
            0.3777778,                    0.77656245,          0,                           0.030009389,                 0.8947475,
            1,                            -0.6,                0,                           0.78016293,                  0.16267878,
            0.3777778,                    0.77656245,          0,                           0.46905184,                  0.85096,
            1,                            0.865625,            0,                           0.78016293,                  0.8954913,
            1,                            0.865625,            0,                           1,                           0.98628587,
            1,                            -0.6,                0,                           1,                           0.25347334,
            1,                            -1,                  0,                           1,                           0.05347334,
            -1,                           -1,                  0,                           0,                           0.05347334,
            -1,                           -1,                  0,                           0,                           0.05347334,
            -1,                           -0.88125,            0,                           0,                           0.11284833,
            1,                            -0.6,                0,                           1,                           0.25347334,
            1,                            -0.6,                0,                           1,                           0.6170875,
            -1,                           -0.88125,            0,                           0,                           0.47646248,
            -1,                           -0.88125,            0,                           0,                           0.47646248,
            -1,                           -0.4375,             0,                           0,                           0.6983375,
            0.14999998,                   -0.72187495,         0,                           0.575,                       0.55615,
            -1,                           -0.4375,             0,                           0.3228902,                   0.18702137,
            0.14999998,                   -0.72187495,         0,                           0.8978902,                   0.044833906,
            -1,                           0.012500048,         0,                           0.3228902,                   0.4120214
        });

        setupShaderEffect(effect, "simple.vsh", "simple.fsh", null);
        return effect;
    }

    /**
     * A second colour-range pass that is not listed in any registry and is built only by
     * createLinesEffect. Unlike createColorRangeEffect, it has order 1, is not marked as a filter,
     * and sends a line count to its shader.
     */
    public static VideoEffect createColorRange2Effect(ReadableMap params) {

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
        float linesCount = getFloatOr(params, "linesCount", 60f);

        ShaderVideoEffect result = new ShaderVideoEffect("ColorRangeEffectName", "ColorRangeEffect", 1);
        // One start colour and one finish colour per corner of the four-vertex quad, so both
        // colours are uniform across the frame.
        result.setColors(
                new int[]{
                        colorStart, colorStart, colorStart, colorStart
                },
                new int[]{
                        colorFinish, colorFinish, colorFinish, colorFinish
                }
        );
        setupShaderEffect(result, "shardsST.vsh", "colorRange2.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int sLinesCount = GLES20.glGetUniformLocation(program, "sLinesCount");
                    GLES20.glUniform1f(sLinesCount, linesCount);
                });
        return result;
    }

    /**
     * Maps the frame between two colours, by default black and white. The colour strings come from
     * "colorBlack" and "colorWhite".
     */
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
        result.setFilter(true);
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

    /**
     * Colours the frame through the "colored_split_screen_filter" map, which is shared under the
     * key "ColoredSplitScreen".
     */
    public static VideoEffect createColoredSplitScreenEffect(ReadableMap params) {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.ColoredSplitScreenEffectName, "JMColoredSplitScreenFilter", 0);
        result.setPreviewAsset("sprites/preview_colored_split_screen");
        result.setFilter(true);
        addSharedTexture(result, "ColoredSplitScreen", "colored_split_screen_filter");
        setupShaderEffect(result, "simpleST.vsh", "colored_split_screen.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uColorMap = GLES20.glGetUniformLocation(program, "uColorMap");
                    int outFilterTexture = (Integer) sharedData.get("ColoredSplitScreen");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    // Nearest filtering is set after the colour map is bound, so it applies to
                    // that map and keeps its colours from blending at the texel edges.
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                    GLES20.glUniform1i(uColorMap, 2);
                });
        return result;
    }

    /**
     * Passes null data. Parameterized creators then run on their defaults, as long as they read
     * values only through getFloatOr and getStringOr.
     */
    public static VideoEffect createEffectById(String effectid) {
        return createEffectById(effectid, null);
    }

    /**
     * Builds an effect from a bridge map. An "id" is tried first through createEffectById; if that
     * yields nothing, "layers" is used. A single layer gives that layer's effect directly. Several
     * layers give a RenderableEffectGroup when any layer is exactly "touch" or "particle", and a
     * plain EffectGroup otherwise. The preview prefers base64 data, then an asset, then the
     * default drawable.
     */
    public static VideoEffect createEffectFromData(ReadableMap data) {
        if (data == null) {
            return null;
        }
        if (data.hasKey("id")) {
            // The whole map is passed as the creator's parameters, so one map carries both the id
            // and the creator's own fields.
            VideoEffect result = createEffectById(data.getString("id"), data);
            if (result != null) {
                return result;
            }
        }
        if (!data.hasKey("layers")) {
            return null;
        }

        // Once layers are present, uiName, eventName and zOrder are read without defaults.
        String uiName = data.getString("uiName");
        String eventName = data.getString("eventName");
        int zOrder = data.getInt("zOrder");

        String previewImageBase64 = data.hasKey("previewImageBase64") ? data.getString("previewImageBase64") : null;
        String previewImageFile = data.hasKey("previewImageAsset") ? data.getString("previewImageAsset") : null;
        if (previewImageFile != null) {
            // Asset names are relative to the "sprites/" folder.
            previewImageFile = "sprites/" + previewImageFile;
        }

        ReadableArray layers = data.getArray("layers");
        // An empty layer list gives no effect at all.
        if (layers.size() == 0) {
            return null;
        }

        if (layers.size() == 1) {
            // With one layer, its effect takes the group's names directly, and the preview is set
            // only if the layer could be built.
            VideoEffect ef = createEffectByType(uiName, eventName, zOrder, layers.getMap(0));
            if (ef != null) {
                if (previewImageBase64 != null) {
                    ef.setPreviewBase64(previewImageBase64);
                } else if (previewImageFile != null) {
                    ef.setPreviewAsset(previewImageFile);
                } else {
                    ef.setPreviewDrawable(R.drawable.preview_default);
                }
            }
            return ef;
        } else if (hasTouchOrParticleModifier(layers)) {
            // create RenderableEffectGroup
            RenderableEffectGroup result = new RenderableEffectGroup(uiName, eventName, zOrder);
            if (previewImageBase64 != null) {
                result.setPreviewBase64(previewImageBase64);
            } else if (previewImageFile != null) {
                result.setPreviewAsset(previewImageFile);
            } else {
                result.setPreviewDrawable(R.drawable.preview_default);
            }

            for (int i = 0; i < layers.size(); i++) {
                // Children get the group's names with the layer index appended, such as "Bunny
                // Mask0", and they share the group's zOrder. Layers that cannot be built are left
                // out.
                VideoEffect child = createEffectByType(uiName + i, eventName + i, zOrder, layers.getMap(i));
                if (child != null) {
                    result.addEffect(child);
                }
            }

            return result;

        } else {
            // create simple EffectGroup
            EffectGroup result = new EffectGroup(uiName, eventName, zOrder);
            if (previewImageBase64 != null) {
                result.setPreviewBase64(previewImageBase64);
            } else if (previewImageFile != null) {
                result.setPreviewAsset(previewImageFile);
            } else {
                result.setPreviewDrawable(R.drawable.preview_default);
            }
            for (int i = 0; i < layers.size(); i++) {
                VideoEffect child = createEffectByType(uiName + i, eventName + i, zOrder, layers.getMap(i));
                if (child != null) {
                    result.addEffect(child);
                }
            }
            return result;
        }
    }

    /**
     * Uses the same thermal shader as createThermalEffect with a different map, "thermal_2",
     * shared under the key "FireEffect".
     */
    public static VideoEffect createFireEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("FireEffectName", "FireEffect", 0);
        result.setPreviewAsset("sprites/hot_bg");
        result.setFilter(true);
        addSharedTexture(result, "FireEffect", "thermal_2");
        setupShaderEffect(result, "simple.vsh", "thermal.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uThermalMap = GLES20.glGetUniformLocation(program, "uThermalMap");
                    int outFilterTexture = (Integer) sharedData.get("FireEffect");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(uThermalMap, 2);
                });
        return result;
    }

    /**
     * Each numbered frame creator differs only in its names and the frame image. The preview comes
     * from "sprites/<image>_mini".
     */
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

    /**
     * Renders text into a texture and draws it as a strip near the top of the view, with order
     * 10000000 and a time range starting at 0. The texture key "HeaderTexture" is fixed, so two
     * headers with different text would share whichever bitmap was loaded first.
     */
    public static VideoEffect createHeader(String text) {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 10000000);
        String srcSizeName = "HeaderTexture" + "Size";
        addSharedBitmapTexture(result, "HeaderTexture", () -> {
            Rect textRect = measureTextRect(text);
            TextPaint paint = createTextPaint();
            Bitmap textBitmap = Bitmap.createBitmap(textRect.width(), textRect.height(), Bitmap.Config.ARGB_8888);
            Canvas fontCanvas = new Canvas(textBitmap);
            // 0x000000 has alpha 0, so the bitmap starts fully transparent.
            textBitmap.eraseColor(0x000000);
            // The 9 px top offset is half of the 18 px added to the height in measureTextRect,
            // which centres the text vertically.
            fontCanvas.translate(4, 9);
            StaticLayout staticLayout = buildStaticLayout(text, paint, textRect.width());
            staticLayout.draw(fontCanvas);
            return textBitmap;
        });
        result.setTimeRange(0, Integer.MAX_VALUE);
        setupShaderEffect(result, "simple.vsh", "simpleTexture.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int sTexture = GLES20.glGetUniformLocation(program, "sTexture");
                    int outFilterTexture = (Integer) sharedData.get("HeaderTexture");

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(sTexture, 2);
                    // fit the header texture into the top strip, keeping its aspect ratio
                    float max_x = 0.95f;
                    float max_y = 0.1388889f;
                    final PointF srcSize = (PointF) miscUniforms.get("srcSize");
                    final PointF dstSize = (PointF) sharedData.get(srcSizeName);
                    float new_x = max_x;
                    // Fits the text's aspect at full width unless that makes it too tall. For a
                    // 400 by 60 texture on 1080 by 1920: 0.95 / 400 × 60 / 1920 × 1080 = 0.080,
                    // which stays. For a 200 by 60 texture the height would be 0.160, so it is
                    // capped at 0.139 and the width becomes 0.823.
                    float new_y = max_x / dstSize.x * dstSize.y / srcSize.y * srcSize.x;
                    if (new_y > max_y) {
                        new_x = max_y / dstSize.y * dstSize.x / srcSize.x * srcSize.y;
                        new_y = max_y;
                    }
                    float mvpMatrixTemp[] = (float[]) miscUniforms.get("mvpMatrixTemp");
                    Matrix.setIdentityM(mvpMatrixTemp, 0);
                    // Centred at y 0.833, with a negative y scale that turns the bitmap the right
                    // way up.
                    Matrix.translateM(mvpMatrixTemp, 0, 0, 0.8333333f, 0);
                    Matrix.scaleM(mvpMatrixTemp, 0, new_x, -new_y, 0);
                    float stMatrixTemp[] = (float[]) miscUniforms.get("stMatrixTemp");
                    Matrix.setIdentityM(stMatrixTemp, 0);
                });
        return result;
    }

    /**
     * Zooms the frame in stepped ping-pong beats. The zoom is 1 plus the amplitude times the eased
     * value, whose easing is asked for a range of 0 to -1. The period defaults to 1 and the
     * amplitude to 0.5.
     */
    public static VideoEffect createHeartBeatEffect(ReadableMap params) {
        float period = getFloatOr(params, "period", 1f);
        float amplitude = getFloatOr(params, "amplitude", 0.5f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.HeartBeatEffectName, "JMZoomFilter", 0);
        result.setPreviewAsset("sprites/preview_heartbeat");
        result.setFilter(true);
        result.setInterpolator(
                new PingPongEasing(new SteppedEasing(), period * 500f, true));
        setupShaderEffect(result, "heartbeat.vsh", "simple.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uZoom = GLES20.glGetUniformLocation(program, "uZoom");
                    long time = (Long) miscUniforms.get("playerTime");
                    float val = shader.getInterpolator().interpolate(0, -1, time);
                    GLES20.glUniform1f(uZoom, 1f + amplitude * val);

                });
        return result;
    }

    /**
     * Heart diadem variants differ only in their names and the heart image passed to
     * createHeartEffect.
     */
    public static VideoEffect createHeartDiadem2Effect() {
        return createHeartEffect("HeartDiadem2EffectName", "HeartDiadem2Effect", "heart2");
    }

    public static VideoEffect createHeartDiadem3Effect() {
        return createHeartEffect("HeartDiadem3EffectName", "HeartDiadem3Effect", "heart3");
    }

    public static VideoEffect createHeartDiademEffect() {
        return createHeartEffect("HeartDiademEffectName", "HeartDiademEffect", "heart");
    }

    /**
     * Sweeps a horizontal transition repeatedly with the frame value "time". Progress is (time mod
     * period) / period with the period in ms. For example, with the default 0.33 s, time 1000
     * gives 10 / 330 = 0.03.
     */
    public static VideoEffect createHorizontalTransitionEffect(ReadableMap params) {
        final float period = getFloatOr(params, "period", 0.33f) * 1000f;
        ShaderVideoEffect result = new ShaderVideoEffect("Horizontal Transition",
                "HorizontalTransition", 0);
        result.setPreviewAsset("sprites/horizontal_transition_preview");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "horizontal_transition.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uTransitionProgress = GLES20.glGetUniformLocation(program, "uTransitionProgress");
                    long time = (Long) miscUniforms.get("time");
                    float progress = (time % period) / period;
                    GLES20.glUniform1f(uTransitionProgress, progress);
                });
        return result;
    }

    /**
     * Mirrors the frame into a number of wedges, 12 by default, corrected for the output's aspect
     * ratio.
     */
    public static VideoEffect createKaleidoscope2Effect(ReadableMap params) {
        float parts = getFloatOr(params, "partsCount", 12f);
        ShaderVideoEffect result = new ShaderVideoEffect("Kaleidoscope2EffectName", "Kaleidoscope2Effect", 0);
        result.setPreviewAsset("sprites/caledoscope_bg");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "kaleidoscope2.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uSourceRate = GLES20.glGetUniformLocation(program, "uSourceRate");
                    int uPartsCount = GLES20.glGetUniformLocation(program, "uPartsCount");
                    final PointF dstSize = (PointF) miscUniforms.get("dstSize");
                    GLES20.glUniform1f(uSourceRate, dstSize.x / dstSize.y);
                    GLES20.glUniform1f(uPartsCount, parts);
                });
        return result;
    }

    /**
     * A kaleidoscope that is not listed in any registry. Its shader receives realTime in seconds.
     */
    public static VideoEffect createKaleidoscopeEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.KaleidoscopeEffectName, "JMKaleidoscopeFilter", 0);
        result.setFilter(true);
        setupShaderEffect(result, "simple.vsh", "kaleidoscope.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uTime = GLES20.glGetUniformLocation(program, "uTime");
                    long time = (Long) miscUniforms.get("realTime");
                    GLES20.glUniform1f(uTime, time / 1000f);
                });
        return result;
    }

    /**
     * Each numbered LUT creator only chooses the lookup image through createLookupEffect.
     */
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

    /**
     * Builds a lookup-table filter from either base64 image data or an asset. Base64 takes
     * precedence when both are given.
     */
    public static VideoEffect createLUTEffect(ReadableMap params) {
        String uiName = getStringOr(params, "uiName", "LUTName");
        String eventName = getStringOr(params, "eventName", "LUTEffect");
        String imageBase64 = getStringOr(params, "imageBase64", null);
        String imageAsset = getStringOr(params, "imageAsset", "");

        ShaderVideoEffect result = new ShaderVideoEffect(uiName, eventName, 0);
        result.setFilter(true);

        // A base64 image is keyed by the event name, and an asset by the asset's own name. Two LUT
        // effects with the same asset therefore share one texture.
        String effectTexture = imageBase64 != null ? eventName + "Texture": imageAsset + "Texture";

        if (imageBase64 != null) {
            addSharedBitmapTexture(result, effectTexture, () -> {
                byte[] data = Base64.decode(imageBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap;
            });
        } else {
            addSharedTexture(result, effectTexture, imageAsset);
        }
        setupShaderEffect(result, "simple.vsh", "simpleLookup.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int sLookup = GLES20.glGetUniformLocation(program, "sLookup");
                    int outFilterTexture = (Integer) sharedData.get(effectTexture);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outFilterTexture);
                    GLES20.glUniform1i(sLookup, 2);
                });
        return result;
    }

    /**
     * A tunnel distortion whose radius defaults to 10/11, corrected for the output's aspect ratio.
     */
    public static VideoEffect createLightTunnelEffect(ReadableMap params) {
        float radius = getFloatOr(params, "radius", 10f / 11f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.LightTunnelEffectName, "CILightTunnel", 0);
        result.setPreviewAsset("sprites/preview_tunnel");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "light_tunnel.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int uSourceRate = GLES20.glGetUniformLocation(program, "uSourceRate");
                    int uRadius = GLES20.glGetUniformLocation(program, "uRadius");
                    final PointF dstSize = (PointF) miscUniforms.get("dstSize");
                    GLES20.glUniform1f(uSourceRate, dstSize.x / dstSize.y);
                    GLES20.glUniform1f(uRadius, radius);
                });
        return result;
    }

    /**
     * Combines two colour-range passes into one group. The first, a filter, maps the frame between
     * color1 and color2. The second, at order 1, uses color3 and color4 with the given line count.
     * The data keys are "color1" to "color4", while the local names run from 0.
     */
    public static VideoEffect createLinesEffect(ReadableMap params) {
        String color0 = getStringOr(params, "color1", "#011723");
        String color1 = getStringOr(params, "color2", "#63FBFF");
        String color2 = getStringOr(params, "color3", "#D249B0");
        String color3 = getStringOr(params, "color4", "#88FF79");
        float linesCount = getFloatOr(params, "linesCount", 60f);
        EffectGroup group = new EffectGroup("", "LinesEffect", 0);
        group.addEffect(createColorRangeEffect(EventParams.builder()
                .put("colorBlack", color0)
                .put("colorWhite", color1)
                .build()));
        group.addEffect(createColorRange2Effect(EventParams.builder()
                .put("colorBlack", color2)
                .put("colorWhite", color3)
                .putFloat("linesCount", linesCount)
                .build()));
        return group;
    }

    public static VideoEffect createMask2Effect() {
        // Mask creators differ only in the image, the offset and the scale passed to
        // createFaceEffect.
        return createFaceEffect("Mask2EffectName", "Mask2Effect", "mask2", new PointF(0, 0.6f), 1.8f);
    }

    public static VideoEffect createMask3Effect() {
        return createFaceEffect("Mask3EffectName", "Mask3Effect", "mask3", new PointF(-0.05f, -0.4f), 1.5f);
    }

    public static VideoEffect createMaskEffect() {
        return createFaceEffect("MaskEffectName", "MaskEffect", "snowmask", new PointF(0.2f, 0), 1.8f);
    }

    /**
     * Tiles the frame by stretching texture coordinates over columns by rows plus offsets, and
     * sends a rectangle that the shader uses as sRect. With the defaults of one row and one
     * column, the coordinates span 0..1 once.
     */
    public static VideoEffect createMirrorEffect(ReadableMap params) {
        float rows = getFloatOr(params, "rows", 1);
        float columns = getFloatOr(params, "columns", 1);
        float offsetX = getFloatOr(params, "offsetX", 0);
        float offsetY = getFloatOr(params, "offsetY", 0);
        float rectX = getFloatOr(params, "rectX", 0);
        float rectY = getFloatOr(params, "rectY", 0);
        float rectWidth = getFloatOr(params, "rectWidth", 0.5f);
        float rectHeight = getFloatOr(params, "rectHeight", 1f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.MirrorEffectName, "JMMirrorFilter", 0);
        result.setPreviewAsset("sprites/preview_mirror");
        result.setFilter(true);
        // per vertex: position x, y and texture s, t
        result.setPackedVertices(new float[]{
                -1.0f, -1.0f, offsetX, offsetY,
                -1.0f, 1.0f, offsetX, rows + offsetY,
                1.0f, -1.0f, columns + offsetX, offsetY,
                1.0f, 1.0f, columns + offsetX, rows + offsetY,
        });
        setupShaderEffect(result, "simpleST.vsh", "simpleMirrorWrap.fsh",
                (shader, program, miscUniforms, sharedData) -> {
                    int sRectLocation = GLES20.glGetUniformLocation(program, "sRect");
                    GLES20.glUniform4f(sRectLocation, rectX, rectY, rectWidth, rectHeight);
                });
        return result;
    }

    /**
     * Sends no effect-specific uniforms; the tunnel comes entirely from mirror_tunnel.fsh.
     */
    public static VideoEffect createMirrorTunnelEffect(ReadableMap params) {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.MirrorTunnelEffectName, "JMMirrorTunnelFilter", 0);
        result.setPreviewAsset("sprites/preview_dr_strange");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "mirror_tunnel.fsh",
                null);
        return result;
    }

    /**
     * Zooms the frame with the music. The zoom is computed from the first ten entries of
     * "musicFreq" on each frame.
     */
    public static VideoEffect createMusicBeatEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("MusicBeatEffectName", "MusicBeatEffect", 0);
        result.setPreviewAsset("sprites/preview_music_effect");
        result.setFilter(true);
        result.setNeedMusicAnalyzing(true);

        setupShaderEffect(result, "heartbeat.vsh", "simple.fsh", (effect, handle, shaderData, textureData) -> {
            int uZoomHandle = GLES20.glGetUniformLocation(handle, "uZoom");
            float[] musicData = (float[])shaderData.get("musicFreq");
            if (musicData != null) {
                // Weighted sum of the spectrum: bins 0 to 5 weigh 1/2 to 1/7 and bins 6 to 9 weigh
                // 1/8 each. With every bin at 0.3: 0.478 + 0.15 = 0.628, and 0.628 / 3 + 1 gives a
                // zoom of 1.209. The array must hold at least ten entries.
                float uZoom = musicData[0] / 2 + musicData[1] / 3 + musicData[2] / 4 + musicData[3] / 5 + musicData[4] / 6 + musicData[5] / 7;
                for (int i = 6; i < 10; i += 1) {
                    uZoom += musicData[i] / 8;
                }
                uZoom = uZoom / 3 + 1;
                GLES20.glUniform1f(uZoomHandle, uZoom);
            } else {
                // Without music data the zoom stays at 1.
                GLES20.glUniform1f(uZoomHandle, 1.0f);
            }
        });

        return result;
    }

    public static VideoEffect createNickname(String nick) {
        // A ratio of 0 means the render size's aspect is used, and no matrix means the label moves
        // between the four corners.
        return createNickname(nick, 0f, null);
    }

    /**
     * Scrolls separate polygons of the frame in one shared rhythm. Each part becomes its own
     * filter pass whose texture coordinates slide by offsetX and offsetY over each period. data
     * must hold "parts" and "time" in seconds; with null data the creator throws, and
     * createEffectById reports that as an InvocationTargetException.
     */
    public static VideoEffect createPartsScrollTransitionEffect(ReadableMap data) {
        final ReadableArray parts = data.getArray("parts");
        final double period = data.getDouble("time") * 1000;
        EffectGroup result = new EffectGroup("PartsScrollTransitionEffectName", "PartsScrollTransitionEffect", 0);
        for (int i = 0; i < parts.size(); i += 1) {
            ReadableMap part = parts.getMap(i);
            final ReadableArray pts = part.getArray("points");
            final float offsetX = (float)part.getDouble("offsetX");
            final float offsetY = (float)part.getDouble("offsetY");
            ShaderVideoEffect effect = new ShaderVideoEffect("", "", 0);
            effect.setFilter(true);
            // Each vertex: position x, y, then texture s, t
            final float[] vertices = new float[pts.size() * 2];
            // "points" holds flat x, y pairs in 0..1. Each pair becomes clip position and texture
            // coordinate, so eight numbers give four vertices and sixteen floats.
            for (int p = 0; p < pts.size() / 2; p += 1) {
                float pointXRaw = (float)pts.getDouble(p * 2);
                float pointYRaw = (float)pts.getDouble(p * 2 + 1);
                // Maps 0..1 to clip space -1..1. For example, 0.25 becomes -0.5, while the texture
                // coordinate keeps 0.25.
                float pointX = -1f + 2f * pointXRaw;
                float pointY = -1f + 2f * pointYRaw;
                vertices[p * 4] = pointX;
                vertices[p * 4 + 1] = pointY;
                vertices[p * 4 + 2] = pointXRaw;
                vertices[p * 4 + 3] = pointYRaw;
            }
            effect.setPackedVertices(vertices);
            setupShaderEffect(effect, "simpleST.vsh", "simpleWrap.fsh", (e, handle, shaderData, textureData) -> {
                // Time is measured from the group's start time, not this part's, so every part
                // scrolls in the same phase.
                long timeValue = (long)shaderData.get("playerTime") - result.getStartTime();
                Interpolator interpolator = Interpolator.CUSTOM;
                // Only the fraction of the current cycle matters. With a period of 2000 ms and
                // 4500 ms elapsed, cycles is 2.25 and the eased input is 0.25.
                double cycles = timeValue / period;
                float timeProgress = interpolator.interpolate(0, 1, (float)(cycles - Math.floor(cycles)));
                // A new array is built from the unchanged base vertices on each frame, so the
                // offsets never add up over frames.
                final float[] packedVertices = new float[vertices.length];
                for (int v = 0; v < vertices.length / 4; v += 1) {
                    packedVertices[v * 4] = vertices[v * 4];
                    packedVertices[v * 4 + 1] = vertices[v * 4 + 1];
                    packedVertices[v * 4 + 2] = vertices[v * 4 + 2] + offsetX * timeProgress;
                    packedVertices[v * 4 + 3] = vertices[v * 4 + 3] + offsetY * timeProgress;
                }
                e.setPackedVertices(packedVertices);
            });
            result.addEffect(effect);
        }
        return result;
    }

    /**
     * Pixelates the frame in blocks of the given size, 0.025 by default, corrected for the
     * output's aspect ratio.
     */
    public static VideoEffect createPixelEffect(ReadableMap data) {
        final float pixelSize = getFloatOr(data, "pixelSize", 0.025f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.PixelEffectName, "CIPixellate", 0);
        result.setPreviewAsset("sprites/preview_pixel");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "pixel.fsh", (effect, handle, shaderData, textureData) -> {
            int rateHandle = GLES20.glGetUniformLocation(handle, "uSourceRate");
            int sizeHandle = GLES20.glGetUniformLocation(handle, "uPixelSize");
            PointF dstSize = (PointF)shaderData.get("dstSize");
            GLES20.glUniform1f(rateHandle, dstSize.x / dstSize.y);
            GLES20.glUniform1f(sizeHandle, pixelSize);
        });

        return result;
    }

    public static VideoEffect createPulseEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 1f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.PulseEffectName, "JMPulseFilter", 0);
        result.setPreviewAsset("sprites/preview_pulse");
        result.setFilter(true);
        setupShaderEffect(result, "simple.vsh", "pulse.fsh", (effect, handle, shaderData, textureData) -> {
            int timeHandle = GLES20.glGetUniformLocation(handle, "uTime");
            // uTime is the fractional part of realTime in periods. With a period of 1 s, 2750 ms
            // gives 0.75; with 0.5 s it gives 0.5.
            double timeValue = ((long)shaderData.get("realTime")) / period / 1000.0f;
            GLES20.glUniform1f(timeHandle, (float)(timeValue - Math.floor(timeValue)));
        });

        return result;
    }

    /**
     * Same sweep as createHorizontalTransitionEffect, but driven by realTime instead of "time".
     */
    public static VideoEffect createRealTimeHorizontalTransitionEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 0.33f) * 1000.0f;
        ShaderVideoEffect result = new ShaderVideoEffect("RealTimeHorizontalTransitionEffectName", "RealTimeHorizontalTransitionEffect", 0);
        result.setPreviewAsset("sprites/horizontal_transition_preview");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "horizontal_transition.fsh", (effect, handle, shaderData, textureData) -> {
            int progressHandle = GLES20.glGetUniformLocation(handle, "uTransitionProgress");
            long timeValue = (long)shaderData.get("realTime");
            GLES20.glUniform1f(progressHandle, (timeValue % period) / period);
        });
        return result;
    }

    /**
     * Vertical sweep driven by realTime. Progress is (realTime mod period) / period with the
     * period in ms.
     */
    public static VideoEffect createRealTimeVerticalTransitionEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 0.33f) * 1000.0f;
        ShaderVideoEffect result = new ShaderVideoEffect("RealTimeVerticalTransitionEffectName", "RealTimeVerticalTransitionEffect", 0);
        result.setPreviewAsset("sprites/vertical_transition_preview");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "vertical_transition.fsh", (effect, handle, shaderData, textureData) -> {
            int progressHandle = GLES20.glGetUniformLocation(handle, "uTransitionProgress");
            long timeValue = (long)shaderData.get("realTime");
            GLES20.glUniform1f(progressHandle, (timeValue % period) / period);
        });
        return result;
    }

    /**
     * A pass-through filter that draws the video frame with the plain shaders. It is not listed in
     * any registry.
     */
    public static VideoEffect createRenderEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 0);
        result.setFilter(true);
        setupShaderEffect(result, "simple.vsh", "simple.fsh", null);
        return result;
    }

    /**
     * Like createRenderEffect, but its sampler reads texture unit 0 instead of the frame unit
     * chosen by framePos.
     */
    public static VideoEffect createRenderTextureEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 0);
        result.setFilter(true);
        setupShaderEffect(result, "simple.vsh", "simpleTexture.fsh", (effect, handle, shaderData, textureData) -> {
            int textureHandle = GLES20.glGetUniformLocation(handle, "sTexture");
            GLES20.glUniform1i(textureHandle, 0);
        });
        return result;
    }

    /**
     * A fish-eye distortion whose power defaults to 2, corrected for the output's aspect ratio.
     */
    public static VideoEffect createSmileEffect(ReadableMap data) {
        final float pow = getFloatOr(data, "pow", 2);
        ShaderVideoEffect result = new ShaderVideoEffect("SmileEffectName", "SmileEffect", 0);
        result.setPreviewAsset("sprites/smile_bg");
        result.setFilter(true);
        setupShaderEffect(result, "simpleST.vsh", "fish_eye.fsh", (effect, handle, shaderData, textureData) -> {
            int rateHandle = GLES20.glGetUniformLocation(handle, "uSourceRate");
            int powHandle = GLES20.glGetUniformLocation(handle, "uPow");
            PointF dstSize = (PointF)shaderData.get("dstSize");
            GLES20.glUniform1f(rateHandle, dstSize.x / dstSize.y);
            GLES20.glUniform1f(powHandle, pow);
        });

        return result;
    }

    /**
     * Smile-touch variants differ only in the emoji image passed to createDefaultEffect.
     */
    public static VideoEffect createSmileTouch10Effect() {
        return createDefaultEffect("SmileTouch10EffectName", "SmileTouch10Effect", "emoji_fire");
    }

    public static VideoEffect createSmileTouch11Effect() {
        return createDefaultEffect("SmileTouch11EffectName", "SmileTouch11Effect", "emoji_100");
    }

    public static VideoEffect createSmileTouch12Effect() {
        return createDefaultEffect("SmileTouch12EffectName", "SmileTouch12Effect", "emoji_cry_smile");
    }

    public static VideoEffect createSmileTouch13Effect() {
        return createDefaultEffect("SmileTouch13EffectName", "SmileTouch13Effect", "emoji_alien");
    }

    public static VideoEffect createSmileTouch14Effect() {
        return createDefaultEffect("SmileTouch14EffectName", "SmileTouch14Effect", "emoji_ghost");
    }

    public static VideoEffect createSmileTouch15Effect() {
        return createDefaultEffect("SmileTouch15EffectName", "SmileTouch15Effect", "emoji_heart_blue");
    }

    public static VideoEffect createSmileTouch16Effect() {
        return createDefaultEffect("SmileTouch16EffectName", "SmileTouch16Effect", "emoji_heart_green");
    }

    public static VideoEffect createSmileTouch17Effect() {
        return createDefaultEffect("SmileTouch17EffectName", "SmileTouch17Effect", "emoji_heart_yellow");
    }

    public static VideoEffect createSmileTouch18Effect() {
        return createDefaultEffect("SmileTouch18EffectName", "SmileTouch18Effect", "emoji_kiss");
    }

    public static VideoEffect createSmileTouch1Effect() {
        return createDefaultEffect("SmileTouch1EffectName", "SmileTouch1Effect", "emoji_santa");
    }

    public static VideoEffect createSmileTouch2Effect() {
        return createDefaultEffect("SmileTouch2EffectName", "SmileTouch2Effect", "emoji_sunglasses_face");
    }

    public static VideoEffect createSmileTouch3Effect() {
        return createDefaultEffect("SmileTouch3EffectName", "SmileTouch3Effect", "emoji_open_mouth");
    }

    public static VideoEffect createSmileTouch4Effect() {
        return createDefaultEffect("SmileTouch4EffectName", "SmileTouch4Effect", "emoji_monkey");
    }

    public static VideoEffect createSmileTouch5Effect() {
        return createDefaultEffect("SmileTouch5EffectName", "SmileTouch5Effect", "emoji_heart_eyes");
    }

    public static VideoEffect createSmileTouch6Effect() {
        return createDefaultEffect("SmileTouch6EffectName", "SmileTouch6Effect", "emoji_heart_red");
    }

    public static VideoEffect createSmileTouch7Effect() {
        return createDefaultEffect("SmileTouch7EffectName", "SmileTouch7Effect", "emoji_cry");
    }

    public static VideoEffect createSmileTouch8Effect() {
        return createDefaultEffect("SmileTouch8EffectName", "SmileTouch8Effect", "emoji_clap");
    }

    public static VideoEffect createSmileTouch9Effect() {
        return createDefaultEffect("SmileTouch9EffectName", "SmileTouch9Effect", "emoji_party");
    }

    /**
     * Combines four layers in this order: a gradient background, sparkles, the face cut-out, and
     * falling snow.
     */
    public static VideoEffect createSnowBackgroundEffect() {
        EffectGroup result = new EffectGroup("SnowBackgroundEffectName", "SnowBackgroundEffect", 0);
        result.addEffect(createGradientEffect());
        result.addEffect(createShineEffect());
        result.addEffect(createFaceOnlyEffect());
        result.addEffect(createSnowflakeEffect());
        return result;
    }

    /**
     * Emits ten sprites per second at the touch position. The sprites rise with a slight sideways
     * drift and fade at an alphaSpeed of -1. Drawing is done by setupTimeBlendEffect.
     */
    public static VideoEffect createSnowTouchEffect() {
        SpriteLayer result = new SpriteLayer("SnowTouchEffectName", "SnowTouchEffect", 2);
        result.setPreviewAsset("sprites/pic_shine_particle");
        addSharedTexture(result, "ShineParticleTexture", "shine_particle");
        setupTimeBlendEffect(result, "ShineParticleTexture");
        addTimedSpawner(result, 10, (layer, shaderData, pos, prevTime, curTime) -> {
            // curTime is the exact spawn moment computed by addTimedSpawner, not the frame's time.
            SpriteState sprite = new SpriteState();
            sprite.startTime = curTime;
            sprite.position = new PointF(pos.x, pos.y);
            sprite.velocity = new PointF(randomFloat(-0.05f, 0.05f), randomFloat(0.2f, 0.5f));
            float spriteScale = randomFloat(0.1f, 0.2f);
            sprite.scale = new PointF(spriteScale, spriteScale);
            sprite.alpha = 1.0f;
            sprite.alphaSpeed = -1.0f;
            synchronized (layer.getLock()) {
                layer.addSprite(sprite);
            }
        });
        return result;
    }

    /**
     * Snow that falls 13 flakes per second from the top. Any flake whose current position lies
     * inside the detected face bounds restarts with a fast fade-out, so flakes disappear where
     * they meet the face.
     */
    public static VideoEffect createSnowflakesEffect() {
        SpriteLayer result = new SpriteLayer("SnowflakesEffectName", "SnowflakesEffect", 2);
        result.setNeedSimpleFaceTracking(true);
        addSharedTexture(result, "SnowflakeEffect1Texture", "snowflake_2");
        setupSTMatrixEffect(result, "simple.vsh", "simpleBlend.fsh", (effect, handle, shaderData, textureData) -> {
            int mvpMatrixHandle = GLES20.glGetUniformLocation(handle, "uMVPMatrix");
            int textureHandle = GLES20.glGetUniformLocation(handle, "sTexture");
            int texture1 = (Integer)textureData.get("SnowflakeEffect1Texture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
            GLES20.glUniform1i(textureHandle, 2);
            int colorHandle = GLES20.glGetUniformLocation(handle, "sColor");

            long previousTime = (long)shaderData.get("previousRealTime");
            long currentTime = (long)shaderData.get("realTime");
            float[] mvpTemp = (float[])shaderData.get("mvpMatrixTemp");
            PointF srcSize = (PointF)shaderData.get("srcSize");
            PointF spriteSize = (PointF)textureData.get("SnowflakeEffect1TextureSize");
            RectF effectRect = (RectF)shaderData.get("faceBounds");

            SpriteLayer sprites = ((SpriteLayer)effect);
            ArrayList<SpriteState> spriteStates = sprites.getSprites();
            int i = 0;
            while (i < spriteStates.size()) {
                SpriteState sprite = spriteStates.get(i);
                // Without a face in this frame the bounds are null, and flakes fall undisturbed.
                if (effectRect != null) {
                    PointF pos = sprite.positionAt(currentTime);
                    // The test uses a copy of the face rectangle, so the rectangle in the frame
                    // map is not altered.
                    RectF intersectionRectF = new RectF(effectRect);
                    if (intersectionRectF.contains(pos.x, pos.y)) {
                        sprite.update(currentTime);
                        sprite.alphaSpeed = -5.0f;
                    }
                }

                sprite.draw(
                        mvpMatrixHandle,
                        mvpTemp,
                        colorHandle,
                        srcSize,
                        spriteSize,
                        currentTime
                );
                if (!sprite.isVisible()) {
                    // Removing with i-- followed by i += 1 leaves i unchanged, so the next sprite,
                    // which slid into this slot, is visited next.
                    spriteStates.remove(i--);
                }
                i += 1;
            }

            sprites.applyPanning(shaderData, new PointF(), previousTime, currentTime);
        });
        addTimedSpawner(result, 13, (layer, shaderData, pos, prevTime, curTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.startTime = curTime;
            sprite.position = new PointF(randomFloat(-1, 1), 1);
            // randomFloat(-0.66, -1) yields a value between -1 and -0.66, so every flake falls. It
            // also drifts up to 0.42 to the left.
            sprite.velocity = new PointF(randomFloat(-0.42f, 0.0f), randomFloat(-0.66f, -1));
            float spriteScale = randomFloat(0.05f, 0.20f);
            sprite.scale = new PointF(spriteScale, spriteScale);
            sprite.position.y += spriteScale;
            sprite.alpha = 1.0f;
            sprite.alphaSpeed = 0.0f;
            sprite.rotation = randomFloat(0.0f, 360.0f);
            sprite.rotationSpeed = randomFloat(-120.0f, 120.0f);
            layer.addSprite(sprite);
        });
        return result;
    }

    /**
     * Turns and zooms the frame in a loop over each period. The quad spans ±3 in clip space with
     * texture coordinates 0..3, so the wrap shader fills the corners revealed by rotation. data
     * must hold "time" in seconds, "scale" and "rotation"; null data throws.
     */
    public static VideoEffect createSpinTransitionEffect(ReadableMap data) {
        final long period = (long)(data.getDouble("time") * 1000);
        final float scale = (float)data.getDouble("scale");
        final float rotation = (float)data.getDouble("rotation");
        ShaderVideoEffect result = new ShaderVideoEffect("SpinTransitionEffectName", "SpinTransitionEffect", 0);
        result.setFilter(true);
        float offset = 3.0f;
        float[] vertices = {
                -offset, -offset, 0f, 0f,
                -offset, offset, 0f, offset,
                offset, -offset, offset, 0f,
                offset, offset, offset, offset
        };
        result.setPackedVertices(vertices);
        setupShaderEffect(result, "simpleST.vsh", "simpleWrap.fsh", (effect, handle, shaderData, textureData) -> {
            // Time is measured from this effect's start time.
            long timeValue = (long)shaderData.get("playerTime") - effect.getStartTime();
            double cycles = timeValue / (double)period;
            float timeProgress = (float)(cycles - Math.floor(cycles));
            Interpolator interpolator = Interpolator.BACK_IN_OUT;
            float progress = interpolator.interpolate(0, 1, timeProgress);
            // progressBack is a triangle wave before easing. Raw progress 0.25 gives 0.5, 0.5
            // gives 1, and 0.75 gives 0.5 again, so the zoom peaks mid-cycle.
            float progressBack = interpolator.interpolate(0, 1, 1 - Math.abs(1 - timeProgress * 2));
            Log.d("TESTEST", "progress = " + progress + "; progressBack = " + progressBack + "; timeValue = " + timeValue + "; timeProgress = " + timeProgress);
            PointF srcSize = (PointF)shaderData.get("srcSize");
            float[] mvpTemp = (float[])shaderData.get("mvpMatrixTemp");
            // The outer scale by (srcSize.y, srcSize.x) and the inner scale by zoom over the same
            // pair cancel except for the zoom. In between, the rotation acts on coordinates
            // proportional to the frame's pixels, so the image turns without shearing.
            Matrix.scaleM(mvpTemp, 0, srcSize.y, srcSize.x, 1.0f);
            Matrix.rotateM(mvpTemp, 0, rotation * progress, 0, 0, 1);
            float zoom = 1 + scale * progressBack;
            Matrix.scaleM(mvpTemp, 0, zoom / srcSize.y, zoom / srcSize.x, 1.0f);
        });
        return result;
    }

    /**
     * Draws four bands of the frame, each at its own screen position and narrower toward the
     * right. The first, third and fourth map position to texture coordinate one to one, while the
     * second samples 0.05 higher in t. Areas outside the bands are not drawn by this group.
     */
    public static VideoEffect createSplitEffect() {
        EffectGroup result = new EffectGroup("SplitEffectName", "SplitEffect", 0);

        ShaderVideoEffect effect1 = new ShaderVideoEffect("", "", 0);

        effect1.setFilter(true);
        float[] vertices = {
                -1f, -0.5f,        0f, 0.25f,
                -1f, 0.5f,         0f, 0.75f,
                0f, -0.5f,         0.5f, 0.25f,
                0f, 0.5f,          0.5f, 0.75f
        };
        effect1.setPackedVertices(vertices);
        setupShaderEffect(effect1, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect1);

        ShaderVideoEffect effect2 = new ShaderVideoEffect("", "", 0);
        effect2.setFilter(true);
        vertices = new float[] {
                0f, -0.25f,        0.5f, 0.425f,
                0f, 0.25f,         0.5f, 0.675f,
                0.5f, -0.25f,      0.75f, 0.425f,
                0.5f, 0.25f,       0.75f, 0.675f
        };
        effect2.setPackedVertices(vertices);
        setupShaderEffect(effect2, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect2);

        ShaderVideoEffect effect3 = new ShaderVideoEffect("", "", 0);
        effect3.setFilter(true);
        vertices = new float[] {
                0.5f, -0.125f,        0.75f, 0.4375f,
                0.5f, 0.125f,         0.75f, 0.5625f,
                0.75f, -0.125f,       0.875f, 0.4375f,
                0.75f, 0.125f,        0.875f, 0.5625f
        };
        effect3.setPackedVertices(vertices);
        setupShaderEffect(effect3, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect3);

        ShaderVideoEffect effect4 = new ShaderVideoEffect("", "", 0);
        effect4.setFilter(true);
        vertices = new float[] {
                0.75f, -0.125f,        0.875f, 0.4875f,
                0.75f, 0.125f,         0.875f, 0.6125f,
                1f, -0.125f,           1f, 0.4875f,
                1f, 0.125f,            1f, 0.6125f
        };
        effect4.setPackedVertices(vertices);
        setupShaderEffect(effect4, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect4);

        return result;
    }

    /**
     * Repeats the frame columns by rows times through texture coordinates past 1 and the wrap
     * shader. With the defaults, 2 by 2 gives four copies. The offsets shift which part of the
     * frame starts each tile.
     */
    public static VideoEffect createSplitScreenEffect(ReadableMap data) {
        final float rows = getFloatOr(data, "rows", 2);
        final float cols = getFloatOr(data, "columns", 2);
        final float offsetX = getFloatOr(data, "offsetX", 0);
        final float offsetY = getFloatOr(data, "offsetY", 0);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.SplitScreenEffectName, "JMSplitScreenFilter", 0);
        result.setPreviewAsset("sprites/preview_splits_screen");
        result.setFilter(true);
        float[] vertices = new float[] {
            -1f, -1f,              offsetX, offsetY,
            -1f, 1f,               offsetX, rows + offsetY,
            1f, -1f,               cols + offsetX, offsetY,
            1f, 1f,                cols + offsetX, rows + offsetY
        };
        result.setPackedVertices(vertices);
        setupShaderEffect(result, "simpleST.vsh", "simpleWrap.fsh", null);
        return result;
    }

    /**
     * Flips between the normal and inverted frame. The easing value is compared with
     * invertThreshold on each frame, and the period is passed in ms, so the default of 0.25 s
     * becomes 250.
     */
    public static VideoEffect createStrobeEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 0.25f);
        final float invertThreshold = getFloatOr(data, "invertThreshold", 0.5f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.StrobeEffectName, "CIColorInvert", 0);
        result.setPreviewAsset("sprites/preview_strobe");
        result.setFilter(true);
        result.setInterpolator(new PingPongEasing(Interpolator.INVERSE_LERP, period * 1000, true));
        setupShaderEffect(result, "simple.vsh", "strobe.fsh", (effect, handle, shaderData, textureData) -> {
            int invertHandle = GLES20.glGetUniformLocation(handle, "uUseInvert");
            long timeValue = (long)shaderData.get("playerTime");
            float invert = effect.getInterpolator().interpolate(0, -1, timeValue);
            GLES20.glUniform1i(invertHandle, invert > invertThreshold ? 1 : 0);
        });
        return result;
    }

    /**
     * Maps the frame's colours through the "thermal_filter" image, bound to texture unit 2 as
     * uThermalMap.
     */
    public static VideoEffect createThermalEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.ThermalEffectName, "CIThermal", 0);
        result.setPreviewAsset("sprites/preview_thermal");
        result.setFilter(true);
        addSharedTexture(result, "ThermalTexture", "thermal_filter");
        setupShaderEffect(result, "simple.vsh", "thermal.fsh", (effect, handle, shaderData, textureData) -> {
            int thermalHandle = GLES20.glGetUniformLocation(handle, "uThermalMap");
            int thermalTexture = (Integer)textureData.get("ThermalTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thermalTexture);
            GLES20.glUniform1i(thermalHandle, 2);
        });

        return result;
    }

    /**
     * Touch variants differ only in the particle image passed to createPicEffect.
     */
    public static VideoEffect createTouch1Effect() {
        return createPicEffect("Touch1EffectName", "Touch1Effect", "touch_particle_1");
    }

    public static VideoEffect createTouch2Effect() {
        return createPicEffect("Touch2EffectName", "Touch2Effect", "touch_particle_2");
    }

    /**
     * Produced by floatSource, intSource and pointSource and evaluated with the effect and the
     * current frame values. Random and anchored sources therefore give a new value at each call.
     */
    interface ValueGetter<T> {
        T evaluate(ShaderVideoEffect effect, Map<String, Object> values);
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

    /**
     * Vertical counterpart of createHorizontalTransitionEffect, driven by the frame value "time".
     */
    public static VideoEffect createVerticalTransitionEffect(ReadableMap data) {
        float period = getFloatOr(data, "period", 0.33f) * 1000;
        ShaderVideoEffect effect = new ShaderVideoEffect(
                "Vertical Transition",
                "VerticalTransition",
                0);
        effect.setPreviewAsset("sprites/vertical_transition_preview");
        effect.setFilter(true);
        setupShaderEffect(effect, "simpleST.vsh", "vertical_transition.fsh", (ShaderVideoEffect shaderVideoEffect, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int transitionProgress = GLES20.glGetUniformLocation(program, "uTransitionProgress");
            long time = (Long) values.get("time");
            GLES20.glUniform1f(transitionProgress, time % period / period);
        });
        return effect;
    }

    /**
     * Sends no effect-specific uniforms; the inversion comes entirely from wb_inverse.fsh.
     */
    public static VideoEffect createWBInverseEffect(ReadableMap data) {
        ShaderVideoEffect effect = new ShaderVideoEffect(
                EffectNames.EffectKey.WBInverseEffectName, "JMWBInverseFilter",
                0);
        effect.setPreviewAsset("sprites/preview_wbinverse");
        effect.setFilter(true);
        setupShaderEffect(effect, "simpleST.vsh", "wb_inverse.fsh", null);
        return effect;
    }

    public static VideoEffect createWatermark() {
        // A ratio of 0 means the render size's aspect is used, and no matrix means the watermark
        // moves between the corners.
        return createWatermark(0, null);
    }


    /**
     * Converts the frame to black and white with wb.fsh. It is registered as
     * "BlackAndWhiteEffect".
     */
    public static VideoEffect createWhiteAndBlackEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect(
                EffectNames.EffectKey.BlackAndWhiteEffectName, "JMBlackAndWhiteFilter",
                0);
        effect.setFilter(true);
        setupShaderEffect(effect, "simple.vsh", "wb.fsh", null);
        return effect;
    }

    private static void setupShaderEffect(ShaderVideoEffect effect, String vertexShader, String fragmentShader, ShaderSetup setup) {
        // A program pass that draws on every frame, with no condition.
        addProgramPass(effect, vertexShader, fragmentShader, null, setup);
    }

    /**
     * A lighter variant of addProgramPass for passes that draw sprites themselves. It publishes
     * both Temp matrices, uploads only uSTMatrix, and enables the vertex attributes around the
     * setup. It sets neither uMVPMatrix nor sTexture and draws no quad, so the setup does the
     * drawing, for example through SpriteState.draw with the uMVPMatrix location.
     */
    private static void setupSTMatrixEffect(ShaderVideoEffect effect, String vertexShader, String fragmentShader, ShaderSetup setup) {
        effect.addRenderCallback(createShaderDrawer(vertexShader, fragmentShader, (ShaderVideoEffect shaderEffect, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int stMatrixUniform = GLES20.glGetUniformLocation(program, "uSTMatrix");
            float[] globalMVPMatrix = (float[]) values.get("mvpMatrix");
            float[] globalSTMatrix = (float[]) values.get("stMatrix");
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
            // Uploaded before the setup runs. Unlike addProgramPass, later edits to stMatrixTemp
            // are not sent for this pass.
            GLES20.glUniformMatrix4fv(stMatrixUniform, 1, false, stMatrix, 0);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            shaderEffect.enableVertexAttribs(position, textureCoord);
            if (setup != null) {
                setup.apply(shaderEffect, program, values, shared);
            }
            shaderEffect.disableVertexAttribs(position, textureCoord);
        }));
    }

    /**
     * Attaches one shared texture from data.data. Base64 image data takes precedence over an asset
     * name, and base64 is decoded again each time the texture has to be created.
     */
    private static void setupBase64ImageEffect(ReadableMap data, ShaderVideoEffect effect, String name) {
        ReadableMap params = data.getMap("data");
        String base64 = params.hasKey("imageBase64") ? params.getString("imageBase64") : null;
        String asset = params.hasKey("imageAsset") ? params.getString("imageAsset") : null;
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

    /**
     * Draws every sprite of the layer against realTime. It picks the grid cell for sprites that
     * use a sheet, removes sprites that report themselves invisible, and pans the layer after the
     * loop. The sprite list is walked under the layer's lock.
     */
    private static void setupBlendSizeEffect(SpriteLayer filter, String name) {
        String sizeName = name + "Size";
        setupSTMatrixEffect(filter, "simple.vsh", "simpleBlend.fsh", (ShaderVideoEffect layer, int program, Map<String, Object> values, Map<String, Object> shared) -> {
            int mvpMatrixUniform = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureUniform = GLES20.glGetUniformLocation(program, "sTexture");
            int texture2D = (Integer) shared.get(name);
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
            synchronized (spriteFilter.getLock()) {
                ArrayList<SpriteState> sprites = spriteFilter.getSprites();
                int position = GLES20.glGetAttribLocation(program, "aPosition");
                int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
                for (int i = 0; i < sprites.size(); ++i) {
                    SpriteState sprite = sprites.get(i);
                    // Only multi-cell sprites change the texture coordinates, and the attributes
                    // are enabled again after the change. Single images keep the layer's current
                    // coordinates.
                    if (sprite.rows * sprite.columns > 1) {
                        int frame = sprite.frameAt(time);
                        layer.setGridTexCoords(frame, sprite.rows, sprite.columns);
                        layer.enableVertexAttribs(position, textureCoord);
                    }
                    sprite.draw(mvpMatrixUniform, mvpMatrix, colorUniform, srcSize, blendSize, time);
                    if (!sprite.isVisible()) {
                        sprites.remove(i);
                        --i;
                    }
                }
            }
            spriteFilter.applyPanning(values, new PointF(), previousTime, time);
        });
    }

    // Calls the spawner once for every spawn moment between startTime and endTime, spawnRate times per second.
    private static void addTimedSpawner(SpriteLayer filter, int spawnRate, SpriteLayer.SpriteUpdater spawner) {
        filter.addUpdater((layer, values, touchPos, startTime, endTime) -> {
            double time = startTime;
            // Both spawnTime and nextSpawn are milliseconds times spawnRate, so spawn moments are
            // whole multiples of 1000 / spawnRate ms. At rate 10, a call from 1050 to 1320 ms
            // gives spawnTime 13200 and a first nextSpawn of 11000. The spawner then runs at 1100,
            // 1200 and 1300 ms.
            long spawnTime = (long) spawnRate * endTime;
            // ceil picks the first spawn moment at or after startTime. Moments are therefore fixed
            // on the clock and not tied to frame boundaries. A rate of 0 never spawns, because
            // both values start at 0.
            double nextSpawn = Math.ceil(startTime * (long) spawnRate / 1000.0) * 1000;
            // The strict comparison leaves a moment exactly at endTime to a call whose range
            // starts at or before it.
            while (nextSpawn < spawnTime) {
                double spawnDelay = nextSpawn / spawnRate;
                // The spawner receives the previous moment, or the frame's start for the first
                // spawn, and this spawn's own moment.
                spawner.update(layer, values, touchPos, (long) time, (long) spawnDelay);
                nextSpawn += 1000;
                time = spawnDelay;
            }
        });
    }

    /**
     * The sprite-sheet counterpart of setupBase64ImageEffect. It reads the same image fields plus
     * imageRows and imageColumns from data.data.
     */
    private static void setupImageGridEffect(ReadableMap data, ShaderVideoEffect effect, String name) {
        ReadableMap params = data.getMap("data");
        String base64 = params.hasKey("imageBase64") ? params.getString("imageBase64") : null;
        String asset = params.hasKey("imageAsset") ? params.getString("imageAsset") : null;
        int imageRows = params.hasKey("imageRows") ? params.getInt("imageRows") : 1;
        int imageColumns = params.hasKey("imageColumns") ? params.getInt("imageColumns") : 1;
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

    /**
     * Shares an asset sprite sheet the same way addSharedTexture shares single images. It also
     * stores the row and column counts, and its Size entry holds one cell's size: a 1024 by 768
     * sheet with 4 columns and 3 rows stores 256 by 256.
     */
    private static void addAssetTextureGrid(ShaderVideoEffect effect, String name, String asset, int imageRows, int imageColumns) {
        String sizeName = name + "Size";
        String countName = name + "RefCount";
        String rowName = name + "RowCount";
        String columnName = name + "ColumnCount";
        ShaderVideoEffect.TextureCallback textureLoader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            if (!shared.containsKey(name)) {
                BaseEffect.SpriteTexture texture = layer.loadSprite(asset);
                shared.put(name, texture.id);
                shared.put(sizeName, new PointF(texture.size.x / imageColumns, texture.size.y / imageRows));
                shared.put(countName, 1);
                shared.put(rowName, imageRows);
                shared.put(columnName, imageColumns);
            } else {
                // Later loads only raise the count. The rows and columns of the first loader stay
                // in effect even if a later caller passes different ones.
                shared.put(countName, (Integer) shared.get(countName) + 1);
            }
        };
        ShaderVideoEffect.TextureCallback textureUnloader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            if (!shared.containsKey(countName)) {
                return;
            }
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
            // A reload replaces only the id, and the cell size and counts stored at the first load
            // are kept.
            if (!GLES20.glIsTexture((Integer) shared.get(name))) {
                BaseEffect.SpriteTexture texture = layer.loadSprite(asset);
                shared.put(name, texture.id);
            }
        });
    }

    /**
     * The bitmap counterpart of addAssetTextureGrid. The callable is called again whenever the
     * texture has to be rebuilt.
     */
    private static void addBitmapTextureGrid(ShaderVideoEffect effect, String name, Callable<Bitmap> callback, int imageRows, int imageColumns) {
        String sizeName = name + "Size";
        String countName = name + "RefCount";
        String rowName = name + "RowCount";
        String columnName = name + "ColumnCount";
        ShaderVideoEffect.TextureCallback textureLoader = (ShaderVideoEffect layer, Map<String, Object> shared) -> {
            if (!shared.containsKey(name)) {
                BaseEffect.SpriteTexture texture = layer.createSprite(callback);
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
                BaseEffect.SpriteTexture texture = layer.createSprite(callback);
                shared.put(name, texture.id);
            }
        });
    }

    /**
     * Draws every sprite of the layer against the frame value "time". It picks the grid cell for
     * sheet sprites and walks the list under the layer's lock. Unlike the realTime passes, it
     * neither removes invisible sprites nor calls applyPanning.
     */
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
                        layer.setGridTexCoordsWithOffset(frame, sprite.rows, sprite.columns, 1f / blendSize.x / sprite.columns);
                        layer.enableVertexAttribs(position, textureCoord);
                    }
                    sprite.draw(mvpMatrixUniform, mvpMatrix, colorUniform, srcSize, blendSize, time);
                }
            }
        });
    }

    /**
     * Copies a JSON array into a bridge array element by element, recursing into nested objects
     * and arrays. Any value that is not an object, array, Integer, Double or Boolean is cast to
     * String. Long numbers or JSON nulls would therefore not fit.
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
     * Copies a JSON object into a bridge map with the same type rules as toWritableArray. Keys are
     * visited in the order JSONObject.keys returns them.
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

    /**
     * Creates a SpriteLayer and its spawner from an entry. Flags and getters are read once, here,
     * while the spawner evaluates every getter for each new sprite. Random forms therefore give
     * each sprite its own values. "spawnCount" is required and is the number of sprites per
     * second.
     */
    private static SpriteLayer createSpawningLayer(String type, String name, int order, ReadableMap effectData) {
        SpriteLayer filter = new SpriteLayer(type, name, order);
        filter.setFilter(effectData.hasKey("isFilter") ? effectData.getBoolean("isFilter") : false);
        filter.setNeedSimpleFaceTracking(effectData.hasKey("needSimpleFaceTracking") ? effectData.getBoolean("needSimpleFaceTracking") : false);
        filter.setNeedFaceTracking(effectData.hasKey("needFaceTracking") ? effectData.getBoolean("needFaceTracking") : false);
        filter.setNeedMusicAnalyzing(effectData.hasKey("needMusicAnalyzing") ? effectData.getBoolean("needMusicAnalyzing") : false);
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
        addTimedSpawner(filter, spawnCount, (layer, values, touchPos, startTime, endTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.frame = spriteIndex.evaluate(layer, values);
            sprite.frameRate = spriteIndexSpeed.evaluate(layer, values);
            sprite.rows = imageRows;
            sprite.columns = imageColumns;
            sprite.looping = isAnimationCycled;
            // The sprite starts at its exact spawn moment, so sprites within one frame are
            // staggered.
            sprite.startTime = endTime;
            sprite.duration = lifeTime.evaluate(layer, values);
            sprite.position = startPos.evaluate(layer, values);
            sprite.scale = startSize.evaluate(layer, values);
            sprite.rotation = startRotation.evaluate(layer, values);
            sprite.alpha = startAlpha.evaluate(layer, values);
            sprite.velocity = speed.evaluate(layer, values);
            sprite.scaleVelocity = sizeChange.evaluate(layer, values);
            sprite.rotationSpeed = rotationSpeed.evaluate(layer, values);
            sprite.alphaSpeed = alphaChange.evaluate(layer, values);
            // Adding holds the layer's lock, the lock the drawing passes hold while walking the
            // sprite list.
            synchronized (layer.getLock()) {
                layer.addSprite(sprite);
            }
        });
        return filter;
    }

    /**
     * Builds hearts that rise from an arc along the lower edge of the detected face, 13 per
     * second. Each heart grows as it rises, fades in at about 2.22 per time unit, and once fully
     * opaque restarts with an equal fade-out. The spawner reads "faceBounds" without a null check,
     * so it needs face bounds in every frame it runs.
     */
    private static VideoEffect createHeartEffect(String type, String name, String assetName) {
        SpriteLayer filter = new SpriteLayer(type, name, 2);
        filter.setNeedSimpleFaceTracking(true);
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
            // Panning runs only when face bounds are present in this frame.
            if (values.containsKey("faceBounds")) {
                spriteFilter.applyPanning(values, new PointF(), previousTime, time);
            }
        });
        addTimedSpawner(filter, 13, (layer, values, touchPos, startTime, endTime) -> {
            RectF faceBounds = (RectF) values.get("faceBounds");
            faceBounds = new RectF(faceBounds);
            float x = randomFloat(faceBounds.left, faceBounds.right);
            // x0 runs from -1 at the face's left edge to 1 at its right edge. y follows a
            // parabola: bottom at the centre, bottom − height/3 at both edges. With left 0, width
            // 0.6, bottom 0.2, height 0.9 and x 0.45: x0 = 0.5 and y = 0.2 − 0.3 × 0.25 = 0.125.
            float x0 = (2 * x - 2 * faceBounds.left - faceBounds.width()) / faceBounds.width();
            float y = faceBounds.bottom - faceBounds.height() / 3 * x0 * x0;
            SpriteState sprite = new SpriteState();
            sprite.startTime = endTime;
            sprite.position = new PointF(x, y);
            // Speed and size are scaled by the face width, so hearts on a larger face move faster
            // and appear bigger.
            sprite.velocity = new PointF(randomFloat(-0.06944445f, 0.06944445f) * faceBounds.width() / 1.5f, randomFloat(0.1388889f, 0.2777778f) * faceBounds.width() / 1.5f);
            float scale = randomFloat(0.05f, 0.1f) * faceBounds.width();
            sprite.scale = new PointF(scale, scale);
            sprite.scaleVelocity = new PointF(scale * 1.5f, scale * 1.5f);
            sprite.alpha = 0f;
            sprite.alphaSpeed = 2.2222223f;
            // Rotation lies between 45 and 135 degrees.
            sprite.rotation = randomFloat(-45f, 45f) + 90f;
            layer.addSprite(sprite);
        });
        return filter;
    }

    /**
     * Dispatches one layer on its "type". "id" builds a named effect with the layer's data map as
     * parameters; "mask" goes to createDataEffect. Touch, particle, frame, sprite and generic
     * types go to their builders, and the "animated_" variants use the same builder. Any other
     * type gives null, and createEffectFromData then drops the layer.
     */
    private static VideoEffect createEffectByType(String type, String shaderName, int layer, ReadableMap config) {
        String effectProvider = config.getString("type");
        if (TextUtils.equals(effectProvider, "id")) {
            return createEffectById(config.getString("id"), config.getMap("data"));
        } else if (TextUtils.equals(effectProvider, "touch") || TextUtils.equals(effectProvider, "animated_touch")) {
            return createSpriteLayer(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "particle") || TextUtils.equals(effectProvider, "animated_particle")) {
            return createParticleEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "mask") || TextUtils.equals(effectProvider, "animated_mask")) {
            return createDataEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "frame") || TextUtils.equals(effectProvider, "animated_frame")) {
            return createFrameEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "sprite")) {
            return createSpriteEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "generic")) {
            return createGenericEffect(type, shaderName, layer, config);
        }
        return null;
    }

    /**
     * Draws face_only.fsh around the detected face. The face rectangle is converted from clip
     * space into 0..1 texture space.
     */
    private static VideoEffect createFaceOnlyEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 2);
        effect.setNeedSimpleFaceTracking(true);
        addProgramPass(effect, "simpleST.vsh", "face_only.fsh", null, (e, program, inputs, outputs) -> {
            int sCenter = GLES20.glGetUniformLocation(program, "sCenter");
            int sSize = GLES20.glGetUniformLocation(program, "sSize");
            RectF faceRect = (RectF) inputs.get("faceBounds");
            if (faceRect != null) {
                float halfWidth = faceRect.width() / 4;
                float halfHeight = faceRect.height() / 4;
                // Clip x becomes texture x through x / 2 + 0.5, and width / 4 is half the width in
                // that space. For left -0.4 and width 0.8: halfWidth is 0.2 and the centre x is
                // -0.2 + 0.5 + 0.2 = 0.5.
                GLES20.glUniform2f(sCenter, faceRect.left / 2f + 0.5f + halfWidth, faceRect.top / 2f + 0.5f + halfHeight);
                GLES20.glUniform2f(sSize, halfWidth * 0.85f, halfHeight * 1.1f);
            } else {
                // Without a face, the centre lies outside 0..1 and the size is tiny, so the
                // shader's face region lies off the frame.
                GLES20.glUniform2f(sCenter, -1f, -1f);
                GLES20.glUniform2f(sSize, 0.01f, 0.01f);
            }
        });
        return effect;
    }

    /**
     * Builds a "frame" layer from data: one image or sprite sheet drawn with an offset ("offset")
     * and size ("size") in view units. The cell is chosen by spriteIndex plus spriteIndexSpeed
     * over playerTime, optionally bouncing back and forth. Drawing goes through
     * applyAnimatedSpriteTransform.
     */
    private static ShaderVideoEffect createFrameEffect(String type, String shaderName, int layer, ReadableMap config) {
        ShaderVideoEffect videoEffect = new ShaderVideoEffect(type, shaderName, layer);
        videoEffect.setFilter(config.hasKey("isFilter") && config.getBoolean("isFilter"));
        videoEffect.setNeedSimpleFaceTracking(config.hasKey("needSimpleFaceTracking") && config.getBoolean("needSimpleFaceTracking"));
        videoEffect.setNeedFaceTracking(config.hasKey("needFaceTracking") && config.getBoolean("needFaceTracking"));
        videoEffect.setNeedMusicAnalyzing(config.hasKey("needMusicAnalyzing") && config.getBoolean("needMusicAnalyzing"));

        ReadableMap data = config.getMap("data");
        int rows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int columns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        int imageMax = data.hasKey("imageMax") ? data.getInt("imageMax") : rows * columns;
        boolean animMirrored = data.hasKey("isAnimationMirrored") && data.getBoolean("isAnimationMirrored");

        String textureName = shaderName + "Texture";
        String gridSizeName = textureName + "Size";

        if (rows * columns > 1) {
            setupImageGridEffect(config, videoEffect, textureName);
        } else {
            setupBase64ImageEffect(config, videoEffect, textureName);
        }

        ValueGetter<PointF> offset = pointSource(data, "offset", new PointF(0, 0));
        ValueGetter<PointF> scale = pointSource(data, "size", new PointF(1, 1));
        ValueGetter<Integer> frameIndex = intSource(data, "spriteIndex", 0);
        ValueGetter<Float> animationDuration = floatSource(data, "spriteIndexSpeed", 0.f);

        addProgramPass(videoEffect, "simple.vsh", "simpleTexture.fsh", null,
                (e, program, inputs, outputs) -> applyAnimatedSpriteTransform(textureName, gridSizeName, offset, videoEffect, scale, frameIndex, animationDuration,
                        animMirrored, imageMax, rows, columns, e, program, inputs, outputs));
        return videoEffect;
    }

    /**
     * Builds the registered frame effects from one asset with order 1. The frame is drawn over the
     * full view height and scaled in width to keep the image's proportions.
     */
    private static VideoEffect createFrameEffect(String type, String shaderName, String spriteName) {
        ShaderVideoEffect effect = new ShaderVideoEffect(type, shaderName, 1);
        effect.setPreviewAsset("sprites/" + spriteName + "_mini");

        String textureName = spriteName + "Texture";
        String gridSizeName = textureName + "Size";
        addSharedTexture(effect, textureName, spriteName);

        addProgramPass(effect, "simple.vsh", "simpleTexture.fsh", null, (e, program, inputs, outputs) -> {
            int sTexture = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) outputs.get(textureName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(sTexture, 2);

            PointF videoSize = (PointF) inputs.get("srcSize");
            PointF textureSize = (PointF) outputs.get(gridSizeName);
            // Width correction for the image's proportions relative to the video's. A 1080 by 1920
            // image on a 1080 by 1920 video gives exactly 1, so the quad keeps its full size.
            float ratio = textureSize.x / textureSize.y * videoSize.y / videoSize.x;

            Matrix.scaleM((float[]) inputs.get("mvpMatrixTemp"), 0, ratio, 1, 0);
            float[] identity = (float[]) inputs.get("stMatrixTemp");
            Matrix.setIdentityM(identity, 0);
            Matrix.scaleM(identity, 0, 1, -1, 0);
        });
        return effect;
    }

    /**
     * Builds a fully data-driven pass. Images become shared textures, shader files or inline
     * sources are chosen, and "expressions", "uniforms" and "uniformsInt" are turned into
     * Calculator values. Each frame, the values are evaluated against the frame values, texture
     * ids and image units, then uploaded as float or int uniforms. Finally the quad is drawn with
     * a y-flipped MVP matrix.
     */
    private static ShaderVideoEffect createGenericEffect(String type, String shaderName, int layer, ReadableMap config) {
        ShaderVideoEffect effect = new ShaderVideoEffect(type, shaderName, layer);
        effect.setFilter(config.hasKey("isFilter") && config.getBoolean("isFilter"));
        effect.setNeedSimpleFaceTracking(config.hasKey("needSimpleFaceTracking") && config.getBoolean("needSimpleFaceTracking"));
        effect.setNeedFaceTracking(config.hasKey("needFaceTracking") && config.getBoolean("needFaceTracking"));
        effect.setNeedMusicAnalyzing(config.hasKey("needMusicAnalyzing") && config.getBoolean("needMusicAnalyzing"));

        final HashMap<String, String> textureParams = new HashMap<>();
        ReadableMap data = config.getMap("data");
        // A missing "images" list is treated as empty.
        ReadableArray images = data.hasKey("images") ? data.getArray("images") : Arguments.createArray();
        for (int i = 0; i < images.size(); i++) {
            ReadableMap image = images.getMap(i);
            int rows = image.hasKey("rows") ? image.getInt("rows") : 1;
            int columns = image.hasKey("columns") ? image.getInt("columns") : 1;
            int imageMax = image.hasKey("max") ? image.getInt("max") : rows * columns;
            String imageBase64 = image.hasKey("base64") ? image.getString("base64") : null;
            String imagePath = image.hasKey("asset") ? image.getString("asset") : null;

            // Every image needs a "name". Its texture key is that name plus "Texture", shared with
            // any other effect using the same name.
            String textureName = image.getString("name") + "Texture";
            textureParams.put(image.getString("name"), textureName);

            if (imageBase64 != null) {
                // Only images with more than one cell are loaded as grids, which store the cell
                // size instead of the full size.
                if ( rows * columns <= 1) {
                    addSharedBitmapTexture(effect, textureName, () -> {
                        byte[] data2 = Base64.decode(imageBase64, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(data2, 0, data2.length);
                    });
                } else {
                    addBitmapTextureGrid(effect, textureName, () -> {
                        byte[] data2 = Base64.decode(imageBase64, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(data2, 0, data2.length);
                    }, rows, columns);
                }
            } else {
                if (rows * columns <= 1) {
                    addSharedTexture(effect, textureName, imagePath);
                } else {
                    addAssetTextureGrid(effect, textureName, imagePath, rows, columns);
                }
            }
        }

        ReadableMap shader = data.hasKey("shader") ? data.getMap("shader") : Arguments.createMap();
        // The "A"-suffixed key takes precedence over the plain key, and simple.vsh is the default.
        final String vsh = shader.hasKey("vshA") ? shader.getString("vshA") :
                shader.hasKey("vsh") ? shader.getString("vsh") :
                        "simple.vsh";
        final String fsh = shader.hasKey("fshA") ? shader.getString("fshA") :
                shader.hasKey("fsh") ? shader.getString("fsh") :
                        "simple.fsh";

        // Check if have custom shader
        final String vertexCode = shader.hasKey("vshSourceA") ? shader.getString("vshSourceA") :
                shader.hasKey("vshSource") ? shader.getString("vshSource") :
                        readShaderSource(vsh);
        // Inline fragment source takes precedence over a shader file, with the "A" key first.
        final String fragmentCode = shader.hasKey("fshSourceA") ? shader.getString("fshSourceA") :
                shader.hasKey("fshSource") ? shader.getString("fshSource") :
                        readShaderSource(fsh);

        // One Calculator parses every expression and constant of this layer.
        Calculator calculator = new Calculator();

        ArrayList<HashMap<String, Object>> calculatedUniforms = new ArrayList<>();
        ReadableArray expressions = data.hasKey("expressions") ? data.getArray("expressions") : Arguments.createArray();
        for (int i = 0; i < expressions.size(); i++) {
            ReadableMap expression = expressions.getMap(i);
            ReadableMapKeySetIterator iterator = expression.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                HashMap<String, Object> calculatedUniform = new HashMap<>();
                // Each entry of "expressions" may hold several name-to-expression pairs, and every
                // value must be a string. Expressions are added to the list before the uniforms,
                // so they come first in evaluation order.
                calculatedUniform.put(key, calculator.parse(expression.getString(key)));
                calculatedUniforms.add(calculatedUniform);
            }
        }

        ReadableMap uniforms = data.hasKey("uniforms") ? data.getMap("uniforms") : Arguments.createMap();
        // The float uniform names are the keys of "uniforms". The loop below looks up their
        // evaluated values in the context under the same names.
        final Set<String> floatParams = uniforms.toHashMap().keySet();
        collectParams(calculator, calculatedUniforms, uniforms, floatParams);

        final HashSet<String> intParams = new HashSet<>();
        ReadableMap uniformsInt = data.hasKey("uniformsInt") ? data.getMap("uniformsInt") : Arguments.createMap();
        intParams.addAll(uniformsInt.toHashMap().keySet());
        collectParams(calculator, calculatedUniforms, uniformsInt, intParams);

        // sTexture is always sent as an int. Without an override it gets 1, the video frame unit,
        // from buildUniformMap.
        intParams.add("sTexture");

        effect.addRenderCallback((e, inputs, outputs) -> {
            ShaderProgram program = effect.createProgram(vertexCode, fragmentCode);
            if (program != null) {
                float[] originalMvpMatrix = (float[]) inputs.get("mvpMatrix");
                float[] originalStMatrix = (float[]) inputs.get("stMatrix");
                float[] mvpMatrix = effect.identityMvpMatrix();
                float[] stMatrix = effect.identityTextureMatrix();
                if (originalMvpMatrix != null) {
                    System.arraycopy(originalMvpMatrix, 0, mvpMatrix, 0, originalMvpMatrix.length);
                }
                if (originalStMatrix != null) {
                    System.arraycopy(originalStMatrix, 0, stMatrix, 0, originalStMatrix.length);
                }
                inputs.put("mvpMatrixTemp", mvpMatrix);
                inputs.put("stMatrixTemp", stMatrix);

                GLES20.glUseProgram(program.program);

                // The context starts from the frame values and shared data, then gains image units
                // and evaluated values.
                HashMap<String, Object> context = buildUniformMap(inputs, outputs);
                // each image gets its own texture unit, starting at unit 2
                int textureOffset = 2;
                // HashMap iteration order decides which image gets unit 2, 3 and so on, not the
                // order of the images list. Each unit is stored in the context under the image's
                // name, so uniforms can refer to an image by name, as TestWB2Effect does with
                // "nose".
                for (Map.Entry<String, String> ee : textureParams.entrySet()) {
                    String name = ee.getKey();
                    int textureId = (Integer) outputs.get(ee.getValue());
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureOffset);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    context.put(name, textureOffset);
                    textureOffset++;
                }

                EvalContext evalContext = new EvalContext(context);
                for (HashMap<String, Object> v : calculatedUniforms) {
                    for (Map.Entry<String, Object> vv : v.entrySet()) {
                        String name = vv.getKey();
                        Object val = vv.getValue();
                        // Array values become lists of doubles. A list named "vertices" replaces
                        // the effect's mesh instead of being stored for a uniform.
                        if (val instanceof ArrayList) {
                            ArrayList<Double> list = new ArrayList<>();
                            for (Expression expression : (ArrayList<Expression>) val) {
                                expression.bind(evalContext);
                                list.add(expression.getValue());
                            }
                            if (TextUtils.equals(name, "vertices")) {
                                e.setVerticesFromList(list);
                            } else {
                                context.put(name, list);
                            }
                        } else {
                            Expression expression = (Expression) val;
                            expression.bind(evalContext);
                            // A scalar is stored under its name and replaces any frame value of
                            // the same name. Later entries in the list can therefore read it.
                            context.put(name, expression.getValue());
                        }
                    }
                }

                // Lists of one to four values map to glUniform1i through glUniform4i, and other
                // lengths upload nothing. Values are truncated, so 2.7 becomes 2.
                for (String s : intParams) {
                    int loc = GLES20.glGetUniformLocation(program.program, s);
                    Object val = context.get(s);
                    if (val instanceof ArrayList) {
                        ArrayList list = (ArrayList) val;
                        switch (list.size()) {
                            case 1:
                                GLES20.glUniform1i(loc, ((Double) list.get(0)).intValue());
                                break;
                            case 2:
                                GLES20.glUniform2i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue());
                                break;
                            case 3:
                                GLES20.glUniform3i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue(), ((Double) list.get(2)).intValue());
                                break;
                            case 4:
                                GLES20.glUniform4i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue(), ((Double) list.get(2)).intValue(), ((Double) list.get(3)).intValue());
                                break;
                        }
                    } else if (val instanceof Number) {
                        GLES20.glUniform1i(loc, ((Number) val).intValue());
                    }
                }

                // Float uniforms follow the same rules as the int ones, using glUniform1f through
                // glUniform4f.
                for (String s : floatParams) {
                    int loc = GLES20.glGetUniformLocation(program.program, s);
                    Object val = context.get(s);
                    if (val instanceof ArrayList) {
                        ArrayList list = (ArrayList) val;
                        switch (list.size()) {
                            case 1:
                                GLES20.glUniform1f(loc, ((Double) list.get(0)).floatValue());
                                break;
                            case 2:
                                GLES20.glUniform2f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue());
                                break;
                            case 3:
                                GLES20.glUniform3f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue(), ((Double) list.get(2)).floatValue());
                                break;
                            case 4:
                                GLES20.glUniform4f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue(), ((Double) list.get(2)).floatValue(), ((Double) list.get(3)).floatValue());
                                break;
                        }
                    } else if (val instanceof Number) {
                        GLES20.glUniform1f(loc, ((Number) val).floatValue());
                    }
                }

                int muMVPMatrixHandle = GLES20.glGetUniformLocation(program.program, "uMVPMatrix");
                int muSTMatrixHandle = GLES20.glGetUniformLocation(program.program, "uSTMatrix");

                // The MVP matrix is always flipped in y for this pass.
                Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
                // When sTexture is the video frame, t is mirrored through t' = 1 − t: 0.2 becomes
                // 0.8. Any image unit gets an identity texture matrix instead.
                if (((Number) context.get("sTexture")).intValue() == 1) {
                    Matrix.translateM(stMatrix, 0, 0, 1, 0);
                    Matrix.scaleM(stMatrix, 0, 1, -1, 1);
                } else {
                    Matrix.setIdentityM(stMatrix, 0);
                }

                GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, stMatrix, 0);

                int maPositionHandle = GLES20.glGetAttribLocation(program.program, "aPosition");
                int maTextureHandle = GLES20.glGetAttribLocation(program.program, "aTextureCoord");
                e.enableVertexAttribs(maPositionHandle, maTextureHandle);

                int maColorHandle = -1;
                int maColor2Handle = -1;
                if (e.isColorActive()) {
                    maColorHandle = GLES20.glGetAttribLocation(program.program, "aColor");
                    if (e.isColorEnabled()) {
                        maColor2Handle = GLES20.glGetAttribLocation(program.program, "aColor2");
                    }
                    e.enableColorAttribs(maColorHandle, maColor2Handle);
                }
                e.drawQuad();

                e.disableVertexAttribs(maPositionHandle, maTextureHandle);
                if (e.isColorActive()) {
                    e.disableColorAttribs(maColorHandle, maColor2Handle);
                }

                GLES20.glUseProgram(0);
                e.deleteProgram(program);
            }
        });
        return effect;
    }

    /**
     * Flattens the frame values and shared data into the name-to-value map that expressions read.
     * It starts with camera and sTexture both at 1. Time values are converted to seconds, PointF
     * values split into X and Y, and RectF values into X, Y, W and H. Values of any other type,
     * such as matrices, are left out.
     */
    private static HashMap<String, Object> buildUniformMap(Map<String, Object> inputs, Map<String, Object> outputs) {
        HashMap<String, Object> context = new HashMap<>();
        context.put("camera", 1);
        context.put("sTexture", 1);

        for (Map.Entry<String, Object> e : inputs.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val instanceof Number) {
                // time values are passed to the shader divided by 1000
                if (TextUtils.equals(key, "time") || TextUtils.equals(key, "fragmentStartTime") || TextUtils.equals(key, "playerTime") || TextUtils.equals(key, "previousRealTime") || TextUtils.equals(key, "realTime")) {
                    // playerTime 2500 becomes 2.5, so expressions work in seconds.
                    context.put(key, ((Number) val).longValue() / 1000.0);
                } else {
                    context.put(key, val);
                }
            } else if (val instanceof PointF) {
                // srcSize 1080 by 1920 becomes srcSizeX 1080 and srcSizeY 1920.
                context.put(key + "X", ((PointF) val).x);
                context.put(key + "Y", ((PointF) val).y);
            } else if (val instanceof RectF) {
                context.put(key + "X", ((RectF) val).left);
                context.put(key + "Y", ((RectF) val).top);
                context.put(key + "W", ((RectF) val).width());
                context.put(key + "H", ((RectF) val).height());
            }
        }

        // Shared data is added after the frame values, so on a name clash the shared value wins.
        // Numbers here, such as texture ids and reference counts, are kept unconverted.
        for (Map.Entry<String, Object> e : outputs.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val instanceof Number) {
                context.put(key, val);
            } else if (val instanceof PointF) {
                context.put(key + "X", ((PointF) val).x);
                context.put(key + "Y", ((PointF) val).y);
            } else if (val instanceof RectF) {
                context.put(key + "X", ((RectF) val).left);
                context.put(key + "Y", ((RectF) val).top);
                context.put(key + "W", ((RectF) val).width());
                context.put(key + "H", ((RectF) val).height());
            }
        }

        return context;
    }

    /**
     * Fills the view with a vertical gradient between two fixed colours, drawing the quad itself
     * through createShaderDrawer. It is the backdrop of the snow background group.
     */
    private static VideoEffect createGradientEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 0);
        effect.setFilter(true);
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
        if (mvpMatrix != null) {
            System.arraycopy(mvpMatrix, 0, stMatrix, 0, mvpMatrix.length);
        }
        // The texture matrix is reset to identity, so the gradient runs along the quad's own
        // texture coordinates.
        Matrix.setIdentityM(texMatrix, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, stMatrix, 0);
        GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, texMatrix, 0);
        GLES20.glUniform4f(uBottomColor, 0.101960786f, 0.0f, 0.6509804f, 1.0f);
        GLES20.glUniform4f(uTopColor, 0.03529412f, 0.03137255f, 0.3647059f, 1.0f);

        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        shaderEffect.enableVertexAttribs(aPosition, aTextureCoord);
        shaderEffect.drawQuad();
        shaderEffect.disableVertexAttribs(aPosition, aTextureCoord);
    }));
        return effect;
    }

    /**
     * Builds a lookup-table filter from one asset. The texture key is the asset name plus
     * "Texture", so every effect using the same table shares one texture.
     */
    private static VideoEffect createLookupEffect(final String name, String version, String key) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, 0);
        effect.setFilter(true);

        String textureName = key + "Texture";
        addSharedTexture(effect, textureName, key);

        setupShaderEffect(effect, "simple.vsh", "simpleLookup.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sLookup");
            // The cast unboxes the Integer id stored by addSharedTexture.
            int handle = (int) assetRenderingData.get(textureName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(loc, 2);
        });

        return effect;
    }

    /**
     * Positions, sizes and animates a frame-layer quad. The getters are raw types, so offset and
     * scale must produce PointF, spriteIndex an Integer and spriteIndexSpeed a Float, or the casts
     * below throw. The effect parameter, not shaderEffect, is used for evaluation and texture
     * coordinates.
     */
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
        // Keeps the image's proportions on screen. A 512 by 256 image on a 1080 by 1920 render
        // gives 2 × 1920 / 1080 = 3.56 as the width factor.
        float aspect = textureSize.x / textureSize.y * renderSize.y / renderSize.x;
        float[] mvpMatrix = (float[]) frameData.get("mvpMatrixTemp");
        PointF modelOffset = (PointF) offset.evaluate(effect, frameData);
        PointF modelScale = (PointF) scale.evaluate(effect, frameData);
        // The translation is applied before the scale, so the offset is in unscaled view units.
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y, 0);
        Matrix.scaleM(mvpMatrix, 0, aspect * modelScale.x, modelScale.y, 0);

        float[] texMatrix = (float[]) frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.scaleM(texMatrix, 0, 1, -1, 0);

        long time = (Long) frameData.get("playerTime");
        // The start cell plus elapsed playerTime times cells per second. Start 2, speed 12 and
        // 1500 ms give 2 + 18 = cell 20 before wrapping.
        int frame = (int) ((Integer) spriteIndex.evaluate(effect, frameData) + time * (Float) spriteIndexSpeed.evaluate(effect, frameData) / 1000.0f);
        int frameIndex;
        if (pingPong) {
            // play the frames forward, then backward
            int period = frameCount * 2;
            frameIndex = frame % period;
            if (frameIndex >= frameCount) {
                frameIndex = period - 1 - frameIndex;
            }
        } else {
            // With 8 frames, frame 20 wraps to 4.
            frameIndex = frame % frameCount;
        }
        effect.setGridTexCoords(frameIndex, rows, cols);
    }

    /**
     * Builds a "mask" layer that follows the detected face. The pass draws only when
     * "facePosition" is present. The image is placed near the face centre, sized from the face
     * width and "scale", and turned by the face's Y and Z Euler angles. Its sheet cell advances
     * with realTime.
     */
    private static ShaderVideoEffect createDataEffect(final String name, String version, int type, final ReadableMap data) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, type);
        effect.setFilter(data.hasKey("isFilter") && data.getBoolean("isFilter"));
        effect.setNeedSimpleFaceTracking(data.hasKey("needSimpleFaceTracking") && data.getBoolean("needSimpleFaceTracking"));
        effect.setNeedFaceTracking(data.hasKey("needFaceTracking") && data.getBoolean("needFaceTracking"));
        effect.setNeedMusicAnalyzing(data.hasKey("needMusicAnalyzing") && data.getBoolean("needMusicAnalyzing"));

        ReadableMap map = data.getMap("data");
        int rows = 1;
        if (map.hasKey("imageRows")) rows = map.getInt("imageRows");

        int cols = 1;
        if (map.hasKey("imageColumns")) cols = map.getInt("imageColumns");

        int maxIndex = map.hasKey("imageMax") ? map.getInt("imageMax") : rows * cols;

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
        int gridRows = rows;
        int gridCols = cols;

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
        // When a face is present, faceSize and both Euler angles must be present as well, with the
        // angles stored as Float, or the unboxing throws.
        float faceAngleY = (float)frameData.get("faceEulerAngleY");
        float faceAngleZ = (float)frameData.get("faceEulerAngleZ");

        PointF modelOffset = offset.evaluate(effect, frameData);
        float modelScale = scale.evaluate(effect, frameData);

        float sx = facePosition.x;
        float sy = facePosition.y;
        float sw = faceSize.x;
        float sh = faceSize.y;

        // The anchor is slightly right of and below the face rectangle's centre. With position
        // (0.1, 0.2) and size (0.4, 0.5): sx = 0.1 + 0.204 = 0.304 and sy = 0.2 + 0.2875 = 0.4875.
        sx = sx + sw / 2f * 1.02f;
        sy = sy + sh / 2f * 1.15f;
        // The mask's half-width is 0.9 × face width × scale / 2, and its height follows the
        // image's proportions. Width 0.4 with scale 0.8 gives 0.144, and a 512 by 256 image then
        // gives 0.072.
        sw = 0.9f * (sw * modelScale / 2f);
        sh = textureSize.y * sw / textureSize.x;

        float[] mvpMatrix = (float[])frameData.get("mvpMatrixTemp");
        Matrix.translateM(mvpMatrix, 0, sx, sy, 0);
        // Width over height corrects the vertical axis before the rotations, so the rotation does
        // not distort a non-square view.
        Matrix.scaleM(mvpMatrix, 0, 1, renderSize.x / renderSize.y, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleY, 0, 1, 0);
        Matrix.rotateM(mvpMatrix, 0, faceAngleZ, 0, 0, 1);
        Matrix.scaleM(mvpMatrix, 0, sw, sh, 0);
        // The offset is applied after the scale, so it is measured in mask sizes. TestMaskEffect's
        // y offset of 0.5 moves the mask by half its own height.
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y, 0);

        float[] texMatrix = (float[])frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.scaleM(texMatrix, 0,  1,  -1,  0);

        long time = (long)frameData.get("realTime");
        // The cell wraps by maxIndex after truncation. For TestMaskEffect's 84 cells at 50 cells
        // per second, realTime 2000 ms gives 100 % 84 = cell 16.
        int frameIndex = (int) (spriteIndex.evaluate(effect, frameData) + time * spriteIndexSpeed.evaluate(effect, frameData) / 1000.0f) % maxIndex;
        effect.setGridTexCoords(frameIndex, gridRows, gridCols);
    });

        return effect;
    }

    /**
     * Builds the fixed face masks: one image placed at the face rectangle's centre, scaled by face
     * width times scale / 2, and turned by the face's Y and Z Euler angles. It draws only when
     * "facePosition" is present.
     */
    private static VideoEffect createFaceEffect(final String name, String version, String key, PointF offset, float scale) {
        ShaderVideoEffect effect = new ShaderVideoEffect(name, version, 2);
        effect.setNeedSimpleFaceTracking(true);

        String textureName = key + "Texture";
        String textureSizeName = textureName + "Size";
        addSharedTexture(effect, textureName, key);

        // The offset is adjusted once here and again by +0.4 in y at draw time. MaskEffect's (0.2,
        // 0) becomes (0.275, -0.1) and finally a translation of (0.275, 0.3) in mask sizes.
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

        // Unlike createDataEffect, the anchor is the exact centre of the face rectangle.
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
        Matrix.translateM(mvpMatrix, 0, modelOffset.x, modelOffset.y + 0.4f, 0);

        float[] texMatrix = (float[])frameData.get("stMatrixTemp");
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.scaleM(texMatrix, 0,  1,  -1,  0);
    });

        return effect;
    }

    /**
     * Looks a name up in three registries in turn: creators that take data, creators without
     * parameters, then JSON descriptions. An unknown name gives null. When a creator throws, the
     * exception arrives wrapped in InvocationTargetException, its trace is printed, and the lookup
     * moves on to the next registry.
     */
    public static VideoEffect createEffectById(String effectId, ReadableMap data) {
        Method method = fallbackMethodCache.get(effectId);
        if (method != null) {
            try {
                // The receiver is null because every creator is static, and data may itself be
                // null.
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
            // The stored JSON descriptions carry no "id", so createEffectFromData builds them from
            // their layers without coming back here.
            return createEffectFromData(effectData);
        }

        return null;
    }

    /**
     * Draws a user's name as a label. Each distinct name gets its own texture, and equal names
     * share one. With a matrix the label sits at a fixed point below the centre, enlarged by 8/7.
     * Without one it moves to the next of four corner positions every 3 s.
     */
    public static VideoEffect createNickname(final String userName, final float imageRatio, float[] mvpMatrix) {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 10000000);
        String textureName = userName + "NicknameTexture";
        String textureSizeName = textureName + "Size";
        addSharedBitmapTexture(effect, textureName, () -> {
            Rect rect = new Rect();
        Paint paint = createLabelPaint();
        paint.getTextBounds(userName, 0, userName.length(), rect);
        int extra = 9;
        // The bitmap has a 9 px margin on every side around the measured text bounds.
        Bitmap bitmap = Bitmap.createBitmap(rect.width() + extra * 2, rect.height() + extra * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0x00000000);
        // The baseline is placed at half the bitmap's height plus the margin.
        canvas.drawText(userName, extra, bitmap.getHeight() / 2 + extra,  paint);
        return bitmap;
    });
        effect.setTimeRange(0, Integer.MAX_VALUE);
        setupShaderEffect(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sTexture");
            int handle = (int) assetRenderingData.get(textureName);
            long time = (long) frameData.get("time");
            // switches to the next of the four corners every 3 seconds
            int corner = (int) (time / 3000) % 4;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(loc, 2);
            PointF renderSize = (PointF)frameData.get("srcSize");
            PointF textureSize = (PointF) assetRenderingData.get(textureSizeName);

            // \u6539\u53d8\u9876\u70b9\u5750\u6807
            float ratio = renderSize.x / renderSize.y;
            // A positive imageRatio replaces the render's width-to-height ratio in the width
            // calculation.
            if (imageRatio > 0.0f) {
                ratio = imageRatio;
            }

            float height = 0.03697183f;
            // The width keeps the label's proportions. A 200 by 40 label with ratio 0.5625 gives
            // 0.037 × 5 / 0.5625 = 0.329.
            float width = 0.03697183f / textureSize.y * textureSize.x / ratio;
            float sx;
            float sy = -0.26584503f;
            if (mvpMatrix != null) {
                height = 0.04225352f;
                width *= 1.1428572f;
                sy = -0.612676f;
                sx = 0;
            } else if (corner == 0) {
                sx = -1 + width;
                sy = 0.30281687f;
            } else if (corner == 1) {
                sx = -1 + width;
            } else if (corner == 2) {
                sx = 1 - width;
                sy = 0.30281687f;
            } else {
                sx = 1 - width;
            }

            float[] matrix = (float[])frameData.get("mvpMatrixTemp");
            if (mvpMatrix != null) {
                // The caller's matrix replaces this frame's base matrix before the label is moved
                // and scaled.
                System.arraycopy(mvpMatrix, 0, matrix, 0, mvpMatrix.length);
            }
            Matrix.translateM(matrix, 0, sx, sy, 0);
            // The negative height turns the bitmap the right way up.
            Matrix.scaleM(matrix, 0, width, -height, 0);

            float[] texMatrix = (float[])frameData.get("stMatrixTemp");
            Matrix.setIdentityM(texMatrix, 0);
        });

        return effect;
    }

    /**
     * Draws the watermark image in a corner that changes every 3 s. The left image is used for
     * corners 0 and 1, and the right image for 2 and 3. A positive imageRatio or a caller's matrix
     * changes the size and base transform as in createNickname.
     */
    public static VideoEffect createWatermark(final float imageRatio, float[] mvpMatrix) {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 10000000);

        String leftTextureName = "WatermarkLeftTexture";
        String rightTextureName = "WatermarkRightTexture";

        addSharedBitmapTexture(effect, leftTextureName, () ->
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(MainActivity.getAppContext().getResources(), R.drawable.watermark_left, options);
        });

        addSharedBitmapTexture(effect, rightTextureName, () ->
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            return BitmapFactory.decodeResource(MainActivity.getAppContext().getResources(), R.drawable.watermark_right, options);
        });

        effect.setTimeRange(0, Integer.MAX_VALUE);
        setupShaderEffect(effect, "simple.vsh", "simpleTexture.fsh", (ShaderVideoEffect shaderEffect, int program, Map<String, Object> frameData, Map<String, Object> assetRenderingData) -> {
            int loc = GLES20.glGetUniformLocation(program, "sTexture");
            long time = (long) frameData.get("time");
            // switches to the next of the four corners every 3 seconds
            int corner = (int) (time / 3000) % 4;
            // Both the texture id and its size entry are chosen by the same corner test, so the
            // proportions always match the image drawn.
            int handle = (int) assetRenderingData.get(corner < 2 ? leftTextureName : rightTextureName);
            PointF textureSize = (PointF) assetRenderingData.get(corner < 2 ? leftTextureName + "Size" : rightTextureName + "Size");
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

            // Corners 0 and 2 use y 0.412, while 1 and 3 keep -0.354. Corners 0 and 1 sit at the
            // left edge and 2 and 3 at the right.
            if (corner == 0) {
                sx = -1 + width;
                sy = 0.4119718f;
            } else if (corner == 1) {
                sx = -1 + width;
            } else if (corner == 2) {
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

    static PointF constantPoint(PointF point, ShaderVideoEffect effect, Map frameData) {
        // Returns the given instance itself, so every sprite built from an absent point source
        // receives the same PointF object.
        return point;
    }
}
