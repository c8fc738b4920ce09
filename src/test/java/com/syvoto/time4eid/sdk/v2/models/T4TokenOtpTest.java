/*
 * Tests OTP generation and checking on T4Token against the TokenMethods backend. It covers TOTP
 * and HOTP values, wrong-PIN counting, verification with a cached PIN, OCRA challenge-response,
 * and HOTP resynchronization. Tokens are built by TokenTestBase. HOTP tokens use timeStep 0, so
 * they can be asked for any number of OTPs in a row.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;
import com.syvoto.time4eid.sdk.v2.exceptions.T4OtpGenerationException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import backend.TokenMethods;

public class T4TokenOtpTest extends TokenTestBase {

    @Test
    public void generateOtpGivesTheTotpAndHotpOfTheSeed() throws Exception {
        T4Token totp = active();
        T4Otp otp = (T4Otp) otp(cb -> totp.generateOtp(PIN, null, cb));
        // The TOTP has 6 digits, and the backend's copy of the seed accepts it.
        assertEquals(6, otp.getOtpValue().length());
        assertTrue(TokenMethods.checkOtp(server(totp), otp.getOtpValue()));

        T4Token hotp = hotpToken();
        // Each HOTP generation adds one to the moving factor stored with the token. Two
        // generations therefore move it from mf to mf + 2, and the backend accepts both values.
        long mf = hotp.getMovingFactor();
        T4Otp first = (T4Otp) otp(cb -> hotp.generateOtp(PIN, null, cb));
        T4Otp second = (T4Otp) otp(cb -> hotp.generateOtp(PIN, null, cb));
        assertEquals(mf + 2, (long) T4Token.find(hotp.getTokenId()).getMovingFactor());
        assertTrue(TokenMethods.checkOtp(server(hotp), first.getOtpValue()));
        assertTrue(TokenMethods.checkOtp(server(hotp), second.getOtpValue()));
    }

    @Test
    public void aWrongPinIsCountedWithWrongPinEvidence() throws Exception {
        // The last argument turns on wrong-PIN evidence, so a bad PIN is reported and counted
        // instead of yielding a wrong OTP.
        T4Token t = active(null, NUMERIC, PIN, true);
        Object wrong = otp(cb -> t.generateOtp("9999", null, cb));
        if (wrong instanceof T4Otp) // a wrong key passes the padding check about once in 256 tries
            wrong = otp(cb -> t.generateOtp("8888", null, cb));
        // A wrong PIN gives -1000 and raises the stored wrong-PIN count to 1. The next correct PIN
        // resets the count to 0.
        assertEquals(-1000, wrong);
        assertEquals(1, (int) T4Token.find(t.getTokenId()).getWrongPinCount());
        assertTrue(otp(cb -> t.generateOtp(PIN, null, cb)) instanceof T4Otp);
        assertEquals(0, (int) T4Token.find(t.getTokenId()).getWrongPinCount());
        // An empty PIN is refused with -5.
        assertEquals(-5, otp(cb -> t.generateOtp("", null, cb)));
    }

    @Test
    public void verifyProtectionAuthenticatesOnceAndCaches() throws Exception {
        T4Token t = active();
        // generateVerifiedOtp throws T4OtpGenerationException while the token has not been
        // authenticated.
        try {
            t.generateVerifiedOtp(false);
            fail("verified otp of a token not authenticated");
        } catch (T4OtpGenerationException expected) {
        }
        // A wrong PIN in verifyProtection gives 808 and leaves the token unauthenticated.
        assertEquals(808, code(call(cb -> t.verifyProtection("0000", true, 0, null, cb))));
        assertFalse(t.isAuthenticated());
        // A correct PIN authenticates the token and caches the PIN on it.
        ok(call(cb -> t.verifyProtection(PIN, true, 0, null, cb)));
        assertEquals(PIN, t.getCachedPin());
        // Once the token is authenticated, a later verifyProtection call with a wrong PIN still
        // succeeds. While this holds, generateOtp with an explicit PIN returns -41.
        ok(call(cb -> t.verifyProtection("0000", true, 60, null, cb)));
        assertEquals(-41, otp(cb -> t.generateOtp(PIN, null, cb)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The verified OTP uses the cached PIN and is accepted by the backend. Afterwards the
        // token is no longer authenticated.
        T4Otp verified = t.generateVerifiedOtp(true);
        assertTrue(TokenMethods.checkOtp(server(t), verified.getOtpValue()));
        assertFalse(t.isAuthenticated());
    }

    @Test
    public void ocraResponseToTheBackendChallengeIsAccepted() throws Exception {
        // The same challenge-response round is run for a TOTP token and for an HOTP token.
        for (T4Token t : new T4Token[]{active(), hotpToken()}) {
            T4Response challenge = call(t::generateChallenge);
            // The backend's challenge text is read from the "challenge" field of the response
            // JSON. The OCRA response computed over it then authenticates the token.
            String question = new JSONObject(challenge.getResponse()).getString("challenge");
            T4Otp ocra = (T4Otp) otp(cb -> t.generateOtpChallenge(PIN, question, null, cb));
            ok(call(cb -> t.authenticate(PIN, ocra.getOtpValue(), null, cb)));
            assertEquals(-5, otp(cb -> t.generateOtpChallenge("", question, null, cb)));
        }
    }

    @Test
    public void synchronizeRealignsAnHotpTokenThatRanAhead() throws Exception {
        T4Token t = hotpToken();
        // Twelve local HOTP generations move the token's counter ahead of the backend.
        for (int i = 0; i < 12; i++)
            otp(cb -> t.generateOtp(PIN, null, cb));
        // The object half of isSynchronized is 3 in this state. Authenticating with no OTP given
        // then fails with -10.
        assertEquals(3, obj(cb -> t.isSynchronized(null, cb))[1]);
        assertEquals(-10, code(call(cb -> t.authenticate(PIN, null, cb))));
        // synchronize with the right PIN sets the backend status to 1 and the local status to
        // TOKEN_ACTIVE. After it, authentication works and isSynchronized reports 1.
        ok(call(cb -> t.synchronize(PIN, null, cb)));
        assertEquals(1, server(t).status);
        assertEquals(T4TokenStatus.TOKEN_ACTIVE, T4Token.find(t.getTokenId()).getStatus());
        ok(call(cb -> t.authenticate(PIN, null, cb)));
        assertEquals(1, obj(cb -> t.isSynchronized(null, cb))[1]);
        // synchronize with a wrong PIN gives 808.
        assertEquals(808, code(call(cb -> t.synchronize("0000", null, cb))));
    }
}
