package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvoto.time4eid.sdk.v2.T4ID;

import org.junit.Test;

public class T4RealmTokenStoreTest extends TokenTestBase {

    private static final String QR = "otpauth://totp/ACME:shared@example.com?secret=GEZDGNBVGY3TQOJQ";

    @Test
    public void twoUsersOfOneDeviceKeepTheirOwnCopyOfATokenId() {
        obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(QR, cb));
        logInAs(user + "-2");
        T4Token second = (T4Token) obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(QR, cb))[1];
        assertEquals(user + "-2", T4Token.find(second.getTokenId()).getUsername());
        T4Config.setLoggedUser(user, 1);
        assertEquals(user, T4Token.find(second.getTokenId()).getUsername());
        assertEquals(1, T4Token.findAll().size());
    }

    @Test
    public void theStoreKeepsConfigAndDeletesTheUsersTokens() throws Exception {
        T4RealmTokenStore store = (T4RealmTokenStore) T4ID.getTokenStore();
        store.setConfigValue("theme", "dark");
        store.setConfigValue("theme", "light");
        assertEquals("light", store.getConfigValue("theme"));
        store.deleteConfigValue("theme");
        assertNull(store.getConfigValue("theme"));

        T4Token t = init(null);
        try {
            store.insertToken(t, "provider");
            fail("provider overloads are for the shared store");
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(store.deleteAllTokens());
        assertTrue(T4Token.findAll().isEmpty());
    }
}
