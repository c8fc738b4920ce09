/*
 * Drives the user calls of the module through call, which settles each promise and keeps its
 * value, error and settled text. Each result is checked twice: once through the module itself and
 * once in what the backend and UserMethods recorded.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableMap;
import com.syvoto.time4eid.sdk.v2.models.T4Config;

import org.json.JSONObject;
import org.junit.Test;

import backend.UserMethods;

/** The part-A user calls as JS makes them through the module. */
public class UserJsTest extends ModuleBase {

    @Test
    public void loginShowsTheUserAndLogoutEndsTheSession() {
        UserMethods.account(backend, "jsanna", "secret");
        // A wrong password settles as rejection 514 and leaves no logged user.
        assertEquals("rejected 514", call(js -> module.login("jsanna", "wrong", false, js)).settled.get());
        assertEquals(false, call(module::isUserLogged).value);
        assertNull(call(module::getUser).value);

        JsPromise in = call(js -> module.login("jsanna", "secret", true, js));
        assertEquals(in.message, "resolved", in.settled.get());
        assertEquals("jsanna", in.value);
        assertEquals(true, call(module::isUserLogged).value);
        assertEquals("jsanna", ((ReadableMap) call(module::getUser).value).getString("username"));
        // Read before logout so the test can check that the backend dropped exactly this session.
        String session = T4Config.getSessionKey();

        assertEquals("resolved", call(module::logout).settled.get());
        assertFalse(backend.sessions.containsKey(session));
        assertEquals(false, call(module::isUserLogged).value);
    }

    @Test
    public void accessTokenLoginAndPasswordReset() {
        UserMethods.account(backend, "jscarl", "pw");
        // The token goes straight into the backend's token map, so login by token needs no
        // password.
        UserMethods.accessTokens.put("js-tok", "jscarl");
        JsPromise in = call(js -> module.loginWithAccessToken("js-tok", js));
        assertEquals(in.message, "jscarl", in.value);

        assertEquals("resolved", call(js -> module.resetPassword("jscarl", js)).settled.get());
        assertNotNull(UserMethods.resets.get("jscarl"));
    }

    @Test
    public void privacyConsentAndPushIdReachTheServer() throws Exception {
        UserMethods.account(backend, "jsdora", "pw");
        assertEquals("resolved", call(js -> module.login("jsdora", "pw", false, js)).settled.get());
        // The lowercase code yields the URL that ShadowT4LicenseManager lists under IT.
        assertEquals("https://privacy.test/it", call(js -> module.getPrivacyAgreement("it", js)).value);

        assertEquals(false, call(module::isPrivacyPolicyApproved).value);
        // The ISO instant reaches the server as epoch milliseconds, keeping the .678 fraction,
        // stored under this device's CIA with choice 1.
        JsPromise set = call(js -> module.setPrivacyAgreement("2024-01-02T03:04:05.678Z", js));
        assertEquals(set.message, "resolved", set.settled.get());
        assertEquals(true, call(module::isPrivacyPolicyApproved).value);
        JSONObject sent = UserMethods.consents.get(T4Config.getOrGenerateCIA());
        assertEquals(1, sent.getInt("choice"));
        assertEquals(1704164645678L, sent.getLong("showDate"));

        assertEquals("resolved", call(js -> module.registerToken("js-push", js)).settled.get());
        // The push id ends up on the logged account's backend record.
        assertEquals("js-push", backend.accounts.get("jsdora").pushId);
    }
}
