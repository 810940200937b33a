/*
 * Bridges JavaScript commands to MuPlayerView instances, looked up by playerInstanceId in the
 * shared InstanceRegistry, and relays their playback back through dispatchEvent. Commands reject
 * their promise for an unknown id and run the view work on the UI thread. As the views'
 * PlaybackCallback it turns onBadVideo, onCompletion, onFirstFrameRendered and onProgressUpdate
 * into the four events in supportedEvents, each tagged with playerInstanceId. The constructor
 * stores itself in sModule so MuPlayerManager can attach it to the views it creates.
 */
package org.cydera.mustar.player;

import android.app.Activity;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import events.params.EventParams;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.util.OncePromise;

import rn.js.templates.RnModule;

public class MuPlayerModule extends RnModule implements MuPlayerView.PlaybackCallback {
    public static WeakReference<MuPlayerModule> sModule = new WeakReference<>(null);
    private InstanceRegistry mStorage = InstanceRegistry.getInstance();

    public MuPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sModule = new WeakReference<>(this);
    }

    @Override
    public String getName() {
        return "MuPlayer";
    }

    @ReactMethod
    public void getVideoFile(String playerInstanceId, final Promise promise) {
        final MuPlayerView playerView = mStorage.<MuPlayerView>findInstance(playerInstanceId);
        if (playerView != null) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The view resolves the promise at once if the video's local file is
                        // already known, otherwise when the matching download is saved, and
                        // rejects it if the video changes first.
                        playerView.requestLocalFile(new OncePromise(promise));
                    }
                });
            } else {
                // Rejected here instead of deferred, because the view call must reach the UI
                // thread through the activity.
                promise.reject("No current activity");
            }
        } else {
            promise.reject("Unknown playerInstanceId: " + playerInstanceId);
        }
    }

    @Override
    public void onBadVideo(MuPlayerView view) {
        dispatchEvent("playerBadVideo", EventParams.create().putString("playerInstanceId", view.getInstanceId()));
    }

    @Override
    public void onCompletion(MuPlayerView view) {
        dispatchEvent("playerVideoEnded", EventParams.create().putString("playerInstanceId", view.getInstanceId()));
        // Follows the end event with a progress event at 0 s, not buffering, matching the view's
        // default seek back to the start after completion.
        onProgressUpdate(view, 0, false);
    }

    @Override
    public void onFirstFrameRendered(MuPlayerView view) {
        dispatchEvent("playerVideoFirstFrame", EventParams.create().putString("playerInstanceId", view.getInstanceId()));
    }

    @Override
    public void onProgressUpdate(MuPlayerView view, float position, boolean isBuffering) {
        dispatchEvent("playerVideoProgress",
                EventParams.create()
                        .putString("playerInstanceId", view.getInstanceId())
                        .putBoolean("buffering", isBuffering)
                        .putFloat("time", position));
    }

    @ReactMethod
    public void pauseVideo(String playerInstanceId, final Promise promise) {
        final MuPlayerView playerView = mStorage.<MuPlayerView>findInstance(playerInstanceId);
        if (playerView != null) {
            // Posting to the view runs pause on its UI thread without needing the current
            // activity; the promise resolves after pause has run.
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    playerView.pause();
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject("Unknown playerInstanceId: " + playerInstanceId);
        }
    }

    @ReactMethod
    public void playVideo(String playerInstanceId, final Promise promise) {
        final MuPlayerView playerView = mStorage.<MuPlayerView>findInstance(playerInstanceId);
        if (playerView != null) {
            // Attaches this module as the callback in case the view was created before the module
            // existed and got none from the manager.
            playerView.setCallback(this);
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    playerView.play();
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject("Unknown playerInstanceId: " + playerInstanceId);
        }
    }

    @ReactMethod
    public void playerWillUnmount(String playerInstanceId) {
        // No promise is taken: an unknown id or a missing activity is silently ignored.
        final MuPlayerView playerView = mStorage.<MuPlayerView>findInstance(playerInstanceId);
        if (playerView != null) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Releases the player and makes the view ignore later videoId updates,
                        // since setVideoId returns early once recycled.
                        playerView.setRecycled(true);
                    }
                });
            }
        }
    }

    @Override
    protected List<String> supportedEvents() {
        // Each name here is sent by exactly one of the four callbacks above.
        return Arrays.asList("playerVideoEnded",
            "playerVideoFirstFrame",
            "playerVideoProgress",
            "playerBadVideo");
    }
}
