/*
 * Runs the antifraud collector under Robolectric with one device account registered, then checks
 * the signed JSON it returns. Collection is started, the main looper is pumped until the manager
 * reports it has stopped, and only then is the data read. The JSON is expected to carry an empty
 * location, the OS name and level, and the licence's customer name. Its otp field must equal an
 * HMAC-SHA256, keyed with the caller's seed, over the same JSON text with otp emptied.
 */
package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Build;
import android.os.Looper;

import com.syvoto.time4eid.BehindLicence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class T4AntifraudManagerTest extends BehindLicence {

    @Test
    public void withoutPlayServicesTheDataIsStillSignedWithAVerifiableOtp() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.test", "com.google"));
        T4AntifraudManager m = T4ID.getAntifraudManager();
        m.start(1000);
        assertTrue(m.isStarted());
        // Pumps the main looper up to 100 times, 10 ms apart, so the collection started above can
        // finish; the loop exits early as soon as the manager reports it has stopped.
        for (int i = 0; i < 100 && m.isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(m.isStarted());

        byte[] seed = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String signed = m.getAntifraudDataSigned(seed);
        JSONObject data = new JSONObject(signed);
        assertEquals("", data.getString("geoLocalition"));
        assertEquals("Android", data.getString("operatingSystem"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), data.getString("osVersion"));
        assertEquals("Test Customer", data.getString("customerName"));
        // Account names are never sent as they are, only as the hex SHA-256 digest of their UTF-8
        // bytes.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest("me@gmail.test".getBytes(StandardCharsets.UTF_8))),
                new JSONArray(data.getString("accounts")).getString(0));

        String otp = data.getString("otp");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(seed, "HmacSHA256"));
        // Blanking the otp value in the exact JSON text rebuilds the bytes that were signed, so
        // the check depends on otp being written as a plain string field with no spacing around
        // it.
        String unsigned = signed.replace("\"otp\":\"" + otp + "\"", "\"otp\":\"\"");
        assertEquals(Hex.toHexString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8))), otp);
        // stop on an already finished run must leave the manager stopped.
        m.stop();
        assertFalse(m.isStarted());
    }
}
