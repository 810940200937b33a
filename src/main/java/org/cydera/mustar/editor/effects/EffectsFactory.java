package org.cydera.mustar.editor.effects;
import android.graphics.PointF;
import android.opengl.GLES20;
import com.facebook.react.bridge.ReadableMap;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

/**
 * Builds effects by name from three registries that are filled once, when the class loads. A name
 * is looked up by its exact map key, which need not match the creator's method name;
 * BlackAndWhiteEffect maps to createWhiteAndBlackEffect.
 */
public class EffectsFactory {

    private static Random random = new Random();
    // Creators without parameters, looked up by effect name
    private static Map<String, Method> methodCache = new HashMap<>();
    // Creators that take a ReadableMap of parameters, looked up by effect name
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();
    // Effects described by a JSON configuration
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    static {
        // All registrations share one try block. If one getMethod call throws, every put after it
        // is skipped, including the JSON effects, and those names stay unregistered.
        try {
            // getMethod finds only public methods, so every creator named here must stay public
            // and keep this exact name, or the registration fails when the class loads.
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
            // Each creator in this map must declare exactly one ReadableMap parameter, because
            // getMethod matches parameter types exactly.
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
            // The transition keys have no "Effect" suffix, so callers must pass these exact
            // strings.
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
            // This grid is 14 x 6 = 84 cells, which is more than 1, so createSpriteLayer loads the
            // asset as a sprite sheet.
            effectDataCache.put("TestMaskEffect",
                    parseJson("{  \n   \"uiName\":\"TestMaskEffectName\",\n   \"eventName\":\"TestMaskEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"glass_sheet\",\n            \"imageRows\":14,\n            \"imageColumns\":6,\n            \"spriteIndexSpeed\":50,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":0.5\n            },\n            \"scale\":{  \n               \"val\":0.8\n            }\n         }\n      }\n   ]\n}"));
            // Lookup uses the map key "BunnyMask", not the eventName "BunnyMaskEffect" inside the
            // JSON. The ears layer is a 7 x 6 = 42 cell sheet. The nose layer sets no rows or
            // columns, so both default to 1 and it loads as a single image.
            effectDataCache.put("BunnyMask",
                    parseJson("{  \n   \"uiName\":\"Bunny Mask\",\n   \"eventName\":\"BunnyMaskEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"sth_tiles\",\n            \"imageRows\":3,\n            \"imageColumns\":2,\n            \"spriteIndexSpeed\":10,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":-0.1\n            },\n            \"scale\":{  \n               \"val\":1.5\n            }\n         }\n      },\n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"ears_tiles\",\n            \"imageRows\":7,\n            \"imageColumns\":6,\n            \"imageMax\":37,\n            \"spriteIndexSpeed\":25,\n            \"offset\":{  \n               \"x\":0,\n               \"y\":2.0\n            },\n            \"scale\":{  \n               \"val\":1\n            }\n         }\n      },\n      {  \n         \"type\":\"mask\",\n         \"needSimpleFaceTracking\":true,\n         \"data\":{  \n            \"imageAsset\":\"nose\",\n            \"offset\":{  \n               \"x\":0,\n               \"y\":0\n            },\n            \"scale\":{  \n               \"val\":0.33\n            }\n         }\n      }\n   ]\n}"));
            // The explosion sheet is 9 x 9 = 81 cells.
            effectDataCache.put("ExplosionsTouchEffect",
                    parseJson("{  \n   \"uiName\":\"Explosions Touch\",\n   \"eventName\":\"ExplosionsTouchEffect\",\n   \"zOrder\":2,\n   \"layers\":[  \n      {  \n         \"type\":\"touch\",\n         \"data\":{  \n            \"imageAsset\":\"explosion_sheet\",\n            \"imageRows\":9,\n            \"imageColumns\":9,\n            \"spriteIndexSpeed\":81,\n            \"spawnCount\":10,\n            \"startPos\":{  \n               \"anchor\":\"touchPoint\",\n               \"yMul\":1.0\n            },\n            \"startSize\":{  \n               \"x\":0.25,\n               \"y\":0.25\n            },\n            \"alphaChange\":-1.0\n         }\n      }\n   ]\n}"));
            effectDataCache.put("TestWBEffect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"shader\" : {\n               \"fsh\" : \"wb.fsh\"\n            }\n         }\n      }\n   ]\n}"));
            effectDataCache.put("TestWB2Effect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"isFilter\":true,\n         \"data\":{  \n\n         }\n      },\n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"images\" : [ { \"name\" : \"nose\", \"asset\" : \"nose\" } ],\n            \"shader\":{  \n               \"fsh\":\"simpleTexture.fsh\"\n            },\n            \"uniforms\":{  \n               \"vertices\":[  \n                  -1.0,\n                  -1.0,\n                  0.0,\n                  0.0,\n                  0.0,\n                  -1.0,\n                  0.5,\n                  0.0,\n                  -1.0,\n                  0.0,\n                  0.0,\n                  0.5,\n                  0.0,\n                  0.0,\n                  0.5,\n                  0.5\n               ]\n            },\n            \"uniformsInt\":{  \n               \"sTexture\":\"nose\"\n            }\n         }\n      }\n   ]\n}"));
            // fract(t * 2) repeats every 0.5 of t. For example, t = 0.75 gives fract(1.5) = 0.5,
            // the same value as at t = 0.25.
            effectDataCache.put("TestZoomEffect",
                    parseJson("{  \n   \"uiName\":\"\",\n   \"eventName\":\"\",\n   \"zOrder\":0,\n   \"layers\":[  \n      {  \n         \"type\":\"generic\",\n         \"data\":{  \n            \"shader\" : {\n               \"vsh\" : \"heartbeat.vsh\"\n            },\n            \"expressions\" : [\n               { \"t\" : \"playerTime\" }\n            ],\n            \"uniforms\" : {\n               \"uZoom\" : \"1 + easeHeartbeat( fract( t * 2 ) )\"\n            }\n         }\n      }\n   ]\n}"));
        } catch (NoSuchMethodException e) {
            // The exception is only printed, so the class still loads, with whatever entries were
            // added before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Builds one sprite layer from a layer JSON object. The object must contain a "data" map. A
     * missing imageRows or imageColumns counts as 1.
     */
    private static SpriteLayer createSpriteLayer(String streamId, String eventName, int index, ReadableMap json) {
        SpriteLayer layer = createBaseSpriteLayer(streamId, eventName, index, json);
        ReadableMap data = json.getMap("data");
        int rows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int columns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        // The name comes from eventName alone, not index. For example, eventName "BunnyMaskEffect"
        // gives "BunnyMaskEffectTexture".
        String textureName = eventName + "Texture";
        // A grid of more than one image is treated as a sprite sheet
        if (rows * columns > 1) {
            addSpriteSheetTexture(json, layer, textureName);
        } else {
            addImageTexture(json, layer, textureName);
        }
        // The renderer is given the same textureName under which the texture was just added.
        setupSpriteRenderer(layer, textureName);
        return layer;
    }

    /**
     * Particles spawn across the layer, fade in, and are recycled after half a second.
     */
    private static VideoEffect createShineEffect() {
        SpriteLayer layer = new SpriteLayer("", "", 2);
        addTexture(layer, "ShineEffectTexture", "shine_particle");
        // This callback runs on every draw and reads the texture, timing and matrix values by
        // fixed keys.
        setShader(layer, "simple.vsh", "simpleBlend.fsh", (effect, program, params, textures) -> {
            int mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            int textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
            int textureId = (Integer) textures.get("ShineEffectTexture");
            // The texture is bound to unit 2, and sTexture is set to 2 below. The two numbers must
            // change together.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(textureLocation, 2);
            int colorLocation = GLES20.glGetUniformLocation(program, "sColor");
            // These casts unbox directly, so a missing or differently typed entry in params throws
            // here.
            long previousTime = (Long) params.get("previousRealTime");
            long time = (Long) params.get("realTime");
            float[] mvpMatrix = (float[]) params.get("mvpMatrixTemp");
            PointF srcSize = (PointF) params.get("srcSize");
            PointF textureSize = (PointF) textures.get("ShineEffectTextureSize");
            SpriteLayer spriteLayer = (SpriteLayer) effect;
            ArrayList<Particle> particles = spriteLayer.getParticles();
            // The index is stepped back after a removal so that the element shifted into slot i is
            // not skipped.
            for (int i = 0; i < particles.size(); i++) {
                Particle particle = particles.get(i);
                // Each particle is drawn before its liveness check, so a dying particle still
                // shows in its last frame.
                particle.draw(mvpMatrixLocation, mvpMatrix, colorLocation, srcSize, textureSize, time);
                if (!particle.isAlive()) {
                    particles.remove(i);
                    i--;
                } else if (particle.getAge(time) >= 0.5F) {
                    // After half a second the particle restarts and fades out quickly
                    particle.restart(time);
                    particle.alphaSpeed = -5.0F;
                }
            }
            // New particles are added after the update loop, with a PointF at (0, 0) as origin.
            // They are first drawn on the next call.
            spriteLayer.spawnParticles(params, new PointF(), previousTime, time);
        });
        setSpawner(layer, 100, (target, params, value, time, life) -> {
            Particle particle = new Particle();
            particle.life = life;
            // Both coordinates are drawn from -1 to 1.
            particle.position = new PointF(randomInRange(-1.0F, 1.0F), randomInRange(-1.0F, 1.0F));
            // The velocity bound on each axis is 1/6.
            particle.velocity = new PointF(randomInRange(-0.16666667F, 0.16666667F), randomInRange(-0.16666667F, 0.16666667F));
            // One random value is used for both axes, so every particle is square, with a side
            // between 0.05 and 0.2.
            float size = randomInRange(0.05F, 0.2F);
            particle.size = new PointF(size, size);
            // Alpha starts at 0 and rises at 0.8, so particles fade in rather than pop in.
            particle.alpha = 0.0F;
            particle.alphaSpeed = 0.8F;
            particle.rotation = randomInRange(0.0F, 360.0F);
            particle.rotationSpeed = randomInRange(-300.0F, 300.0F);
            target.addParticle(particle);
        });
        return layer;
    }

    /**
     * Calls createImageEffect with the last two arguments fixed at 3.0F and true.
     */
    private static VideoEffect createDefaultImageEffect(String name, String firstAsset, String secondAsset) {
        return createImageEffect(name, firstAsset, secondAsset, 3.0F, true);
    }
}
