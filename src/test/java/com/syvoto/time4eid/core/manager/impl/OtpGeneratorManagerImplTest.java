/*
 * Verifies the OTP generator against values computed independently: RFC 4226 and RFC 6238
 * reference OTPs, a local OCRA helper for challenges and push transactions, and plain HMACs for
 * signed and raw OTPs. Every test first calls account(), which creates the account with device id
 * 3, sets type and MAC algorithm, stores the seed under PIN 1234 and marks it initialised. Answers
 * come back through the Answer callback, and negative codes mark the error paths: -3 missing PIN,
 * -1000 wrong PIN, -1001 blocked, -101 activation required, and -6, -102, -103 for refused or
 * unsupported push transactions.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.util.Base64;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.constants.ConfigurationKeys;
import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.exceptions.MaxWrongPinException;
import com.syvoto.time4eid.core.exceptions.SignParamLengthException;
import com.syvoto.time4eid.core.interfaces.OtpGenerationCallback;
import com.syvoto.time4eid.core.interfaces.OtpSynchronizationCallback;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpResult;
import com.syvoto.time4eid.core.utils.ByteUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import backend.Backend;
import backend.UserMethods;

public class OtpGeneratorManagerImplTest extends BehindCoreLicence {

    private final OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
    private OtpAccountManager m;

    /**
     * One object serves as both the generation and the synchronization callback; a field left null
     * means that callback never fired.
     */
    static class Answer implements OtpGenerationCallback, OtpSynchronizationCallback {
        OtpResult result;
        OtpResult[] results;
        Integer error;

        public void onOtpGenerated(OtpResult otpResult, String pin) {
            result = otpResult;
        }

        public void onOtpGenerated(OtpResult[] otpResults, String pin) {
            results = otpResults;
        }

        public void onError(int code, String message) {
            error = code;
        }
    }

    /** An initialised account with device id 3 holding the seed under PIN 1234. */
    private OtpConfigurationManager account(String seedHex, OtpTypeEnum type, TokenAlgorithm alg) {
        // Kept in the field because otp, challenge, push and wrongPins all go through m, so
        // account must run before them in each test.
        m = ManagerFactory.getOtpAccountManager(app);
        m.initAccount(id, 3, "utid-1");
        OtpConfigurationManager c = m.getOtpConfigurationManager(id);
        c.setOtpType(type);
        c.setMacAlg(alg);
        assertTrue(m.getSeedManager(id).setSeed(seed(seedHex), "1234"));
        m.setAccountInitialized(id);
        // Fetched again after setSeed, because storing a seed also writes the PIN protection into
        // the configuration.
        return m.getOtpConfigurationManager(id);
    }

    /** The half key as a previous getSvrHalfKey left it, so generateOtp asks no server. */
    private void halfKeyStored() {
        // Only the presence of a half key matters to the tests that call this: their expected OTPs
        // are computed from the seed alone.
        ManagerFactory.getHardeningManager().setServerHalfKey("alice", new byte[16]);
    }

    /** Alice's account at the stand-in backend and her session, as the connector's login leaves them. */
    private Backend.Account loggedIn() {
        // The active session key lets the first generateOtp fetch alice's half key from the
        // backend.
        Backend.Account a = UserMethods.account(backend, "alice", "pw");
        ManagerFactory.getDatabaseManager().setActiveSessionKey(backend.newSession(a));
        return a;
    }

    private Answer otp(String pin) {
        Answer a = new Answer();
        m.getOtpGeneratorManager(id).generateOtp(pin, a, null);
        return a;
    }

    private Answer challenge(String pin, String question) throws Exception {
        Answer a = new Answer();
        m.getOtpGeneratorManager(id).generateOtpChallenge(pin, question, a, null);
        return a;
    }

    private Answer push(OobTransaction tx, boolean allowed, JSONArray params) {
        Answer a = new Answer();
        m.getOtpGeneratorManager(id).generatePushAuthenticationOtp("1234", tx, allowed, params, a, null);
        return a;
    }

    private int wrongPins() {
        return m.getPinManager(id).getWrongPinCount();
    }

    /** OCRA-1:HOTP-SHA256-d:C-QAnn of RFC 6287: suite, 0, 8-byte counter, question padded to 128 bytes. */
    static String ocra(String keyHex, long counter, String question, int digits) throws Exception {
        // For "Pay 10 EUR" with 10 digits the suite is OCRA-1:HOTP-SHA256-10:C-QA10; the QA number
        // is the question length in two digits.
        String suite = "OCRA-1:HOTP-SHA256-" + digits + ":C-QA" + String.format("%02d", question.length());
        // The buffer starts zero-filled, which pads the question to 128 bytes; a question longer
        // than that makes put throw BufferOverflowException.
        ByteBuffer msg = ByteBuffer.allocate(suite.length() + 1 + 8 + 128);
        // putLong writes the counter big-endian; getBytes uses the default charset, which matches
        // ASCII for these questions.
        msg.put(suite.getBytes()).put((byte) 0).putLong(counter).put(question.getBytes());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ByteUtils.hexToBytes(keyHex), "RAW"));
        return truncate(mac.doFinal(msg.array()), digits);
    }

    static byte[] sha256(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    @Test
    public void eventOtpIsTheRfc4226OtpOfTheSeed() {
        account(RFC_SEED, OtpTypeEnum.OTP_EVENT_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_1);
        Backend.Account alice = loggedIn();
        // First OTP at counter 0; as a side effect the server half key fetched from the backend is
        // stored, base64 without line breaks, under SRV_HALFKEY plus the username.
        Answer a = otp("1234");
        assertNull(a.error);
        assertEquals("1284755224", a.result.getOtpValue());
        assertEquals(Base64.encodeToString(alice.halfKey, Base64.NO_WRAP),
                ManagerFactory.getConfigurationManager().get(ConfigurationKeys.SRV_HALFKEY + "alice").getValue());
        // A successful OTP moves the event counter from 0 to 1.
        assertEquals("1094287082", otp("1234").result.getOtpValue());
        Answer sync = new Answer();
        m.getOtpGeneratorManager(id).generateSyncOtp("1234", sync, null);
        // The sync pair uses the next two counters, 2 and 3; 10-digit values are zero-padded, so
        // 137359152 becomes 0137359152.
        assertEquals("0137359152", sync.results[0].getOtpValue());
        assertEquals("1726969429", sync.results[1].getOtpValue());
    }

    @Test
    public void timeOtpSyncPairAndActivationOtpAreRfc6238() throws Exception {
        OtpConfigurationManager c = account(RFC_SEED, OtpTypeEnum.OTP_TIME_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_1);
        // With the fixed moving factor, the counter is whole seconds divided by the step, as in
        // RFC 6238.
        c.setFixedMovingFactor(true);
        c.setOtpLength(OtpLengthEnum.OTP_LENGHT_8);
        loggedIn();
        // 1111111109 s / 30 = 37037036 with remainder 29, and 37037036 × 30 = 1111111080 s is the
        // generation time asserted below; 07081804 is the RFC 6238 SHA-1 value for that time.
        SystemClock.setCurrentTimeMillis(1111111109000L);
        OtpResult r = otp("1234").result;
        assertEquals("07081804", r.getOtpValue());
        assertEquals(1111111080000L, (long) r.getTimeBasedGenerationTime());
        assertEquals(30, r.getTimeBasedStep());

        Answer sync = new Answer();
        m.getOtpGeneratorManager(id).generateSyncOtp("1234", sync, null);
        // The sync pair uses counters 37037034 and 37037035, the two steps before the current
        // 37037036.
        assertEquals(hotp(RFC_SEED, 37037034, "HmacSHA1", 8), sync.results[0].getOtpValue());
        assertEquals(hotp(RFC_SEED, 37037035, "HmacSHA1", 8), sync.results[1].getOtpValue());
        Answer act = new Answer();
        m.getOtpGeneratorManager(id).generateActivationOtp("1234", act);
        // The activation OTP is one step back: 37037035 × 30 s = 1111111050 s.
        assertEquals(1111111050000L, (long) act.result.getTimeBasedGenerationTime());
        assertEquals(hotp(RFC_SEED, 37037035, "HmacSHA1", 8), act.result.getOtpValue());

        // With the fixed factor off, the counter is the generation time in milliseconds over the
        // step: 1111111080000 / 30 = 37037036000, so the RFC vector no longer applies.
        m.getOtpConfigurationManager(id).setFixedMovingFactor(false);
        assertEquals(hotp(RFC_SEED, 1111111080000L / 30, "HmacSHA1", 8), otp("1234").result.getOtpValue());
    }

    @Test
    public void aWrongPinIsCountedAndBlocksAtTheMaximum() throws Exception {
        // With a maximum of 2, the second consecutive wrong PIN reaches the limit.
        account(SEED96, OtpTypeEnum.OTP_EVENT_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_256).setMaxTryPinCount(2);
        halfKeyStored();
        assertEquals(-1000, (int) otp("9999").error);
        assertEquals(1, wrongPins());
        // A right PIN resets the count to 0, so only wrong PINs in a row lead to blocking.
        assertNull(otp("1234").error);
        assertEquals(0, wrongPins());
        assertEquals(-1000, (int) otp("9999").error);
        assertEquals(-1000, (int) otp("9999").error);
        assertEquals(2, wrongPins());
        // Once blocked, even the right PIN fails: generateOtp and generateSyncOtp report -1001
        // through the callback, while generateSignedOtp throws MaxWrongPinException.
        assertEquals(-1001, (int) otp("1234").error);
        Answer sync = new Answer();
        m.getOtpGeneratorManager(id).generateSyncOtp("1234", sync, null);
        assertEquals(-1001, (int) sync.error);
        assertThrows(MaxWrongPinException.class, () -> m.getOtpGeneratorManager(id).generateSignedOtp("1234", SEED96, new Answer()));
    }

    @Test
    public void otpNeedsAnInitialisedAccountAndAPin() throws Exception {
        OtpConfigurationManager c = account(SEED96, OtpTypeEnum.OTP_TIME_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_256);
        halfKeyStored();
        // An empty or null PIN gets -3, with no decryption attempt and no count.
        assertEquals(-3, (int) otp("").error);
        Answer sync = new Answer();
        m.getOtpGeneratorManager(id).generateSyncOtp(null, sync, null);
        assertEquals(-3, (int) sync.error);

        // With the notification disabled, a wrong PIN is not detected: it yields a different OTP,
        // no error and no count.
        c.disableWrongPinNotification(true);
        String right = otp("1234").result.getOtpValue();
        assertNotEquals(right, otp("9999").result.getOtpValue());
        assertEquals(0, wrongPins());

        // Activation required takes precedence even over the correct PIN, for plain, sync and
        // signed OTPs alike.
        m.setAccountActivationRequired(id);
        assertEquals(-101, (int) otp("1234").error);
        m.getOtpGeneratorManager(id).generateSyncOtp("1234", sync, null);
        assertEquals(-101, (int) sync.error);
        Answer signed = new Answer();
        m.getOtpGeneratorManager(id).generateSignedOtp("1234", SEED96, signed);
        assertEquals(-101, (int) signed.error);
    }

    @Test
    public void biometricTokenSkipsThePromptWithinItsAuthenticatedPeriod() throws Exception {
        account(SEED96, OtpTypeEnum.OTP_TIME_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_256);
        halfKeyStored();
        // Stores the seed again with no PIN under biometric protection.
        assertTrue(m.getSeedManager(id).setSeed(seed(SEED96), null, OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC, true));
        // The authentication period is keyed by the unique token id and ends 60 s from now, so a
        // null PIN is accepted without a prompt.
        ManagerFactory.getDatabaseManager().setFingerprintAuthPeriod("utid-1", ShadowSystem.currentTimeMillis() + 60000);
        Answer a = new Answer();
        m.getOtpGeneratorManager(id).generateOtp(null, 60, a, null);
        OtpResult r = a.result;
        // Expected with the default 30 s step, SHA-256 and 10 digits, the counter being the
        // generation time in milliseconds over 30.
        assertEquals(hotp(SEED96, r.getTimeBasedGenerationTime() / 30, "HmacSHA256", 10), r.getOtpValue());
    }

    @Test
    public void signedRawAndDeviceIdOtps() throws Exception {
        account(RFC_SEED, OtpTypeEnum.OTP_EVENT_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_1);
        String sig = "000102030405060708090a0b0c0d0e0f10111213";
        byte[] k = ByteUtils.hexToBytes(RFC_SEED);
        byte[] s = ByteUtils.hexToBytes(sig);
        // XORs the 20-byte signature into the seed; the loop indexes s by the seed's length, so
        // the seed may be at most 20 bytes.
        for (int i = 0; i < k.length; i++)
            k[i] ^= s[i];
        String signedKey = ByteUtils.byteToHex(k, false);

        Answer a = new Answer();
        m.getOtpGeneratorManager(id).generateSignedOtp("1234", sig, a);
        // The signed OTP is HOTP at event counter 0 under the XORed key.
        assertEquals(hotp(signedKey, 0, "HmacSHA1", 10), a.result.getOtpValue());

        m.getOtpConfigurationManager(id).enableBE();
        m.getOtpGeneratorManager(id).generateSignedOtp("1234", sig, a);
        String otp = hotp(signedKey, 1, "HmacSHA1", 10);
        // With BE on, two digits are appended: 3, the device id, plus the first four OTP digits.
        // For an OTP starting 1234, 3+1+2+3+4 = 13 gives "13". The counter is now 1.
        int sum = 3;
        for (int i = 0; i < 4; i++)
            sum += otp.charAt(i) - '0';
        assertEquals(otp + String.format("%02d", sum), a.result.getOtpValue());

        m.getOtpConfigurationManager(id).disableBE();
        m.getOtpConfigurationManager(id).enableRawOtp(true);
        m.getOtpGeneratorManager(id).generateSignedOtp("1234", sig, a);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(k, "RAW"));
        // The raw OTP is the whole HMAC-SHA1 in hex over the 8-byte big-endian counter 2, with no
        // truncation or check digits.
        assertEquals(ByteUtils.byteToHex(mac.doFinal(ByteBuffer.allocate(8).putLong(2).array()), false), a.result.getOtpValue());

        // A 2-byte signature is rejected by throwing, not through the callback.
        assertThrows(SignParamLengthException.class, () -> m.getOtpGeneratorManager(id).generateSignedOtp("1234", "0001", new Answer()));
    }

    @Test
    public void challengeOtpIsTheOcraOfTheQuestion() throws Exception {
        account(SEED96, OtpTypeEnum.OTP_EVENT_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_1).setMaxTryPinCount(2);
        // The account's MAC is SHA-1, yet the challenge OTP matches OCRA with HMAC-SHA256;
        // counters 0 then 1.
        assertEquals(ocra(SEED96, 0, "Pay 10 EUR", 10), challenge("1234", "Pay 10 EUR").result.getOtpValue());
        assertEquals(ocra(SEED96, 1, "Pay 10 EUR", 10), challenge("1234", "Pay 10 EUR").result.getOtpValue());
        assertEquals(-1000, (int) challenge("9999", "Pay 10 EUR").error);
        assertEquals(1, wrongPins());
        // The empty PIN does not count: had it raised the count to 2, the next wrong PIN would
        // answer -1001 instead of -1000.
        assertEquals(-3, (int) challenge("", "Pay 10 EUR").error);
        assertEquals(-1000, (int) challenge("9999", "Pay 10 EUR").error);
        assertEquals(-1001, (int) challenge("1234", "Pay 10 EUR").error);
    }

    @Test
    public void pushAuthenticationSignsTheTransactionByAuthType() throws Exception {
        account(SEED96, OtpTypeEnum.OTP_EVENT_BASED, TokenAlgorithm.TOKEN_ALGORITHM_SHA_1);
        byte[] digest = sha256("contract".getBytes());
        JSONArray params = new JSONArray().put("amount=10");
        byte[] paramsDigest = sha256(params.toString().getBytes());
        OobTransaction tx = new OobTransaction();
        tx.setTransactionId("tx1");
        tx.setDigest(Base64.encodeToString(digest, Base64.NO_WRAP));
        tx.setAuthType(1);
        // Auth type 1 signs the transaction digest; 32 bytes in base64 are 44 characters, giving
        // QA44 at counter 0.
        assertEquals(ocra(SEED96, 0, Base64.encodeToString(digest, Base64.NO_WRAP), 10), push(tx, true, null).result.getOtpValue());
        tx.setAuthType(2);
        // Auth type 2 signs the SHA-256 of the parameters' JSON text ["amount=10"], at counter 1.
        assertEquals(ocra(SEED96, 1, Base64.encodeToString(paramsDigest, Base64.NO_WRAP), 10), push(tx, true, params).result.getOtpValue());
        tx.setAuthType(3);
        // Auth type 3 signs both digests joined into 64 bytes, 88 base64 characters, at counter 2.
        String both = Base64.encodeToString(ByteBuffer.allocate(64).put(digest).put(paramsDigest).array(), Base64.NO_WRAP);
        assertEquals(ocra(SEED96, 2, both, 10), push(tx, true, params).result.getOtpValue());

        // Without a digest the content is hashed: PDF content is base64-decoded first and JSON
        // content is taken as text, so both reproduce the earlier digest at counters 3 and 4.
        tx.setDigest(null);
        tx.setAuthType(1);
        tx.setContentType("application/pdf");
        tx.setContent(Base64.encodeToString("contract".getBytes(), Base64.NO_WRAP));
        assertEquals(ocra(SEED96, 3, Base64.encodeToString(digest, Base64.NO_WRAP), 10), push(tx, true, null).result.getOtpValue());
        tx.setContentType("application/json");
        tx.setContent("contract");
        assertEquals(ocra(SEED96, 4, Base64.encodeToString(digest, Base64.NO_WRAP), 10), push(tx, true, null).result.getOtpValue());

        // A transaction not allowed by the user is refused with -6.
        assertEquals(-6, (int) push(tx, false, null).error);
        tx.setAuthType(7);
        assertEquals(-102, (int) push(tx, true, null).error);
        tx.setContentType("text/plain");
        // With both an unknown auth type and text/plain content, -103 is reported.
        assertEquals(-103, (int) push(tx, true, null).error);
        tx.setWizOtp("445566");
        // A wizOtp is returned unchanged, even while the auth type and content type would
        // otherwise be errors.
        assertEquals("445566", push(tx, true, null).result.getOtpValue());
        // An empty transaction id is refused with -102 even when a wizOtp is present.
        tx.setTransactionId("");
        assertEquals(-102, (int) push(tx, true, null).error);
    }
}
