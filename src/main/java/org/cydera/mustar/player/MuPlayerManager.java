/*
 * Exposes MuPlayerView to React Native as "MuPlayer": it creates each view stretched to fill its
 * bounds, attaches the MuPlayerModule callback when one exists, and maps the autoplay, isLooped,
 * videoId and playerInstanceId props onto the view. Setting the instance id registers the view in
 * the shared InstanceRegistry and emits playerWasInstantiated so JavaScript knows it can send
 * commands for that id.
 */
package org.cydera.mustar.player;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.lang.ref.WeakReference;

import org.cydera.mustar.InstanceRegistry;

public class MuPlayerManager extends SimpleViewManager<MuPlayerView> {
    private InstanceRegistry mStorage = InstanceRegistry.getInstance();
    private WeakReference<ThemedReactContext> mWeakContext = new WeakReference<>(null);

    @ReactProp(name = "autoplay")
    public void setAutoplay(MuPlayerView view, boolean autoplay) {
        // Play is posted rather than called, so it runs after the current prop updates; if no
        // player exists yet, play only sets playWhenReady, which setVideoId applies when it builds
        // one. Passing false does nothing, so it never pauses.
        if (autoplay) {
            view.post(view::play);
        }
    }

    @ReactProp(name = "isLooped")
    public void setIsLooped(MuPlayerView view, boolean isLooped) {
        view.setIsLooping(isLooped);
    }

    @ReactProp(name = "playerInstanceId")
    public void setPlayerInstanceId(MuPlayerView view, String playerInstanceId) {
        mStorage.register(playerInstanceId, view);
        ReactContext context = mWeakContext.get();
        if (context != null) {
            WritableMap eventData = Arguments.createMap();
            eventData.putString("playerInstanceId", playerInstanceId);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("playerWasInstantiated", eventData);
        }
    }

    @ReactProp(name = "videoId")
    public void setVideoId(MuPlayerView view, String videoId) {
        view.setVideoId(videoId);
    }
    
    @Override
    public MuPlayerView createViewInstance(ThemedReactContext context){
        mWeakContext = new WeakReference<>(context);
        MuPlayerView view = new MuPlayerView(context);
        // RESIZE_MODE_FILL stretches the video to the view's size, ignoring its aspect ratio.
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        // When the module does not exist yet, the view starts without a callback;
        // MuPlayerModule.playVideo attaches one later.
        MuPlayerModule module = MuPlayerModule.sModule.get();
        if (module != null) {
            view.setCallback(module);
        }
        return view;
    }

    @Override
    public String getName() {
        return "MuPlayer";
    }
}
