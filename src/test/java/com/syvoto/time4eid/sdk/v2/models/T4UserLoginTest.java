/*
 * Tests the T4User login variants and session handling against the Backend fake. A password login
 * leaves behind a session, a remember token, the server half key, the end-to-end certificate and a
 * stored RCertificates row, and logout clears them again. The other tests cover a wrong password,
 * access-token, session-key and form logins, and what a call does when its session has expired. An
 * expired session is renewed without a prompt when a remember token allows it, and is otherwise
 * reported through a broadcast and the session callback.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.call;
import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.RCertificates;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import backend.UserMethods;

public class T4UserLoginTest extends BehindLicence {

    @Test
    public void loginRunsTheCompleteChainAndLogoutClearsTheSession() throws Exception {
        Backend.Account a = UserMethods.account(backend, "anna", "secret");
        // Login with rememberMe true. Login type 0, the account's half key and the backend
        // certificate are all stored in T4Config.
        assertEquals(0, code(call(cb -> T4User.login("anna", "secret", true, cb))));
        T4User user = new T4User();
        assertEquals("anna", user.getUsername());
        assertEquals(0, user.getLoginType());
        assertTrue(backend.sessions.containsKey(T4Config.getSessionKey()));
        assertEquals(T4Config.getSessionToken(), a.rememberTokens.get(T4Config.getUserToken()));
        assertArrayEquals(a.halfKey, T4Config.getServerHalfkey("anna"));
        assertArrayEquals(backend.certificate.getEncoded(), T4Config.getEndToEndCertificate());
        // The RCertificates row is written after the login callback, so the test waits up to 100
        // rounds of await for it to appear.
        for (int i = 0; i < 100 && T4ID.getRealm().where(RCertificates.class).count() == 0; i++)
            await(new AtomicReference<>(true));
        assertEquals(1, T4ID.getRealm().where(RCertificates.class).count());

        // The session key is kept because logout clears it from T4Config. A second logout, with no
        // session left, gives 516.
        String session = T4Config.getSessionKey();
        assertEquals(0, code(call(user::logout)));
        assertFalse(backend.sessions.containsKey(session));
        assertNull(new T4User().getUsername());
        assertNull(T4Config.getSessionKey());
        assertNull(T4Config.getServerHalfkey("anna"));
        assertEquals(516, code(call(user::logout)));
    }

    @Test
    public void aWrongPasswordLeavesNobodyLoggedIn() {
        UserMethods.account(backend, "bea", "right");
        // A wrong password gives 514 and stores neither a username nor a session key.
        assertEquals(514, code(call(cb -> T4User.login("bea", "wrong", false, cb))));
        assertNull(new T4User().getUsername());
        assertNull(T4Config.getSessionKey());
    }

    @Test
    public void accessTokenSessionKeyAndFormLogins() {
        Backend.Account a = UserMethods.account(backend, "carl", "pw");
        UserMethods.accessTokens.put("tok-1", "carl");
        // Login with an access token mapped to "carl", using ctxNode "testNode".
        assertEquals(0, code(call(cb -> T4User.login("tok-1", "testNode", cb))));
        assertEquals("carl", new T4User().getUsername());
        assertTrue(backend.sessions.containsKey(T4Config.getSessionKey()));

        // An unknown session key gives 515. A key the backend created is stored together with the
        // given user token and the rememberMe flag.
        assertEquals(515, code(call(cb -> T4User.loginWithSessionKey(false, "stale", "st", "ut", cb))));
        String key = backend.newSession(a);
        assertEquals(0, code(call(cb -> T4User.loginWithSessionKey(true, key, "st", "ut", cb))));
        assertEquals(key, T4Config.getSessionKey());
        assertEquals("ut", T4Config.getUserToken());
        assertTrue(T4Config.getRememberMe());

        Map<String, Object> form = new HashMap<>();
        form.put("userid", "carl");
        form.put("password", "pw");
        // A form login of type 2 opens a new session and clears rememberMe.
        assertEquals(0, code(call(cb -> T4User.login(form, 2, "facebook", cb))));
        assertNotEquals(key, T4Config.getSessionKey());
        assertFalse(T4Config.getRememberMe());
    }

    @Test
    public void expiredSessionLogsInAgainSilentlyOrBroadcastsTheExpiry() throws Exception {
        Backend.Account a = UserMethods.account(backend, "dina", "pw");
        // The info value is added so that a successful retrieveInfo can be recognised in the
        // response.
        a.info.put("city", "Turin");
        assertEquals(0, code(call(cb -> T4User.login("dina", "pw", true, cb))));
        String old = T4Config.getSessionKey(), oldToken = T4Config.getUserToken();
        // The session is dropped on the backend only. Because rememberMe was set, retrieveInfo
        // still succeeds by logging in again, which yields a new session key and a new user token.
        backend.sessions.remove(old);
        T4Response r = call(cb -> new T4User().retrieveInfo(0, cb));
        assertEquals(0, code(r));
        assertTrue(r.getResponse().contains("Turin"));
        assertNotEquals(old, T4Config.getSessionKey());
        assertNotEquals(oldToken, T4Config.getUserToken());
        assertTrue(backend.sessions.containsKey(T4Config.getSessionKey()));

        AtomicReference<Intent> expired = new AtomicReference<>();
        // Records the T4ID_SESSION_EXPIRED broadcast sent when the session cannot be renewed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                expired.set(intent);
            }
        }, new IntentFilter("T4ID_SESSION_EXPIRED"));
        AtomicReference<Boolean> notRenewable = new AtomicReference<>();
        T4ID.setSessionCallback(() -> notRenewable.set(true));
        // With both the session and the remember tokens gone, the call fails with 516, the
        // broadcast arrives, and the session callback runs.
        backend.sessions.remove(T4Config.getSessionKey());
        a.rememberTokens.clear();
        assertEquals(516, code(call(cb -> new T4User().retrieveInfo(0, cb))));
        await(expired);
        assertTrue(notRenewable.get());
        // The callback is cleared so that it cannot fire in later steps.
        T4ID.setSessionCallback(null);

        // With rememberMe off, no renewal is tried and the call gives 515.
        T4Config.setRememberMe(false);
        assertEquals(515, code(call(cb -> new T4User().retrieveInfo(0, cb))));
    }
}
