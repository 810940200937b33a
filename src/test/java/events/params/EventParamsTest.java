/*
 * Builds one nested EventParams tree and checks that it reaches JavaScript as plain values by both
 * routes. The tree holds scalars, a map, a mixed array and a list. One route resolves a
 * TestPromise with the built result; the other sends it through RnModule.dispatchEvent as an
 * event. assertNested holds the expectations both tests share.
 */
package events.params;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import org.cydera.mustar.TestPromise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rn.js.templates.RnModule;

@RunWith(RobolectricTestRunner.class)
public class EventParamsTest {
    private static EventParams nested() {
        return EventParams.create().putString("id", "a").putInt("n", 2).putBoolean("ok", true)
                .putNumber("t", 1.5)
                .putParams("inner", EventParams.map().putDouble("x", 0.25))
                .putNested("parts", EventParams.array().push(EventParams.create().put("p", "1"))
                        .add(EventParams.createArray().add(EventParams.create().putFloat("f", 0.5f))))
                .putList("list", Collections.singletonList(EventParams.newMap().putString("q", "r")));
    }

    @SuppressWarnings("unchecked")
    private static void assertNested(Map<String, Object> js) {
        assertEquals("a", js.get("id"));
        // putInt's 2 is expected back as the double 2.0, the way a JavaScript number arrives.
        assertEquals(2.0, js.get("n"));
        assertEquals(true, js.get("ok"));
        assertEquals(1.5, js.get("t"));
        assertEquals(0.25, ((Map<String, Object>) js.get("inner")).get("x"));
        List<Object> parts = (List<Object>) js.get("parts");
        assertEquals("1", ((Map<String, Object>) parts.get(0)).get("p"));
        // The second array element is a list holding one map, whose float 0.5f is expected back as
        // the double 0.5.
        assertEquals(Collections.singletonList(Collections.singletonMap("f", 0.5)), parts.get(1));
        assertEquals(Collections.singletonList(Collections.singletonMap("q", "r")), js.get("list"));
    }

    @Test
    public void promiseReceivesNestedMapsAndArrays() {
        TestPromise promise = new TestPromise();
        // TestPromise stores a WritableMap as its HashMap, so assertNested sees plain Java maps.
        promise.resolve(nested().build());
        assertNested((Map<String, Object>) promise.value);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dispatchEventReachesJavaScript() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        RnModule module = new RnModule(context) {
            // Declares evt, the event name that is dispatched below.
            @Override protected List<String> supportedEvents() { return Arrays.asList("evt"); }
            @Override public String getName() { return "Test"; }
        };
        module.dispatchEvent("evt", nested());
        // The first call toward JavaScript recorded on the context is expected to be this event.
        ReactContext.JSCall call = context.getJSCalls().get(0);
        assertEquals("RCTDeviceEventEmitter", call.module);
        assertEquals("emit", call.method);
        // emit's arguments are the event name and then its payload.
        assertEquals("evt", call.args.get(0));
        assertNested((Map<String, Object>) call.args.get(1));
    }
}
