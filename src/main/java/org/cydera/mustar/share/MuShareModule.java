package org.cydera.mustar.share;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The MuShare native module; nothing in the app calls a method of it yet. */
public class MuShareModule extends ReactContextBaseJavaModule {
    public MuShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MuShare";
    }
}
