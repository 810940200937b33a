/*
 * Provides the React Native view component named MuEditor, whose props are passed on to an
 * EditorView. Creating a new view pauses the one made before it. Setting the editorInstanceId prop
 * registers the view in the shared InstanceRegistry under that id, which is how MuEditorModule
 * later finds it. It then emits editorWasInstantiated to JavaScript.
 */
package org.cydera.mustar.editor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.ref.WeakReference;

import org.cydera.mustar.InstanceRegistry;

public class MuEditorManager extends SimpleViewManager<EditorView> {

    private InstanceRegistry mViewStorage = InstanceRegistry.getInstance();
    /**
     * Both references are weak, so this manager does not keep the context or the last view alive.
     */
    private WeakReference<ThemedReactContext> mWeakContext = new WeakReference<>(null);
    private WeakReference<EditorView> mEditorViewInstance = new WeakReference<>(null);

    @Override
    public String getName() {
        return "MuEditor";
    }

    @Override
    public EditorView createViewInstance(final ThemedReactContext context) {
        mWeakContext = new WeakReference<ThemedReactContext>(context);
        EditorView editorView;
        EditorView previousInstance = mEditorViewInstance.get();
        // Only the most recently created view is tracked, and it is paused before a new one
        // replaces it.
        if (previousInstance != null) {
            previousInstance.pause();
        }

        // Create the view
        editorView = new EditorView(context);
        // Keep reference as WeakReference
        mEditorViewInstance = new WeakReference<>(editorView);
        return editorView;
    }


    // Props handlers
    @ReactProp(name = "bitrate")
    public void setBitrate(EditorView view, int bitrate) {
        view.setBitrate(bitrate);
    }

    @ReactProp(name = "editorInstanceId")
    public void setEditorInstanceId(EditorView view, String id) {
        // Registration comes before the event, so JavaScript that reacts to editorWasInstantiated
        // can already look the view up by id.
        mViewStorage.register(id, view);

        // Send editorWasInstantiated event
        ReactContext reactContext = mWeakContext.get();
        // If the context has already been collected, no event is sent, but the view is still
        // registered.
        if (reactContext != null) {
            WritableMap eventParams = Arguments.createMap();
            eventParams.putString("editorInstanceId", id);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("editorWasInstantiated", eventParams);
        }

        view.setInstanceId(id);
    }

    @ReactProp(name = "effectsData")
    public void setEffectsData(EditorView view, ReadableArray effectsData) {
        view.setEffectsData(effectsData);
    }

    @ReactProp(name = "videoId")
    public void setVideoId(EditorView view, String videoId) {
        view.setVideoId(videoId);
    }

    @ReactProp(name = "videoSettings")
    public void setVideoSettings(EditorView view, ReadableMap settings) {
        try {
            // All three values are read before any setter runs. If height is missing, getInt
            // throws and none of the three settings are applied.
            int bitrate = settings.getInt("bitrate");
            int width = settings.getInt("width");
            int height = settings.getInt("height");
            view.setBitrate(bitrate);
            view.setResultHeight(height);
            view.setResultWidth(width);
        } catch (Throwable t) { t.printStackTrace(); }
    }


}
