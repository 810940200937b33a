/*
 * Bridges JavaScript commands to DoublePlayerView instances and relays their playback back as
 * events. Each command names a view by its instance id, looks it up in the shared InstanceRegistry
 * and rejects the promise when the id is unknown; the view work itself runs on the UI thread,
 * either through the current activity or through the view's own post. As the views' PlayerListener
 * it turns their callbacks into the four events listed in supportedEvents, each tagged with
 * doublePlayerInstanceId. The constructor publishes itself in sModule so the view manager can
 * attach it to new views.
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

public class MuDoublePlayerModule extends RnModule implements DoublePlayerView.PlayerListener {
    /**
     * Weak so the static field does not keep a discarded module alive; MuDoublePlayerManager reads
     * it when it creates a view.
     */
    public static WeakReference<MuDoublePlayerModule> sModule = new WeakReference<>(null);
    private InstanceRegistry mStorage = InstanceRegistry.getInstance();

    public MuDoublePlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sModule = new WeakReference<>(this);
    }

    @Override
    public String getName() {
        return "MuDoublePlayer";
    }

    @ReactMethod
    public void getVideoFile(String doublePlayerInstanceId, final int index, final Promise promise) {
        // The lookup happens on the calling thread; only the call into the view is moved to the UI
        // thread.
        final DoublePlayerView playerView = mStorage.<DoublePlayerView>findInstance(doublePlayerInstanceId);
        if (playerView != null) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The OncePromise wrapper is handed to the view, which settles it. The
                        // index is reduced to a boolean: only 1 gives true, so 0, 2 and -1 all
                        // pass false.
                        playerView.requestLocalFile(new OncePromise(promise), index == 1);
                    }
                });
            } else {
                promise.reject("No current activity");
            }
        } else {
            promise.reject("Unknown doublePlayerInstanceId: " + doublePlayerInstanceId);
        }
    }

    @Override
    public void onBadVideo(DoublePlayerView view) {
        dispatchEvent("doublePlayerBadVideo", EventParams.create().putString("doublePlayerInstanceId", view.getInstanceId()));
    }

    @Override
    public void onCompletion(DoublePlayerView view) {
        dispatchEvent("doublePlayerVideoEnded", EventParams.create().putString("doublePlayerInstanceId", view.getInstanceId()));
        // The end event is followed by a progress event at time 0 with buffering false, so
        // JavaScript also sees the position go back to the start.
        onProgressUpdate(view, 0, false);
    }

    @Override
    public void onFirstFrameRendered(DoublePlayerView view) {
        dispatchEvent("doublePlayerVideoFirstFrame", EventParams.create().putString("doublePlayerInstanceId", view.getInstanceId()));
    }

    @Override
    public void onProgressUpdate(DoublePlayerView view, float position, boolean isBuffering) {
        dispatchEvent("doublePlayerVideoProgress",
                EventParams.create()
                        .putString("doublePlayerInstanceId", view.getInstanceId())
                        .putBoolean("buffering", isBuffering)
                        .putFloat("time", position));
    }

    @ReactMethod
    public void pauseVideo(String doublePlayerInstanceId, final Promise promise) {
        final DoublePlayerView playerView = mStorage.<DoublePlayerView>findInstance(doublePlayerInstanceId);
        if (playerView != null) {
            // Unlike getVideoFile this posts to the view itself, so it needs no current activity;
            // the promise resolves only after pause has run.
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    playerView.pause();
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject("Unknown doublePlayerInstanceId: " + doublePlayerInstanceId);
        }
    }

    @ReactMethod
    public void playVideo(String doublePlayerInstanceId, final Promise promise) {
        final DoublePlayerView playerView = mStorage.<DoublePlayerView>findInstance(doublePlayerInstanceId);
        if (playerView != null) {
            playerView.post(new Runnable() {
                @Override
                public void run() {
                    playerView.play();
                    promise.resolve(null);
                }
            });
        } else {
            promise.reject("Unknown doublePlayerInstanceId: " + doublePlayerInstanceId);
        }
    }

    @ReactMethod
    public void playerWillUnmount(String doublePlayerInstanceId) {
        // No promise is taken, so an unknown id or a missing activity is silently ignored.
        final DoublePlayerView playerView = mStorage.<DoublePlayerView>findInstance(doublePlayerInstanceId);
        if (playerView != null) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        playerView.setRecycled(true);
                    }
                });
            }
        }
    }

    @Override
    protected List<String> supportedEvents() {
        // Must match the names passed to dispatchEvent above; each of the four callbacks sends
        // exactly one of these.
        return Arrays.asList("doublePlayerVideoEnded",
            "doublePlayerVideoFirstFrame",
            "doublePlayerVideoProgress",
            "doublePlayerBadVideo");
    }
}
