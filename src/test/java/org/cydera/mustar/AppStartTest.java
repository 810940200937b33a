/*
 * Starts MainActivity under Robolectric, which also creates MainApplication, and checks what
 * start-up sets up. The checks cover the React Native host's native modules and view managers, the
 * default crash handler, removal of files in the app directory, and lifecycle calls forwarded to
 * views in InstanceRegistry. Tests that call onCreate again do so to rerun start-up after
 * arranging state.
 */
package org.cydera.mustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** A registered view that notes the lifecycle calls it gets. */
    static class View implements InstanceRegistry.Identifiable, InstanceRegistry.Recyclable {
        /**
         * The lifecycle calls, in the order they were received.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void setInstanceId(String id) { }
        @Override public void onPreDetach() { calls.add("preDetach"); }
        @Override public void onDetach() { calls.add("detach"); }
        @Override public void onRestore() { calls.add("restore"); }
    }

    /**
     * The host comes from the application, which must implement ReactApplication.
     */
    private static ReactNativeHost host(MainActivity activity) {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    /** The README's start: MainApplication from the manifest, then MainActivity; prints what JavaScript can reach. */
    @Test
    public void startRegistersEveryPackagesModulesAndViewManagers() {
        ReactNativeHost host = host(Robolectric.buildActivity(MainActivity.class).setup().get());
        List<String> modules = new ArrayList<>();
        for (NativeModule module : host.getNativeModules()) modules.add(module.getName());
        List<String> viewManagers = new ArrayList<>();
        for (ViewManager manager : host.getViewManagers()) viewManagers.add(manager.getName());
        System.out.println("Native modules: " + modules);
        System.out.println("View managers: " + viewManagers);
        // List equality is ordered, so these checks also fix the order of registration.
        assertEquals(List.of("RnCommonUtils", "MuRecording", "MuPlayer", "MuShare", "MuMusic", "MuEditor", "MuDoublePlayer"), modules);
        assertEquals(List.of("MuRecording", "MuPlayer", "MuEditor", "MuProgressSpinner", "MuDoublePlayer", "BVLinearGradient"), viewManagers);
    }

    @Test
    public void crashHandlerChainsToThePreviousOneExceptOkHttpClosed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Throwable> previous = new ArrayList<>();
        // Saves the current handler and puts a recording one in its place, so the handler onCreate
        // installs chains to it; the saved one is put back afterwards so other tests keep theirs.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
        ((MainApplication) activity.getApplication()).onCreate();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(installed);

        // This closed error on a thread named OkHttp Dispatcher is expected to be swallowed:
        // nothing reaches the previous handler, and the last JS call logs it with tag java_error.
        handler.uncaughtException(new Thread("OkHttp Dispatcher"), new IllegalStateException("closed"));
        assertTrue(previous.isEmpty());
        List<ReactContext.JSCall> calls = host(activity).getReactContext().getJSCalls();
        ReactContext.JSCall log = calls.get(calls.size() - 1);
        assertEquals(List.of("jslog", Map.of("tag", "java_error", "value", "OkHttp/closed/IllegalStateException")), log.args);

        RuntimeException other = new IllegalStateException("closed");
        // The same error on another thread goes on to the previous handler unchanged.
        handler.uncaughtException(new Thread("main"), other);
        assertSame(other, previous.get(0));
    }

    @Test
    public void startDeletesVideosAndFilesOlderThanADay() throws Exception {
        MainApplication app = (MainApplication) Robolectric.buildActivity(MainActivity.class).setup().get().getApplication();
        File dir = MainApplication.getMuStarDir();
        File video = new File(dir, "recording1.mp4");
        File old = new File(dir, "cover.png");
        File fresh = new File(dir, "music.m4a");
        File shortName = new File(dir, "ab");
        for (File file : new File[]{video, old, fresh, shortName}) assertTrue(file.createNewFile());
        // Sets the time back 25 hours, 90,000,000 ms, just past one day; the other three files
        // keep the current time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // Runs start-up again so the cleanup sees the files arranged above.
        app.onCreate();
        // The .mp4 is brand new yet expected gone, while the new .m4a and the two-letter name are
        // expected to stay.
        assertFalse(video.exists());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(shortName.exists());
    }

    @Test
    public void activityLifecycleReachesTheRegisteredViews() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View view = new View();
        InstanceRegistry.getInstance().register("v", view);
        // Each pause is expected to give preDetach, resume to give restore, stop to add nothing,
        // and destroy to give detach and unregister v.
        controller.pause().resume().pause().stop().destroy();
        assertEquals(List.of("preDetach", "restore", "preDetach", "detach"), view.calls);
        assertNull(InstanceRegistry.getInstance().findInstance("v"));
    }
}
