/*
 * Base class for the connector tests. Before each test it points the connector at the backend,
 * creates a random account with password "pw" and logs it in on node "testNode". The session key,
 * device CID and CIA and the two connector managers stay in fields for subclasses. The helpers
 * build on each other: form makes the login map, enrol starts an app-mode token, and activeToken
 * then seeds and activates it with PIN.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import android.os.SystemClock;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpGeneratorManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.t4mconnector.enums.InitTokenOtpModeEnum;
import com.syvoto.time4eid.t4mconnector.manager.AuthenticatorManager;
import com.syvoto.time4eid.t4mconnector.manager.OtpServiceManager;
import com.syvoto.time4eid.t4mconnector.models.InitTokenResponse;

import org.junit.Before;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import backend.UserMethods;

/** The connector's managers from its ManagerFactory, this device's CID/CIA and a logged-in user of the stand-in. */
public abstract class Connector extends BehindCoreLicence {

    /**
     * The PIN every helper uses to store seeds and generate OTPs, so tests can generate codes with
     * it later.
     */
    protected static final String PIN = "12345";
    protected AuthenticatorManager auth;
    protected OtpServiceManager otp;
    /**
     * Set again before every test, so no test inherits another test's user or session.
     */
    protected String cid, cia, user, sessionKey;

    @Before
    public void connector() throws Exception {
        // the instrumented core reads Robolectric's clock; the stand-in checks OTPs against the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        auth = ManagerFactory.getAuthenticatorManager(app);
        otp = ManagerFactory.getOtpServiceManager(app);
        // CID and CIA come from the core hardening manager and are passed to every token and
        // session call.
        cid = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().generateCID(app);
        cia = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().generateCIA(app);
        // A random address keeps the accounts in the backend's static maps apart between tests.
        user = UUID.randomUUID() + "@test";
        UserMethods.account(backend, user, "pw");
        // The key of this login is the session every test uses. Tests pass "expired" when they
        // need a rejected session instead.
        sessionKey = auth.submitLogin(form(user, "pw"), "testNode").getSessionKey();
    }

    /**
     * Taken from the core factory on each call, as with the other core managers.
     */
    protected OtpAccountManager accounts() {
        return com.syvoto.time4eid.core.manager.impl.ManagerFactory.getOtpAccountManager(app);
    }

    protected OtpGeneratorManager generator(OtpAccountId id) throws Exception {
        return accounts().getOtpGeneratorManager(id);
    }

    protected OtpAccountId enrol(String service) throws Exception {
        // Starts a token for the "time4eid" provider in app mode, with the label "My token", but
        // saves no seed yet.
        InitTokenResponse t = otp.initToken(user, sessionKey, cid, cia, "time4eid", "+3900", "SN1", null, InitTokenOtpModeEnum.APP_MODE, service, "My token");
        // The id combines the local user with the provider and otpId the server returned.
        return new OtpAccountId(user, t.getOtpProvider(), t.getOtpId());
    }

    /** A token enrolled, seeded and activated through the connector, with the activation OTP the stand-in checks. */
    protected OtpAccountId activeToken() throws Exception {
        OtpAccountId id = enrol("svc");
        // This overload takes no protection arguments. The token must have its seed saved before
        // the activation OTP below can be generated.
        otp.getSeed(user, sessionKey, id.getOtpProvider(), null, null, PIN, cid, cia, id.getOtpId());
        otp.activateToken(sessionKey, id.getOtpProvider(), generator(id).generateActivationOtp(PIN).getOtpValue(), cid, cia, id.getOtpId());
        return id;
    }

    /**
     * Holds only the username and password keys. Callers add extras, for example rememberMe, to
     * the returned mutable map.
     */
    protected static Map<String, Object> form(String username, String password) {
        Map<String, Object> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        return form;
    }
}
