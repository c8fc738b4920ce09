/*
 * Tests the certificate registration calls of T4User, using registration records placed directly
 * in UserMethods.registrations. One test runs retrieve, send code, accept, enroll and complete in
 * order. The other enrolls with a credential PIN while a secure-PIN certificate is already stored
 * for the token's ctxNode.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvoto.time4eid.sdk.v2.T4ID;

import org.json.JSONObject;
import org.junit.Test;

import backend.UserMethods;

public class T4UserCertificateTest extends TokenTestBase {

    @Test
    public void certificateRegistrationRunsToCompletion() throws Exception {
        T4Token t = hotpToken();
        // The token is verified with its PIN before it is used for enrollment.
        ok(call(cb -> t.verifyProtection(PIN, true, 0, null, cb)));
        UserMethods.Registration r = new UserMethods.Registration(user);
        UserMethods.registrations.put("reg-1", r);
        JSONObject info = new JSONObject(call(cb -> T4User.retrieveCertRegistration("reg-1", cb)).getResponse());
        // A new registration reads back as not accepted.
        assertFalse(info.getBoolean("accepted"));

        ok(call(cb -> T4User.sendSecurityCode("reg-1", cb)));
        ok(call(cb -> T4User.acceptCertificateIssue("reg-1", true, 1L, cb)));
        assertTrue(r.accepted);
        // Enrollment uses the security code that the registration holds after sendSecurityCode.
        ok(call(cb -> T4User.enrollCertificate("reg-1", t.getTokenId(), r.securityCode, null, cb)));
        assertTrue(r.enrolled);
        ok(call(cb -> T4User.completeCertRegistration("reg-1", cb)));
        assertTrue(r.completed);
    }

    @Test
    public void credentialPinTravelsUnderTheSecurePinCertificateRenewedWhenStale() throws Exception {
        T4Token t = hotpToken();
        ok(call(cb -> t.verifyProtection(PIN, true, 0, null, cb)));
        UserMethods.Registration r = new UserMethods.Registration(user);
        // The registration is marked accepted with a known code, so this test goes straight to
        // enrollment.
        r.accepted = true;
        r.securityCode = "123456";
        UserMethods.registrations.put("reg-2", r);
        // The backend's current certificate is stored as the secure-PIN certificate for the
        // token's ctxNode.
        String stale = Base64.encodeToString(backend.certificate.getEncoded(), Base64.NO_WRAP);
        T4ID.getRealm().executeTransaction(realm -> T4SecurePinCertificate.insertOrUpdate(t.getCtxNode(), stale, realm));

        ok(call(cb -> T4User.enrollCertificate("reg-2", t.getTokenId(), "123456", "4321", cb)));
        // The credential PIN "4321" reaches the backend registration. The stored secure-PIN
        // certificate no longer equals the one written above, so enrollment replaced it.
        assertEquals("4321", r.pin);
        assertTrue(r.enrolled);
        assertNotEquals(stale, T4SecurePinCertificate.find(t.getCtxNode()));
        // A token id that does not exist gives -4002.
        assertEquals(-4002, code(call(cb -> T4User.enrollCertificate("reg-2", new T4TokenId("none"), "123456", null, cb))));
    }
}
