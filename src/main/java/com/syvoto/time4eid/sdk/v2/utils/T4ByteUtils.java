/*
 * Stateless byte-level helpers: hex encoding and decoding, big-endian conversion between byte
 * arrays and int or long, array concatenation, conversion of org.json trees into nested HashMap
 * and List values, and writing bytes to a file under external storage. jsonToMap, toList and the
 * private toMap call each other recursively, so every nested JSONObject becomes a map and every
 * JSONArray becomes a list.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class T4ByteUtils {

    /**
     * Each SIZE_BYTE_n is a bit count divided by Byte.SIZE, so it holds n. SIZE_BYTE_4 is 32 / 8 =
     * 4, used by byteToInt, and SIZE_BYTE_8 is 64 / 8 = 8, used by byteToLong and longToByte.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_4 = 32 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_8 = 64 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_16 = 128 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_24 = 192 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_20 = 160 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_32 = 256 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_40 = 320 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_64 = 512 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_112 = 896 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_96 = 768 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_128 = 1024 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_256 = 2048 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_512 = 4096 / Byte.SIZE;
    @SuppressWarnings("WeakerAccess")
    public static final int SIZE_BYTE_1024 = 8192 / Byte.SIZE;
    private static final String TAG = T4ByteUtils.class.getName();
    /**
     * Lookup tables indexed by a nibble value from 0 to 15, giving its hex digit in upper or lower
     * case.
     */
    private static final char[] hexArrayUp = "0123456789ABCDEF".toCharArray();
    private static final char[] hexArray = "0123456789abcdef".toCharArray();


    public static String byteToHex(byte[] byteArray, boolean upperCase) {
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so the shift sees no sign
            // bits. For 0xAB, v is 171, v >>> 4 is 10 giving 'A' or 'a', and v & 0x0F is 11 giving
            // 'B' or 'b'.
            int v = byteArray[j] & 0xFF;
            if (upperCase) {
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
     * Returns null unless exactly four bytes are given. ByteBuffer reads big-endian by default, so
     * {0, 0, 1, 0} gives 256, matching what intToByte writes.
     */
    public static Integer byteToInt(byte[] intBytes) {
        if (intBytes.length != SIZE_BYTE_4)
            return null;

        ByteBuffer bb = ByteBuffer.wrap(intBytes);
        return bb.getInt();
    }

    public static Long byteToLong(byte[] longBytes) {
        if (longBytes.length != SIZE_BYTE_8)
            return null;
        return ByteBuffer.wrap(longBytes).getLong();
    }

    public static byte[] concat(byte[]... arrays) {
        // Copies the first array, so the result is a new array even when only one array is passed.
        // At least one array must be passed.
        byte[] result = ByteBuffer.allocate(arrays[0].length).put(arrays[0]).array();

        if (arrays.length == 1) return result;

        // Each remaining array is appended by allocating a new combined array, so n arrays make n
        // - 1 copies of the growing result.
        for (int i = 1; i < arrays.length; i++) {

            result = concatTwoArrays(result, arrays[i]);

        }

        return result;

    }

    public static byte[] concatTwoArrays(final byte[] array1, final byte[] array2) {
        int array1Length = array1.length;
        int array2Length = array2.length;

        byte[] combinedArray = new byte[array1Length + array2Length];
        System.arraycopy(array1, 0, combinedArray, 0, array1Length);
        System.arraycopy(array2, 0, combinedArray, array1Length, array2Length);

        return combinedArray;
    }

    /**
     * Writes fileBytes to fileName plus extension inside a Time4ID_SDK directory on external
     * storage and returns the File. It returns null when an argument is blank or null, the
     * directory cannot be made or the write fails.
     */
    public static File createNewFile(byte[] fileBytes, String fileName, String extension, String folder) {

        if (T4Utils.isBlank(extension) || T4Utils.isBlank(fileName) || fileBytes == null) {
            Log.e(TAG, "File Creation FAILED: fileName, extension and fileBytes cannot be NULL");
            return null;
        }
        File mediaStorageDir;
        // A folder with a leading slash is appended as it is, and any other folder gets a slash
        // before it, so "/docs" and "docs" both end in Time4ID_SDK/docs. A null folder means the
        // Time4ID_SDK directory itself.
        if (folder != null && folder.startsWith("/")) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Time4ID_SDK" + folder);
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Time4ID_SDK/" + (folder == null ? "" : folder));
        }

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG, "creation of directory " + mediaStorageDir.getAbsolutePath() + " failed!");
                return null;
            }
            mediaStorageDir.getAbsolutePath();
        }
        File file;
        // The dot is added only when missing, so "pdf" and ".pdf" both give fileName.pdf.
        if (extension.startsWith(".")) {
            file = new File(mediaStorageDir, fileName + extension);

        } else {
            file = new File(mediaStorageDir, fileName + "." + extension);

        }

        // An existing file is returned as it is, without writing fileBytes into it.
        if (file.exists()) {
            return file;
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            try {
                fileOutputStream.write(fileBytes);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;

        }

    }

    /**
     * Decodes two hex characters per byte, high nibble first, so "0a1F" gives {0x0A, 0x1F}. The
     * string must have an even length, and upper and lower case digits both work.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    public static byte[] intToByte(int x) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(x);
        return buffer.array();
    }

    /**
     * A JSONObject.NULL argument yields an empty map; anything else is converted by toMap.
     */
    public static HashMap jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> retMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    public static byte[] longToByte(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE_BYTE_8);
        buffer.putLong(x);
        return buffer.array();
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Nested arrays and objects are converted recursively. Other values, such as strings,
            // numbers, booleans and JSONObject.NULL, are added unchanged.
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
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
