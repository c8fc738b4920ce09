/*
 * Serializable wrapper for an Android Bitmap: the custom writeObject stores it as PNG bytes and
 * readObject decodes those bytes back into a Bitmap.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class T4Bitmap implements Serializable {
	  
	public static final long serialVersionUID = -5975214780122641222L;
	
	public Bitmap bitmap;
	  
	  public T4Bitmap(Bitmap bitmap) { this.bitmap = bitmap; }
	  
	  /**
	   * Copies bytes one at a time until read returns -1, so the PNG data must run to the end of
	   * the stream; if the bytes cannot be decoded, bitmap ends up null.
	   */
	  private void readObject(ObjectInputStream in) throws IOException,
	      ClassNotFoundException {
	    ByteArrayOutputStream bufferByte = new ByteArrayOutputStream();
	    int len;
	    while ((len = in.read()) != -1) bufferByte.write(len);
	    byte[] b = bufferByte.toByteArray();
	    bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
	  }
	  
	  private void writeObject(ObjectOutputStream out) throws IOException {
	    ByteArrayOutputStream bufferByte = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality argument 0 has no effect on the output.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 0, bufferByte);
	    byte[] b = bufferByte.toByteArray();
	    // Bytes are written without a length prefix, which is why readObject reads until end of
	    // stream.
	    out.write(b, 0, b.length);
	  }
	  
	  public Bitmap getBitmap() { return bitmap; }

	/**
	 * Decodes length bytes starting at offset; the field is null if they do not form a decodable
	 * image.
	 */
	public T4Bitmap(byte[] bytes, int offset, int length) {
		this.bitmap = BitmapFactory.decodeByteArray(bytes, offset, length);
	}
}
