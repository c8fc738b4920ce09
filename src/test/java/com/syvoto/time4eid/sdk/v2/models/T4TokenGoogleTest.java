/*
 * Tests otpauth QR import. A scan creates a local token that is not yet initialised,
 * completeGoogleAuthenticator uploads it to the backend under the logged user, and the uploaded
 * token then produces OTPs from the QR secret. HOTP tokens report their used counter back through
 * updateGoogleTokensMovingFactor. Malformed codes and a missing user are refused.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import backend.TokenMethods;

/** otpauth QR codes with the RFC 4226/6238 test secret "12345678901234567890". */
public class T4TokenGoogleTest extends TokenTestBase {

    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * Scans a QR, asserts success and returns the new local token.
     */
    private static T4Token scan(String qr) {
        Object[] r = obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(qr, cb));
        ok(r[0]);
        return (T4Token) r[1];
    }

    @Test
    public void aTotpQrGivesTheRfc6238ValueAndIsUploaded() throws Exception {
        String qr = "otpauth://totp/ACME:alice@example.com?secret=" + SECRET + "&issuer=ACME&digits=8";
        T4Token t = scan(qr);
        assertEquals("ACME:alice@example.com", t.getTokenId().getOtpId());
        assertEquals(T4TokenStatus.TOKEN_NOT_INITIALIZED, t.getStatus());
        ok(call(cb -> t.completeGoogleAuthenticator(qr, PIN, T4ProtectionType.T4_PROTECTION_NUMERIC, false, cb)));
        // After completion the scanned local id no longer exists, and the uploaded token takes its
        // place.
        assertNull(T4Token.find(new T4TokenId("ACME:alice@example.com", "google")));

        T4Token uploaded = T4Token.findAll().get(0);
        assertEquals(user, server(uploaded).username);
        // The offset moves the OTP time to 45 s after the epoch. With the usual 30-second period
        // that is step 1, and digits=8 gives eight digits.
        long offset = 45000 - ShadowSystem.currentTimeMillis();
        T4Otp otp = (T4Otp) otp(cb -> uploaded.generateOtp(PIN, offset, null, cb));
        assertEquals("94287082", otp.getOtpValue());
        ok(call(cb -> uploaded.authenticate(PIN, null, cb)));
    }

    @Test
    public void anHotpQrKeepsItsCounterAndSendsItBack() throws Exception {
        String qr = "otpauth://hotp/alice?secret=" + SECRET + "&issuer=ACME&counter=5";
        T4Token t = scan(qr);
        ok(call(cb -> t.completeGoogleAuthenticator(qr, null, T4ProtectionType.T4_PROTECTION_NONE, false, cb)));
        T4Token uploaded = T4Token.findAll().get(0);
        // The backend receives the QR counter 5, and the OTP is computed at counter 5.
        assertEquals(5, server(uploaded).movingFactor);
        assertEquals("254676", ((T4Otp) otp(cb -> uploaded.generateOtp(null, null, cb))).getOtpValue());
        // After one OTP has been used, the update sends 6 to the backend.
        ok(call(T4Token::updateGoogleTokensMovingFactor));
        assertEquals(6, server(uploaded).movingFactor);
        // The label change is saved locally.
        ok(call(cb -> uploaded.setLabel("local only", cb)));
        assertEquals("local only", T4Token.find(uploaded.getTokenId()).getLabel());
    }

    @Test
    public void badQrCodesAndNoUserAreRefused() {
        // A non-otpauth scheme, a missing secret, an HOTP without a counter and an unknown type
        // are each refused with -43.
        for (String qr : new String[]{"http://x", "otpauth://totp/ACME:bob", "otpauth://hotp/ACME:bob?secret=" + SECRET, "otpauth://motp/ACME:bob?secret=" + SECRET})
            assertEquals(qr, -43, code(obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(qr, cb))[0]));
        T4Config.removeLoggedUser();
        // With no logged user the import fails with -7.
        assertEquals(-7, code(obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode("otpauth://totp/A:b?secret=" + SECRET, cb))[0]));
    }
}
