// Stand-in for React Native's WritableMap: a JS object being built, readable back as a ReadableMap.
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap {

    public void putNull(String key) {
        map.put(key, null);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putArray(String key, WritableArray value) {
        map.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        map.put(key, value);
    }

    public void merge(ReadableMap source) {
        map.putAll(source.map);
    }
}
