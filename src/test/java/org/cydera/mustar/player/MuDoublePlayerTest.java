/*
 * Plays two muted clips over a music track in one DoublePlayerView under Robolectric and checks
 * that a background sync thread starts, speeds up and seeks each clip so its window stays in step
 * with the track. Looper time is stepped with idle and ShadowSystemClock, while the sync thread's
 * results are awaited in real time. It then checks unknown ids, clip replacement and rebuilding
 * after unmount.
 */
package org.cydera.mustar.player;

import static org.cydera.mustar.player.MuPlayerTest.events;
import static org.cydera.mustar.player.MuPlayerTest.idle;
import static org.cydera.mustar.player.MuPlayerTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.R;
import org.cydera.mustar.TestPromise;
import org.cydera.mustar.Wait;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedMediaPlayer.class)
public class MuDoublePlayerTest {

    /**
     * One clip's window, start and end in seconds of the track; clip 2's window of 1 to 2 below is
     * why it stays stopped during the first 500 ms.
     */
    private static JavaOnlyMap window(File clip, double start, double end) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("videoId", clip.getPath());
        map.putDouble("start", start);
        map.putDouble("end", end);
        return map;
    }

    /**
     * Payload for setVideoData: the track that clocks playback and a window for each of the two
     * players.
     */
    private static JavaOnlyMap videoData(File track, JavaOnlyMap player1, JavaOnlyMap player2) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("trackId", track.getPath());
        map.putMap("player1", player1);
        map.putMap("player2", player2);
        return map;
    }


    @Test
    public void keepsTwoMutedClipsInStepWithTheTrack() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) controller.get().getApplication()).getReactNativeHost();
        ReactApplicationContext context = host.getReactContext();
        MuDoublePlayerManager manager = (MuDoublePlayerManager) host.getViewManager("MuDoublePlayer");
        MuDoublePlayerModule module = context.getNativeModule(MuDoublePlayerModule.class);
        File track = media("track.m4a", 4000);
        File clip1 = media("one.mp4", 3000);
        File clip2 = media("two.mp4", 1000);
        // Attached as content and registered as d1, the id that events carry and module calls look
        // up.
        DoublePlayerView view = manager.createViewInstance(new ThemedReactContext(context, controller.get()));
        controller.get().setContentView(view);
        manager.setPlayerInstanceId(view, "d1");
        manager.setVideoData(view, videoData(track, window(clip1, 0, 3), window(clip2, 1, 2)));
        // Idling once is enough for the view to emit one first-frame event for the pair.
        idle(0);
        assertEquals(List.of(Map.of("doublePlayerInstanceId", "d1")), events(context, "doublePlayerVideoFirstFrame"));
        MuPlayerView view1 = view.findViewById(R.id.player1);
        SimpleExoPlayer player1 = view1.getPlayer();
        SimpleExoPlayer player2 = ((MuPlayerView) view.findViewById(R.id.player2)).getPlayer();

        module.playVideo("d1", new TestPromise());
        // After 500 ms of track time clip 1, whose window starts at 0, should play while clip 2
        // waits for 1 s.
        idle(500);
        // The 20 ms sync thread acts on the positions of the moment.
        Wait.until("the sync thread to start clip 1", player1::getPlayWhenReady);
        assertFalse(player2.getPlayWhenReady());
        // The clock moves at once, so that the sync thread sees clip 2's window reached 200 ms ago.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        idle(0);
        // A 200 ms lag is expected to be made up by running clip 2 at speed 1.2, not by a seek.
        Wait.until("the sync thread to start clip 2, 200 ms behind", () -> player2.getPlayWhenReady()
                && Math.abs(player2.getPlaybackParameters().speed - 1.2f) < 0.01f);

        // Knocking clip 1 back to 0 must bring a seek to 1200 ms, the track's 500 idled plus 700
        // advanced, with speed reset to 1.
        player1.seekTo(0);
        Wait.until("the sync thread to seek clip 1 to the track", () -> player1.getCurrentPosition() == 1200
                && player1.getPlaybackParameters().speed == 1f);

        // 2000 ms more takes the track past clip 1's 3 s window end; exactly one end event is
        // allowed.
        idle(2000);
        Wait.until("the end of the playback, clip 1 paused", () -> !events(context, "doublePlayerVideoEnded").isEmpty()
                && !player1.getPlayWhenReady());
        assertEquals(1, events(context, "doublePlayerVideoEnded").size());
        TestPromise unknown = new TestPromise();
        // Both module calls reject an id that was never registered, with the same message.
        module.pauseVideo("d2", unknown);
        assertEquals("Unknown doublePlayerInstanceId: d2", unknown.message);
        module.getVideoFile("d2", 1, unknown = new TestPromise());
        assertEquals("Unknown doublePlayerInstanceId: d2", unknown.message);

        File clip3 = media("three.mp4", 3000);
        // Replacing clip 1 with clip3, then pausing and resuming, must leave getVideoFile for
        // player 1 returning clip3 without deleting the replaced file.
        manager.setVideoData(view, videoData(track, window(clip3, 0, 3), window(clip2, 1, 2)));
        controller.pause().resume();
        TestPromise file = new TestPromise();
        module.getVideoFile("d1", 1, file);
        assertEquals(clip3.getPath(), file.value);
        assertTrue(clip3.exists());
        assertTrue("the caller's replaced clip is kept", clip1.exists());

        // After unmount the view is marked not recycled and given data again, which must give
        // player 1 a new player.
        module.playerWillUnmount("d1");
        view.setRecycled(false);
        view.setVideoData(videoData(track, window(clip1, 0, 3), window(clip2, 1, 2)));
        assertTrue(view1.getPlayer() != null);
    }
}
