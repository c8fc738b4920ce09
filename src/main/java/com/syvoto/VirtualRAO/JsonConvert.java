/*
 * Walks org.json trees recursively, turning each JSONObject into a WritableMap and each JSONArray
 * into a WritableArray by testing the type of every value. Only the array form is public, so
 * conversion starts from a JSONArray, and nested objects are reached through the private overload.
 * A value that is not an object, array, string, boolean or number falls to the null branch.
 */
package com.syvoto.VirtualRAO;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts server JSON into the maps and arrays handed to JS. Numbers become doubles, as in JS,
 * and JSONObject.NULL becomes null.
 */
public class JsonConvert {

    public static WritableArray jsonToReact(JSONArray jsonArray) throws JSONException {
        WritableArray array = Arguments.createArray();
        // Index order is kept, so JS sees each element at the position it had on the server.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(jsonToReact((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(jsonToReact((JSONArray) value));
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                // Large longs lose exactness here: 9007199254740993 (2^53 + 1) becomes
                // 9007199254740992 after doubleValue.
                array.pushDouble(((Number) value).doubleValue());
            } else {
                array.pushNull();
            }
        }
        return array;
    }

    /**
     * Reached only from the array converter or from itself, for objects nested inside arrays or
     * other objects.
     */
    private static WritableMap jsonToReact(JSONObject jsonObject) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, jsonToReact((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, jsonToReact((JSONArray) value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                map.putNull(key);
            }
        }
        return map;
    }
}
