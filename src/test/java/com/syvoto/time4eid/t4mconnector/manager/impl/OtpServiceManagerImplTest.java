/*
 * Tests of the connector's OtpServiceManager, run on Connector's logged-in user. They compare what
 * the connector saves locally with the state held in the backend classes' static maps. The areas
 * covered are token enrolment, seed download, the token lifecycle, authentication, push
 * transactions, certificates and Google Authenticator tokens. The server-side state is reached
 * through the unique token id of a local account.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvoto.time4eid.core.dao.OobTransactionDao;
import com.syvoto.time4eid.core.dao.SecurePinCertificateDao;
import com.syvoto.time4eid.core.enums.OobTransactionStatus;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.t4mconnector.enums.InitTokenOtpModeEnum;
import com.syvoto.time4eid.t4mconnector.models.GenerateChallengeResponse;
import com.syvoto.time4eid.t4mconnector.models.InitTokenResponse;
import com.syvoto.time4eid.t4mconnector.models.OobResponse;
import com.syvoto.time4eid.t4mconnector.models.PendingTokenResponse;
import com.syvoto.time4eid.core.utils.ByteUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import backend.PushMethods;
import backend.TokenMethods;

public class OtpServiceManagerImplTest extends Connector {

    /**
     * Maps a local account to the id the server keys its tokens by, used to look tokens up in
     * TokenMethods.
     */
    private String uniqueTokenId(OtpAccountId id) throws Exception {
        return accounts().getUniqueTokenId(id);
    }

    @Test
    public void enrolmentSavesTheTokensLocally() throws Exception {
        OtpAccountId id = enrol("svc");
        assertTrue(accounts().exists(id));
        assertEquals(OtpTypeEnum.OTP_TIME_BASED, accounts().getOtpConfigurationManager(id).getOtpType());
        // An enrolled token is saved locally as time-based with a 30-second step.
        assertEquals(30, accounts().getOtpConfigurationManager(id).getTimeStep());

        InitTokenResponse implicit = otp.implicitInitToken(user, sessionKey, cid, cia, null, null, PIN, "svc", "Implicit");
        // The implicit call stores its token under the provider "implicit".
        assertEquals("implicit", implicit.getOtpProvider());
        assertTrue(accounts().exists(new OtpAccountId(user, "implicit", implicit.getOtpId())));

        // a token the user's portal enrolled is pending here until getToken saves it
        JSONObject portal = (JSONObject) backend.dispatch("time4eid", "initToken", new JSONObject()
                .put("sessionKey", sessionKey).put("otpProvider", "portal").put("label", "From portal"));
        PendingTokenResponse pending = otp.getPendingToken(sessionKey, cid, cia);
        // The three tokens started in this test so far are all pending: the enrolled one, the
        // implicit one and the portal one.
        assertEquals(3, pending.getTokenList().size());
        InitTokenResponse fetched = otp.getToken(user, sessionKey, portal.getString("uniqueTokenId"), cid, cia);
        assertEquals("From portal", fetched.getLabel());
        OtpAccountId portalId = new OtpAccountId(user, "portal", portal.getString("otpId"));
        assertTrue(accounts().exists(portalId));
        // getToken saves the portal token locally and links it to the server's unique id.
        assertEquals(portal.getString("uniqueTokenId"), uniqueTokenId(portalId));

        // An expired session is rejected with 515 before any token is created.
        assertEquals(515, (int) otp.initToken(user, "expired", cid, cia, "time4eid", null, null, null, InitTokenOtpModeEnum.APP_MODE, "svc", "x").getErrorCode());
    }

    @Test
    public void seedIsDownloadedByRsaOrUnderTheEndToEndKey() throws Exception {
        for (boolean secure : new boolean[]{false, true}) {
            // On the second pass the end-to-end certificate is fetched first, so the seed is
            // downloaded under that key instead of by RSA.
            if (secure) otp.getEndToEndCertificate(sessionKey);
            OtpAccountId id = enrol("svc");
            assertEquals(0, (int) otp.getSeed(user, sessionKey, id.getOtpProvider(), null, null, PIN, cid, cia, id.getOtpId()).getErrorCode());
            assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_ACTIVATION_REQUIRED, accounts().getAccountState(id));
            String seed = accounts().getSeedManager(id).getDecipheredSeed(PIN).getSeed();
            // Both paths must yield the server's seed. It is compared as hex without regard to
            // case.
            assertTrue(seed.equalsIgnoreCase(ByteUtils.byteToHex(TokenMethods.seedOf(uniqueTokenId(id)), false)));
        }
        // An unknown provider gives -108 with the longer overload too. The -109 below comes from
        // the two time4eid accounts the loop left behind.
        assertEquals(-108, (int) otp.getSeed(user, sessionKey, "none", null, null, PIN, cid, cia, "x", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true).getErrorCode());
        // without an otpId the provider must name one account
        assertEquals(-109, (int) otp.getSeed(user, sessionKey, "time4eid", null, null, PIN, cid, cia).getErrorCode());
        assertEquals(-108, (int) otp.getSeed(user, sessionKey, "none", null, null, PIN, cid, cia).getErrorCode());
    }

    @Test
    public void tokenLifecycleOnTheServer() throws Exception {
        OtpAccountId id = enrol("svc");
        otp.getSeed(user, sessionKey, id.getOtpProvider(), null, null, PIN, cid, cia, id.getOtpId());
        // A wrong activation OTP gives 808 and leaves the account waiting for activation.
        assertEquals(808, (int) otp.activateToken(sessionKey, id.getOtpProvider(), "000000", cid, cia, id.getOtpId()).getErrorCode());
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_ACTIVATION_REQUIRED, accounts().getAccountState(id));
        String activation = generator(id).generateActivationOtp(PIN).getOtpValue();
        assertEquals(0, (int) otp.activateToken(sessionKey, id.getOtpProvider(), activation, cid, cia, id.getOtpId()).getErrorCode());
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED, accounts().getAccountState(id));

        String[] pair = generator(id).generateSyncTokens(PIN);
        // The two values from generateSyncTokens are sent in that order to resynchronise the
        // server.
        assertEquals(0, (int) otp.synchToken(sessionKey, id.getOtpProvider(), pair[0], pair[1], cid, cia, id.getOtpId()).getErrorCode());

        String current = generator(id).generateOtp(PIN);
        // The update carries a current OTP. The new label then shows up on the server's token.
        assertEquals(0, (int) otp.updateToken(sessionKey, id.getOtpProvider(), id.getOtpId(), cid, cia, current,
                Collections.singletonMap("label", "Renamed")).getErrorCode());
        assertEquals("Renamed", TokenMethods.tokens.get(uniqueTokenId(id)).label);

        assertEquals(0, (int) otp.renewToken(user, sessionKey, id.getOtpProvider(), cid, cia, id.getOtpId()).getErrorCode());
        // Renewing puts the token back in the pending list, and deleting it empties that list.
        assertEquals(id.getOtpId(), otp.getPendingToken(sessionKey, cid, cia).getTokenList().get(0).getOtpId());
        assertEquals(0, (int) otp.deleteToken(sessionKey, id.getOtpProvider(), cid, cia, id.getOtpId()).getErrorCode());
        assertTrue(otp.getPendingToken(sessionKey, cid, cia).getTokenList().isEmpty());
    }

    @Test
    public void serverAuthenticationChallengeAndPushedOtp() throws Exception {
        OtpAccountId id = activeToken();
        String provider = id.getOtpProvider();
        assertEquals(0, (int) otp.authenticate(sessionKey, provider, generator(id).generateOtp(PIN), null, null, cid, cia, id.getOtpId()).getErrorCode());

        GenerateChallengeResponse challenge = otp.generateChallenge(sessionKey, provider, cid, cia, id.getOtpId());
        assertFalse(challenge.hasError());
        // The challenge must equal the challengeID of the raw response and be 8 characters long.
        assertEquals(new JSONObject(challenge.getResponse()).getString("challengeID"), challenge.getChallenge());
        assertEquals(8, challenge.getChallenge().length());

        assertEquals(0, (int) otp.pushOTP(sessionKey, provider, null, cid, cia, id.getOtpId(), "login").getErrorCode());
        // The last outbox entry is the pushed OTP. Index 2 holds the token's unique id and index 3
        // holds the code, which must then authenticate.
        String[] sent = TokenMethods.outbox.get(TokenMethods.outbox.size() - 1);
        assertEquals(uniqueTokenId(id), sent[2]);
        assertEquals(0, (int) otp.authenticate(sessionKey, provider, sent[3], null, null, cid, cia, id.getOtpId()).getErrorCode());
    }

    @Test
    public void pushTransactionsAreReadAndAnswered() throws Exception {
        OtpAccountId id = activeToken();
        // The expiry is one minute ahead, so both transactions are still pending when they are
        // read.
        long expiry = System.currentTimeMillis() + 60000;
        String approve = PushMethods.send(user, new JSONObject().put("authType", 1).put("expiryDate", expiry).put("uniqueTokenId", uniqueTokenId(id))
                .put("header", new JSONObject().put("title", "Pay 10 EUR")).put("data", new JSONObject()
                        .put("contentType", "application/json").put("content", "{\"amount\":10}")));
        // The denied transaction carries only a token id and an expiry: no authType, header or
        // data.
        String deny = PushMethods.send(user, new JSONObject().put("uniqueTokenId", uniqueTokenId(id)).put("expiryDate", expiry));

        OobResponse pending = otp.pendingOOB(sessionKey, cid, cia, user);
        assertEquals(2, pending.getOobTransactionList().size());
        // Fetching a single transaction by its id brings back the title from its header.
        OobTransaction trx = otp.getOOB(approve, sessionKey, cid, cia, user, "en").getOobTransactionList().get(0);
        assertEquals("Pay 10 EUR", trx.getTitle());

        assertEquals(0, (int) otp.setOOBResult(trx, PIN, true, sessionKey, cid, cia, null, false, user).getErrorCode());
        // An approval sets the server status to 1 and the local record to ACCEPTED. A denial below
        // gives 2 and DENIED.
        assertEquals(1, PushMethods.transactions.get(approve).status);
        assertEquals(OobTransactionStatus.ACCEPTED, OobTransactionDao.find(approve, user, oobRealm()).getStatus());

        // with results, authType 2 and 3 answer the challenge the connector builds from them
        for (int type = 2; type <= 3; type++) {
            String withResults = PushMethods.send(user, new JSONObject().put("authType", type).put("expiryDate", expiry).put("uniqueTokenId", uniqueTokenId(id))
                    .put("data", new JSONObject().put("contentType", "application/json").put("content", "{\"amount\":10}")));
            OobTransaction answered = otp.getOOB(withResults, sessionKey, cid, cia, user, "en").getOobTransactionList().get(0);
            // The answers are one string and one number, passed as the results argument.
            assertEquals(0, (int) otp.setOOBResult(answered, PIN, true, sessionKey, cid, cia, new JSONArray().put("yes").put(2), false, user).getErrorCode());
        }

        OobTransaction denied = otp.getOOB(deny, sessionKey, cid, cia, user, "it").getOobTransactionList().get(0);
        // Denying needs no PIN, so null is passed through the String-typed overload.
        assertEquals(0, (int) otp.setOOBResult(denied, (String) null, false, sessionKey, cid, cia, null, false, user).getErrorCode());
        assertEquals(2, PushMethods.transactions.get(deny).status);
        assertEquals(OobTransactionStatus.DENIED, OobTransactionDao.find(deny, user, oobRealm()).getStatus());

        // a secure PIN reaches the server encrypted under the node's secure-PIN certificate
        String secure = PushMethods.send(user, new JSONObject().put("uniqueTokenId", uniqueTokenId(id)).put("ctxNode", "testNode")
                .put("expiryDate", expiry).put("data", new JSONObject().put("digest", "ZGlnZXN0")));
        OobTransaction withPin = otp.getOOB(secure, sessionKey, cid, cia, user, "en").getOobTransactionList().get(0);
        // Token type 1 with a wizard PIN sends that PIN along with the approval. The server ends
        // up holding it as "2468".
        withPin.setTokenType(1);
        withPin.setWizPin("2468");
        assertEquals(0, (int) otp.setOOBResult(withPin, PIN, true, sessionKey, cid, cia, null, false, user).getErrorCode());
        assertEquals(1, PushMethods.transactions.get(secure).status);
        assertEquals("2468", PushMethods.transactions.get(secure).pin);
    }

    @Test
    public void certificatesAndServerHalfKey() throws Exception {
        assertEquals(0, (int) otp.getEndToEndCertificate(sessionKey).getErrorCode());
        String stored = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getConfigurationManager().get("endToEndCert").getValue();
        // The end-to-end certificate is stored under "endToEndCert" as Base64 DER without line
        // breaks.
        assertEquals(Base64.encodeToString(backend.certificate.getEncoded(), Base64.NO_WRAP), stored);

        assertEquals(0, (int) otp.getSecurePinCertificate(sessionKey, "testNode").getErrorCode());
        // The secure-PIN certificate is stored per node. Its public key must match the key pair
        // the server holds for "testNode".
        String securePin = SecurePinCertificateDao.find("testNode", oobRealm());
        assertEquals(TokenMethods.securePinKey("testNode").getPublic(), CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(securePin, Base64.NO_WRAP))).getPublicKey());

        // A half key for a user other than the logged-in one is refused with 517, and nothing is
        // stored for it.
        assertEquals(517, (int) otp.requestServerHalfKey("other@test", cid, cia, sessionKey).getErrorCode());
        assertFalse(com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().isSrvHalfkeyPresent("other@test"));
        assertEquals(0, (int) otp.requestServerHalfKey(user, cid, cia, sessionKey).getErrorCode());
        assertTrue(com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().isSrvHalfkeyPresent(user));
    }

    @Test
    public void googleAuthenticatorTokenGeneratesTheRfcCodes() throws Exception {
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        InitTokenResponse token = otp.getGoogleAuthenticatorToken("totp", "alice", "Alice", secret, "Acme Bank", "SHA1", 6, 0, 30, user);
        assertEquals("google", token.getOtpProvider());
        // The service name comes from the issuer "Acme Bank", upper-cased and with the space
        // removed.
        assertEquals("ACMEBANK", token.getService());
        OtpAccountId id = new OtpAccountId(user, "google", "Acme Bank:alice");
        // Completion accepts the secret in lower case.
        assertEquals(0, (int) otp.completeGoogleAuthenticator(secret.toLowerCase(), id, PIN, OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC).getErrorCode());
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED, accounts().getAccountState(id));

        String code = generator(id).generateOtp(PIN);
        // The expected code is computed separately with hotp over the current 30-second counter.
        // For example, at 90,000 ms the counter is 90000 / 30000 = 3.
        assertEquals(hotp(RFC_SEED, System.currentTimeMillis() / 30000, "HmacSHA1", 6), code);
    }
}
