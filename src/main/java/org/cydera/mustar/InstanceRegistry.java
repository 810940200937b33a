package org.cydera.mustar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native views JavaScript created, by the instance id it gave them, so that modules can find them and
 * the activity's lifecycle reaches them.
 */
public class InstanceRegistry {
    /** A view JavaScript addresses by an id. */
    public interface Identifiable {
        void setInstanceId(String id);
    }

    /** A view that gives up its resources while the activity is paused and takes them back on resume. */
    public interface Recyclable {
        void onPreDetach();

        void onDetach();

        void onRestore();
    }

    private static final InstanceRegistry sInstance = new InstanceRegistry();

    private final Map<String, Identifiable> mInstances = new LinkedHashMap<>();

    public static InstanceRegistry getInstance() {
        return sInstance;
    }

    public synchronized void register(String id, Identifiable instance) {
        instance.setInstanceId(id);
        mInstances.put(id, instance);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T findInstance(String id) {
        return (T) mInstances.get(id);
    }

    private synchronized List<Recyclable> recyclables() {
        List<Recyclable> list = new ArrayList<>();
        for (Identifiable instance : mInstances.values()) {
            if (instance instanceof Recyclable) list.add((Recyclable) instance);
        }
        return list;
    }

    /** The activity pauses. */
    public void removeViews() {
        for (Recyclable recyclable : recyclables()) recyclable.onPreDetach();
    }

    /** The activity resumes. */
    public void restoreViews() {
        for (Recyclable recyclable : recyclables()) recyclable.onRestore();
    }

    /** The activity is destroyed: the views are released and forgotten. */
    public void detachAll() {
        List<Recyclable> recyclables = recyclables();
        synchronized (this) {
            mInstances.clear();
        }
        for (Recyclable recyclable : recyclables) recyclable.onDetach();
    }
}
