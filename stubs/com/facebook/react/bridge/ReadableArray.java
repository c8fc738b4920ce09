// Stand-in for React Native's ReadableArray: a JS array, backed by an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {

    final List<Object> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public ReadableMap getMap(int index) {
        return (ReadableMap) list.get(index);
    }
}
