// Stand-in for React Native's Arguments: makes the maps and arrays handed to JS.
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    public static WritableArray fromList(List<?> list) {
        WritableArray array = new WritableArray();
        array.list.addAll(list);
        return array;
    }
}
