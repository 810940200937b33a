// Stand-in for React Native's JavaOnlyArray: a WritableArray over an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no static of or from factories, which React Native's JavaOnlyArray offers.
 */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> mValues = new ArrayList<>();

    @Override public int size() { return mValues.size(); }
    @Override public boolean isNull(int index) { return mValues.get(index) == null; }
    @Override public double getDouble(int index) { return ((Number) mValues.get(index)).doubleValue(); }
    @Override public int getInt(int index) { return ((Number) mValues.get(index)).intValue(); }
    @Override public String getString(int index) { return (String) mValues.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) mValues.get(index); }
    @Override public ReadableType getType(int index) { return Arguments.typeOf(mValues.get(index)); }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues) list.add(Arguments.toJava(value));
        return list;
    }

    @Override public void pushBoolean(boolean value) { mValues.add(value); }
    @Override public void pushDouble(double value) { mValues.add(value); }
    @Override public void pushInt(int value) { mValues.add(value); }
    @Override public void pushString(String value) { mValues.add(value); }
    @Override public void pushArray(ReadableArray array) { mValues.add(array); }
    @Override public void pushMap(ReadableMap map) { mValues.add(map); }

    @Override public String toString() { return toArrayList().toString(); }
}
