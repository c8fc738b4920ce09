/*
 * Checks what storeWithSecurePinCertificate sends. The returned request's otp field is JSON
 * holding an RSA-wrapped SessionKey and the AES-ciphered KeyPIN, and its pin field holds PIN and
 * OTP under the same AES key. The test unwraps the key with the node's private key from the test
 * backend and deciphers both fields.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Base64;

import javax.crypto.Cipher;

import backend.Backend;
import backend.TokenMethods;

public class T4SecurePinCertificateTest extends TokenTestBase {

    /**
     * Decodes Base64 and deciphers with the session key through the backend's AES helper.
     */
    private static String aes(byte[] key, String b64) throws Exception {
        return new String(Backend.aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(b64)));
    }

    @Test
    public void pinAndOtpAreCipheredForTheNodeCertificate() throws Exception {
        // Runs twice, so both the first call and a call with the certificate already stored are
        // checked.
        for (int round = 0; round < 2; round++) {
            Object[] r = obj(cb -> T4SecurePinCertificate.storeWithSecurePinCertificate("testNode", "123456", PIN, cb));
            ok(r[0]);
            JSONObject request = (JSONObject) r[1];
            JSONObject session = new JSONObject(request.getString("otp"));
            // The padding has to match what the model uses to wrap the session key, or the unwrap
            // fails.
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, TokenMethods.securePinKey("testNode").getPrivate());
            byte[] key = rsa.doFinal(Base64.getDecoder().decode(session.getString("SessionKey")));
            // The pin field carries the PIN, a colon and the OTP, for example PIN + ":123456".
            assertEquals(PIN + ":123456", aes(key, request.getString("pin")));
            assertEquals("123456", aes(key, session.getString("KeyPIN")));
            assertTrue(T4SecurePinCertificate.findAll().containsKey("testNode"));
        }
        // An empty PIN is refused with -103.
        assertEquals(-103, code(obj(cb -> T4SecurePinCertificate.storeWithSecurePinCertificate("testNode", "1", "", cb))[0]));
    }
}
