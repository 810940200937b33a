package org.cydera.mustar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InstanceRegistryTest {
    static class View implements InstanceRegistry.Identifiable, InstanceRegistry.Recyclable {
        String id;
        final List<String> calls = new ArrayList<>();

        @Override public void setInstanceId(String id) { this.id = id; }
        @Override public void onPreDetach() { calls.add("preDetach"); }
        @Override public void onDetach() { calls.add("detach"); }
        @Override public void onRestore() { calls.add("restore"); }
    }

    @Test
    public void registersByIdAndFansOutTheLifecycle() {
        InstanceRegistry registry = InstanceRegistry.getInstance();
        View a = new View();
        View b = new View();
        registry.register("a", a);
        registry.register("b", b);
        registry.register("plain", id -> { });
        assertEquals("a", a.id);
        View found = registry.findInstance("b");
        assertSame(b, found);

        registry.removeViews();
        registry.restoreViews();
        registry.detachAll();
        assertEquals(List.of("preDetach", "restore", "detach"), a.calls);
        assertEquals(a.calls, b.calls);
        assertNull(registry.findInstance("a"));
    }
}
