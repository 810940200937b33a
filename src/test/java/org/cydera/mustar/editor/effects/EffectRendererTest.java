/*
 * Exercises EffectRenderer against an EffectTimeline under Robolectric. Most tests use Probe
 * effects, which log each load, unload and render call and keep a copy of the frame map they were
 * handed. A test fills the timeline, gives it to the renderer and calls renderSurface at chosen
 * player times, and the log and captured frames then show which effects ran, in what order and
 * with what data. The renderer built with true is driven through setEffect, setStartTime and
 * render instead. setUp creates the texture and output before any render.
 */
package org.cydera.mustar.editor.effects;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;

import org.cydera.mustar.editor.effects.animation.BaseEffect;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EffectRendererTest {
    /**
     * One log shared by every Probe in a test, so entries show the order of calls across effects.
     */
    private final List<String> log = new ArrayList<>();
    private final EffectRenderer renderer = new EffectRenderer(false);
    private final EffectTimeline timeline = new EffectTimeline();
    private SurfaceTexture surface;
    private int texture;

    /** Logs the calls the renderer makes on it. */
    private class Probe extends BaseEffect {
        /**
         * A copy of the last frame map, so the values read are the ones passed on that call.
         */
        Map<String, Object> frame;
        /**
         * The shared map from the last load, compared across probes.
         */
        Map<String, Object> shared;

        Probe(String name, int zOrder, int from, int to) {
            super(name, name, zOrder);
            setTimeRange(from, to);
        }

        @Override
        public void loadTextures(Map<String, Object> shared) {
            log.add("load " + name);
            this.shared = shared;
        }

        @Override
        public void unloadTextures(Map<String, Object> shared) {
            log.add("unload " + name);
        }

        @Override
        public void render(Map<String, Object> frame, Map<String, Object> shared) {
            log.add("render " + name);
            this.frame = new HashMap<>(frame);
        }
    }

    @Before
    public void setUp() {
        // The renderer supplies the texture id behind the SurfaceTexture passed to every render,
        // and initOutput must come before rendering.
        texture = renderer.createTexture();
        surface = new SurfaceTexture(texture);
        renderer.initOutput();
    }

    @Test
    public void rendersTheEffectsActiveAtTheTimeInZOrderWithTheFrameData() {
        // At 700 ms sparkles (0 to 1000, z 2) and filter (500 to 1500, z 0) are active, but later
        // (2000 to 3000) is not. filter renders first because of its lower zOrder, and each effect
        // loads just before its first render.
        Probe sparkles = new Probe("sparkles", 2, 0, 1000);
        timeline.addEffect(sparkles);
        timeline.addEffect(new Probe("filter", 0, 500, 1500));
        timeline.addEffect(new Probe("later", 1, 2000, 3000));
        timeline.setTouchPos(new PointF(0.5f, -0.5f));
        renderer.setTimeline(timeline);

        // The frame carries 700 for all three times, the source size as a PointF, framePos 1, the
        // touch position unchanged even when negative, and a 16-float matrix. It has no faceBounds
        // entry.
        renderer.renderSurface(surface, texture, 720, 1280, null, 700);

        assertEquals(asList("load filter", "render filter", "load sparkles", "render sparkles"), log);
        assertEquals(700L, sparkles.frame.get("playerTime"));
        assertEquals(700L, sparkles.frame.get("time"));
        assertEquals(700L, sparkles.frame.get("realTime"));
        assertEquals(new PointF(720, 1280), sparkles.frame.get("srcSize"));
        assertEquals(1, sparkles.frame.get("framePos"));
        assertEquals(new PointF(0.5f, -0.5f), sparkles.frame.get("touchPos"));
        assertEquals(16, ((float[]) sparkles.frame.get("mvpMatrix")).length);
        assertFalse(sparkles.frame.containsKey("faceBounds"));
    }

    @Test
    public void loadsOnceIntoOneSharedMapAndUnloadsWhatUndoRemoved() {
        Probe first = new Probe("first", 0, 0, 1000);
        Probe second = new Probe("second", 0, 500, 1500);
        timeline.addEffect(first);
        timeline.addEffect(second);
        renderer.setTimeline(timeline);

        // Both probes are active at 700, and only second at 1200. first is never unloaded although
        // its range ended, so unloading follows removal from the timeline, not time. commitPending
        // leaves second out, so the 1300 render only unloads it.
        renderer.renderSurface(surface, texture, 720, 1280, null, 700);
        renderer.renderSurface(surface, texture, 720, 1280, null, 1200);
        timeline.commitPending();
        renderer.renderSurface(surface, texture, 720, 1280, null, 1300);

        assertEquals(asList("load first", "render first", "load second", "render second",
                "render second", "unload second"), log);
        // Both probes were loaded with the same map instance.
        assertSame(first.shared, second.shared);
    }

    @Test
    public void recordingRendersOneEffectIntoItsOwnTextureFromTheStartTime() {
        // renderTime starts at -1 so that a non-negative value proves the timing callback fired.
        // The probe's 0 to 0 range does not stop it rendering once it is set directly.
        EffectRenderer camera = new EffectRenderer(true);
        int cameraTexture = camera.createTexture();
        camera.initOutput();
        double[] renderTime = {-1};
        camera.setTimingListener((detection, render) -> renderTime[0] = render);
        Probe effect = new Probe("mask", 0, 0, 0);
        camera.setEffect(effect);
        camera.setStartTime(5000);

        // With start time 5000, rendering at 5400 gives the effect time 400 while playerTime stays
        // 5400. The result is a new non-zero texture, not the input one.
        int output = camera.render(new SurfaceTexture(cameraTexture), cameraTexture, 720, 1280, null, 5400);

        assertNotEquals(0, output);
        assertNotEquals(cameraTexture, output);
        assertEquals(400L, effect.frame.get("time"));
        assertEquals(5400L, effect.frame.get("playerTime"));
        assertTrue(renderTime[0] >= 0);
    }

    @Test
    public void theEffectBeingRecordedSpawnsAtTheTouchPoint() {
        // Recording starts at 1000. Renders at 1000 and 1100 spawn sprites at the touch point with
        // start times in [1000, 1100).
        timeline.startEffect(EffectsFactory.createEffectById("Touch1Effect"), 1000);
        timeline.setTouchPos(new PointF(0.5f, 0.25f));
        renderer.setTimeline(timeline);

        renderer.renderSurface(surface, texture, 720, 1280, null, 1000);
        renderer.renderSurface(surface, texture, 720, 1280, null, 1100);
        timeline.seekTo(1300);
        // takeCurrent ends the recording and returns its layer, and the later render at 1200 adds
        // no sprites to it.
        SpriteLayer touch = (SpriteLayer) timeline.takeCurrent();
        int spawned = touch.getSprites().size();
        renderer.renderSurface(surface, texture, 720, 1280, null, 1200);

        assertTrue(spawned > 0);
        assertEquals(spawned, touch.getSprites().size());
        for (SpriteState sprite : touch.getSprites()) {
            assertEquals(new PointF(0.5f, 0.25f), sprite.position);
            assertTrue(sprite.startTime >= 1000 && sprite.startTime < 1100);
        }
    }

    // ExplosionsTouchEffect is a JSON "touch" layer spawning 10 times a second: held at a point for
    // 600 ms, then played back with the finger lifted.
    @Test
    public void aTouchEffectFromDataSpawnsOncePerMomentAtTheTouchPoint() {
        timeline.startEffect(EffectsFactory.createEffectById("ExplosionsTouchEffect"), 0);
        timeline.setTouchPos(new PointF(0.5f, 0.25f));
        renderer.setTimeline(timeline);
        // Renders 0 to 600 in 40 ms steps and seeks to each time as it renders. At 10 spawns a
        // second, 600 ms gives 6 sprites.
        for (long ms = 0; ms <= 600; ms += 40) {
            timeline.seekTo((int) ms);
            renderer.renderSurface(surface, texture, 720, 1280, null, ms);
        }
        SpriteLayer touch = (SpriteLayer) timeline.takeCurrent();
        timeline.setTouchPos(new PointF(0, 0));
        // Replaying with the touch moved to (0, 0) adds no sprites and moves none, so the sprites
        // keep the point they were spawned at.
        for (long ms = 0; ms < 600; ms += 40) {
            renderer.renderSurface(surface, texture, 720, 1280, null, ms);
        }

        assertEquals(6, touch.getSprites().size());
        for (SpriteState sprite : touch.getSprites()) {
            assertEquals(new PointF(0.5f, 0.25f), sprite.position);
        }
    }
}
