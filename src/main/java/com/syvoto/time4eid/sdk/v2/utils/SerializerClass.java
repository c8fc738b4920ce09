/*
 * Converts objects to and from byte arrays with Java serialization. serializeObject writes one
 * object through an ObjectOutputStream over an in-memory buffer, and deserializeObject reads one
 * back. Both log stream failures and return null instead of throwing.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializerClass {

    /**
     * Returns null on a read failure or when the stored object's class cannot be found, so callers
     * must check for null and cast the result themselves.
     */
    public static Object deserializeObject(byte[] b) {
        Object input = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            input = in.readObject();
            in.close();
        } catch (ClassNotFoundException e) {
            Log.e("deserializeObject", "class not found error", e);
        } catch (IOException ioe) {
            Log.e("deserializeObject", "io error", ioe);
        }

        return input;
    }

    public static byte[] serializeObject(Object o) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(o);
            // Closing the stream flushes its buffered data into bos before toByteArray copies it,
            // so reading the buffer first could miss the last bytes.
            out.close();
            return bos.toByteArray();
        } catch (IOException ioe) {
            Log.e("serializeObject", "error", ioe);
        }
        return null;
    }
}
