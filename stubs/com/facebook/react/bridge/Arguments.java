// Stand-in for React Native's Arguments: maps and arrays held in plain Java collections.
package com.facebook.react.bridge;

public class Arguments {
    /**
     * Returns a JavaOnlyMap, unlike React Native, whose Arguments.createMap gives a natively
     * backed WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Number) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableMap) return ReadableType.Map;
        return ReadableType.Array;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value;
    }
}
