// Stand-in for React Native's JavaOnlyMap: a WritableMap over a LinkedHashMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Has no static of or from factories, which React Native's JavaOnlyMap offers.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return mValues.containsKey(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) mValues.get(name); }
    @Override public double getDouble(String name) { return ((Number) mValues.get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) mValues.get(name)).intValue(); }
    @Override public String getString(String name) { return (String) mValues.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) mValues.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) mValues.get(name); }
    @Override public ReadableType getType(String name) { return Arguments.typeOf(mValues.get(name)); }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        Iterator<String> keys = mValues.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override public boolean hasNextKey() { return keys.hasNext(); }
            @Override public String nextKey() { return keys.next(); }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : mValues.entrySet()) map.put(e.getKey(), Arguments.toJava(e.getValue()));
        return map;
    }

    @Override public void putNull(String key) { mValues.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putInt(String key, int value) { mValues.put(key, value); }
    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { mValues.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { mValues.put(key, value); }

    @Override public String toString() { return toHashMap().toString(); }
}
