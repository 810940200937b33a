/*
 * Collects an event's data as plain Java values in insertion order and turns them into React
 * Native WritableMap and WritableArray objects only when build is called. Each builder is either a
 * map or an array, fixed when it is constructed; nested builders are stored as they are and
 * converted recursively, an array one through buildArray and a map one through build. The many
 * factory and put names are aliases that all reach the same constructor or putValue.
 */
package events.params;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the map (or array) handed to JavaScript as an event's data or a promise's value.
 * Nested builders are converted when the outer one is built.
 */
public class EventParams {
    /**
     * Exactly one of these is non-null. build and buildArray tell a nested builder's kind by
     * whether mItems is null.
     */
    private final Map<String, Object> mValues;
    private final List<Object> mItems;

    private EventParams(boolean array) {
        mValues = array ? null : new LinkedHashMap<>();
        mItems = array ? new ArrayList<>() : null;
    }

    public static EventParams create() {
        return new EventParams(false);
    }

    /**
     * Like map, newMap and builder, this returns a new map builder, exactly as create does.
     */
    public static EventParams createMap() {
        return create();
    }

    public static EventParams map() {
        return create();
    }

    public static EventParams newMap() {
        return create();
    }

    public static EventParams builder() {
        return create();
    }

    public static EventParams createArray() {
        return new EventParams(true);
    }

    /**
     * Same as createArray: a new array builder, which is filled with add or push or by putList.
     */
    public static EventParams array() {
        return createArray();
    }

    /**
     * Only a map builder can take keys. A repeated key replaces the earlier value but keeps its
     * first position in the LinkedHashMap. A null value is stored and later written with putNull.
     */
    private EventParams putValue(String key, Object value) {
        mValues.put(key, value);
        return this;
    }

    public EventParams putString(String key, String value) {
        return putValue(key, value);
    }

    public EventParams put(String key, String value) {
        return putValue(key, value);
    }

    public EventParams putBoolean(String key, boolean value) {
        return putValue(key, value);
    }

    public EventParams putInt(String key, int value) {
        return putValue(key, value);
    }

    public EventParams putDouble(String key, double value) {
        return putValue(key, value);
    }

    public EventParams putFloat(String key, float value) {
        // Widened to Double because build has branches for Double but not for Float.
        return putValue(key, (double) value);
    }

    public EventParams putNumber(String key, double value) {
        return putValue(key, value);
    }

    public EventParams putParams(String key, EventParams value) {
        return putValue(key, value);
    }

    public EventParams putNested(String key, EventParams value) {
        return putValue(key, value);
    }

    /**
     * The values become the items of a new array builder, and buildArray casts every item to
     * EventParams, so each element must be a builder.
     */
    public EventParams putList(String key, List<?> values) {
        EventParams list = createArray();
        list.mItems.addAll(values);
        return putValue(key, list);
    }

    /**
     * Only an array builder has mItems to add to.
     */
    public EventParams add(EventParams item) {
        mItems.add(item);
        return this;
    }

    public EventParams push(EventParams item) {
        return add(item);
    }

    /** The map built so far; an array builder builds through the map it is nested in. */
    public WritableMap build() {
        WritableMap map = Arguments.createMap();
        // The instanceof tests decide each value's type; anything that is not null, String,
        // Boolean, Integer or Double is taken to be a nested builder. For example, putFloat("a",
        // 1.5f) stores Double 1.5, which is written with putDouble.
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) map.putNull(key);
            else if (value instanceof String) map.putString(key, (String) value);
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) map.putInt(key, (Integer) value);
            else if (value instanceof Double) map.putDouble(key, (Double) value);
            else if (((EventParams) value).mItems != null) map.putArray(key, ((EventParams) value).buildArray());
            else map.putMap(key, ((EventParams) value).build());
        }
        return map;
    }

    public WritableMap toMap() {
        return build();
    }

    private WritableArray buildArray() {
        WritableArray array = Arguments.createArray();
        for (Object item : mItems) {
            EventParams params = (EventParams) item;
            // Each item is pushed as an array or as a map, depending on its own kind.
            if (params.mItems != null) array.pushArray(params.buildArray());
            else array.pushMap(params.build());
        }
        return array;
    }
}
