package rn.js.templates;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

import events.params.EventParams;

/** Base of the app's native modules: the events a module sends to JavaScript. */
public abstract class RnModule extends ReactContextBaseJavaModule {
    protected ReactApplicationContext mReactContext;

    public RnModule(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
    }

    /** The event names this module sends; they must match the names passed to dispatchEvent. */
    protected abstract List<String> supportedEvents();

    public void dispatchEvent(String eventName, EventParams params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params.build());
    }
}
