/*
 * Tests MuPlayerView and MuPlayerModule under Robolectric against a real MainActivity, with
 * platform media players shadowed so durations and errors are scripted. Static helpers shared with
 * the other player and music tests create media files known to the shadow player, step main-looper
 * time, collect emitted JS events and serve bytes over local HTTP. The tests cover local playback
 * and its events, bad and failing videos, and the HTTP data source that saves a streamed video to
 * a file for later plays.
 */
package org.cydera.mustar.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.MainApplication;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.cydera.mustar.player.cache.SaveToFileHttpDataSourceFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedMediaPlayer.class)
public class MuPlayerTest {
    private ActivityController<MainActivity> controller;
    private ReactApplicationContext context;
    private MuPlayerManager manager;
    private MuPlayerModule module;

    @Before
    public void setUp() {
        // setup() takes the activity through resume so the React host has a context, view manager
        // and module to hand out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost();
        context = host.getReactContext();
        manager = (MuPlayerManager) host.getViewManager("MuPlayer");
        module = context.getNativeModule(MuPlayerModule.class);
    }

    /** A media file, described to the platform player as a device would know it. */
    public static File media(String name, int durationMs) throws IOException {
        // Playback length comes from the MediaInfo registered under the file: URI, the key
        // ShadowMediaPlayer looks up when the player is given this file; the 1000 written bytes do
        // not set it.
        File file = new File(MainApplication.getMuStarDir(), name);
        Files.write(file.toPath(), new byte[1000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    public static void idle(long ms) {
        // Runs main-looper tasks due within ms of simulated time, advancing the clock; idle(0)
        // runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> events(ReactContext context, String name) {
        List<Map<String, Object>> events = new ArrayList<>();
        // Each emit call carries the event name first and its payload map second; matching
        // payloads are kept in emission order.
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if (call.method.equals("emit") && call.args.get(0).equals(name)) events.add((Map<String, Object>) call.args.get(1));
        }
        return events;
    }

    /** Serves body at any path of a server on 127.0.0.1, counting the requests. */
    public static HttpServer serve(byte[] body, AtomicInteger requests) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any URL on the server gets the same body with
        // its exact length.
        server.createContext("/", exchange -> {
            // The count lets a test tell whether a replay fetched the video again.
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private MuPlayerView view(String id) {
        // Attached as the activity's content and registered under id, the name that module calls
        // and event payloads use.
        MuPlayerView view = manager.createViewInstance(new ThemedReactContext(context, controller.get()));
        controller.get().setContentView(view);
        manager.setPlayerInstanceId(view, id);
        return view;
    }

    @Test
    public void playsALocalVideoDrivenByTheModule() throws Exception {
        File clip = media("clip.mp4", 1200);
        MuPlayerView view = view("p1");
        assertEquals(List.of(Map.of("playerInstanceId", "p1")), events(context, "playerWasInstantiated"));
        manager.setVideoId(view, clip.getPath());
        manager.setAutoplay(view, true);
        // With autoplay set, idling once yields the first frame.
        idle(0);
        assertEquals(1, events(context, "playerVideoFirstFrame").size());
        idle(600);
        List<Map<String, Object>> progress = events(context, "playerVideoProgress");
        // Progress time is in seconds; the last report after 600 ms reads 0.5, with buffering
        // false.
        assertEquals(Map.of("playerInstanceId", "p1", "buffering", false, "time", 0.5), progress.get(progress.size() - 1));
        // 700 ms more takes the 1200 ms clip past its end, giving one ended event.
        idle(700);
        assertEquals(1, events(context, "playerVideoEnded").size());

        TestPromise paused = new TestPromise();
        module.pauseVideo("p1", paused);
        idle(0);
        assertTrue(paused.settled && !paused.rejected());
        assertFalse(view.getPlayer().getPlayWhenReady());
        TestPromise unknown = new TestPromise();
        module.playVideo("p2", unknown);
        assertEquals("Unknown playerInstanceId: p2", unknown.message);
        TestPromise file = new TestPromise();
        module.getVideoFile("p1", file);
        assertEquals(clip.getPath(), file.value);
        TestPromise noFile = new TestPromise();
        module.getVideoFile("p2", noFile);
        assertEquals("Unknown playerInstanceId: p2", noFile.message);
        // Clearing the video id must not delete the file the caller passed in.
        manager.setVideoId(view, null);
        assertTrue("the caller's video is kept", clip.exists());

        // After unmount, setting a video creates no player, and once the host is resumed with no
        // activity getVideoFile rejects even for the known id.
        module.playerWillUnmount("p1");
        manager.setVideoId(view, clip.getPath());
        assertNull(view.getPlayer());
        context.onHostResume(null);
        module.getVideoFile("p1", noFile = new TestPromise());
        assertTrue("no activity rejects", noFile.rejected());
    }

    @Test
    public void reportsABadVideoAndRebuildsAfterAPlaybackError() throws Exception {
        MuPlayerView bad = view("bad");
        manager.setVideoId(bad, new File(MainApplication.getMuStarDir(), "missing.mp4").getPath());
        idle(0);
        assertEquals(List.of(Map.of("playerInstanceId", "bad")), events(context, "playerBadVideo"));

        File clip = media("broken.mp4", 2000);
        // The shadow player raises an error 300 ms into this clip.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(Uri.fromFile(clip).toString())).scheduleErrorAtOffset(300, 1, 0);
        MuPlayerView view = view("p3");
        manager.setVideoId(view, clip.getPath());
        view.play();
        idle(400);
        // After 400 ms, a position past 300 and still only the one bad-video event from the first
        // view mean the error was played through, not reported as a bad video; the view then has
        // two children.
        assertTrue(view.getPlayer().getCurrentPosition() > 300);
        assertEquals(2, view.getChildCount());
        assertEquals(1, events(context, "playerBadVideo").size());
    }

    private static void fetch(HttpDataSource source, String url, long position, int length) throws IOException {
        // Opens a range from position, reads until length bytes arrive, then closes; length 0
        // opens and closes the range with nothing read.
        source.open(new DataSpec(Uri.parse(url), position));
        for (int n = 0; n < length; ) n += source.read(new byte[length], 0, length - n);
        source.close();
    }

    @Test
    public void savesTheWholeVideoWhateverRangesWereFetchedBefore() throws Exception {
        byte[] body = new byte[1000];
        // A fixed seed gives bytes that differ along the body, so a file stitched from wrong
        // ranges would not match.
        new Random(2).nextBytes(body);
        HttpServer server = serve(body, new AtomicInteger());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            // Before reading it all from 0: 50 bytes read at 900, then a range at 0 closed unread.
            for (int position : new int[] {900, 0}) {
                File saved = new File(MainApplication.getMuStarDir(), "ranges" + position + ".mp4");
                List<String> told = new ArrayList<>();
                SaveToFileHttpDataSourceFactory.FileSavedListener listener = told::add;
                // A new factory per round, its cache path and listener set before the data source
                // is created.
                SaveToFileHttpDataSourceFactory factory = new SaveToFileHttpDataSourceFactory("MuStar", null);
                factory.setCachePath(saved.getPath());
                factory.setListener(listener);
                HttpDataSource source = factory.createDataSource();
                fetch(source, url, position, position == 900 ? 50 : 0);
                fetch(source, url, 0, 1000);
                // Whatever came before, one full read from 0 must produce one saved-file notice
                // and a file equal to the body.
                assertEquals(List.of(saved.getPath()), told);
                assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFileRequestForAVideoStillStreamingIsNotGivenTheNextVideosFile() throws Exception {
        CountDownLatch stall = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends headers for 1000 bytes and then holds the exchange until the latch opens, so video
        // a never finishes streaming.
        slow.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            try {
                stall.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        slow.start();
        HttpServer server = serve(new byte[1000], new AtomicInteger());
        try {
            String a = "http://127.0.0.1:" + slow.getAddress().getPort() + "/a.mp4";
            String b = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp4";
            for (String url : new String[] {a, b}) {
                // Both URLs are given a 1000 ms duration so the shadow player can prepare them.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            MuPlayerView view = view("h2");
            manager.setVideoId(view, a);
            TestPromise file = new TestPromise();
            // The file is requested while a still streams; switching to b must settle the request
            // by rejecting it rather than with b's saved file.
            module.getVideoFile("h2", file);
            idle(0);
            manager.setVideoId(view, b);
            Wait.until("the first video's file request to settle", () -> file.settled);
            assertTrue("rejected, not given " + file.value, file.rejected());
        } finally {
            // The latch opens before the servers stop so the stalled handler can return.
            stall.countDown();
            slow.stop(0);
            server.stop(0);
        }
    }

    @Test
    public void savesAnHttpVideoWhileStreamingAndPlaysTheFileNextTime() throws Exception {
        // 300,000 seeded random bytes, compared whole against the saved file.
        byte[] body = new byte[300_000];
        new Random(1).nextBytes(body);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = serve(body, requests);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            MuPlayerView view = view("h1");
            manager.setVideoId(view, url);
            TestPromise file = new TestPromise();
            module.getVideoFile("h1", file);
            // The promise settles with the saved file's path, waited on in real time while the
            // stream completes.
            Wait.until("the streamed video's file", () -> file.settled);
            assertArrayEquals(body, Files.readAllBytes(new File((String) file.value).toPath()));

            // Registering the saved file's URI lets the shadow player prepare it when the view
            // reloads.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(new File((String) file.value)).toString()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // Pause and resume reload the view; a second first-frame event with the request count
            // still 1 shows the replay used the saved file.
            controller.pause().resume();
            idle(0);
            assertEquals(2, events(context, "playerVideoFirstFrame").size());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
