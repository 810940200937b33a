/*
 * Drives MuMusicModule through a real MainActivity under Robolectric, with shadowed platform and
 * PCM media so track durations and decoded bytes are known. The tests play, wind, pause and end
 * tracks through the shared MusicPlayer, fetch a served track and trim local ones, then compare
 * outputs byte for byte with the source's left channel. Helpers from MuPlayerTest create media
 * files, step main-looper time and read emitted events.
 */
package org.cydera.mustar.music;

import static org.cydera.mustar.player.MuPlayerTest.events;
import static org.cydera.mustar.player.MuPlayerTest.idle;
import static org.cydera.mustar.player.MuPlayerTest.media;
import static org.cydera.mustar.player.MuPlayerTest.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import app.audio.transcode.PcmMedia;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.MainApplication;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNamedMediaPlayer.class, PcmMedia.Extractor.class, PcmMedia.Retriever.class})
public class MuMusicTest {
    private ActivityController<MainActivity> controller;
    private ReactApplicationContext context;
    private MuMusicModule module;

    @Before
    public void setUp() {
        // setup() takes the activity through resume, so the React context and its native modules
        // exist before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        context = ((ReactApplication) controller.get().getApplication()).getReactNativeHost().getReactContext();
        module = context.getNativeModule(MuMusicModule.class);
    }

    // Waits in real time, not looper time, until the promise settles, then returns it so the
    // caller can read its value inline.
    private static TestPromise settle(TestPromise promise) throws InterruptedException {
        Wait.until("the module's promise to settle", () -> promise.settled);
        return promise;
    }

    /** A part of a PcmMedia track, its left channel on both channels. */
    private static byte[] leftOf(byte[] track, double fromSeconds, double toSeconds) {
        // Seconds map to byte offsets through BYTES_PER_SECOND; the offsets must fall on 4-byte
        // frame boundaries for the loop below to pair bytes correctly.
        byte[] part = Arrays.copyOfRange(track, (int) (fromSeconds * PcmMedia.BYTES_PER_SECOND), (int) (toSeconds * PcmMedia.BYTES_PER_SECOND));
        // Each 4-byte frame holds a left and a right sample of two bytes each; bytes 0-1 are
        // copied over bytes 2-3, so a frame L0 L1 R0 R1 becomes L0 L1 L0 L1.
        for (int frame = 0; frame < part.length; frame += 4) {
            part[frame + 2] = part[frame];
            part[frame + 3] = part[frame + 1];
        }
        return part;
    }

    @Test
    public void playsWindsAndPausesTheTrackThatClocksTheRecording() throws Exception {
        File first = media("first.m4a", 2000);
        File second = media("second.m4a", 3000);
        MusicPlayer player = MusicPlayer.getInstance(context);
        TestPromise played = new TestPromise();
        module.playMusic(first.getPath(), played);
        // The first track runs 2000 ms; after 500 ms of idling the shared player reports 500.
        idle(500);
        assertTrue(played.settled && !played.rejected());
        assertEquals(500, player.getPosition());
        // Winding takes a fraction of the duration: 0.75 × 2000 ms puts the player at 1500.
        module.windMusic(first.getPath(), 0.75, new TestPromise());
        idle(0);
        assertEquals(1500, player.getPosition());
        // 500 ms more reaches the 2000 ms end, which emits musicTrackEnded for the first track.
        idle(500);
        assertEquals(List.of(Map.of("trackId", first.getPath())), events(context, "musicTrackEnded"));

        module.playMusic(first.getPath(), new TestPromise());
        // Starting the second track while the first plays ends the first, which is the third
        // musicTrackEnded event checked below.
        module.playMusic(second.getPath(), new TestPromise());
        idle(100);
        module.pauseMusic(second.getPath(), new TestPromise());
        // Paused at 100 ms, the position stays there through 400 ms more of idling.
        idle(400);
        assertEquals(100, player.getPosition());
        assertEquals(Map.of("trackId", first.getPath()), events(context, "musicTrackEnded").get(2));
        // Pausing the activity ends the current track, emitting its musicTrackEnded and resetting
        // the position to 0.
        controller.pause();
        assertEquals(Map.of("trackId", second.getPath()), events(context, "musicTrackEnded").get(3));
        assertEquals(0, player.getPosition());
    }

    @Test
    public void tellsTheLoadingListenerItsTrackIsPreparedAndPlaysAgainATrackThatFailed() throws Exception {
        MusicPlayer player = MusicPlayer.getInstance(context);
        List<String> prepared = new ArrayList<>();
        String song = media("song.m4a", 1000).getPath();
        player.load(song, new MusicPlayer.MusicPlayerListener() {
            @Override public void onPlayerStateChanged(MusicPlayer p, boolean playWhenReady, int playbackState) {}
            // Called before load returns, since the list is checked right after with no idling.
            @Override public void onPrepared(MusicPlayer p) { prepared.add(p.getCurrentUri()); }
            @Override public void onRecycling(MusicPlayer p) {}
        });
        assertEquals(List.of(song), prepared);

        // The track is not there yet when first played, and is played again once it is.
        String late = new File(MainApplication.getMuStarDir(), "late.m4a").getPath();
        module.playMusic(late, new TestPromise());
        idle(100);
        media("late.m4a", 2000);
        module.playMusic(late, new TestPromise());
        idle(500);
        // 500 ms of idling gives a position of 500, so the second play started the track afresh.
        assertEquals(500, player.getPosition());
        controller.pause();
    }

    @Test
    public void fetchesATrackOverHttpAndTrimsItTo15Seconds() throws Exception {
        // A 20-second PcmMedia track, its raw bytes served for every request.
        byte[] track = Files.readAllBytes(PcmMedia.write(new File(MainApplication.getMuStarDir(), "long.m4a"), 20).toPath());
        HttpServer server = serve(track, new AtomicInteger());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.m4a";
            TestPromise fetched = new TestPromise();
            module.fetchMusic(url, fetched);
            // The fetched file holds the first 15 s of the track with the left channel on both
            // channels, as leftOf builds it.
            assertArrayEquals(leftOf(track, 0, 15), Files.readAllBytes(new File((String) settle(fetched).value).toPath()));
            TestPromise optional = new TestPromise();
            // Given the path fetchMusic already produced, fetchOptional resolves to that same
            // path.
            module.fetchOptional(url, (String) fetched.value, optional);
            assertEquals(fetched.value, optional.value);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trimsATrackAndTellsItsDuration() throws Exception {
        File file = PcmMedia.write(new File(MainApplication.getMuStarDir(), "song.m4a"), 6);
        TestPromise info = new TestPromise();
        module.getTrackInfo(file.getPath(), info);
        // Duration is reported in seconds as a double.
        assertEquals(Map.of("duration", 6.0), info.value);
        TestPromise trimmed = new TestPromise();
        module.trimMusic(file.getPath(), 2, 5, trimmed);
        // Trimming from 2 to 5 s keeps 3 s of audio, again with the left channel doubled.
        byte[] expected = leftOf(Files.readAllBytes(file.toPath()), 2, 5);
        assertArrayEquals(expected, Files.readAllBytes(new File((String) settle(trimmed).value).toPath()));
    }

    @Test
    public void opensTheWirelessSettings() {
        module.openInternetSettings();
        // The started intent is read from the shadow activity, so no settings screen is launched.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }
}
