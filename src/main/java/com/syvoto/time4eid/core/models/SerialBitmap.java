/*
 * Wraps an Android Bitmap so it can pass through Java object serialization. writeObject stores the
 * bitmap as PNG bytes, and readObject decodes them back.
 */
package com.syvoto.time4eid.core.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerialBitmap implements Serializable {

    public Bitmap bitmap;

    public SerialBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Reads every remaining byte of this object's data as image bytes, because no length was
     * written. If the bytes do not decode, bitmap is left null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bout.write(b);
        }
        byte[] bitmapBytes = bout.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    /**
     * Writes raw PNG bytes with no length prefix, which is why readObject reads until the data
     * ends. bitmap must be non-null when this runs.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bout);
        byte[] bitmapBytes = bout.toByteArray();
        oos.write(bitmapBytes, 0, bitmapBytes.length);
    }

    /**
     * Decodes len bytes starting at off; bitmap is null if they are not an image.
     */
    public SerialBitmap(byte[] bitmapBytes, int off, int len) {
        bitmap = BitmapFactory.decodeByteArray(bitmapBytes, off, len);
    }
}
