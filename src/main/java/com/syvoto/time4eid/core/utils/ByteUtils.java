/*
 * Static conversions between bytes and other forms: hex strings, big-endian int and long values,
 * concatenated arrays, and JSON trees turned into plain HashMaps and Lists. jsonToMap, toMap and
 * toList recurse into each other, so nested JSON objects become HashMaps and nested arrays become
 * Lists at any depth. The SIZE_BYTE constants are plain byte counts for callers.
 */
package com.syvoto.time4eid.core.utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ByteUtils {

    private final static char[] hexArrayUp = "0123456789ABCDEF".toCharArray();
    private final static char[] hexArray = "0123456789abcdef".toCharArray();

    public static final int SIZE_BYTE_4 = 4;
    public static final int SIZE_BYTE_8 = 8;
    public static final int SIZE_BYTE_16 = 16;
    public static final int SIZE_BYTE_24 = 24;
    public static final int SIZE_BYTE_32 = 32;
    public static final int SIZE_BYTE_64 = 64;
    public static final int SIZE_BYTE_96 = 96;
    public static final int SIZE_BYTE_112 = 112;
    public static final int SIZE_BYTE_128 = 128;
    public static final int SIZE_BYTE_256 = 256;
    public static final int SIZE_BYTE_512 = 512;

    /**
     * Byte To Hex
     */
    public static String byteToHex(byte[] bytes, boolean upCase) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255, which gives "ff", or
            // "FF" in upper case.
            int v = bytes[j] & 0xFF;
            if (upCase) {
                hexChars[j * 2] = hexArrayUp[v >>> 4];
                hexChars[j * 2 + 1] = hexArrayUp[v & 0x0F];
            } else {
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
        }
        return new String(hexChars);
    }

    /**
     * Byte To Int
     */
    public static Integer byteToInt(byte[] b) {
        // Only exactly 4 bytes are accepted, otherwise the result is null. ByteBuffer reads
        // big-endian, so {0,0,1,0} gives 256.
        if (b.length != 4) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(b);
        return buffer.getInt();
    }

    /**
     * Byte To Long
     */
    public static Long byteToLong(byte[] b) {
        // Only exactly 8 bytes are accepted, otherwise the result is null, and they are read
        // big-endian like byteToInt.
        if (b.length != 8) {
            return null;
        }
        return ByteBuffer.wrap(b).getLong();
    }

    /**
     * Concat byte arrays
     */
    public static byte[] concat(byte[]... byteArray) {
        // The first array is copied into a new buffer, so the result never shares storage with an
        // input; calling with no arrays throws ArrayIndexOutOfBoundsException.
        byte[] res = ByteBuffer.allocate(byteArray[0].length).put(byteArray[0]).array();
        if (byteArray.length == 1) {
            return res;
        }
        // Each step allocates a new array holding everything joined so far plus the next input, so
        // inputs appear in argument order.
        for (int i = 1; i < byteArray.length; i++) {
            res = concatTwoArrays(res, byteArray[i]);
        }
        return res;
    }

    /**
     * Concat 2 byte array value
     */
    public static byte[] concatTwoArrays(byte[] byteA, byte[] byteB) {
        int aLen = byteA.length;
        int bLen = byteB.length;
        byte[] C = new byte[aLen + bLen];
        System.arraycopy(byteA, 0, C, 0, aLen);
        System.arraycopy(byteB, 0, C, aLen, bLen);
        return C;
    }

    /**
     * HexToByte
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        // Characters are consumed in pairs, high nibble first: "0aff" gives {0x0a, (byte) 0xff};
        // an odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(
                    hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Int to Byte
     */
    public static byte[] intToByte(int value) {
        // The value is stored big-endian, so 256 becomes {0,0,1,0}, which byteToInt turns back
        // into the same int.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(value);
        byte[] bytes = b.array();
        return bytes;
    }

    public static HashMap jsonToMap(JSONObject json) throws org.json.JSONException {
        HashMap retMap = new HashMap();

        // The JSONObject.NULL sentinel yields an empty map; any other object is converted by
        // toMap.
        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }


    /**
     * Long to Byte
     */
    public static byte[] longToByte(long value) {
        // The value is stored big-endian in 8 bytes, which byteToLong turns back into the same
        // long.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putLong(value);
        byte[] bytes = b.array();
        return bytes;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Nested arrays become Lists and nested objects become HashMaps; other values,
            // including JSONObject.NULL, are added unchanged.
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static HashMap toMap(JSONObject object) throws JSONException {
        HashMap map = new HashMap();

        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            // JSONObject keys are always strings, so the cast holds; each value is converted by
            // the same rules as in toList.
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
}
