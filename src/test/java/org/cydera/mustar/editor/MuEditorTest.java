/*
 * Drives the editor end to end under Robolectric. A real MainActivity brings up the React Native
 * host, whose "MuEditor" view manager builds an EditorView tied to instance id "e1", and
 * MuEditorModule calls addressed to that id control it. Props such as effects data, video id and
 * settings go in through the manager, then editorDidMount loads the clip, and touches on the
 * preview list, video and seek bar play the user's part. Results come from the views, from
 * promises, and from "emit" calls the React context records. Main-looper time moves only through
 * idle, so each step that plays, seeks or posts work is followed by one.
 */
package org.cydera.mustar.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaCrypto;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.transcode.ShadowSampleExtractor;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.R;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.cydera.mustar.player.ShadowNamedMediaPlayer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The custom media shadows apply to every test in the class, so each player and sample extractor
 * made here runs through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNamedMediaPlayer.class, ShadowSampleExtractor.class})
public class MuEditorTest {
    private ActivityController<MainActivity> controller;
    private ReactApplicationContext context;
    private MuEditorManager manager;
    private MuEditorModule module;
    private EditorView view;
    private GLVideoViewNew video;
    private MuVideoSeekBar bar;
    private RecyclerView previews;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the React host and its
        // context exist before the manager and module are looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost();
        context = host.getReactContext();
        manager = (MuEditorManager) host.getViewManager("MuEditor");
        module = context.getNativeModule(MuEditorModule.class);
        // The view is built as React would build it, with a ThemedReactContext over the live
        // activity, and becomes the content view so it is attached to the window.
        view = manager.createViewInstance(new ThemedReactContext(context, controller.get()));
        controller.get().setContentView(view);
        // Every module call below addresses "e1". The first test expects exactly one
        // editorWasInstantiated event carrying this id by the time setUp ends.
        manager.setEditorInstanceId(view, "e1");
        video = view.findViewById(R.id.video_view);
        bar = view.findViewById(R.id.video_progress);
        previews = view.findViewById(R.id.effects_previews);
    }

    // Writes a 1000-byte file of zeros into the app's media folder and registers a duration and
    // zero preparation delay for its file URI with ShadowMediaPlayer. The player then reports
    // durationMs without ever reading the bytes.
    private static File media(String name, int durationMs) throws Exception {
        File file = new File(MainApplication.getMuStarDir(), name);
        Files.write(file.toPath(), new byte[1000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    // Advances the main looper's clock by ms and runs everything due within that span; idle(0)
    // runs only what is already due.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Keeps only recorded "emit" calls whose first argument is the event name, in emission order,
    // and returns each one's payload map. The cast assumes the second argument is always a map.
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.method.equals("emit") && call.args.get(0).equals(name)) events.add((Map<String, Object>) call.args.get(1));
        }
        return events;
    }

    // Throws when no such event has been emitted, so the absence of an event fails the test
    // instead of yielding null.
    private Object last(String event, String key) {
        List<Map<String, Object>> events = events(event);
        return events.get(events.size() - 1).get(key);
    }

    /** Loads the clip with the effects given as (id, isPro, isFrame) triples, then mounts. */
    private void open(File clip, Object... idProFrame) {
        JavaOnlyArray effects = new JavaOnlyArray();
        // Reads the varargs in threes, so a length that is not a multiple of three throws, and
        // open(clip) with no effects sends an empty list.
        for (int i = 0; i < idProFrame.length; i += 3) {
            JavaOnlyMap effect = new JavaOnlyMap();
            effect.putString("id", (String) idProFrame[i]);
            effect.putBoolean("isPro", (Boolean) idProFrame[i + 1]);
            effect.putBoolean("isFrame", (Boolean) idProFrame[i + 2]);
            effects.pushMap(effect);
        }
        // Both props are set before editorDidMount. The 100 ms of idle lets the clip prepare and
        // the mount promise settle, and that promise must have resolved with null.
        manager.setEffectsData(view, effects);
        manager.setVideoId(view, clip.getPath());
        TestPromise mounted = new TestPromise();
        module.editorDidMount("e1", mounted);
        idle(100);
        assertTrue(mounted.settled && mounted.value == null);
    }

    // idle(0) runs posted work so the promise settles before its value is read. The map holds
    // editor_effects, draw_effects and frame_effects lists.
    private Map<?, ?> effectsInfo() {
        TestPromise info = new TestPromise();
        module.editorEffectsInfo("e1", info);
        idle(0);
        return (Map<?, ?>) info.value;
    }

    // Builds a single event with down time 0, the current uptime and no meta state, and dispatches
    // it straight to the view. Callers send their own DOWN, MOVE and UP sequences.
    private static void touch(View target, int action, float x, float y) {
        target.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void propsLoadTheVideoAndTheModulePlaysAndStopsIt() throws Exception {
        // The view built in setUp produced one instantiation event, and the module's constants
        // hold only footerOffset.
        assertEquals(List.of(Map.of("editorInstanceId", "e1")), events("editorWasInstantiated"));
        assertEquals(Map.of("footerOffset", 88), module.getConstants());
        open(media("clip.mp4", 3000), "BrokenMirrorEffect", false, false);
        // The seek bar's maximum takes the 3000 ms registered for the clip, and mounting alone
        // does not start playback.
        assertEquals(3000, bar.getMax());
        assertFalse(video.isPlaying());

        module.editorPlay("e1");
        idle(1000);
        assertTrue(video.isPlaying());
        // After 1000 ms of looper time the bar is within 20 ms of the expected position and
        // exactly equals the player's position.
        assertEquals(1000, bar.getProgress(), 20);
        assertEquals(video.getCurrentPosition(), bar.getProgress());
        // The activity going to the background releases the player; coming back makes a new one.
        controller.pause();
        assertFalse(video.isPlaying());
        controller.resume();
        module.editorPlay("e1");
        idle(100);
        assertTrue(video.isPlaying());

        TestPromise unmounted = new TestPromise();
        // Unmounting resolves with null and stops playback.
        module.editorWillUnmount("e1", unmounted);
        idle(0);
        assertTrue(unmounted.settled && unmounted.value == null);
        assertFalse(video.isPlaying());
        TestPromise unknown = new TestPromise();
        // An id with no editor rejects at once with this message, with no idle needed before the
        // check.
        module.editorDidMount("e2", unknown);
        assertEquals("Unknown editorInstanceId: e2", unknown.message);
    }

    @Test
    public void filterEffectIsRecordedWhileItsPreviewIsHeld() throws Exception {
        // Translations are keyed by the effect id plus "Name". The event's effectNameUser takes
        // the translated text, while effectName carries the filter name "JMBrokenMirrorFilter".
        JavaOnlyMap names = new JavaOnlyMap();
        names.putString("BrokenMirrorEffectName", "Broken mirror");
        module.addTranslations(names);
        // isPro true and isFrame false make this a pro filter effect, shown as the first preview
        // row.
        open(media("clip.mp4", 3000), "BrokenMirrorEffect", true, false);
        View preview = previews.getChildAt(0);

        // The video is stopped during these 500 ms, so the press starts the effect at position 0,
        // which is why effectFrom is 0.0 below.
        idle(500);
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        // Holding the preview hides the editor buttons and starts playback.
        idle(500);
        assertEquals(false, last("editorShowButtons", "isButtonsVisible"));
        assertTrue(video.isPlaying());
        idle(1000);
        // The position at release sets the recorded length. effectDuration is end / 1000, so end =
        // 1500 gives 1.5 seconds.
        int end = video.getCurrentPosition();
        touch(preview, MotionEvent.ACTION_UP, 1, 1);

        // Releasing shows the buttons again, and exactly one hasProEffect event reports the pro
        // effect.
        assertEquals(true, last("editorShowButtons", "isButtonsVisible"));
        assertEquals(List.of(Map.of("editorInstanceId", "e1", "hasProEffect", true)), events("editorHasProEffect"));
        assertEquals(Map.of("editorInstanceId", "e1", "name", "EditingEffectUsedEvent", "parameters", Map.of(
                "effectNameUser", "Broken mirror", "effectName", "JMBrokenMirrorFilter", "isPaid", true,
                "effectFrom", 0.0, "effectDuration", end / 1000.0)), events("editingEvent").get(0));
        // The summary lists the filter at position 0.0 and has empty draw and frame lists.
        assertEquals(Map.of("editor_effects", List.of(Map.of("name", "JMBrokenMirrorFilter", "is_pro", true, "position", 0.0)),
                "draw_effects", List.of(), "frame_effects", List.of()), effectsInfo());

        // The seek bar marks the range in the first filter effect's colour.
        List<String> rects = new ArrayList<>();
        // A Canvas subclass records each drawRect as "left..right colour" instead of drawing. The
        // one expected rect spans 0 to end * width / 3000 in integer arithmetic: end 1000 on a 600
        // px bar gives 0..200.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add((int) left + ".." + (int) right + " " + Integer.toHexString(paint.getColor()));
            }
        });
        assertEquals(List.of("0.." + end * bar.getWidth() / 3000 + " " + Integer.toHexString(Color.argb(127, 255, 127, 0))), rects);

        // idle(0) runs anything the undo and redo calls posted before the last event and the
        // summary are read.
        module.editorUndo("e1");
        module.editorRedo("e1");
        idle(0);
        assertEquals(false, last("editorHasProEffect", "hasProEffect"));
        assertEquals(List.of(), effectsInfo().get("editor_effects"));
    }

    @Test
    public void touchModeFollowsTheFingerAndFrameModeCoversTheClip() throws Exception {
        // Triples: SnowflakesEffect is neither pro nor frame, LUT2Effect is a free frame effect,
        // and LUT1Effect is a pro frame effect.
        open(media("clip.mp4", 3000), "SnowflakesEffect", false, false, "LUT2Effect", false, true, "LUT1Effect", true, true);
        module.editorModeTouch("e1");
        idle(0);
        // In touch mode, pressing on the video hides the buttons and plays. Release stops playback
        // and records one draw effect whose duration is the release position in seconds.
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(false, last("editorShowButtons", "isButtonsVisible"));
        assertTrue(video.isPlaying());
        idle(400);
        touch(video, MotionEvent.ACTION_MOVE, 50, 80);
        idle(400);
        int end = video.getCurrentPosition();
        touch(video, MotionEvent.ACTION_UP, 50, 80);
        assertFalse(video.isPlaying());
        assertEquals(true, last("editorShowButtons", "isButtonsVisible"));
        assertEquals(end / 1000.0, ((Map<?, ?>) last("editingEvent", "parameters")).get("effectDuration"));
        assertEquals(1, ((List<?>) effectsInfo().get("draw_effects")).size());

        // Frame mode rewinds the bar to 0. The preview list then starts with LUT2Effect in row 0
        // and LUT1Effect in row 1.
        module.editorModeFrame("e1");
        idle(0);
        assertEquals(0, bar.getProgress());
        touch(previews.getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
        touch(previews.getChildAt(0), MotionEvent.ACTION_UP, 1, 1);
        // Tapping LUT1Effect after LUT2Effect leaves only LUT1Effect in frame_effects, so one
        // frame effect is held at a time. With no translation added, its user name is LUT1Name.
        // Tapping it again empties the list.
        View preview = previews.getChildAt(1);
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(Map.of("effectNameUser", "LUT1Name", "effectName", "LUT1Effect", "isPaid", true, "effectFrom", 0.0,
                "effectDuration", 1000.0), last("editingEvent", "parameters"));
        assertEquals(List.of(Map.of("name", "LUT1Effect", "is_pro", true, "position", 1.0)), effectsInfo().get("frame_effects"));
        assertEquals(true, last("editorHasProEffect", "hasProEffect"));
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(List.of(), effectsInfo().get("frame_effects"));
    }

    // Both rewinds to 0, on a mode change and at the clip's end, start the next filter effect where playback is.
    @Test
    public void filterEffectAfterARewindStartsAtThePlaybackPosition() throws Exception {
        open(media("clip.mp4", 4000), "BrokenMirrorEffect", true, false, "LUT1Effect", true, true);
        // Frame mode rewinds to 0, and after a frame effect is chosen and filter mode restored,
        // playback is still at 0. The held filter therefore starts at 0.0 and lasts until release.
        module.editorModeFrame("e1");
        idle(0);
        touch(previews.getChildAt(0), MotionEvent.ACTION_DOWN, 1, 1);
        touch(previews.getChildAt(0), MotionEvent.ACTION_UP, 1, 1);
        module.editorModeFilter("e1");
        idle(0);
        View preview = previews.getChildAt(0);
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        idle(1000);
        int end = video.getCurrentPosition();
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        Map<?, ?> held = (Map<?, ?>) last("editingEvent", "parameters");
        assertEquals(List.of(0.0, end / 1000.0), List.of(held.get("effectFrom"), held.get("effectDuration")));

        // Tapped, the effect runs to the clip's end; tapped after the rewind, it is stopped 300 ms later.
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        // A quick tap with no idle in between starts the effect. 4000 ms covers the whole clip,
        // after which playback is back at 0.
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        idle(4000);
        // The next tap starts an effect at 0 and the one 300 ms later ends it: from 0.0, lasting
        // 0.3 s.
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        idle(300);
        touch(preview, MotionEvent.ACTION_DOWN, 1, 1);
        touch(preview, MotionEvent.ACTION_UP, 1, 1);
        Map<?, ?> tapped = (Map<?, ?>) last("editingEvent", "parameters");
        assertEquals(List.of(0.0, 0.3), List.of(tapped.get("effectFrom"), tapped.get("effectDuration")));
    }

    // The effect list hides while a finger draws in Touch mode, rows bound meanwhile too; a touch
    // with no draw effect to select does nothing.
    @Test
    public void touchModeHidesTheEffectListWhileDrawing() throws Exception {
        open(media("clip.mp4", 3000), "SnowflakesEffect", false, false);
        module.editorModeTouch("e1");
        idle(0);
        // Preview rows stay visible in touch mode until a finger goes down on the video.
        assertEquals(View.VISIBLE, previews.getChildAt(0).getVisibility());
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.GONE, previews.getChildAt(0).getVisibility());
        // Rebinding every row while the finger is down must keep them hidden, so the hidden state
        // also reaches rows that are bound again, not just the views already on screen.
        previews.getAdapter().notifyDataSetChanged();
        idle(0);
        assertEquals(View.GONE, previews.getChildAt(0).getVisibility());
        touch(video, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, previews.getChildAt(0).getVisibility());

        // With an empty effects list a touch finds no draw effect, and playback does not start.
        manager.setEffectsData(view, new JavaOnlyArray());
        touch(video, MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(video.isPlaying());
    }

    // A listener added before any video is set hears the player that the video brings.
    @Test
    public void listenerAddedBeforeTheVideoHearsItsPlayer() throws Exception {
        // The listener is added before any path exists. The maximum reaching 3000 shows the events
        // of the player made by setVideoPath reached it.
        video.addEventListener(view);
        video.setVideoPath(media("clip.mp4", 3000).getPath());
        idle(100);
        assertEquals(3000, bar.getMax());
    }

    // A second drag on the seek bar, once the first seek is done, moves the player too.
    @Test
    public void secondDragOnTheSeekBarSeeksThePlayer() throws Exception {
        open(media("clip.mp4", 4000));
        // Each drag is a DOWN and UP at a fraction of the width. idle(0) lets the first seek
        // finish before the second, and three quarters of 4000 ms must land past 2000 with the
        // player matching the bar.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, 1);
        idle(0);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4f, 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4f, 1);
        idle(0);
        assertTrue(bar.getProgress() > 2000);
        assertEquals(bar.getProgress(), video.getCurrentPosition());
    }

    /** Calls editorFinish, then runs the main looper until its promise settles (the export runs on a worker). */
    private TestPromise finish(Callable<?> whileRunning) throws Exception {
        TestPromise finish = new TestPromise();
        module.editorFinish("e1", finish);
        // Runs what editorFinish posted to the main looper before whileRunning acts on the export.
        idle(0);
        whileRunning.call();
        // Blocks until the promise has settled either way, using the text as the description of
        // what is awaited.
        Wait.until("editorFinish's promise to settle", () -> finish.settled);
        return finish;
    }

    // The host has no frames for the decoder's Surface, so the export waits in TextureSurface until
    // it is cancelled or the wait times out.
    @Test
    public void editorFinishExportsThroughTheEngineUntilTheHostStops() throws Exception {
        // The encoder shadow copies each input buffer to output and captures the format it is
        // configured with, which is how the export's height and bitrate are seen.
        MediaFormat[] encoderFormat = new MediaFormat[1];
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                encoderFormat[0] = format;
            }
        }));
        File clip = media("clip.mp4", 3000);
        // Gives the clip a 64x64 AVC track for the extractor and a 400 ms duration for the
        // metadata retriever.
        ShadowSampleExtractor.addFile(clip.getPath(), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), 4, 100_000, 10);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
        // The settings ask for 64x96 at 2 Mbps. The encoder later reports height 96 and that
        // bitrate, so these settings, not the 64x64 source, shape the export.
        JavaOnlyMap settings = new JavaOnlyMap();
        settings.putInt("bitrate", 2_000_000);
        settings.putInt("width", 64);
        settings.putInt("height", 96);
        manager.setVideoSettings(view, settings);
        open(clip, "LUT1Effect", true, true);

        TestPromise cancel = new TestPromise();
        // The cancel is sent only after the encoder is configured, so the export is under way. The
        // cancel resolves with null and the finish rejects with "Cancelled".
        TestPromise finish = finish(() -> {
            Wait.until("the export's encoder to be configured", () -> encoderFormat[0] != null);
            module.editorCancelFinishing("e1", cancel);
            return null;
        });
        assertTrue(cancel.settled && cancel.value == null);
        assertEquals("Cancelled", finish.message);
        assertEquals(96, encoderFormat[0].getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2_000_000, encoderFormat[0].getInteger(MediaFormat.KEY_BIT_RATE));
        // A second cancel, with no export running, rejects with "Current session is null".
        TestPromise noSession = new TestPromise();
        module.editorCancelFinishing("e1", noSession);
        idle(0);
        assertEquals("Current session is null", noSession.message);

        // Left alone, the export rejects with the frame-wait timeout.
        assertEquals("Surface frame wait timed out", finish(() -> null).message);
    }

    @Test
    public void editorFinishRejectsWhenNoOutputFileCanBeMade() throws Exception {
        // Replaces the media folder with a one-byte file of the same name, so no output file can
        // be made inside it, and the finish rejects with an IOException.
        File folder = MainApplication.getMuStarDir();
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        Files.write(folder.toPath(), new byte[1]);

        assertTrue(finish(() -> null).error instanceof IOException);
    }

    // Frames are taken at microsecond times past the int range for a 50 minute clip.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seekBarShowsFramesOfTheWholeClip() throws Exception {
        File clip = media("long.mp4", 3000);
        // The retriever reports 3,000,000 ms, or 50 minutes. Frames sit at 0, 600, 1200, 1800 and
        // 2400 s in microseconds, and the last, 2,400,000,000, exceeds Integer.MAX_VALUE
        // (2,147,483,647), hence the long arithmetic.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000000");
        for (long i = 0; i < 5; i++) {
            Bitmap frame = Bitmap.createBitmap(432, 768, Bitmap.Config.ARGB_8888);
            // Each frame has its own blue level, 0, 50, 100, 150 or 200, so a pixel's colour tells
            // which frame was drawn there.
            frame.eraseColor(Color.rgb(0, 0, (int) i * 50));
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), i * 600_000_000L, frame);
        }
        manager.setVideoId(view, clip.getPath());
        // The frame strip shows up as the bar's background some time after the video id is set, so
        // the test polls for it.
        Wait.until("the seek bar's frame strip", () -> bar.getBackground() instanceof BitmapDrawable);
        Bitmap strip = ((BitmapDrawable) bar.getBackground()).getBitmap();
        assertEquals(bar.getWidth(), strip.getWidth());
        assertEquals(bar.getHeight(), strip.getHeight());
        // The strip's last column has blue 200, the frame at 2400 s, so the strip reaches the end
        // of the clip. Native graphics mode makes getPixel return the drawn colours.
        assertEquals(Color.rgb(0, 0, 200), strip.getPixel(strip.getWidth() - 1, 0));
    }
}
