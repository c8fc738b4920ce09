/*
 * Tests the T4User account lifecycle against the Backend fake: creating an account, resending and
 * using the activation code, activating with login, password reset, and writing and reading user
 * info. It extends BehindLicence directly and borrows only call and code from TokenTestBase, so no
 * user is logged in when a test starts.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.call;
import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.T4ID;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import backend.UserMethods;

public class T4UserAccountTest extends BehindLicence {

    @Test
    public void createResendAndActivateAnAccount() {
        AtomicReference<Object[]> created = new AtomicReference<>();
        // createAccount reports a response and a T4User. Both are kept in one array so the user
        // can be read from index 1.
        T4User.createAccount("eva@mail.test", "pw", (r, u) -> created.set(new Object[]{r, u}));
        T4User eva = (T4User) await(created)[1];
        assertEquals("eva@mail.test", eva.getUsername());
        Backend.Account a = backend.accounts.get("eva@mail.test");
        // A new account is inactive, and its info records the username as the email.
        assertFalse(a.active);
        assertEquals("eva@mail.test", a.info.optString("email"));

        String firstCode = a.activationCode;
        T4ID.setAppName("MyApp");
        // Resending replaces the activation code. The old code is then refused with 516.
        assertEquals(0, code(call(eva::resendActivationEmail)));
        assertNotEquals(firstCode, a.activationCode);
        assertEquals(516, code(call(cb -> T4User.activate(null, null, firstCode, false, cb))));

        // Activating with username, password and true also logs the user in. It stores the
        // username and a session the backend knows, and the account's remember token for the user
        // token maps to the stored session token.
        assertEquals(0, code(call(cb -> T4User.activate("eva@mail.test", "pw", a.activationCode, true, cb))));
        assertTrue(a.active);
        assertEquals("eva@mail.test", new T4User().getUsername());
        assertTrue(backend.sessions.containsKey(T4Config.getSessionKey()));
        assertEquals(T4Config.getSessionToken(), a.rememberTokens.get(T4Config.getUserToken()));

        AtomicReference<T4Response> again = new AtomicReference<>();
        // Creating an account under a username that already exists gives 518.
        T4User.createAccount("eva@mail.test", "pw", (res, u) -> again.set(res));
        assertEquals(518, code(await(again)));
    }

    @Test
    public void resetPasswordMailsAResetCodeToTheUser() {
        UserMethods.account(backend, "fede", "pw");
        // A reset stores a reset entry under the username on the backend.
        assertEquals(0, code(call(cb -> T4User.resetPassword("fede", cb))));
        assertNotNull(UserMethods.resets.get("fede"));
    }

    @Test
    public void userInfoIsWrittenAndReadBack() throws Exception {
        UserMethods.account(backend, "gino", "pw");
        assertEquals(0, code(call(cb -> T4User.login("gino", "pw", false, cb))));
        T4User gino = new T4User();
        JSONObject phone = new JSONObject().put("phone", "+39 011");
        // Info written with setInfo is read back by retrieveInfo together with the backend's
        // userid field.
        assertEquals(0, code(call(cb -> gino.setInfo(0, phone, cb))));
        JSONObject info = new JSONObject(call(cb -> gino.retrieveInfo(3, cb)).getResponse());
        assertEquals("+39 011", info.getString("phone"));
        assertEquals("gino", info.getString("userid"));
    }
}
