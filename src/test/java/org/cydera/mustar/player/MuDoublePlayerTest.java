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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNamedMediaPlayer.class)
public class MuDoublePlayerTest {

    private static JavaOnlyMap window(File clip, double start, double end) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("videoId", clip.getPath());
        map.putDouble("start", start);
        map.putDouble("end", end);
        return map;
    }

    private static JavaOnlyMap videoData(File track, JavaOnlyMap player1, JavaOnlyMap player2) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("trackId", track.getPath());
        map.putMap("player1", player1);
        map.putMap("player2", player2);
        return map;
    }

    /** Lets the 20 ms sync thread act on the positions of the moment, the UI thread running meanwhile. */
    private static void sync() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            idle(0);
        }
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
        DoublePlayerView view = manager.createViewInstance(new ThemedReactContext(context, controller.get()));
        controller.get().setContentView(view);
        manager.setPlayerInstanceId(view, "d1");
        manager.setVideoData(view, videoData(track, window(clip1, 0, 3), window(clip2, 1, 2)));
        idle(0);
        assertEquals(List.of(Map.of("doublePlayerInstanceId", "d1")), events(context, "doublePlayerVideoFirstFrame"));
        MuPlayerView view1 = view.findViewById(R.id.player1);
        SimpleExoPlayer player1 = view1.getPlayer();
        SimpleExoPlayer player2 = ((MuPlayerView) view.findViewById(R.id.player2)).getPlayer();

        module.playVideo("d1", new TestPromise());
        idle(500);
        sync();
        assertTrue(player1.getPlayWhenReady());
        assertFalse(player2.getPlayWhenReady());
        idle(700);
        sync();
        assertTrue(player2.getPlayWhenReady());
        assertEquals(1.2f, player2.getPlaybackParameters().speed, 0.01f);

        player1.seekTo(0);
        sync();
        assertEquals(1200, player1.getCurrentPosition());
        assertEquals(1f, player1.getPlaybackParameters().speed, 0f);

        idle(2000);
        sync();
        assertEquals(1, events(context, "doublePlayerVideoEnded").size());
        assertFalse(player1.getPlayWhenReady());
        TestPromise unknown = new TestPromise();
        module.pauseVideo("d2", unknown);
        assertEquals("Unknown doublePlayerInstanceId: d2", unknown.message);

        File clip3 = media("three.mp4", 3000);
        manager.setVideoData(view, videoData(track, window(clip3, 0, 3), window(clip2, 1, 2)));
        controller.pause().resume();
        TestPromise file = new TestPromise();
        module.getVideoFile("d1", 1, file);
        assertEquals(clip3.getPath(), file.value);
        assertTrue(clip3.exists());

        module.playerWillUnmount("d1");
        view.setRecycled(false);
        view.setVideoData(videoData(track, window(clip1, 0, 3), window(clip2, 1, 2)));
        assertTrue(view1.getPlayer() != null);
    }
}
