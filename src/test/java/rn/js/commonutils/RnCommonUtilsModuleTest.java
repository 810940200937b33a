/*
 * Drives the app's common-utilities native module as JavaScript would, and checks what reaches
 * JavaScript and the activity window. After setup the module is taken from the React context that
 * the host built. The test calls the module and sends a USER_PRESENT broadcast, then idles the
 * main looper so queued work runs. It flattens the JavaScript calls recorded by the stub context
 * into one ordered argument list. It then checks the keep-screen-on window flag, the asset path
 * and file-size promises, the storage-serial constant, and that crashApp throws with its message.
 */
package rn.js.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import org.cydera.mustar.MainActivity;
import org.cydera.mustar.TestPromise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RnCommonUtilsModuleTest {
    @Test
    public void javaScriptUsesTheModuleTheAppRegisters() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext context = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
        // getNativeModule returns the first registered module that is an instance of the class, or
        // null if no package of the app registered one.
        RnCommonUtilsModule module = context.getNativeModule(RnCommonUtilsModule.class);

        module.loopback("ping");
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        module.preventSleep();
        // idle() runs everything queued on the main looper, so work handed to the UI thread by the
        // calls above is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> events = new ArrayList<>();
        // Each emit records two arguments, an event name and its payload, so the flat list
        // alternates between them: indices 0 and 1 are the loopback event, and 2 and 3 are the
        // screen-state event.
        for (ReactContext.JSCall call : context.getJSCalls()) events.addAll(call.args);
        assertEquals("jslog", events.get(0));
        assertEquals("ping", ((Map<?, ?>) events.get(1)).get("tag"));
        // The value must be a string of digits only.
        assertTrue(((String) ((Map<?, ?>) events.get(1)).get("value")).matches("\\d+"));
        // Payload maps reach the list as HashMaps through toHashMap, so they equal Map.of by
        // contents.
        assertEquals(List.of("phoneScreenState", Map.of("value", "unlocked")), events.subList(2, 4));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with the flag isolates its bit: the result is keepOn while it is set and 0 once
        // it is cleared, which is checked after allowSleep.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        module.allowSleep();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);

        // an asset the app ships, in its folder as every shipped asset is
        TestPromise path = new TestPromise();
        module.getAssetPath("sprites/lut_1.png", path);
        TestPromise size = new TestPromise();
        module.getFileSize((String) path.value, size);
        // Expects whole kibibytes rounded down: 5603 / 1024 is 5 in integer division, and it is
        // compared as a boxed Integer with the promise value.
        assertEquals(5603 / 1024, size.value);
        module.releaseAssetPath("sprites/lut_1.png", new TestPromise());
        // The path the first promise resolved with must be gone from disk once the asset is
        // released.
        assertFalse(new File((String) path.value).exists());

        module.setSyncStorageSerial("serial-7", new TestPromise());
        // getConstants is expected to report the serial that was just set.
        assertEquals("serial-7", module.getConstants().get("syncStorageSerial"));
        // assertThrows returns the thrown exception, so its message can be checked against the
        // argument.
        assertEquals("boom", assertThrows(RuntimeException.class, () -> module.crashApp("boom")).getMessage());
    }
}
