package org.cydera.mustar.share;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The MuShare native module that MuReactPackage registers under its name; it offers JavaScript no methods. */
public class MuShareModule extends ReactContextBaseJavaModule {
    public MuShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MuShare";
    }
}
