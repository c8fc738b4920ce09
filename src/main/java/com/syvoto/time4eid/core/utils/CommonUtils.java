/*
 * Helpers that parse day/month/year dates and read files bundled in the app's assets as text or
 * bytes, logging failures and returning null instead of throwing.
 */
package com.syvoto.time4eid.core.utils;

import android.content.Context;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getName();

    public static final String SYSTEM_FORMAT_DATE = "dd/MM/yyyy";

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable parsing state that must not
     * be shared between threads.
     */
    public static DateFormat getSystemDateFormatter()
    {
        return new SimpleDateFormat(SYSTEM_FORMAT_DATE,Locale.getDefault());
    }

    /**
     * Returns midnight of the parsed day in the default time zone, or null for blank or unparsable
     * input. Parsing is lenient, so "31/02/2021" rolls over to 3 March 2021.
     */
    public static Date getSystemDateFromString(String date)
    {
        if(T4Utils.isBlank(date)) {
            Log.e(TAG, "date string empty");
            return null;
        }

        Date d = null;

        DateFormat sdf = getSystemDateFormatter();
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            Log.e(TAG, "date conversion error", e);
        }

        return d;
    }

    /**
     * Reads to end of stream, using available() only to presize the buffer, then decodes with the
     * platform default charset.
     */
    public static String readFromAsset(Context context, String fileName) {

        byte[] buffer = null;
        InputStream is = null;

        try {
            is = context.getAssets().open(fileName);
            int size = is.available();
            buffer = readAll(is, size);
            is.close();
            return new String(buffer);

        } catch (IOException e) {
            Log.e(TAG, "Error reading asset resource", e);
            return null;
        }
    }

    /**
     * Sizes the buffer from available() and fills it with one read call; CertificateUtils reads
     * envelopes through this method.
     */
    public static byte[] readFromAssetAsBytes(Context context, String fileName) {

        byte[] buffer = null;
        InputStream is = null;

        try {
            is = context.getAssets().open(fileName);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;

        } catch (IOException e) {
            Log.e(TAG, "Error reading asset resource", e);
            return null;
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns -1; the hint only presizes the output,
     * with a floor of 32 bytes.
     */
    private static byte[] readAll(InputStream is, int sizeHint) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 32));
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

}
