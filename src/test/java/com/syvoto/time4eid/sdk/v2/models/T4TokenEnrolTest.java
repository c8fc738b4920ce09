/*
 * Tests enrolment against the test backend. initToken creates the backend token and a local row,
 * getSeed stores the seed under the chosen protection, and activate sends an OTP the backend must
 * accept. Each OTP is checked with TokenMethods.checkOtp against the server record reached through
 * server(t). It also covers bearer verification codes, seeding several tokens at once, and
 * enrolment by service code.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import backend.TokenMethods;

public class T4TokenEnrolTest extends TokenTestBase {

    @Test
    public void initTokenCreatesTheBackendTokenAndSavesIt() throws Exception {
        T4Token t = init(new JSONObject().put("label", "Bank key"));
        assertEquals("Bank key", t.getLabel());
        assertEquals(T4TokenStatus.TOKEN_NOT_INITIALIZED, t.getStatus());
        // The backend token belongs to the logged user and shares its otpId with the local id.
        assertEquals(user, server(t).username);
        assertEquals(server(t).otpId, t.getTokenId().getOtpId());

        // With an empty first argument the returned id has the provider implicit.
        Object[] implicit = obj(cb -> T4Token.initToken("", null, cb));
        assertEquals("implicit", ((T4TokenId) implicit[1]).getOtpProvider());
    }

    @Test
    public void getTokenAndPendingListReadTheBackendTokens() throws Exception {
        T4Token a = init(null);
        init(null);
        // The token is removed only locally. The pending list still reads both from the backend,
        // and getToken restores the removed one by its unique id.
        T4Token.remove(a.getTokenId());
        Object[] pending = obj(T4Token::getPendingTokenList);
        assertEquals(2, ((List<?>) pending[1]).size());
        assertNull(T4Token.find(a.getTokenId()));

        Object[] got = obj(cb -> T4Token.getToken(a.getTokenId().getUniqueTokenId(), cb));
        ok(got[0]);
        assertEquals(a.getTokenId(), T4Token.find((T4TokenId) got[1]).getTokenId());
        // An unknown unique id fails with -4002.
        assertEquals(-4002, code(obj(cb -> T4Token.getToken("nope", cb))[0]));
    }

    @Test
    public void getSeedStoresTheBackendSeedUnderThePin() throws Exception {
        T4Token t = seeded(null, NUMERIC, PIN, false);
        assertEquals(T4TokenStatus.TOKEN_ACTIVATION_REQUIRED, t.getStatus());
        assertEquals(NUMERIC, t.getProtection());
        T4Otp otp = (T4Otp) otp(cb -> t.generateOtp(PIN, null, cb));
        // The backend accepts the raw OTP, which shows the stored seed matches its own.
        assertTrue(TokenMethods.checkOtp(server(t), otp.getRawValue()));
    }

    @Test
    public void getSeedWithImplicitProtectionUsesTheServerHalfKey() throws Exception {
        // With protection NONE the OTP is generated with no PIN.
        T4Token t = seeded(new JSONObject().put("timeStep", 0), T4ProtectionType.T4_PROTECTION_NONE, null, false);
        T4Otp otp = (T4Otp) otp(cb -> t.generateOtp(null, null, cb));
        assertTrue(TokenMethods.checkOtp(server(t), otp.getOtpValue()));
    }

    @Test
    public void withoutTheE2eCertificateTheSeedComesRsaCiphered() throws Exception {
        boolean[] noCertificate = {true};
        // While the flag is set the certificate call returns an empty object, and otherwise it
        // falls through to normal dispatch.
        backend.register("time4eid.getEndToEndCertificate", c -> noCertificate[0] ? new JSONObject() : c.backend.dispatch("", c.method, c.params));
        try {
            // The stored certificate is removed, so the model has to ask the backend and gets
            // nothing back.
            T4Config.removeEndToEndCertificate();
            T4Token t = seeded(null, NUMERIC, PIN, false);
            assertFalse(t.isHasFixedMovingFactor());
            T4Otp otp = (T4Otp) otp(cb -> t.generateOtp(PIN, null, cb));
            assertTrue(TokenMethods.checkOtp(server(t), otp.getRawValue()));
        } finally {
            // Resetting in finally lets the handler pass calls through even when an assertion
            // fails.
            noCertificate[0] = false;
        }
    }

    @Test
    public void aBiometricSeedIsUnlockedForItsActivation() {
        T4Token t = seeded(null, T4ProtectionType.T4_PROTECTION_BIOMETRIC, null, false);
        assertEquals(T4ProtectionType.T4_PROTECTION_BIOMETRIC, t.getProtection());
        // A biometric token activates with no PIN, and the server then holds status 1.
        ok(call(cb -> t.activate(null, null, cb)));
        assertEquals(1, server(t).status);
    }

    @Test
    public void getSeedOfABearerTokenNeedsTheVerificationCode() throws Exception {
        TokenMethods.services.put("testNode/MAILED", new JSONObject().put("attributes", new JSONObject().put("SRV_TOKEN_BEARER", 1)));
        T4Token t = init(new JSONObject().put("service", "MAILED").put("ctxNode", "testNode"));
        // A bearer service's token refuses seeding without the verification code (-45) and accepts
        // the server's code.
        assertEquals(-45, code(call(cb -> t.getSeed(null, NUMERIC, PIN, false, null, cb))));
        ok(call(cb -> t.getSeed(server(t).verificationCode, NUMERIC, PIN, false, null, cb)));
    }

    @Test
    public void getMultiSeedSeedsEveryTokenInOrder() throws Exception {
        List<T4Token> tokens = Arrays.asList(init(null), init(null));
        // Seeds both tokens under one PIN with PIN group 3. Each stored token must keep group 3
        // and produce OTPs the backend accepts.
        Object[] r = obj(cb -> T4Token.getMultiSeed(null, tokens, NUMERIC, PIN, false, 3, null, cb));
        ok(r[0]);
        for (T4Token t : tokens) {
            T4Token saved = T4Token.find(t.getTokenId());
            assertEquals(3, (int) saved.getPinGroup());
            T4Otp otp = (T4Otp) otp(cb -> saved.generateOtp(PIN, null, cb));
            assertTrue(TokenMethods.checkOtp(server(t), otp.getRawValue()));
        }
        T4Token other = init(null);
        // Protection NONE without a PIN fails with -38, and an empty list fails with -23.
        assertEquals(-38, code(obj(cb -> T4Token.getMultiSeed(null, Arrays.asList(other), T4ProtectionType.T4_PROTECTION_NONE, null, false, 3, null, cb))[0]));
        assertEquals(-23, code(obj(cb -> T4Token.getMultiSeed(null, Arrays.asList(), NUMERIC, PIN, false, 0, null, cb))[0]));
    }

    @Test
    public void activateSendsAnOtpTheBackendAccepts() throws Exception {
        T4Token t = seeded(null, NUMERIC, PIN, false);
        // Activating with the wrong PIN fails with 808 and leaves the token waiting for
        // activation.
        assertEquals(808, code(call(cb -> t.activate("9999", null, cb))));
        assertEquals(T4TokenStatus.TOKEN_ACTIVATION_REQUIRED, T4Token.find(t.getTokenId()).getStatus());
        ok(call(cb -> t.activate(PIN, null, cb)));
        assertEquals(1, server(t).status);
        assertEquals(T4TokenStatus.TOKEN_ACTIVE, T4Token.find(t.getTokenId()).getStatus());
        // A second activation fails with 822 and the token stays active.
        assertEquals(822, code(call(cb -> t.activate(PIN, null, cb))));
        assertEquals(T4TokenStatus.TOKEN_ACTIVE, T4Token.find(t.getTokenId()).getStatus());
    }

    @Test
    public void enrollForServiceSeedsAndActivatesThePendingToken() throws Exception {
        T4Token pending = init(new JSONObject().put("service", "BANK"));
        // The service token is removed locally, so enrollForService has to find it on the backend,
        // then seed and activate it.
        T4Token.remove(pending.getTokenId());
        Object[] r = obj(cb -> T4Token.enrollForService("BANK", null, NUMERIC, PIN, false, null, cb));
        ok(r[0]);
        assertEquals(T4TokenStatus.TOKEN_ACTIVE, ((T4Token) r[1]).getStatus());
        assertEquals(1, server(pending).status);

        assertEquals(-4002, code(obj(cb -> T4Token.enrollForService("NONE", null, NUMERIC, PIN, false, null, cb))[0]));
        TokenMethods.services.put("testNode/CODED", new JSONObject().put("attributes", new JSONObject().put("SRV_TOKEN_BEARER", 2)));
        T4Token coded = init(new JSONObject().put("service", "CODED").put("ctxNode", "testNode"));
        T4Token.remove(coded.getTokenId());
        // With bearer mode 2 a bad code fails with -4005, and no local token is left behind.
        r = obj(cb -> T4Token.enrollForService("CODED", "bad", NUMERIC, PIN, false, null, cb));
        assertEquals(-4005, code(r[0]));
        assertNull(T4Token.find(coded.getTokenId()));
    }
}
