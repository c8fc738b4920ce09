/*
 * Checks that two device users importing the same QR code each keep their own token row, and that
 * lookups follow whichever user is logged in.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class T4RealmTokenStoreTest extends TokenTestBase {

    private static final String QR = "otpauth://totp/ACME:shared@example.com?secret=GEZDGNBVGY3TQOJQ";

    @Test
    public void twoUsersOfOneDeviceKeepTheirOwnCopyOfATokenId() {
        obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(QR, cb));
        // Switches to a second user before importing the same QR again, which yields the same
        // token id.
        logInAs(user + "-2");
        T4Token second = (T4Token) obj(cb -> T4Token.initializeTokenWithGoogleAuthQRCode(QR, cb))[1];
        assertEquals(user + "-2", T4Token.find(second.getTokenId()).getUsername());
        // After switching back to the first user, find on the shared id returns that user's copy,
        // and findAll sees only one token.
        T4Config.setLoggedUser(user, 1);
        assertEquals(user, T4Token.find(second.getTokenId()).getUsername());
        assertEquals(1, T4Token.findAll().size());
    }
}
