/*
 * Native module "RnCommonUtils" gives JavaScript a few device helpers: screen-unlock events, a log
 * event channel, keep-screen-on toggling, copying packaged assets into the cache directory, file
 * sizes in kilobytes, and a sync serial kept in default shared preferences and exposed as a
 * constant. The constructor stores the module in a static field. The static jsLog helpers and the
 * unlock receiver send their events through it. An activity lifecycle callback adds the unlock
 * receiver to the current activity and removes it again when that activity pauses or is destroyed.
 */
package rn.js.commonutils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import events.params.EventParams;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rn.js.templates.RnModule;

public class RnCommonUtilsModule extends RnModule {

    /**
     * Assigned in each constructor call, so the most recently built module receives every static
     * dispatch; it stays null until the first one is built.
     */
    protected static RnCommonUtilsModule mInstance;

    public RnCommonUtilsModule(ReactApplicationContext context, Application application) {
        super(context);
        mInstance = this;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            protected BroadcastReceiver receiver;
            protected IntentFilter filter;

            // Called inline before the object reaches registerActivityLifecycleCallbacks, so
            // receiver and filter are set before any callback can use them.
            public Application.ActivityLifecycleCallbacks init() {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The filter only admits ACTION_USER_PRESENT, which is sent to JS as
                        // phoneScreenState "unlocked".
                        if (action.equals(Intent.ACTION_USER_PRESENT))
                            mInstance.dispatchEvent("phoneScreenState", EventParams.create().putString("value", "unlocked"));
                    }
                };
                filter = new IntentFilter(Intent.ACTION_USER_PRESENT);

                return this;
            }

            protected void unregister(Activity activity) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that this
                // activity never registered, for example one skipped by register() or already
                // removed on pause; that case is ignored.
                try {
                    activity.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                }
            }

            protected void register(Activity activity) {
                // Only the activity React reports as current gets the receiver; during
                // onActivityCreated it may not be current yet, so onActivityResumed tries again.
                if (mInstance.getCurrentActivity() == activity)
                    activity.registerReceiver(receiver, filter);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                register(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                register(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Events stop while the activity is paused and start again on the next resume.
                unregister(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                unregister(activity);
            }
        }.init());
    }

    @Override
    public String getName() {
        return "RnCommonUtils";
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> res = new HashMap<>();

        // Falls back to "" when no serial was ever stored; the value is the one stored at the
        // moment this is called.
        res.put("syncStorageSerial", PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).getString("syncStorageSerial", ""));

        return res;
    }

    @Override
    protected List<String> supportedEvents() {
        return Arrays.asList("jslog", "phoneScreenState");
    }

    /*
        Javascript events
     */
    public static void jsLog(String tag, String value) {
        // Before any module exists this does nothing and the log is dropped.
        if (mInstance != null)
            mInstance.dispatchEvent("jslog", EventParams.create().putString("tag", tag).putString("value", value));
    }

    public static void jsLog(String tag, EventParams params) {
        if (mInstance != null)
            mInstance.dispatchEvent("jslog", EventParams.create().putString("tag", tag).putParams("value", params));
    }

    @ReactMethod
    public void loopback(String tag) {
        // Sends the current epoch milliseconds back to JS as a jslog event with the caller's tag.
        jsLog(tag, String.valueOf(System.currentTimeMillis()));
    }
    /*
        /Javascript events
     */

    @ReactMethod
    public void allowSleep() {
        final Activity activity = getCurrentActivity();
        // With no current activity nothing happens and JS gets no error.
        if (activity == null)
            return;

        // Window flags are changed on the activity's UI thread rather than on the calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void crashApp(String message) {
        // Throws the JS-supplied message on the calling thread; nothing here catches it.
        throw new RuntimeException(message);
    }

    private String assetTempPath(String name) {
        // The name goes directly under the cache directory, so "a/b.png" becomes cacheDir/a/b.png;
        // with no current activity this throws, and callers reject the promise.
        return getCurrentActivity().getCacheDir() + "/" + name;
    }

    @ReactMethod
    public void getAssetPath(String name, Promise promise) {
        try {
            String path = assetTempPath(name);
            File file = new File(path);
            // An existing copy is reused; the asset is copied only on the first request or after
            // releaseAssetPath has deleted the copy.
            if (!file.exists()) {
                byte[] buffer;
                try (InputStream inputStream = getCurrentActivity().getAssets().open(name)) {
                    // The buffer size is whatever available() reports when the asset is opened.
                    buffer = new byte[inputStream.available()];
                    // One read may return less than the whole asset.
                    new DataInputStream(inputStream).readFully(buffer);
                }
                // Creates any subdirectories that the asset name contains.
                file.getParentFile().mkdirs();
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(buffer);
                } catch (IOException e) {
                    // A partial copy would otherwise be reused as the cached asset.
                    file.delete();
                    throw e;
                }
            }

            // Resolves with the same cache path whether the file was just copied or already
            // existed.
            promise.resolve(path);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getFileSize(String path, Promise promise) {
        try {
            // Truncates to whole kilobytes, so 2047 bytes resolves 1; a missing file has length 0
            // and resolves 0 rather than rejecting.
            promise.resolve((int)(new File(path).length() / 1024));
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void preventSleep() {
        final Activity activity = getCurrentActivity();
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void releaseAssetPath(String name, Promise promise) {
        try {
            String path = assetTempPath(name);
            File file = new File(path);
            // The delete result is ignored, so the promise resolves null even when no copy
            // existed.
            file.delete();
            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setSyncStorageSerial(String serial, Promise promise) {
        // apply() saves asynchronously, so the promise resolves before the value is surely on
        // disk; getConstants reads it back later.
        PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).edit().putString("syncStorageSerial", serial).apply();
        promise.resolve(null);
    }
}
