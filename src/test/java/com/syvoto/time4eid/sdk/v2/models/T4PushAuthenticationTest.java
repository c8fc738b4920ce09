/*
 * Tests push transactions from the test backend through to the device and back. PushMethods.send
 * queues a transaction for the user, and the model fetches it singly or as the pending list and
 * stores it locally. setResult, updateStatus or deleteTransaction then report back, and the test
 * checks both PushMethods.transactions and the local find methods. The helpers read the same
 * static transaction map, so atServer shows the server side of every case while findBy… shows the
 * device side. The cases cover approval for each authType, denial, a wrong OTP, a secure PIN under
 * a node certificate, a token to share, and deletion.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4PAFailureCode;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthSearchFilters;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import backend.PushMethods;

public class T4PushAuthenticationTest extends TokenTestBase {

    /**
     * Builds the minimal transaction body: an authType number and data.content. Tests add param,
     * expiryDate or header to the result, or replace data entirely, because JSONObject.put
     * overwrites an existing key.
     */
    static JSONObject trx(int authType, String content) throws Exception {
        return new JSONObject().put("authType", authType).put("data", new JSONObject().put("content", content));
    }

    /**
     * obj hands back the response in slot 0 and the result in slot 1. This helper asserts success
     * before casting, so a failed fetch stops the test here.
     */
    static T4PushAuthentication fetch(String id) {
        Object[] r = obj(cb -> T4PushAuthentication.getTransaction(id, cb));
        ok(r[0]);
        return (T4PushAuthentication) r[1];
    }

    /**
     * Gives null when no entry is held under the id, as after a pending deleteTransaction.
     */
    static PushMethods.Trx atServer(String id) {
        return PushMethods.transactions.get(id);
    }

    static List<?> pending() {
        Object[] r = obj(T4PushAuthentication::getPendingTransactions);
        ok(r[0]);
        return (List<?>) r[1];
    }

    @Test
    public void aPendingTransactionIsFetchedApprovedWithItsOcraAndRecordedAccepted() throws Exception {
        T4Token t = active();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30)); // past the OTP used by the activation
        String id = PushMethods.send(user, trx(3, "Pay 10 EUR to ACME"));
        List<?> list = pending();
        assertEquals(1, list.size());
        T4PushAuthentication pa = (T4PushAuthentication) list.get(0);
        assertEquals(id, pa.getTransactionId());
        assertEquals("Pay 10 EUR to ACME", pa.getContent());

        // Approves with the token id and PIN and sends the result array ["OK"]. The server must
        // then hold status 1 and that array unchanged as JSON text.
        ok(call(cb -> pa.setResult(t.getTokenId(), PIN, true, new JSONArray().put("OK"), null, cb)));
        assertEquals(1, atServer(id).status);
        assertEquals("[\"OK\"]", atServer(id).result.toString());
        assertEquals(T4PushAuthStatus.ACCEPTED, T4PushAuthentication.findByTransactionId(id).getStatus());
    }

    @Test
    public void pendingRowsAreReplacedAndAMalformedListIsRefused() throws Exception {
        String canceled = PushMethods.send(user, trx(3, "a"));
        String denied = PushMethods.send(user, trx(3, "b"));
        assertEquals(2, pending().size());
        // A denial passes no token, PIN or results and still succeeds.
        ok(call(cb -> T4PushAuthentication.findByTransactionId(denied).setResult(null, null, false, null, null, cb)));
        PushMethods.cancel(canceled);
        String fresh = PushMethods.send(user, trx(3, "c"));

        // After the refresh only the fresh transaction is pending. The canceled row has gone from
        // the local store and the denied row keeps DENIED, so a refresh replaces pending rows
        // instead of appending to them.
        assertEquals(1, pending().size());
        assertNull(T4PushAuthentication.findByTransactionId(canceled));
        assertEquals(fresh, T4PushAuthentication.findByType(T4PushAuthSearchFilters.PENDING).get(0).getTransactionId());
        assertEquals(T4PushAuthStatus.DENIED, T4PushAuthentication.findByTransactionId(denied).getStatus());

        // A param that is not an array makes the whole list fail with -103 and no result. The
        // earlier NEW row is still stored, so a failed refresh leaves stored rows as they were.
        PushMethods.send(user, trx(3, "d").put("param", "not an array"));
        Object[] r = obj(T4PushAuthentication::getPendingTransactions);
        assertEquals(-103, code(r[0]));
        assertNull(r[1]);
        assertEquals(1, T4PushAuthentication.findByStatus(T4PushAuthStatus.NEW).size());
    }

    @Test
    public void getTransactionStoresTheOneAskedFor() throws Exception {
        long expiry = System.currentTimeMillis() / 1000 + 600;
        String id = PushMethods.send(user, trx(1, "Login to ACME").put("expiryDate", expiry)
                .put("header", new JSONObject().put("title", "ACME").put("selectRejected", 0)));
        T4PushAuthentication pa = fetch(id);
        assertEquals("ACME", pa.getTitle());
        T4PushAuthentication stored = T4PushAuthentication.findByTransactionId(id);
        assertEquals("Login to ACME", stored.getContent());
        assertEquals(expiry, (long) stored.getExpiryDate());
        assertEquals(T4PushAuthStatus.NEW, stored.getStatus());

        // An id the server does not know fails with -4101 and yields no object.
        Object[] r = obj(cb -> T4PushAuthentication.getTransaction("no-such-id", cb));
        assertEquals(-4101, code(r[0]));
        assertNull(r[1]);
    }

    @Test
    public void updateStatusFollowsTheServer() throws Exception {
        String done = PushMethods.send(user, trx(3, "a"));
        String canceled = PushMethods.send(user, trx(3, "b"));
        pending();
        T4PushAuthentication pa = T4PushAuthentication.findByTransactionId(done);
        atServer(done).status = 1; // answered on another device
        // updateStatus copies the server status into both this instance and the stored row: status
        // 1 becomes ACCEPTED.
        ok(call(pa::updateStatus));
        assertEquals(T4PushAuthStatus.ACCEPTED, pa.getStatus());
        assertEquals(T4PushAuthStatus.ACCEPTED, T4PushAuthentication.findByTransactionId(done).getStatus());

        PushMethods.cancel(canceled);
        // A transaction canceled at the server is removed locally rather than given a status.
        ok(call(T4PushAuthentication.findByTransactionId(canceled)::updateStatus));
        assertNull(T4PushAuthentication.findByTransactionId(canceled));

        PushMethods.transactions.remove(done);
        // Once the server entry is gone, updateStatus fails with -4101.
        assertEquals(-4101, code(call(pa::updateStatus)));
    }

    @Test
    public void approvalsSignTheChallengeOfEachAuthType() throws Exception {
        T4Token t = hotpToken();
        String digest = Base64.encodeToString("server digest".getBytes(), Base64.NO_WRAP);
        JSONArray results = new JSONArray().put("yes").put("42");
        // Each case pairs a transaction body with the result array sent on approval, or null where
        // none is sent. Every pairing must end in server status 1.
        Object[][] cases = {
                {trx(0, "basic"), null},
                {trx(1, "content").put("data", new JSONObject().put("content", "c").put("xmlStyleSheet", "<xsl/>")), null},
                {trx(1, "content").put("data", new JSONObject().put("digest", digest)), null},
                {trx(2, "result"), results},
                {trx(3, "complete").put("data", new JSONObject().put("content", "c").put("digest", digest)), results},
                {trx(3, "complete").put("data", new JSONObject().put("digest", digest)), null},
                {trx(3, "complete").put("data", new JSONObject().put("content", "c").put("xmlStyleSheet", "<xsl/>")), results},
        };
        for (Object[] c : cases) {
            String id = PushMethods.send(user, (JSONObject) c[0]);
            ok(call(cb -> fetch(id).setResult(t.getTokenId(), PIN, true, (JSONArray) c[1], null, cb)));
            // The transaction id is the assertion message, so a failing case names itself.
            assertEquals(id, 1, atServer(id).status);
        }
        String noAuth = PushMethods.send(user, trx(4, "no auth"));
        // authType 4 is approved with no token id and no PIN.
        ok(call(cb -> fetch(noAuth).setResult(null, null, true, null, null, cb)));
        assertEquals(1, atServer(noAuth).status);

        T4PushAuthentication result = fetch(PushMethods.send(user, trx(2, "result")));
        // A result-type transaction with an empty result array is refused with -103, as is the
        // unknown authType 9 below.
        assertEquals(-103, code(call(cb -> result.setResult(t.getTokenId(), PIN, true, new JSONArray(), null, cb))));
        T4PushAuthentication unknown = fetch(PushMethods.send(user, trx(9, "unknown")));
        assertEquals(-103, code(call(cb -> unknown.setResult(t.getTokenId(), PIN, true, results, null, cb))));
        T4PushAuthentication basic = fetch(PushMethods.send(user, trx(0, "basic")));
        // A basic approval without a token id fails with -103, and with a token id unknown on the
        // device it fails with -108.
        assertEquals(-103, code(call(cb -> basic.setResult(null, PIN, true, null, null, cb))));
        assertEquals(-108, code(call(cb -> basic.setResult(new T4TokenId("x", "prov", "x"), PIN, true, null, null, cb))));
    }

    @Test
    public void aDenialIsRecordedDeniedWithItsComment() throws Exception {
        String id = PushMethods.send(user, trx(3, "Pay 10 EUR"));
        T4PushAuthentication pa = fetch(id);
        // The rejection reason must be set before setResult. It reaches the server as
        // rejectedComment alongside status 2.
        pa.setRejectionReason("Not me");
        ok(call(cb -> pa.setResult(null, null, false, null, null, cb)));
        assertEquals(2, atServer(id).status);
        assertEquals("Not me", atServer(id).rejectedComment);
        assertEquals(T4PushAuthStatus.DENIED, T4PushAuthentication.findByTransactionId(id).getStatus());
    }

    @Test
    public void aWrongOtpIsRefusedAndTheTransactionTurnsRetry() throws Exception {
        T4Token t = hotpToken();
        String id = PushMethods.send(user, trx(0, "Login"));
        T4PushAuthentication pa = fetch(id);
        // The OTP given here is wrong, so approval fails with 808. A later updateStatus reads
        // RETRY with failure code UNKNOWN.
        pa.setWizOtp("000000");
        assertEquals(808, code(call(cb -> pa.setResult(null, null, true, null, null, cb))));
        ok(call(pa::updateStatus));
        assertEquals(T4PushAuthStatus.RETRY, pa.getStatus());
        assertEquals(T4PAFailureCode.UNKNOWN, pa.getFailureCode());
        assertEquals(1, T4PushAuthentication.findByStatus(T4PushAuthStatus.RETRY).size());

        // A real OTP from the token under PIN replaces the wrong one. The approval then passes
        // with no token id, so the supplied OTP is enough.
        pa.setWizOtp(((T4Otp) otp(cb -> t.generateOtp(PIN, null, cb))).getOtpValue());
        ok(call(cb -> pa.setResult(null, null, true, null, null, cb)));
        assertEquals(1, atServer(id).status);
    }

    @Test
    public void aSecurePinGoesOutUnderTheCertificateAndAStaleOneIsRenewed() throws Exception {
        T4Token t = hotpToken();
        String node = t.getCtxNode();
        String id = PushMethods.send(user, trx(3, "Sign the contract"));
        T4PushAuthentication pa = fetch(id);
        pa.setWizPin("2468");
        ok(call(cb -> pa.setResult(t.getTokenId(), PIN, true, null, null, cb)));
        assertEquals(1, atServer(id).status);
        assertEquals("2468", atServer(id).pin);
        String cert = T4SecurePinCertificate.find(node);
        assertNotNull(cert);

        // Overwrites the node's stored certificate with the backend certificate. The second
        // approval still delivers its PIN, and the stored certificate equals the first one again,
        // so the overwritten one was replaced.
        String stale = Base64.encodeToString(backend.certificate.getEncoded(), Base64.NO_WRAP);
        T4ID.getRealm().executeTransaction(realm -> T4SecurePinCertificate.insertOrUpdate(node, stale, realm));
        String id2 = PushMethods.send(user, trx(3, "Sign the annex"));
        T4PushAuthentication pa2 = fetch(id2);
        pa2.setWizPin("1357");
        ok(call(cb -> pa2.setResult(t.getTokenId(), PIN, true, null, null, cb)));
        assertEquals("1357", atServer(id2).pin);
        assertEquals(cert, T4SecurePinCertificate.find(node));
    }

    @Test
    public void aTokenToShareIsSynchronisedBeforeSigning() throws Exception {
        T4Token t = hotpToken();
        // The share flag is saved before approving. After setResult the stored token has it
        // cleared.
        t.setRequiredShareOnBackend(true);
        t.save();
        String id = PushMethods.send(user, trx(3, "Pay"));
        ok(call(cb -> fetch(id).setResult(t.getTokenId(), PIN, true, null, null, cb)));
        assertEquals(1, atServer(id).status);
        assertFalse(T4Token.find(t.getTokenId()).isRequiredShareOnBackend());
    }

    @Test
    public void deleteTellsTheServerOnlyWhilePending() throws Exception {
        String id = PushMethods.send(user, trx(3, "Pay"));
        fetch(id);
        // While the transaction is pending, delete removes it both on the server and locally.
        ok(call(cb -> T4PushAuthentication.deleteTransaction(id, null, cb)));
        assertNull(atServer(id));
        assertNull(T4PushAuthentication.findByTransactionId(id));

        // A second delete of the same id fails with -23, and the response JSON still names the
        // transactionId.
        T4Response missing = call(cb -> T4PushAuthentication.deleteTransaction(id, null, cb));
        assertEquals(-23, code(missing));
        assertEquals(id, new JSONObject(missing.getResponse()).getString("transactionId"));

        // Expired five seconds ago. Delete then clears only the local row, and the server entry
        // keeps status 0.
        String expired = PushMethods.send(user, trx(3, "Old").put("expiryDate", System.currentTimeMillis() / 1000 - 5));
        fetch(expired);
        ok(call(cb -> T4PushAuthentication.deleteTransaction(expired, null, cb)));
        assertNull(T4PushAuthentication.findByTransactionId(expired));
        assertEquals(0, atServer(expired).status);

        String canceled = PushMethods.send(user, trx(3, "Gone"));
        fetch(canceled);
        PushMethods.cancel(canceled);
        // A transaction already canceled at the server is still deleted locally without error.
        ok(call(cb -> T4PushAuthentication.deleteTransaction(canceled, null, cb)));
        assertNull(T4PushAuthentication.findByTransactionId(canceled));
    }
}
