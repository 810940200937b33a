// Stand-in for React Native's ReactNativeHost: when a ReactActivity is created it makes one
// ReactApplicationContext and asks each package for its native modules and view managers, as the real
// host does before it loads the JavaScript bundle (there is no JavaScript engine here).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;
    private final List<ViewManager> mViewManagers = new ArrayList<>();

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    void onActivityCreated(Activity activity) {
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            mReactContext.onHostResume(activity);
            for (ReactPackage reactPackage : getPackages()) {
                mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
                mViewManagers.addAll(reactPackage.createViewManagers(mReactContext));
            }
        }
        mReactContext.onHostResume(activity);
    }

    /** The context the modules were created with; null until a ReactActivity was created. */
    public ReactApplicationContext getReactContext() {
        return mReactContext;
    }

    public List<NativeModule> getNativeModules() {
        return mReactContext.getNativeModules();
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }

    public ViewManager getViewManager(String name) {
        for (ViewManager manager : mViewManagers) {
            if (manager.getName().equals(name)) return manager;
        }
        return null;
    }
}
