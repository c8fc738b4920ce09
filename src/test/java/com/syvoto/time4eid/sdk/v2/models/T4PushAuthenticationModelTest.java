/*
 * Tests the push-authentication model against transactions sent through the fake push backend. It
 * covers the finders and stored status, the inflating of signature documents and doc-auth data,
 * credentials taken from wizard params, and which tokens may sign. Transactions are built with
 * trx, and they are pulled or fetched through the pending and fetch helpers of
 * T4PushAuthenticationTest. Some model writes run as asynchronous Realm transactions, so flush
 * must run before any read that has to see them.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static com.syvoto.time4eid.sdk.v2.models.T4PushAuthenticationTest.fetch;
import static com.syvoto.time4eid.sdk.v2.models.T4PushAuthenticationTest.pending;
import static com.syvoto.time4eid.sdk.v2.models.T4PushAuthenticationTest.trx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4CredentialProtection;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthSearchFilters;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthStatus;
import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureDocAuthType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureEnforcementType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureHashType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import backend.PushMethods;

public class T4PushAuthenticationModelTest extends TokenTestBase {

    /** Waits for the queued Realm writes (one writer thread runs them in order). */
    static void flush() {
        AtomicReference<Boolean> box = new AtomicReference<>();
        // An empty transaction is queued behind the earlier writes; the box gets true on success
        // and false on error, so a failed write fails the assertion.
        T4ID.getRealm().executeTransactionAsync(r -> { }, () -> box.set(true), e -> box.set(false));
        assertTrue(await(box));
    }

    static List<String> ids(List<T4PushAuthentication> l) {
        List<String> ids = new ArrayList<>();
        for (T4PushAuthentication pa : l) ids.add(pa.getTransactionId());
        return ids;
    }

    static JSONObject titled(String title) throws Exception {
        Thread.sleep(2); // a later header time
        // Each titled transaction gets a header with that title, so the order the finders return
        // can be compared with the send order.
        return trx(3, title).put("header", new JSONObject().put("title", title));
    }

    @Test
    public void findersListTheLoggedUsersTransactionsAndSetStatusIsStored() throws Exception {
        String a = PushMethods.send(user, titled("A"));
        String b = PushMethods.send(user, titled("B"));
        // The expiry is five seconds in the past, in epoch seconds, so this transaction should
        // turn EXPIRED when read.
        String c = PushMethods.send(user, titled("C").put("expiryDate", System.currentTimeMillis() / 1000 - 5));
        pending();

        // NEW lists newest first and already marks C as EXPIRED on the returned object; the stored
        // status follows only after flush, which is when the EXPIRED finder sees it.
        ArrayList<T4PushAuthentication> fresh = T4PushAuthentication.findByStatus(T4PushAuthStatus.NEW);
        assertEquals(List.of(c, b, a), ids(fresh));
        assertEquals(T4PushAuthStatus.EXPIRED, fresh.get(0).getStatus());
        flush();
        assertEquals(List.of(c), ids(T4PushAuthentication.findByStatus(T4PushAuthStatus.EXPIRED)));

        T4PushAuthentication.findByTransactionId(a).setStatus(T4PushAuthStatus.ACCEPTED);
        flush();
        // After A is accepted, PENDING holds B alone, COMPLETED holds the expired and accepted
        // ones newest first, and ALL lists pending ones before completed ones.
        assertEquals(List.of(b), ids(T4PushAuthentication.findByType(T4PushAuthSearchFilters.PENDING)));
        assertEquals(List.of(c, a), ids(T4PushAuthentication.findByType(T4PushAuthSearchFilters.COMPLETED)));
        assertEquals(List.of(b, c, a), ids(T4PushAuthentication.findByType(T4PushAuthSearchFilters.ALL)));
        assertEquals(T4PushAuthStatus.ACCEPTED, T4PushAuthentication.findByTransactionId(a).getStatus());

        // With no logged-in user every finder returns null, not an empty list.
        T4Config.removeLoggedUser();
        assertNull(T4PushAuthentication.findByStatus(T4PushAuthStatus.NEW));
        assertNull(T4PushAuthentication.findByType(T4PushAuthSearchFilters.ALL));
        assertNull(T4PushAuthentication.findByTransactionId(b));
    }

    @Test
    public void documentsAndDocAuthAreInflatedAndTheChoiceIsSent() throws Exception {
        // The first document uses SHA512 and two slots, one with enforcementType 2 and one
        // without; the second has a single slot with 1; the third has no title. docAuth type 1
        // lists two SSO params, the second marked as a password.
        JSONObject docs = new JSONObject().put("documents", new JSONArray()
                .put(new JSONObject().put("uri", "https://rp.test/docs/contract.pdf").put("title", "Contract")
                        .put("contentType", "application/pdf").put("enforcementType", 2).put("documentHashAlg", "SHA512")
                        .put("signatureInfo", new JSONArray().put(new JSONObject().put("name", "Buyer").put("enforcementType", 2))
                                .put(new JSONObject().put("name", "Witness"))))
                .put(new JSONObject().put("uri", "https://rp.test/docs/annex.pdf").put("title", "Annex")
                        .put("contentType", "application/pdf").put("enforcementType", 2)
                        .put("signatureInfo", new JSONArray().put(new JSONObject().put("name", "Buyer").put("enforcementType", 1))))
                .put(new JSONObject().put("uri", "https://rp.test/docs/untitled.pdf").put("contentType", "application/pdf")))
                .put("docAuth", new JSONObject().put("docAuthType", 1).put("ssoParams", new JSONArray().put("user").put("password"))
                        .put("ssoParamIsPassword", new JSONArray().put(false).put(true)));
        String id = PushMethods.send(user, trx(4, "Sign 2 documents").put("pushSignatureDocuments", docs));
        T4PushAuthentication pa = fetch(id);

        T4PushSignatureDocument[] d = pa.getDocuments();
        assertEquals(3, d.length);
        // The untitled document comes back as a null entry, so every other document keeps its
        // index.
        assertNull(d[2]);
        assertEquals("contract.pdf", d[0].getDocumentFileName());
        // Files go into a directory for each transaction and each document index under
        // Time4ID_SDK/transactions.
        assertTrue(d[0].getDocumentDirPath().endsWith("/Time4ID_SDK/transactions/" + id + "/0/"));
        assertEquals(T4PushSignatureHashType.SHA512, d[0].getDocumentHashAlgorithm());
        // The contract reads SIGNATURE_MANDATORY, its slot with 2 starts checked and the slot
        // without a value does not; the annex reads SIGNATURE_NOT_SELECTED even though its
        // document value is also 2.
        assertEquals(T4PushSignatureEnforcementType.SIGNATURE_MANDATORY, d[0].getEnforcementType());
        assertTrue(d[0].getSignatureInfo()[0].isChecked());
        assertFalse(d[0].getSignatureInfo()[1].isChecked());
        // Both flags hold for the contract, which has one checked and one unchecked slot.
        assertTrue(d[0].isTrueValue() && d[0].isFalseValue());
        assertEquals(T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED, d[1].getEnforcementType());
        assertEquals(T4PushSignatureDocAuthType.SSO, pa.getDocAuth().getDocAuthType());
        assertTrue(pa.getDocAuth().getSsoParamIsPassword()[1]);

        // The response holds one array per document with one boolean per slot; setResult sends it
        // unchanged, and the stored documents take the new states, so the contract's second slot
        // is checked and the annex slot is not.
        pa.setPushSignatureResponse("[[true,true],[false]]");
        ok(call(cb -> pa.setResult(null, null, true, null, null, cb)));
        assertEquals("[[true,true],[false]]", PushMethods.transactions.get(id).docSignatureResult);
        T4PushSignatureDocument[] stored = T4PushAuthentication.findByTransactionId(id).getDocuments();
        assertTrue(stored[0].getSignatureInfo()[1].isChecked());
        assertFalse(stored[1].getSignatureInfo()[0].isChecked());
    }

    @Test
    public void credentialsComeFromTheWizardParamsAndSurviveSerialization() throws Exception {
        // Two credential details, one with otpMode 1, credAuthMode 4 and a token id, and one with
        // otpMode 0; they sit in the param entry tagged credentials, after an entry with another
        // tag that adds nothing.
        JSONArray details = new JSONArray()
                .put(new JSONObject().put("alias", "sign").put("credentialLabel", "Signing key").put("otpMode", 1)
                        .put("credAuthMode", 4).put("uniqueTokenId", "u1"))
                .put(new JSONObject().put("alias", "login").put("credentialLabel", "Login").put("otpMode", 0));
        JSONArray param = new JSONArray().put(new JSONObject().put("tag", "other"))
                .put(new JSONObject().put("tag", "credentials").put("credentialDetails", details));
        String id = PushMethods.send(user, trx(3, "Sign").put("param", param));
        T4PushAuthentication pa = fetch(id);

        List<T4Credential> creds = pa.getCredentials();
        assertEquals(2, creds.size());
        // The first reads IMPLICIT and the second PIN; before a choice the transaction's mode is
        // PIN, and choosing the first credential makes it IMPLICIT.
        assertEquals(T4CredentialProtection.IMPLICIT, creds.get(0).getProtection());
        assertEquals("u1", creds.get(0).getTokenId().getUniqueTokenId());
        assertEquals(T4CredentialProtection.PIN, creds.get(1).getProtection());
        assertEquals(T4CredentialProtection.PIN, pa.getCredAuthMode());
        pa.setSelectedCredential(creds.get(0));
        assertEquals(T4CredentialProtection.IMPLICIT, pa.getCredAuthMode());
        // Credentials are rebuilt from the stored record, and again after Java serialization of
        // it, with their labels intact.
        assertEquals("Login", T4PushAuthentication.findByTransactionId(id).getCredentials().get(1).getLabel());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(T4PushAuthentication.findByTransactionId(id));
        T4PushAuthentication copy = (T4PushAuthentication) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Login", copy.getCredentials().get(1).getLabel());
    }

    static Set<String> signers(T4PushAuthentication pa) {
        Set<String> s = new HashSet<>();
        for (T4Token t : pa.getTokensAvailableForSign()) s.add(t.getTokenId().getUniqueTokenId());
        return s;
    }

    @Test
    public void theTokensThatMaySignFollowTheTransaction() throws Exception {
        // Tokens a and b are active under testNode and otherNode; c is only initialized, under
        // testNode.
        String a = active(new JSONObject().put("timeStep", 0).put("ctxNode", "testNode"), NUMERIC, PIN, false).getTokenId().getUniqueTokenId();
        String b = active(new JSONObject().put("timeStep", 0).put("ctxNode", "otherNode"), NUMERIC, PIN, false).getTokenId().getUniqueTokenId();
        String c = init(new JSONObject().put("ctxNode", "testNode")).getTokenId().getUniqueTokenId();

        // A ctxNode filter offers only that node's active token, leaving out c, which is merely
        // initialized; a uniqueTokenId picks c alone; tokenSelect 1 in the header widens the set
        // to all three despite the ctxNode; with no filter all three are offered.
        assertEquals(Set.of(a), signers(fetch(PushMethods.send(user, trx(3, "x").put("ctxNode", "testNode")))));
        assertEquals(Set.of(c), signers(fetch(PushMethods.send(user, trx(3, "x").put("uniqueTokenId", c)))));
        assertEquals(Set.of(a, b, c), signers(fetch(PushMethods.send(user, trx(3, "x").put("ctxNode", "testNode")
                .put("header", new JSONObject().put("tokenSelect", 1))))));
        assertEquals(Set.of(a, b, c), signers(fetch(PushMethods.send(user, trx(3, "x")))));
    }
}
