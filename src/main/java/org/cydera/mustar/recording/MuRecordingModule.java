/*
 * Native module "MuRecording" that JS calls to drive recording screens by id and to handle camera
 * and storage permissions. Id-based methods resolve the screen through the shared InstanceRegistry
 * in getRecordingScreen(), which rejects on an unknown id and makes this module the screen's
 * callback; most then post the work to the view's UI thread, wrapping the promise in OncePromise.
 * Callbacks from the view come back through the RecordingCallback methods and leave as JS events.
 * A permission request parks a promise that onRequestPermissionsResult() later settles through
 * checkPermissions().
 */
package org.cydera.mustar.recording;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import events.params.EventParams;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydera.mustar.MainApplication;
import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.util.OncePromise;

import rn.js.templates.RnModule;

public class MuRecordingModule extends RnModule implements MuRecordingView.RecordingCallback {
    /**
     * Request code sent with the system permission request in requestPermissions().
     */
    public static final int REQUEST_PERMISSIONS_CODE = 3;

    /**
     * Points at the most recently constructed module, held weakly so this static does not keep it
     * alive; get() returns null before any module is built.
     */
    public static WeakReference<MuRecordingModule> sModule = new WeakReference<>(null);

    private InstanceRegistry mViewStorage = InstanceRegistry.getInstance();
    /**
     * Promise of a pending permission request; onRequestPermissionsResult() settles it and clears
     * the field.
     */
    private OncePromise mPermissionsPromise;

    public MuRecordingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sModule = new WeakReference<>(this);
    }

    private void addPermissionIfNotGranted(ArrayList<String> permissionsToCheck, String permission) {
        if (ContextCompat.checkSelfPermission(mReactContext, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToCheck.add(permission);
        }
    }

    /**
     * Free space in whole mebibytes: available blocks times block size, divided by 1024 twice.
     * Example: 50,000 blocks of 4096 bytes is 204,800,000 bytes, which gives 195.
     */
    private static int getFreeSpaceFromFile(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return (int) (availableBlocks * blockSize / 1024 / 1024);
    }

    private MuRecordingScreen getRecordingScreen(String id, Promise promise) {
        // The registry is filled by MuRecordingManager's recordingInstanceId prop; the cast
        // assumes the id maps to a MuRecordingScreen.
        MuRecordingScreen recordingScreen = (MuRecordingScreen) mViewStorage.findInstance(id);
        if (recordingScreen == null) {
            // Calls made without a promise simply do nothing on an unknown id.
            if (promise != null) {
                promise.reject("Unknown recordingInstanceId: " + id);
            }
            return null;
        }
        // Each successful lookup sets this module as the screen's callback, so view events reach
        // this module once any method has looked the screen up.
        recordingScreen.setCallback(this);
        return recordingScreen;
    }

    private MuRecordingView getRecordingView(String id, Promise promise) {
        MuRecordingScreen layout = getRecordingScreen(id, promise);
        if (layout != null) {
            return layout.getRecordingView();
        }
        return null;
    }

    private String[] getUngrantedPermissions() {
        ArrayList<String> permissionsToCheck = new ArrayList<>();
        for (String permission: new String[]{android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            addPermissionIfNotGranted(permissionsToCheck, permission);
        }
        if (permissionsToCheck.size() > 0) {
            return permissionsToCheck.toArray(new String[permissionsToCheck.size()]);
        }
        // Null rather than an empty array tells requestPermissions() that nothing is left to ask
        // for.
        return null;
    }

    @Override
    public String getName() {
        return "MuRecording";
    }

    @ReactMethod
    public void alterRecording(final String recordingInstanceId, final int recordingPlaybackSpeedIndex, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        recordingView.post(() -> {
            // The JS index picks a PlaybackSpeed by the enum's declaration order and must lie
            // within 0 to values().length - 1.
            PlaybackSpeed recordingPlaybackSpeed = PlaybackSpeed.values()[recordingPlaybackSpeedIndex];
            recordingView.setPlaybackSpeed(recordingPlaybackSpeed, new OncePromise(promise));
        });
    }

    @ReactMethod
    public void canReverseVideo(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        // Resolves true for every id that resolves; no view state is consulted.
        promise.resolve(true);
    }

    @ReactMethod
    public void canToggleCamera(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        // canSwitchCamera() is read inside the posted task, on the view's thread.
        recordingView.post(() -> promise.resolve(recordingView.canSwitchCamera()));
    }

    @ReactMethod
    public void cancelFinishing(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        recordingView.post(() -> recordingView.cancelProcessing(new OncePromise(promise)));
    }

    @ReactMethod
    public void checkPermissions(Promise promise) {
        boolean cameraGranted = ContextCompat.checkSelfPermission(mReactContext,
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // otherPermissions reflects only WRITE_EXTERNAL_STORAGE, although requestPermissions()
        // also asks for READ_EXTERNAL_STORAGE.
        boolean otherPermissionsGranted = ContextCompat.checkSelfPermission(mReactContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        promise.resolve(EventParams.create()
                .putBoolean("cameraPermission", cameraGranted)
                .putBoolean("otherPermissions", otherPermissionsGranted)
                .build());
    }

    @ReactMethod
    public void clearRecordings(final String recordingInstanceId, final Promise promise) {
        final MuRecordingScreen recordingScreen = getRecordingScreen(recordingInstanceId, promise);
        if (recordingScreen == null) {
            return;
        }
        recordingScreen.post(() -> {
            recordingScreen.reset();
            promise.resolve(null);
        });
    }

    @ReactMethod
    public void finishRecording(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        recordingView.post(() -> {
            // A take still in progress is stopped first without a promise, so only the export
            // settles the JS promise.
            if (recordingView.isRecording()) {
                recordingView.stopRecording(null);
            }
            recordingView.exportRecording(new OncePromise(promise));
        });
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("cameraPermission",
                ContextCompat.checkSelfPermission(mReactContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        map.put("otherPermissions",
                ContextCompat.checkSelfPermission(mReactContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        return map;
    }

    @ReactMethod
    public void getFreeSpace(final Promise promise) {
        File muStarDir = MainApplication.getMuStarDir();
        File musicDir = MainApplication.getMusicDir();

        int muStarSpace = getFreeSpaceFromFile(muStarDir);
        int musicSpace = getFreeSpaceFromFile(musicDir);

        // The smaller figure is reported, so the answer is limited by whichever directory's volume
        // has less room.
        promise.resolve(Math.min(muStarSpace, musicSpace));
    }

    @ReactMethod
    public void initRecording(String recordingInstanceId, Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        // Only checks the id and, through the lookup, registers the callback; the view itself is
        // not touched.
        promise.resolve(null);
    }

    @Override
    public void onProfilingData(MuRecordingView recordingView, EventParams data) {
        dispatchEvent("recordingProfiling", EventParams.create()
                .putString("recordingInstanceId", recordingView.getInstanceId())
                .putParams("data", data));
    }

    public void onRequestPermissionsResult() {
        if (mPermissionsPromise != null) {
            // The stored promise gets the current grant state whatever the user chose, and is
            // cleared so a repeated result does nothing.
            checkPermissions(mPermissionsPromise);
            mPermissionsPromise = null;
        }
    }

    @Override
    public void onStoppedWithProgress(MuRecordingView recordingView, RecordingPart recordingPart) {
        Log.d("MuRecordingView", "recordingStopped");
        if (recordingPart != null) {
            dispatchEvent("recordingStopped", recordingPart.toMap()
                    .putString("recordingInstanceId", recordingView.getInstanceId()));

        }
        else {
            // Without a part, JS still gets recordingStopped, carrying fixed defaults: no
            // progress, a 15000 ms track, speed ratio 1.0, not finishable but resumable.
            dispatchEvent("recordingStopped", EventParams.createMap()
                .putString("recordingInstanceId", recordingView.getInstanceId())
                .putInt("progress", 0)
                .putInt("trackDuration", 15000)
                .putDouble("speedRatio", 1.0)
                .putBoolean("finishable", false)
                .putBoolean("resumable", true));
        }
    }

    @Override
    public void onUpdateProcessingProgress(MuRecordingView recordingView, double progress) {
        Log.d("MuRecordingView", "recordingProcessingProgress, progress = " + progress);
        dispatchEvent("recordingProcessingProgress", EventParams.create()
                .putString("recordingInstanceId", recordingView.getInstanceId())
                .putDouble("progress", progress)
        );
    }

    @Override
    public void onProgress(MuRecordingView recordingView, float progress, boolean finishable) {
    }

    @Override
    public void onUpdateTutorialProgress(MuRecordingView recordingView, TutorialStep currentStep, TutorialStep nextStep) {
        //ここでreactNativeへhint テキストを渡す
        EventParams params = EventParams.create().putString("recordingInstanceId", recordingView.getInstanceId())
                .putBoolean("shouldStop", currentStep.getNeedToStop())
                .putString("hint", currentStep.getHint());
        // On the last step there is no following step, so the event carries no nextHint key.
        if (nextStep != null) {
            params.putString("nextHint", nextStep.getHint());
        }
        dispatchEvent("recordingTutorialInfo", params);
    }

    @Override
    public void onUpdateProgressHighlight(MuRecordingView recordingView, long highlightTimeMs) {
    }

    @Override
    public void onTrackDurationUpdated(MuRecordingView recordingView, long trackDurationMs) {
    }

    @ReactMethod
    public void openSetting() {
        // Without a foreground activity nothing happens, and there is no promise to report it.
        Activity currentActivity = mReactContext.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI with this app's package name selects this app's details page in system
        // settings.
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        intent.setData(uri);
        currentActivity.startActivity(intent);
    }

    @ReactMethod
    public void pauseRecording(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        // Pausing is stopRecording() with a promise; finishRecording() instead stops without one
        // and then exports.
        recordingView.post(() -> recordingView.stopRecording(new OncePromise(promise)));
    }

    @ReactMethod
    public void recordingDidShow(String recordingInstanceId) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, null);
        if (recordingView == null) {
            return;
        }
        // resume() is handed a callback that emits recordingCameraNotWorking with empty params;
        // when it fires is up to the view.
        recordingView.post(() -> recordingView.resume(() -> dispatchEvent("recordingCameraNotWorking", EventParams.create())));
    }

    @ReactMethod
    public void recordingWillHide(String recordingInstanceId) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, null);
        if (recordingView == null) {
            return;
        }
        // Pairs with recordingDidShow(): the player is released when JS hides the screen and
        // resumed when it shows again.
        recordingView.post(recordingView::releasePlayer);
    }

    @ReactMethod
    public void removePart(final String recordingInstanceId, final String recordingUid, final Promise promise) {
        final MuRecordingScreen layout = getRecordingScreen(recordingInstanceId, promise);
        if (layout == null) {
            return;
        }
        layout.post(() -> layout.removePart(recordingUid, new OncePromise(promise)));
    }

    @ReactMethod
    public void requestPermissions(Promise promise) {
        Activity currentActivity = mReactContext.getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("No current activity");
            return;
        }
        // Stored before asking, so onRequestPermissionsResult() can settle it once the system
        // reports back.
        mPermissionsPromise = new OncePromise(promise);
        String[] ungrantedPermissions = getUngrantedPermissions();
        if (ungrantedPermissions != null) {
            ActivityCompat.requestPermissions(currentActivity,
                    ungrantedPermissions, REQUEST_PERMISSIONS_CODE);
        } else {
            // When all three permissions are already granted, the promise is settled at once
            // through the same path.
            onRequestPermissionsResult();
        }
    }

    @ReactMethod
    public void startRecording(final String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        recordingView.post(() -> {
            // The same wrapper is passed to startRecording() and used on the failure path, so an
            // IOException rejects through it.
            final OncePromise newPromise = new OncePromise(promise);
            try {
                recordingView.startRecording(newPromise);
            } catch (IOException e) {
                // A failure to start is reported to Crashlytics before the promise is rejected.
                FirebaseCrashlytics.getInstance().recordException(e);
                newPromise.reject(e);
            }
        });
    }

    @Override
    protected List<String> supportedEvents() {
        return Arrays.asList(
                "recordingProgress",
                "recordingStopped",
                "recordingCameraNotWorking",
                "recordingProcessingProgress",
                "recordingProfiling",
                "recordingTutorialInfo"
        );
    }

    @ReactMethod
    public void toggleCamera(String recordingInstanceId, final Promise promise) {
        final MuRecordingView recordingView = getRecordingView(recordingInstanceId, promise);
        if (recordingView == null) {
            return;
        }
        recordingView.post(() -> {
            recordingView.switchCamera();
            // Resolves null once switchCamera() returns, without reporting whether the camera
            // changed; canToggleCamera() can be asked first.
            promise.resolve(null);
        });
    }
}
