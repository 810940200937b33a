/*
 * Exposes the native double player view to React Native as "MuDoublePlayer": it creates each view,
 * attaches the module as its listener, and forwards the isLooped, videoData and playerInstanceId
 * props. Setting the instance id registers the view in the shared InstanceRegistry, where the
 * module's commands look it up by that id, and announces the view to JavaScript.
 */
package org.cydera.mustar.player;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.ref.WeakReference;

import org.cydera.mustar.InstanceRegistry;

public class MuDoublePlayerManager extends SimpleViewManager<DoublePlayerView> {
    private InstanceRegistry mStorage = InstanceRegistry.getInstance();
    /**
     * Holds the context of the most recently created view weakly, so the manager does not keep it
     * alive; setPlayerInstanceId reads it to emit events.
     */
    private WeakReference<ThemedReactContext> mWeakContext = new WeakReference<>(null);

    @ReactProp(name = "isLooped")
    public void setIsLooped(DoublePlayerView view, boolean isLooped) {
        view.setIsLooping(isLooped);
    }

    @ReactProp(name = "playerInstanceId")
    public void setPlayerInstanceId(DoublePlayerView view, String playerInstanceId) {
        mStorage.register(playerInstanceId, view);
        // If no view has been created yet or the context was collected, the view is still
        // registered but the doublePlayerWasInstantiated event is skipped.
        ReactContext context = mWeakContext.get();
        if (context != null) {
            WritableMap eventData = Arguments.createMap();
            eventData.putString("doublePlayerInstanceId", playerInstanceId);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("doublePlayerWasInstantiated", eventData);
        }
    }

    @ReactProp(name = "videoData")
    public void setVideoData(DoublePlayerView view, ReadableMap videoData) {
        view.setVideoData(videoData);
    }
    
    @Override
    public DoublePlayerView createViewInstance(ThemedReactContext context){
        mWeakContext = new WeakReference<>(context);
        DoublePlayerView view = new DoublePlayerView(context);
        // The module sets sModule in its constructor; if it has not been built yet, this view gets
        // no listener and its playback events go nowhere.
        MuDoublePlayerModule module = MuDoublePlayerModule.sModule.get();
        if (module != null) {
            view.setCallback(module);
        }
        return view;
    }

    @Override
    public String getName() {
        return "MuDoublePlayer";
    }
}
