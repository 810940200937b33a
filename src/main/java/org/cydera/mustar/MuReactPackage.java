/*
 * Registers the app's own native modules and view managers with React Native; MainApplication adds
 * this package after the autolinked ones. Each create call builds fresh instances: six modules,
 * each given the ReactApplicationContext, and five view managers built with no arguments.
 */
package org.cydera.mustar;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import org.cydera.mustar.editor.MuEditorManager;
import org.cydera.mustar.editor.MuEditorModule;
import org.cydera.mustar.music.MuMusicModule;
import org.cydera.mustar.player.MuDoublePlayerManager;
import org.cydera.mustar.player.MuDoublePlayerModule;
import org.cydera.mustar.player.MuPlayerManager;
import org.cydera.mustar.player.MuPlayerModule;
import org.cydera.mustar.recording.MuRecordingManager;
import org.cydera.mustar.recording.MuRecordingModule;
import org.cydera.mustar.share.MuShareModule;
import org.cydera.mustar.views.spinner.MuProgressSpinnerManager;

public class MuReactPackage implements ReactPackage {
  
  @Override
  @SuppressWarnings("rawtypes")
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // MainActivity also reaches this module through its static sModule, to deliver permission
    // results.
    modules.add(new MuRecordingModule(reactContext));
    modules.add(new MuPlayerModule(reactContext));
    modules.add(new MuShareModule(reactContext));
    modules.add(new MuMusicModule(reactContext));
    modules.add(new MuEditorModule(reactContext));
    modules.add(new MuDoublePlayerModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    List<ViewManager> viewManagers = new ArrayList<>();
    viewManagers.add(new MuRecordingManager());
    viewManagers.add(new MuPlayerManager());
    viewManagers.add(new MuEditorManager());
    viewManagers.add(new MuProgressSpinnerManager());
    viewManagers.add(new MuDoublePlayerManager());
    return viewManagers;
  }
}
