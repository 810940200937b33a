/*
 * Tests EffectsFactory's ways of building effects: by registered id, from data maps, from timed
 * collections, and as export overlays. Each is checked by rendering what it builds. Effects render
 * with the frame map a renderer would pass and a map shared across loads. GL calls go to
 * RecordingGLES20, whose floats map is read by uniform name. A MovingEffect is also panned after
 * each render, so layer spawning and movement run too. Private registries and vertex buffers are
 * read by reflection.
 */
package org.cydera.mustar.editor.effects;

import android.graphics.PointF;
import android.graphics.RectF;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.cydera.mustar.editor.effects.animation.EffectGroup;
import org.cydera.mustar.editor.effects.animation.MovingEffect;
import org.cydera.mustar.editor.effects.animation.RenderableEffectGroup;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.VideoEffect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class EffectsFactoryTest {
    /**
     * One map reused by every effect in a test; each unload must remove whatever its load put in,
     * as the first test checks.
     */
    private final Map<String, Object> shared = new HashMap<>();

    /** The frame data a renderer hands every effect: times in ms, sizes, a face and a touch. */
    private static Map<String, Object> frame(long ms) {
        Map<String, Object> frame = new HashMap<>();
        frame.put("time", ms);
        frame.put("playerTime", ms);
        frame.put("realTime", ms);
        // Set 40 ms earlier, as if frames came 40 ms apart.
        frame.put("previousRealTime", ms - 40);
        frame.put("srcSize", new PointF(720, 1280));
        frame.put("dstSize", new PointF(720, 1280));
        frame.put("touchPos", new PointF(0.1f, 0.2f));
        frame.put("faceBounds", new RectF(-0.3f, -0.3f, 0.3f, 0.3f));
        frame.put("facePosition", new PointF(-0.2f, -0.2f));
        frame.put("faceSize", new PointF(0.4f, 0.4f));
        frame.put("faceEulerAngleY", 5f);
        frame.put("faceEulerAngleZ", -5f);
        frame.put("musicFreq", new float[10]);
        return frame;
    }

    private Map<String, Object> render(VideoEffect effect, long ms) {
        Map<String, Object> frame = frame(ms);
        effect.render(frame, shared);
        // Only a MovingEffect is panned, with the same touch point and a 40 ms window ending at
        // ms.
        if (effect instanceof MovingEffect) {
            ((MovingEffect) effect).applyPanning(frame, new PointF(0.1f, 0.2f), ms - 40, ms);
        }
        return frame;
    }

    /**
     * Returns the float RecordingGLES20 holds under the name after the render. A uniform that was
     * never recorded gives null, and unboxing it throws.
     */
    private float uniformAt(VideoEffect effect, long ms, String name) {
        render(effect, ms);
        return RecordingGLES20.floats.get(name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyRegisteredIdBuildsLoadsRendersAndReleasesItsTextures() throws Exception {
        // One data map serves every id: a single part with the four corners of a unit square
        // offset by 0.5, plus time, scale, rotation and the lut_1 asset, so ids that read data
        // find some.
        WritableArray points = Arguments.createArray();
        for (double p : new double[]{0, 0, 1, 0, 0, 1, 1, 1}) {
            points.pushDouble(p);
        }
        WritableMap part = Arguments.createMap();
        part.putArray("points", points);
        part.putDouble("offsetX", 0.5);
        part.putDouble("offsetY", 0);
        WritableArray parts = Arguments.createArray();
        parts.pushMap(part);
        WritableMap data = Arguments.createMap();
        data.putArray("parts", parts);
        data.putDouble("time", 1);
        data.putDouble("scale", 0.5);
        data.putDouble("rotation", 90);
        data.putString("imageAsset", "lut_1");

        // Each registry is a private static map in the factory. Its size must match the expected
        // count, and then every key is built, loaded, rendered at 0, 700 and 1500 ms and unloaded,
        // after which the shared map must be empty.
        String[] registries = {"methodCache", "fallbackMethodCache", "effectDataCache"};
        int[] sizes = {78, 24, 6};
        for (int i = 0; i < registries.length; i++) {
            Field field = EffectsFactory.class.getDeclaredField(registries[i]);
            field.setAccessible(true);
            Map<String, ?> registry = (Map<String, ?>) field.get(null);
            assertEquals(registries[i], sizes[i], registry.size());
            for (String id : registry.keySet()) {
                VideoEffect effect = EffectsFactory.createEffectById(id, data);
                assertNotNull(id, effect);
                effect.loadTextures(shared);
                for (long ms : new long[]{0, 700, 1500}) {
                    render(effect, ms);
                }
                effect.unloadTextures(shared);
                assertTrue(id + " left " + shared.keySet(), shared.isEmpty());
            }
        }
    }

    @Test
    public void jsonEffectsBuildTheirLayersAndEvaluateExpressionsPerFrame() {
        // A touch effect from data comes out as a SpriteLayer, and TestWB2Effect as an EffectGroup
        // that is not renderable.
        assertTrue(EffectsFactory.createEffectById("ExplosionsTouchEffect") instanceof SpriteLayer);
        VideoEffect wb2 = EffectsFactory.createEffectById("TestWB2Effect");
        assertTrue(wb2 instanceof EffectGroup);
        assertFalse(wb2 instanceof RenderableEffectGroup);
        // uZoom = 1 + easeHeartbeat(fract(t * 2)) with t = playerTime in seconds
        VideoEffect zoom = EffectsFactory.createEffectById("TestZoomEffect");
        // At 1125 ms, t * 2 = 2.25 and fract gives 0.25, so uZoom 2.0 means easeHeartbeat(0.25) =
        // 1. At 1300 ms, fract(2.6) = 0.6 and uZoom 1.2 means it gives 0.2.
        assertEquals(2.0f, uniformAt(zoom, 1125, "uZoom"), 1e-5f);
        assertEquals(1.2f, uniformAt(zoom, 1300, "uZoom"), 1e-5f);
    }

    @Test
    public void aParticleLayerFromDataStartsEachSpriteAtItsOwnSpawnMoment() {
        // Four pans of 100 ms windows, ending at 100 through 400.
        WritableMap spawn = Arguments.createMap();
        spawn.putInt("spawnCount", 20);
        SpriteLayer layer = (SpriteLayer) layer("particle", spawn);
        for (long ms = 100; ms <= 400; ms += 100) {
            layer.applyPanning(frame(ms), new PointF(), ms - 100, ms);
        }

        List<Long> starts = new ArrayList<>();
        for (SpriteState sprite : layer.getSprites()) {
            starts.add(sprite.startTime);
        }
        // At 20 per second a sprite is due every 50 ms, and each keeps its own spawn moment inside
        // the window rather than the window's end: 8 sprites from 0 to 350.
        assertEquals(asList(0L, 50L, 100L, 150L, 200L, 250L, 300L, 350L), starts);
    }

    /**
     * Wraps one layer of the given type and data in the description createEffectFromData reads:
     * uiName, eventName, zOrder and a layers list.
     */
    private static VideoEffect layer(String type, WritableMap layerData) {
        WritableMap layer = Arguments.createMap();
        layer.putString("type", type);
        layer.putMap("data", layerData);
        WritableArray layers = Arguments.createArray();
        layers.pushMap(layer);
        WritableMap data = Arguments.createMap();
        data.putString("uiName", "Layer");
        data.putString("eventName", "LayerEffect");
        data.putInt("zOrder", 1);
        data.putArray("layers", layers);
        return EffectsFactory.createEffectFromData(data);
    }

    @Test
    public void mirroredSheetsBounceWithinTheirFrames() throws Exception {
        Field vertices = ShaderVideoEffect.class.getDeclaredField("vertexBuffer");
        vertices.setAccessible(true);
        for (String type : new String[]{"sprite", "animated_frame"}) {
            // a 2x2 sheet with 3 frames: at 1 frame/s, 3 s is the way back from the last frame
            WritableMap data = Arguments.createMap();
            data.putString("imageAsset", "lut_3");
            data.putInt("imageRows", 2);
            data.putInt("imageColumns", 2);
            data.putInt("imageMax", 3);
            data.putBoolean("isAnimationMirrored", true);
            data.putDouble("spriteIndexSpeed", 1);
            data.putArray("modifiers", Arguments.createArray());
            VideoEffect sheet = layer(type, data);
            // Each sheet is loaded, rendered at 3000 ms and unloaded again, so the shared map is
            // clear before the next type, and both layer types must agree.
            sheet.loadTextures(shared);
            render(sheet, 3000);
            // u of the first vertex: 0 for frame 2 (bottom left), 0.5 for the empty fourth cell
            assertEquals(type, 0f, ((FloatBuffer) vertices.get(sheet)).get(3), 0f);
            sheet.unloadTextures(shared);
        }
    }

    @Test
    public void anAnchorThatIsNoTouchPointAddsNothing() {
        // "nose" names no touch point, so the sprite keeps exactly the given x, y and rotation,
        // even though the frame carries touch and face data.
        WritableMap pos = Arguments.createMap();
        pos.putString("anchor", "nose");
        pos.putDouble("x", 0.5);
        pos.putDouble("y", 0.25);
        WritableMap rotation = Arguments.createMap();
        rotation.putString("anchor", "nose");
        rotation.putDouble("val", 30);
        WritableMap data = Arguments.createMap();
        data.putInt("spawnCount", 20);
        data.putMap("startPos", pos);
        data.putMap("startRotation", rotation);
        SpriteLayer layer = (SpriteLayer) layer("particle", data);
        layer.applyPanning(frame(100), new PointF(), 0, 100);
        SpriteState sprite = layer.getSprites().get(0);
        // Only the first sprite is checked, and with spawnCount 20 over 100 ms there is at least
        // one.
        assertEquals(new PointF(0.5f, 0.25f), sprite.position);
        assertEquals(30f, sprite.rotation, 0f);
    }

    @Test
    public void lookupGivenOnlyAnAssetLoadsThatAsset() {
        WritableMap params = Arguments.createMap();
        params.putString("imageAsset", "lut_3");
        // Loading with only an asset stores its size under the asset name plus "TextureSize".
        EffectsFactory.createLUTEffect(params).loadTextures(shared);
        assertEquals(new PointF(512, 512), shared.get("lut_3TextureSize"));
    }

    /**
     * One collection entry: from and to in seconds around effectData naming the id.
     */
    private static WritableMap timed(double from, double to, String id) {
        WritableMap effectData = Arguments.createMap();
        effectData.putString("id", id);
        WritableMap entry = Arguments.createMap();
        entry.putDouble("from", from);
        entry.putDouble("to", to);
        entry.putMap("effectData", effectData);
        return entry;
    }

    @Test
    public void collectionPlacesEachKnownEffectOnItsTimeRange() {
        WritableArray entries = Arguments.createArray();
        // 1.2345 s lands on 1234 ms and 2.5 s on 2500. The unknown id is dropped, leaving one
        // effect, and a null input gives null.
        entries.pushMap(timed(1.2345, 2.5, "PulseEffect"));
        entries.pushMap(timed(3, 4, "NoSuchEffect"));
        List<VideoEffect> effects = EffectsFactory.createCollectionFromData(entries).getEffects();
        assertEquals(1, effects.size());
        assertEquals(1234, effects.get(0).getStartTime());
        assertEquals(2500, effects.get(0).getEndTime());
        assertNull(EffectsFactory.createCollectionFromData(null));
    }

    /** x and y the overlay's quad is moved to. */
    private PointF placeAt(VideoEffect overlay, long ms) {
        // Elements 12 and 13 of the 4x4 column-major mvpMatrixTemp that the render leaves in the
        // frame are the translation's x and y.
        float[] matrix = (float[]) render(overlay, ms).get("mvpMatrixTemp");
        return new PointF(matrix[12], matrix[13]);
    }

    @Test
    public void exportOverlaysLoadTheirImagesAndMoveCornerToCornerEveryThreeSeconds() {
        // The watermark loads a 96x32 texture. Its x and y signs at 0, 3, 6 and 9 s give four
        // different corners, and at 12 s it is back at the first.
        VideoEffect watermark = EffectsFactory.createWatermark(0, null);
        watermark.loadTextures(shared);
        assertEquals(new PointF(96, 32), shared.get("WatermarkLeftTextureSize"));
        PointF[] corners = {placeAt(watermark, 0), placeAt(watermark, 3000), placeAt(watermark, 6000), placeAt(watermark, 9000)};
        assertTrue(corners[0].x < 0 && corners[0].y > 0);
        assertTrue(corners[1].x < 0 && corners[1].y < 0);
        assertTrue(corners[2].x > 0 && corners[2].y > 0);
        assertTrue(corners[3].x > 0 && corners[3].y < 0);
        assertEquals(corners[0], placeAt(watermark, 12000));

        // With an identity matrix the nickname stays put: the same place at 0 and 3 s, with x 0.
        // Its texture size key is the nickname plus "NicknameTextureSize".
        VideoEffect nickname = EffectsFactory.createNickname("nick", 0, new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
        nickname.loadTextures(shared);
        assertNotNull(shared.get("nickNicknameTextureSize"));
        assertEquals(placeAt(nickname, 0), placeAt(nickname, 3000));
        assertEquals(0f, placeAt(nickname, 0).x, 0f);

        // The two-line header's texture is taller than a tenth of its width and is placed with y
        // above 0.8.
        VideoEffect header = EffectsFactory.createHeader("Battle\nround two");
        header.loadTextures(shared);
        PointF size = (PointF) shared.get("HeaderTextureSize");
        assertTrue(size.y > size.x / 10);
        assertTrue(placeAt(header, 0).y > 0.8f);
    }

    @Test
    public void timedEffectsChangeOverTheirPeriod() {
        // HeartBeat: the zoom beats within each 500 ms period instead of staying at 1
        VideoEffect heartBeat = EffectsFactory.createEffectById("HeartBeatEffect");
        // Within the 500 ms period uZoom is 1.4 at 100 ms and 1.1 at 300 ms, never resting at 1.
        assertEquals(1.4f, uniformAt(heartBeat, 100, "uZoom"), 1e-4f);
        assertEquals(1.1f, uniformAt(heartBeat, 300, "uZoom"), 1e-4f);
        // ColorBurst: 100 ms up, 500 ms at 1, then 1000 ms down to 0
        VideoEffect burst = EffectsFactory.createEffectById("ColorBurstEffect");
        // 300 ms lies in the hold from 100 to 600 ms. The fall runs from 600 to 1600 ms, so 1100
        // is halfway at 0.5 and 1700 is past the end at 0.
        assertEquals(1f, uniformAt(burst, 300, "sProgress"), 0f);
        float early = uniformAt(burst, 700, "sProgress");
        float middle = uniformAt(burst, 1100, "sProgress");
        float late = uniformAt(burst, 1550, "sProgress");
        assertEquals(0.5f, middle, 1e-4f);
        assertTrue(early > middle && middle > late && late > 0);
        assertEquals(0f, uniformAt(burst, 1700, "sProgress"), 0f);
    }
}
