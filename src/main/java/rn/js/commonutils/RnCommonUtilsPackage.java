/*
 * Registers exactly one native module and no view managers with React Native, handing the
 * Application given to the constructor to that module.
 */
package rn.js.commonutils;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Gives JavaScript the RnCommonUtils module; it watches the application's activities. */
public class RnCommonUtilsPackage implements ReactPackage {
    private final Application mApplication;

    public RnCommonUtilsPackage(Application application) {
        mApplication = application;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, and every module gets the same Application.
        return Collections.singletonList(new RnCommonUtilsModule(reactContext, mApplication));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native UI components.
        return Collections.emptyList();
    }
}
