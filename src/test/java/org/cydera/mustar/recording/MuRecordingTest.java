/*
 * Drives the recording screen end to end under Robolectric, calling module methods by name as
 * JavaScript would and checking the promises they settle and the events they emit. Each test
 * starts from a resumed main activity with a recording screen mounted under the id "rec", and
 * reaches the module and view manager through the activity's React Native host. Camera frames are
 * drawn by hand on the test thread through the view's renderer, stamped by the shadowed
 * SurfaceTexture clock. The music instead runs with the looper's clock, which idle advances, and
 * glIdle keeps the GL thread in step between the two. A recording test calls show, then start,
 * then frames, then pause, in that order.
 */
package org.cydera.mustar.recording;

import static org.cydera.mustar.player.MuPlayerTest.events;
import static org.cydera.mustar.player.MuPlayerTest.idle;
import static org.cydera.mustar.player.MuPlayerTest.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CameraProfile;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.view.Surface;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import app.audio.transcode.PcmMedia;
import app.transcode.ShadowSampleExtractor;

import events.params.EventParams;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.MainActivity;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.cydera.mustar.player.ShadowNamedMediaPlayer;
import org.cydera.mustar.recording.base.CameraController;
import org.cydera.mustar.recording.base.RecordingRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNamedMediaPlayer.class, MuRecordingTest.ShadowJpegQuality.class, MuRecordingTest.ShadowCameraClock.class})
public class MuRecordingTest {
    /** A device's JPEG quality levels, which the host's camera profile lacks. */
    @Implements(CameraProfile.class)
    public static class ShadowJpegQuality {
        /**
         * Returns one fixed quality for every camera id and level, so code that reads the camera
         * profile gets a value on the host.
         */
        @Implementation
        protected static int getJpegEncodingQualityParameter(int cameraId, int quality) {
            return 95;
        }
    }

    /** Camera frames' timestamps, as a device's camera gives them (the host's are 0). */
    @Implements(SurfaceTexture.class)
    public static class ShadowCameraClock {
        /**
         * Static, so every SurfaceTexture reports the same timestamp: the last one that frame set.
         */
        static long nanos;

        @Implementation
        protected long getTimestamp() {
            return nanos;
        }
    }

    // Built afresh in setUp for each test; view is the screen's recording view, which holds the
    // renderer, camera and player that the tests read by reflection.
    private ActivityController<MainActivity> controller;
    private ReactApplicationContext context;
    private MuRecordingModule module;
    private MuRecordingManager manager;
    private MuRecordingScreen screen;
    private MuRecordingView view;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the React host and its
        // context exist before the module is looked up.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost();
        context = host.getReactContext();
        module = context.getNativeModule(MuRecordingModule.class);
        manager = (MuRecordingManager) host.getViewManager("MuRecording");
        // The themed context wraps the activity, and setting it as the content view attaches the
        // screen so that it lays out and draws.
        screen = manager.createViewInstance(new ThemedReactContext(context, controller.get()));
        controller.get().setContentView(screen);
        // Registers the screen under "rec"; every module call below names this id.
        manager.setRecordingInstanceId(screen, "rec");
        view = screen.getRecordingView();
    }

    /** The registry outlives the test's application: the activity's end empties it. */
    @After
    public void tearDown() {
        // The steps follow lifecycle order; every test here leaves the activity resumed, so all
        // three are needed.
        controller.pause().stop().destroy();
    }

    // Only the facing is set; ShadowCamera lists the info under the id it is added with.
    private static Camera.CameraInfo camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    // Each name reads that field from the object the previous name returned, so field(view,
    // "camera", "camera") reads view.camera and then its own camera; the cast is unchecked, so a
    // wrong type fails only where the caller uses the value.
    private <T> T field(Object owner, String... path) {
        for (String name : path) owner = ReflectionHelpers.getField(owner, name);
        @SuppressWarnings("unchecked") T value = (T) owner;
        return value;
    }

    /** JavaScript shows the screen; the GL thread then makes its surface, as a device's would. */
    private void show() throws InterruptedException {
        // initRecording comes before recordingDidShow, as JavaScript sends them, and the idle
        // calls let posted work run before the next step.
        module.initRecording("rec", new TestPromise());
        module.recordingDidShow("rec");
        idle(0);
        glIdle();
        // Called only after the GL queue has drained, so the surface is made after the work that
        // showing queued on that thread.
        this.<RecordingRenderer>field(view, "renderer").onSurfaceCreated(null, null);
        idle(0);
    }

    /** Waits until the GL thread has run what was queued on it so far. */
    private void glIdle() throws InterruptedException {
        // A countdown queued behind everything already on the GL thread fires only once that work
        // has run; the minute's limit fails the test instead of hanging if the thread has stopped.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue("the GL thread's queue to run", done.await(1, TimeUnit.MINUTES));
    }

    private static TestPromise settle(TestPromise promise) throws InterruptedException {
        // Returns the same promise, so calls can chain, as in settle(p).rejected().
        Wait.until("the module's promise to settle", () -> promise.settled);
        return promise;
    }

    /** JavaScript calls a module method by its name, with a promise last. */
    private TestPromise call(String method, Object... args) throws Exception {
        TestPromise promise = new TestPromise();
        // The promise goes after the given arguments: call("removePart", "rec", "x") invokes
        // removePart("rec", "x", promise), so args must match the method's other parameters in
        // order.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = promise;
        for (java.lang.reflect.Method m : MuRecordingModule.class.getMethods()) {
            // Every public method with that name is invoked with the same arguments, so the name
            // must belong to a single method whose parameter list fits.
            if (m.getName().equals(method)) m.invoke(module, all);
        }
        // A promise settled directly by the call is already settled on return; one settled from
        // another thread needs settle.
        idle(0);
        return promise;
    }

    /** A camera frame drawn on the GL thread, t ms into the camera's clock. */
    private void frame(long t) {
        // The clock starts 1000 ms in, so frame(0) stamps 1,000,000,000 ns and frame(40) stamps
        // 1,040,000,000 ns.
        ShadowCameraClock.nanos = (1000 + t) * 1000000L;
        // Drawn on the test thread with a null GL argument; the shadowed clock supplies the
        // frame's timestamp.
        this.<RecordingRenderer>field(view, "renderer").onDrawFrame(null);
    }

    /** Starts a part; `still` frames come before the music starts. */
    private void start(long from, int still) throws Exception {
        // The promise is checked only after the still frames are drawn: start(5000, 10) draws
        // frames at 5000, 5040, … 5360 camera ms.
        TestPromise started = call("startRecording", "rec");
        glIdle();
        for (int i = 0; i < still; i++) frame(from + 40 * i);
        assertTrue(settle(started).settled && !started.rejected());
        // The track loads on its own thread; the music runs with the looper's clock once it is ready.
        Wait.until("the track to be ready", () -> this.<SimpleExoPlayer>field(view, "player").getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Frames every 40 ms of camera time, with the music running between them. As on a device, the GL
     * thread runs what was queued on it before the next frame is drawn.
     */
    private void frames(long from, long to) throws InterruptedException {
        // Each step plays 40 ms of music, drains the GL queue, then draws, so frames(40, 1520)
        // draws 38 frames at 40, 80, … 1520, with both ends included.
        for (long t = from; t <= to; t += 40) {
            idle(40);
            glIdle();
            frame(t);
        }
    }

    /** Pauses after `tail` ms more of music; the part comes back in recordingStopped. */
    private Map<String, Object> pause(long last, long tail) throws Exception {
        // The tail of music plays after the last frame and before the pause is asked for:
        // pause(3000, 120) plays 120 ms, then draws a frame at 3040.
        idle(tail);
        // Counted first so that the new event is found by its index and exactly one is known to
        // have been added.
        int stops = events(context, "recordingStopped").size();
        TestPromise paused = call("pauseRecording", "rec");
        glIdle();
        // After the GL queue drains, one more frame is drawn before the promise is checked.
        frame(last + 40);
        assertTrue(settle(paused).settled && !paused.rejected());
        List<Map<String, Object>> stopped = events(context, "recordingStopped");
        assertEquals(stops + 1, stopped.size());
        return stopped.get(stops);
    }

    @Test
    public void recordsPartsOverTheTrackAtTheirSpeedsAndRemovesThem() throws Exception {
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // A 15000 ms track, the trackDuration that comes back once no part is left.
        manager.setTrackId(screen, media("track.m4a", 15000).getPath());
        show();
        // The speed is set before the first part, so the part's starting speed is Normal.
        assertTrue(call("alterRecording", "rec", PlaybackSpeed.Normal.ordinal()).settled);

        // One still frame at camera time 0, then frames up to 1520 at Normal.
        start(0, 1);
        frames(40, 1520);
        // Fast from here on: the music plays at a third of its speed.
        assertTrue(call("alterRecording", "rec", PlaybackSpeed.Fast.ordinal()).settled);
        glIdle();
        frames(1560, 3000);
        // Asking again for the speed already in use adds no second change: the part still reports
        // one middle speed, Fast, from 1520.
        assertTrue(call("alterRecording", "rec", PlaybackSpeed.Fast.ordinal()).settled);
        Map<String, Object> first = pause(3000, 120);
        // Frames at 0 through 3000 camera ms give a 3000 ms part.
        assertEquals(3000.0, first.get("partDuration"));
        assertEquals((double) PlaybackSpeed.Normal.ordinal(), first.get("speed"));
        assertEquals((double) PlaybackSpeed.Fast.ordinal(), first.get("middleSpeed"));
        assertEquals(1520.0, first.get("middleSpeedFromVideoTime"));
        assertEquals(1520.0, first.get("middleSpeedFromPlayerTime"));
        // 1520 ms of track at Normal, then 1480 ms of camera time at a third of the speed move it
        // about 493 ms more: about 2013, inside the 20 ms allowed around 2000.
        assertEquals(2000.0, (double) first.get("playerEnd"), 20);
        assertTrue(new File((String) first.get("videoFilePath")).exists());
        // The first profiling event must carry exactly these four data keys.
        Map<String, Object> profiling = events(context, "recordingProfiling").get(0);
        assertEquals("rec", profiling.get("recordingInstanceId"));
        assertEquals(Set.of("detectionTime", "renderTime", "fps", "effect"), ((Map<?, ?>) profiling.get("data")).keySet());

        // The next part goes on at Fast. The 40 ms of music played after the last frame
        // (120 ms of camera time at Fast) is cut from the part's still start.
        start(5000, 10);
        frames(5400, 6800);
        // Ten still frames span 5000 to 5360, which is 360 ms; less the 120 ms already played,
        // that leaves 240, within 5 ms.
        Map<String, Object> second = pause(6800, 0);
        assertEquals((double) PlaybackSpeed.Fast.ordinal(), second.get("speed"));
        // The speed never changed during this part, so no middle-speed fields are sent.
        assertFalse(second.containsKey("middleSpeed"));
        // Parts follow one another on the track: the second starts where the first ended.
        assertEquals(first.get("playerEnd"), second.get("playerStart"));
        assertEquals(360.0 - 120.0, (double) second.get("startOffset"), 5);

        // An unknown id rejects the promise with this message.
        assertEquals("Wrong part id = x", call("removePart", "rec", "x").message);
        // Removing the last part answers with the part now last, and deletes the removed part's
        // video file.
        Map<?, ?> left = (Map<?, ?>) call("removePart", "rec", second.get("partId")).value;
        assertEquals(first.get("partId"), left.get("partId"));
        assertFalse(new File((String) second.get("videoFilePath")).exists());
        // With no part left, the answer has an empty id and no video path, but still gives the
        // track's duration.
        Map<?, ?> none = (Map<?, ?>) call("removePart", "rec", first.get("partId")).value;
        assertEquals("", none.get("partId"));
        assertNull(none.get("videoFilePath"));
        assertEquals(15000.0, none.get("trackDuration"));

        // A tap: the pause comes after a single frame, and the part still ends.
        start(8000, 1);
        // The pause is asked for after a single still frame, and the promise settles only once two
        // more frames are drawn.
        TestPromise tapped = call("pauseRecording", "rec");
        glIdle();
        frame(8040);
        frame(8080);
        assertTrue(settle(tapped).settled && !tapped.rejected());
    }

    @Test
    public void aPartCutByTheActivitysPauseIsReportedAndTheNextIsTimedAfresh() throws Exception {
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        manager.setTrackId(screen, media("track.m4a", 15000).getPath());
        show();
        start(0, 1);
        frames(40, 400);
        Map<String, Object> first = pause(400, 0);
        start(1000, 1);
        frames(1040, 1400);
        int stops = events(context, "recordingStopped").size();
        // Pausing and resuming the activity cuts the part in progress; the recordingStopped sent
        // for it carries the first part's id.
        controller.pause();
        controller.resume();
        assertEquals(first.get("partId"), events(context, "recordingStopped").get(stops).get("partId"));

        // The GL thread makes a new surface on resume; the next part is timed from its own frames.
        glIdle();
        this.<RecordingRenderer>field(view, "renderer").onSurfaceCreated(null, null);
        idle(0);
        start(3000, 1);
        frames(3040, 3400);
        // Frames 3000 to 3400 give 400 ms, so the camera clock's jump from 1400 to 3000 across the
        // activity's pause is not counted.
        assertEquals(400.0, pause(3400, 0).get("partDuration"));
    }

    // Native graphics mode is needed for the progress bar's drawing to produce real pixels in the
    // bitmap.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTutorialStopsWhereItsStepSaysAndClearingStartsItOver() throws Exception {
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        manager.setTrackId(screen, media("track.m4a", 15000).getPath());
        // Step times are in seconds: "sing" covers 0 to 1 s at speed 0, and "stop" covers 1 to 2 s
        // and asks for the recording to stop.
        manager.setTutorialData(screen, EventParams.create().putList("recordingsData", List.of(
                EventParams.create().putString("hint", "sing").putDouble("from", 0).putDouble("to", 1).putInt("speed", 0),
                EventParams.create().putString("hint", "stop").putDouble("from", 1).putDouble("to", 2).putBoolean("needToStop", true))).build());
        show();
        start(0, 1);
        frames(40, 1200);
        // Frames run to 1200 ms, past the first step's end at 1 s; the stop event is awaited
        // because it may come from another thread.
        Wait.until("the tutorial's recordingStopped", () -> !events(context, "recordingStopped").isEmpty());
        Map<String, Object> part = events(context, "recordingStopped").get(0);
        assertEquals(List.of(Map.of("recordingInstanceId", "rec", "shouldStop", false, "hint", "sing", "nextHint", "stop"),
                Map.of("recordingInstanceId", "rec", "shouldStop", true, "hint", "stop")), events(context, "recordingTutorialInfo"));
        // A part that the tutorial stopped can be resumed but not finished.
        assertEquals(true, part.get("resumable"));
        assertEquals(false, part.get("finishable"));

        // The bar sits below its parent's top; it draws in its own coordinates. The part's
        // 1000 ms of the 15000 ms track fill half of the tutorial's 2000 ms.
        MuRecordingProgressView bar = field(screen, "progressView");
        // Ten pixels tall and 300 wide, which matches the bitmap, so pixel (100, 5) lies in the
        // filled half and (250, 5) in the empty half.
        bar.layout(0, 40, 300, 50);
        Bitmap bitmap = Bitmap.createBitmap(300, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        assertEquals(Color.parseColor("#FF2D55"), bitmap.getPixel(100, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(250, 5));

        // Clearing deletes the part's file and sends the first step's hint again as the third
        // tutorial event.
        assertTrue(call("clearRecordings", "rec").settled);
        assertFalse(new File((String) part.get("videoFilePath")).exists());
        assertEquals("sing", events(context, "recordingTutorialInfo").get(2).get("hint"));
    }

    @Test
    @Config(shadows = PcmMedia.Extractor.class)
    public void reverseSpeedPlaysAReversedCopyOfTheTrack() throws Exception {
        // Every source is reported as 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File track = PcmMedia.write(new File(MainApplication.getMuStarDir(), "song.m4a"), 1);
        manager.setTrackId(screen, track.getPath());
        // Asking for Reverse writes a reversed copy of the track before the promise settles.
        TestPromise reversed = settle(call("alterRecording", "rec", PlaybackSpeed.Reverse.ordinal()));
        assertTrue(reversed.settled && !reversed.rejected());
        File copy = new File(this.<String>field(view, "reversedTrackPath"));
        assertTrue(copy.getName(), copy.getName().startsWith("track_reversed") && copy.getName().endsWith(".m4a"));
        // The copy has the same length in bytes as the source.
        assertEquals(track.length(), copy.length());

        assertTrue(call("alterRecording", "rec", PlaybackSpeed.Normal.ordinal()).settled);
        manager.setTrackId(screen, new File(MainApplication.getMuStarDir(), "missing.m4a").getPath());
        // A track that can't be read fails once; the player is not prepared with it again.
        SimpleExoPlayer player = field(view, "player");
        Wait.until("the player to rest idle after the missing track's error", () -> player.getPlaybackState() == Player.STATE_IDLE);
        // The player holds no media player after the error.
        assertNull(field(player, "mediaPlayer"));
        // With no readable track, asking for Reverse is rejected.
        assertTrue(settle(call("alterRecording", "rec", PlaybackSpeed.Reverse.ordinal())).rejected());
    }

    // A saved session with one 400 ms part "p1" over the first 400 ms of the track; the part's own
    // speed is the argument, while the session's speed is always Normal.
    private static EventParams startData(File clip, PlaybackSpeed speed) {
        RecordingPart part = new RecordingPart("p1", clip, 1, Map.of("duration", 400L, "startOffset", 0L, "playerStart", 0L, "playerEnd", 400L), 0, speed);
        part.updateProgress(0.4, 1000, true, true);
        return EventParams.create().putList("parts", List.of(part.toMap())).putString("speed", "Normal");
    }

    @Test
    @Config(shadows = ShadowSampleExtractor.class)
    public void finishingExportsThePartsOverTheTrackAndCanBeCancelled() throws Exception {
        File clip = new File(MainApplication.getMuStarDir(), "part.mp4");
        // Eight bytes are written so that the clip exists as a file; the shadowed extractor
        // supplies its samples.
        Files.write(clip.toPath(), new byte[8]);
        ShadowSampleExtractor.addFile(clip.getPath(), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), 4, 100_000, 10);
        File track = media("track.m4a", 1000);
        ShadowSampleExtractor.addFile(track.getPath(), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 10, 100_000, 20);
        ShadowMediaMetadataRetriever.addMetadata(track.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Copy-on-write, because the encoder may be configured on the export's thread while the
        // test reads the list.
        List<MediaFormat> encoded = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Passes input straight to output and records each format it is configured with.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                encoded.add(format);
            }
        }));
        manager.setTrackId(screen, track.getPath());
        // These settings must reach the encoder: the bit rate is checked on the first export, the
        // 96 px height on the second.
        manager.setVideoSettings(screen, EventParams.create().putInt("bitrate", 2_000_000).putInt("width", 64).putInt("height", 96).build());
        // A Reverse part, which this export finishes without waiting on decoder frames.
        manager.setStartData(screen, startData(clip, PlaybackSpeed.Reverse).build());
        // No show is needed: finishing works from the start data and the track alone.
        module.initRecording("rec", new TestPromise());

        Map<?, ?> result = (Map<?, ?>) settle(call("finishRecording", "rec")).value;
        File video = new File((String) result.get("videoId"));
        assertTrue(video.getName(), video.getName().startsWith("recording_output") && video.getName().endsWith(".mp4"));
        assertTrue(video.length() > 0);
        assertEquals(2_000_000, encoded.get(0).getInteger(MediaFormat.KEY_BIT_RATE));
        // The answer returns the session it exported, with the part's id intact.
        Map<?, ?> saved = (Map<?, ?>) result.get("startData");
        assertEquals("p1", ((Map<?, ?>) ((List<?>) saved.get("parts")).get(0)).get("partId"));
        assertEquals("rec", events(context, "recordingProcessingProgress").get(0).get("recordingInstanceId"));
        // Once the export has ended, no session is left to cancel, so the promise is rejected with
        // this message.
        assertEquals("Current session is null", call("cancelFinishing", "rec").message);

        // A part at normal speed goes through the effects, and the host gives its decoder no
        // frames: the export waits until it is cancelled.
        manager.setStartData(screen, startData(clip, PlaybackSpeed.Normal).build());
        // Counted first, so that the wait below sees the second export's encoder and not the
        // first's.
        int configured = encoded.size();
        TestPromise finishing = call("finishRecording", "rec");
        Wait.until("the normal-speed export's encoder", () -> encoded.size() > configured);
        assertTrue(call("cancelFinishing", "rec").settled);
        assertEquals("Cancelled", settle(finishing).code);
        // The height comes from the video settings, not from the clip's 64 px.
        assertEquals(96, encoded.get(encoded.size() - 1).getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void propsReachTheViewAndTheInstanceIsAnnounced() throws Exception {
        // Sent once, while setUp mounted the screen, and the registry finds the screen under its
        // id.
        assertEquals(List.of(Map.of("recordingInstanceId", "rec")), events(context, "recordingWasInstantiated"));
        assertSame(screen, InstanceRegistry.getInstance().findInstance("rec"));
        // An effect set by name and one set through effect data both reach the view.
        manager.setEffect(screen, "ThermalEffect");
        assertEquals("CIThermal", view.getRecordingEffect().getTitle());
        manager.setEffectData(screen, EventParams.create().putString("id", "BlackAndWhiteEffect").build());
        assertEquals("JMBlackAndWhiteFilter", view.getRecordingEffect().getTitle());

        manager.setTutorialData(screen, EventParams.create().putList("recordingsData", List.of(
                EventParams.create().putString("hint", "sing").putDouble("from", 0).putDouble("to", 2),
                EventParams.create().putString("hint", "stop").putDouble("from", 2).putDouble("to", 4).putBoolean("needToStop", true))).build());
        idle(0);
        MuRecordingProgressView bar = field(screen, "progressView");
        // Cleared before show, so the check below sees only the drawing that showing caused.
        shadowOf(bar).clearWasInvalidated();
        show();
        assertEquals(List.of(Map.of("recordingInstanceId", "rec", "shouldStop", false, "hint", "sing", "nextHint", "stop")),
                events(context, "recordingTutorialInfo"));
        // The step's highlight is drawn.
        assertTrue(shadowOf(bar).wasInvalidated());

        File clip = new File(MainApplication.getMuStarDir(), "kept.mp4");
        RecordingPart part = new RecordingPart("p1", clip, 1, Map.of("duration", 2000L, "startOffset", 0L, "playerStart", 0L, "playerEnd", 2000L), 0, PlaybackSpeed.Normal);
        part.updateProgress(0.4, 5000, true, true);
        // Setting start data reports the restored part at once, with its file path and the 0.4
        // given to updateProgress.
        manager.setStartData(screen, EventParams.create().putList("parts", List.of(part.toMap())).putString("speed", "Slow").build());
        Map<String, Object> stopped = events(context, "recordingStopped").get(0);
        assertEquals(clip.getPath(), stopped.get("videoFilePath"));
        assertEquals(0.4, stopped.get("progress"));
        assertEquals("rec", stopped.get("recordingInstanceId"));
    }

    @Test
    public void camera1PreviewFollowsShowToggleTheActivityAndHide() throws Exception {
        // The front camera has id 0 and is opened first; the back camera has id 1.
        ShadowCamera.addCameraInfo(0, camera(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, camera(Camera.CameraInfo.CAMERA_FACING_BACK));
        show();
        Camera front = field(view, "camera", "camera");
        assertTrue(shadowOf(front).isPreviewing());
        // The preview is turned 90 degrees for display.
        assertEquals(90, shadowOf(front).getDisplayOrientation());
        assertEquals(true, call("canToggleCamera", "rec").value);

        // Toggling releases the front camera before opening the back one.
        assertTrue(call("toggleCamera", "rec").settled);
        assertTrue(shadowOf(front).isReleased());
        Camera back = field(view, "camera", "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isPreviewing());

        // The activity's pause and resume reach the view through the registry's screen.
        controller.pause();
        assertTrue(shadowOf(back).isReleased());
        // Resuming reopens the camera in use before the pause, id 1, not the first one listed.
        controller.resume();
        Camera reopened = field(view, "camera", "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(reopened).isReleased());

        // Hiding releases the camera, and no camera error is sent at any point.
        module.recordingWillHide("rec");
        idle(0);
        assertTrue(shadowOf(reopened).isReleased());
        assertTrue(events(context, "recordingCameraNotWorking").isEmpty());
    }

    @Test
    public void camera2PreviewRunsACaptureSessionAndAMissingCameraIsReported() throws Exception {
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A 16:9 size over the 1280 cap is listed first.
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                new StreamConfiguration[]{new StreamConfiguration(0x22, 1920, 1080, false), new StreamConfiguration(0x22, 1280, 960, false), new StreamConfiguration(0x22, 1280, 720, false)},
                new StreamConfigurationDuration[]{new StreamConfigurationDuration(0x22, 1920, 1080, 33333333L), new StreamConfigurationDuration(0x22, 1280, 960, 33333333L), new StreamConfigurationDuration(0x22, 1280, 720, 33333333L)},
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        // The only camera, so toggling has nothing to switch to.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);
        // Selects the camera2 path, whose controller holds a capture request builder.
        manager.setUseNewApi(screen, true);
        show();

        CaptureRequest.Builder preview = field(view, "camera", "requestBuilder");
        assertEquals(CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE, (int) preview.get(CaptureRequest.TONEMAP_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_EDOF, (int) preview.get(CaptureRequest.CONTROL_AF_MODE));
        // 720 matches the short side of 1280 × 720, the one listed 16:9 size within the cap.
        assertEquals(720, this.<CameraController>field(view, "camera").getPreviewWidth());
        assertEquals(false, call("canToggleCamera", "rec").value);
        assertTrue(events(context, "recordingCameraNotWorking").isEmpty());

        // Toggling with no other camera sends one recordingCameraNotWorking, with empty data.
        call("toggleCamera", "rec");
        assertEquals(List.of(Map.of()), events(context, "recordingCameraNotWorking"));
    }

    @Test
    public void permissionsFreeSpaceAndSettings() throws Exception {
        // Neither the camera permission nor the others are granted at first.
        assertEquals(Map.of("cameraPermission", false, "otherPermissions", false), call("checkPermissions").value);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestPromise requested = call("requestPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(MuRecordingModule.REQUEST_PERMISSIONS_CODE, request.requestCode);
        // The camera is already granted, so only the two storage permissions are requested, and
        // the promise waits for the answer.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(requested.settled);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The answer comes through the activity's callback; 0 is PERMISSION_GRANTED.
        controller.get().onRequestPermissionsResult(3, request.requestedPermissions, new int[]{0, 0});
        assertEquals(Map.of("cameraPermission", true, "otherPermissions", true), requested.value);

        // With ShadowStatFs's 4096-byte blocks, the two directories have 4 MiB and 2 MiB
        // available, and the reported 2 matches the smaller one in MiB.
        ShadowStatFs.registerStats(MainApplication.getMuStarDir(), 4096, 2048, 1024);
        ShadowStatFs.registerStats(MainApplication.getMusicDir(), 4096, 1024, 512);
        assertEquals(2, call("getFreeSpace").value);
        assertEquals(true, call("canReverseVideo", "rec").value);
        // An id that no screen registered is rejected with this message.
        assertEquals("Unknown recordingInstanceId: nope", call("canReverseVideo", "nope").message);

        // Opens this app's details page in the system settings.
        module.openSetting();
        android.content.Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.cydera.mustar", settings.getDataString());
    }
}
