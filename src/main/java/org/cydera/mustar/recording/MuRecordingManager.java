/*
 * Exposes MuRecordingScreen to React Native as the native view "MuRecording": createViewInstance
 * inflates the layout, and each @ReactProp setter forwards a JS prop to the screen or its
 * recording view. The recordingInstanceId prop registers the screen in the shared
 * InstanceRegistry, where MuRecordingModule looks it up by id, and emits recordingWasInstantiated
 * through the last seen context. Only the most recently created screen is tracked, weakly, and
 * creating a new one first releases the previous one's player.
 */
package org.cydera.mustar.recording;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.cydera.mustar.R;
import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.editor.effects.EffectsFactory;

public class MuRecordingManager extends SimpleViewManager<MuRecordingScreen> {
    /**
     * Process-wide registry shared with MuRecordingModule; ids registered here are how module
     * calls find this view.
     */
    private InstanceRegistry mViewStorage = InstanceRegistry.getInstance();
    /**
     * Context from the latest createViewInstance(), held weakly; while it is empty, no
     * instantiation event can be sent.
     */
    private WeakReference<ThemedReactContext> mWeakContext = new WeakReference<>(null);
    /**
     * Last screen created by this manager, held weakly so it can still be collected after React
     * Native drops it.
     */
    private WeakReference<MuRecordingScreen> mRecordingScreenInstance = new WeakReference<>(null);

    @ReactProp(name = "bitrate")
    public void setBitrate(MuRecordingScreen recordingScreen, int bitrate) {
        recordingScreen.getRecordingView().setBitrate(bitrate);
    }

    @ReactProp(name = "effect")
    public void setEffect(MuRecordingScreen recordingScreen, String effectId) {
        recordingScreen.getRecordingView().setRecordingEffect(EffectsFactory.createEffectById(effectId));
    }

    @ReactProp(name = "effectData")
    public void setEffectData(MuRecordingScreen recordingScreen, ReadableMap data) {
        // Malformed effect data is logged and ignored, so whatever effect was set before stays in
        // place.
        try {
            recordingScreen.getRecordingView().setRecordingEffect(EffectsFactory.createEffectFromData(data));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @ReactProp(name = "recordingInstanceId")
    public void setRecordingInstanceId(MuRecordingScreen recordingScreen, String recordingInstanceId) {
        Log.d("MuRecordingView", "setRecordingInstanceId = " + recordingInstanceId + "; viewAddress = " + recordingScreen);
        // Registering before emitting means JS reacting to the event can already call module
        // methods with this id.
        mViewStorage.register(recordingInstanceId, recordingScreen);
        ThemedReactContext cachedContext = mWeakContext.get();
        // Skipped when no context has been cached yet or it has been collected.
        if (cachedContext != null) {
            WritableMap params = Arguments.createMap();
            params.putString("recordingInstanceId", recordingInstanceId);
            cachedContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("recordingWasInstantiated", params);
        }
    }

    @ReactProp(name = "startData")
    public void setStartData(MuRecordingScreen recordingScreen, ReadableMap startData) {
        // A null map sets nothing and leaves earlier progress and speed in place.
        if (startData != null) {
            ReadableArray parts = startData.getArray("parts");
            recordingScreen.applyProgressPoints(parts);
            // speed must be the exact name of a PlaybackSpeed constant; valueOf throws on any
            // other string, and this setter does not catch it.
            PlaybackSpeed recordingPlaybackSpeed = PlaybackSpeed.valueOf(startData.getString("speed"));
            recordingScreen.getRecordingView().setPlaybackSpeed(recordingPlaybackSpeed, null);
        }
    }

    @ReactProp(name = "trackId")
    public void setTrackId(MuRecordingScreen recordingScreen, String trackId) {
        recordingScreen.getRecordingView().setTrackId(trackId);
    }

    @ReactProp(name = "tutorialData")
    public void setTutorialData(MuRecordingScreen recordingScreen, ReadableMap data) {
        if (data == null) {
            return;
        }
        try {
            TutorialData tutorial = new TutorialData();
            if (data.hasKey("effects")) {
                ReadableArray introEffectsData = data.getArray("effects");
                tutorial.setIntroEffects(EffectsFactory.createCollectionFromData(introEffectsData));
            }
            if (data.hasKey("postProcessEffects")) {
                ReadableArray outroEffectsData = data.getArray("postProcessEffects");
                tutorial.setOutroEffects(EffectsFactory.createCollectionFromData(outroEffectsData));
            }
            // Unlike the two effect keys, recordingsData is read without a hasKey check; any
            // failure while building the steps is logged and leaves the screen's tutorial
            // unchanged.
            ReadableArray steps = data.getArray("recordingsData");
            ArrayList<TutorialStep> processedSteps = new ArrayList<>();
            for (int i = 0; i < steps.size(); ++i) {
                processedSteps.add(TutorialStep.fromMap(steps.getMap(i)));
            }
            tutorial.setSteps(processedSteps);
            recordingScreen.setTutorialData(tutorial);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @ReactProp(name = "useNewApi")
    public void setUseNewApi(MuRecordingScreen recordingScreen, boolean useNewApi) {
        recordingScreen.getRecordingView().setCanUseNewApi(useNewApi);
    }

    @ReactProp(name = "videoSettings")
    public void setVideoSettings(MuRecordingScreen recordingScreen, ReadableMap settings) {
        // All three values are read before any is applied, so a null map or bad value throws
        // before the view changes at all.
        try {
            int bitrate = settings.getInt("bitrate");
            int width = settings.getInt("width");
            int height = settings.getInt("height");
            // This also sets the bitrate, so between this and the bitrate prop, whichever setter
            // runs last wins.
            recordingScreen.getRecordingView().setBitrate(bitrate);
            recordingScreen.getRecordingView().setRecordingWidth(width);
            recordingScreen.getRecordingView().setRecordingHeight(height);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public MuRecordingScreen createViewInstance(ThemedReactContext reactContext) {
        mWeakContext = new WeakReference<>(reactContext);
        MuRecordingScreen currentInstance = mRecordingScreenInstance.get();
        // If an earlier screen is still reachable, its player is released before the replacement
        // is created.
        if (currentInstance != null) {
            currentInstance.getRecordingView().releasePlayer();
        }
        LayoutInflater layoutInflater = (LayoutInflater) reactContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; React Native attaches the returned view itself.
        MuRecordingScreen viewInstance = (MuRecordingScreen) layoutInflater.inflate(R.layout.recording_layout, null, false);
        // Child views are bound before the instance is handed to React Native, which then applies
        // props through the setters above.
        viewInstance.bindViews();
        mRecordingScreenInstance = new WeakReference<>(viewInstance);
        Log.d("MuRecordingView", "createViewInstance viewAddress = " + viewInstance);
        return viewInstance;
    }

    @Override
    public String getName() {
        // The component name JS uses for this view; the module below uses the same name.
        return "MuRecording";
    }
}
