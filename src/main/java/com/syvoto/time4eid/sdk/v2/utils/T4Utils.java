/*
 * Static helpers for the SDK: a biometric prompt that reports its outcome through a
 * T4ResponseCallback, drawable tinting, null-tolerant string and JSON checks, string padding and
 * slicing, and a SHA-256 digest of a file. The prompt's title, subtitle and description come from
 * static fields that setBioText fills. setBioText must therefore run before biometricCheck for
 * custom text to show, and any field left null is not passed to the builder. Every check result
 * goes to the callback as a T4Response code, with a message where one applies.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.syvoto.time4IDSDK.R;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Response;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.digests.SHA256Digest;

public class T4Utils {

    public static final String EMPTY = "";

    /**
     * Written only by setBioText and read by biometricCheck. These values persist across every
     * later prompt until they are replaced.
     */
    private static String biometricTitle = null;
    private static String biometricSubtitle = null;
    private static String biometricDescriptpion = null;

    /**
     * Builds and starts the prompt right away, and the result arrives later through
     * responseCallback. It reports 0 on success, -47 on cancellation and -4003 with a message for
     * every other reported failure.
     */
    public static void biometricCheck(Activity context, T4ResponseCallback responseCallback) {

            BiometricManager.BiometricBuilder biometricBuilder = new BiometricManager.BiometricBuilder(context);

            if (biometricTitle != null) {
                biometricBuilder.setTitle(biometricTitle);
            }

            if (biometricSubtitle != null) {
                biometricBuilder.setSubtitle(biometricSubtitle);
            }

            if (biometricDescriptpion != null) {
                biometricBuilder.setDescription(biometricDescriptpion);
            }

            // The negative button always uses the platform's localized Cancel string, whatever
            // setBioText was given.
            BiometricManager mBiometricManager = biometricBuilder.setNegativeButtonText(context.getString(android.R.string.cancel))
                    .build();

            mBiometricManager.authenticate(new BiometricCallback() {

                @Override
                public void onSdkVersionNotSupported() {
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            context.getString(R.string.t4idsdk_biometric_sdk_not_supported)));
                }

                @Override
                public void onBiometricAuthenticationNotSupported() {
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            context.getString(R.string.t4idsdk_biometric_auth_not_supported)));
                }

                @Override
                public void onBiometricAuthenticationNotAvailable() {
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            context.getString(R.string.t4idsdk_biometric_not_available)));
                }

                @Override
                public void onBiometricAuthenticationPermissionNotGranted() {
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            context.getString(R.string.t4idsdk_biometric_not_granted)));
                }

                @Override
                public void onBiometricAuthenticationInternalError(String error) {
                    // Forwards the error text from the biometric library unchanged instead of
                    // using a string resource.
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            error));
                }

                @Override
                public void onAuthenticationFailed() {
                    responseCallback.onResponseReceived(new T4Response(
                            -4003,
                            context.getString(R.string.t4idsdk_biometric_fingerprint)));
                }

                @Override
                public void onAuthenticationCancelled() {
                    // Cancellation is the only outcome reported without a message.
                    responseCallback.onResponseReceived(new T4Response(
                            -47
                            ));
                }

                @Override
                public void onAuthenticationSuccessful() {
                    responseCallback.onResponseReceived(new T4Response(0));
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // a cancelled operation is reported through onAuthenticationCancelled
                    if (errorCode != BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                        responseCallback.onResponseReceived(new T4Response(
                                -4003,
                                errString.toString()));
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    // Help hints are not terminal; authentication continues.
                    Log.d("T4Utils", "Biometric help " + helpCode + ": " + helpString);
                }
            });
    }

    /**
     * Use this method to colorize toolbar icons to the desired target color
     */
    public static Drawable colorizeDrawable(final Context context, final int drawableRessource, int colorFilter) {
        // AppCompatResources can also inflate vector drawables. A null lookup result is returned
        // as null.
        final Drawable d = AppCompatResources.getDrawable(context, drawableRessource);

        if (d == null) {
            return null;
        }

        // Wrapping through DrawableCompat lets setTint take effect on API levels that lack native
        // drawable tinting.
        Drawable wrapped = DrawableCompat.wrap(d);
        DrawableCompat.setTint(wrapped, colorFilter);

        return wrapped;
    }

    /**
     * Unlike Objects.equals, two nulls do not match, so equals(null, null) is false.
     */
    public static boolean equals(final String string1, final String string2) {
        if (string1 == null || string2 == null) {
            return false;
        }

        return string1.equals(string2);
    }

    public static String getLocalPathForDocument(String fileName) {
        // Appends fileName to the app's private data directory. For example, "doc.pdf" becomes
        // dataDir + "/doc.pdf". This needs T4ID.getApplicationContext to return a context.
        return T4ID.getApplicationContext().getApplicationInfo().dataDir + "/" + fileName;
    }

    /**
     * Only null or zero length counts as blank, so a string of spaces such as " " is not blank.
     */
    public static boolean isBlank(final String string) {
        if (string == null) {
            return true;
        }

        return string.length() == 0;
    }


    /**
     * Returns true if currently on the main thread and false otherwise.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Always returns the opposite of isBlank.
     */
    public static boolean isNotBlank(final String string) {
        if (string == null) {
            return false;
        }

        return string.length() > 0;
    }

    /**
     * A field counts as null when it is absent, holds JSON null, or holds the text "null". For
     * example, {"a":"null"} gives true for "a".
     */
    public static boolean isNull(JSONObject jsonObject, String fieldName) {
        String nullAsStr = null;
        if (jsonObject.isNull(fieldName)) {
            return true;
        }

        try {

            // If getString throws for the value, the field is treated as not null.
            nullAsStr = jsonObject.getString(fieldName);

        } catch (JSONException e) {
            // Not parsable, so it is not null
            return false;
        }
        return nullAsStr.equals("null");

    }

    /**
     * An empty string returns true because the loop never runs, and a null str throws
     * NullPointerException. Character.isDigit also accepts non-ASCII digits, not only 0 to 9.
     */
    public static boolean isNumeric(final String str) {
        for (final char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prepends exactly length copies of targetChar, whatever the current length of str. So
     * leftPad("7", 2, '0') gives "007", not a two-character result. A length of zero or less
     * returns str unchanged.
     */
    public static String leftPad(final String str, int length, final char targetChar) {
        final StringBuilder paddedString = new StringBuilder(str);
        while (length > 0) {
            paddedString.insert(0, targetChar);
            length--;
        }

        return paddedString.toString();
    }

    public static void setBioText(String title, String subtitle, String description) {
        biometricTitle = title;
        biometricSubtitle = subtitle;
        biometricDescriptpion = description;
    }

    /**
     * Feeds the file through Spongy Castle's SHA-256 in 4096-byte chunks and returns the 32-byte
     * digest. A missing file is logged and its FileNotFoundException is rethrown to the caller.
     */
    public static byte[] sha256digestForFile(final String localFilePath) throws IOException {

        SHA256Digest digest = new SHA256Digest();
        byte[] resBuf = new byte[digest.getDigestSize()];

        byte[] buffer = new byte[4096];
        int read = 0;
        FileInputStream is = null;

        try {
            is = new FileInputStream(localFilePath);
        } catch (FileNotFoundException e) {
            Log.e("InvalidFilePath", "Given file path: " + localFilePath);
            throw e;
        }

        try {
            while (is.available() > 0) {
                read = is.read(buffer);
                digest.update(buffer, 0, read);
            }
        } finally {
            // Closes the stream even when a read throws, before the digest is finished.
            is.close();
        }

        digest.doFinal(resBuf, 0);

        return resBuf;
    }

    /**
     * Returns the text after the first occurrence of separator, or str unchanged when separator is
     * absent. For example, ("a=b=c", "=") gives "b=c" and ("abc", "x") gives "abc". An empty
     * separator is found at index 0, so str comes back whole.
     */
    public static String substringAfter(String str, String separator) {
        int pos = str.indexOf(separator);
        if (pos < 0) {
            return str;
        }
        return str.substring(pos + separator.length());
    }
}
