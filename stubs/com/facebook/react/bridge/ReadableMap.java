// Stand-in for React Native's ReadableMap: a JS object, backed by a LinkedHashMap.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {

    final Map<String, Object> map = new LinkedHashMap<>();

    public boolean hasKey(String name) {
        return map.containsKey(name);
    }

    public String getString(String name) {
        return (String) map.get(name);
    }

    public int getInt(String name) {
        return ((Number) map.get(name)).intValue();
    }

    public double getDouble(String name) {
        return ((Number) map.get(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) map.get(name);
    }

    public ReadableArray getArray(String name) {
        return (ReadableArray) map.get(name);
    }

    public ReadableType getType(String name) {
        // A missing key gives Null here, where React Native throws NoSuchKeyException; any value
        // not matched below counts as Array.
        Object value = map.get(name);
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }
}
