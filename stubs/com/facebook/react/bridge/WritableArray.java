// Stand-in for React Native's WritableArray: a JS array being built, readable back as a ReadableArray.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {

    public void pushNull() {
        list.add(null);
    }

    public void pushBoolean(boolean value) {
        list.add(value);
    }

    public void pushDouble(double value) {
        list.add(value);
    }

    public void pushString(String value) {
        list.add(value);
    }

    public void pushArray(WritableArray array) {
        list.add(array);
    }

    public void pushMap(WritableMap map) {
        list.add(map);
    }
}
