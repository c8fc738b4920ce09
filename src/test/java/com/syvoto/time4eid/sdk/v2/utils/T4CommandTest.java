/*
 * Tests T4Command's handling of key material against the Backend fake. It covers fetching the
 * end-to-end certificate, replacing a different stored certificate through
 * updateCertificatesAsync, and matching the AES key against T4Config. It also covers requesting
 * the server half key when the account has a user half key, which upgrades implicit tokens, and
 * the errors for a short half key and for no logged user.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4Token;
import com.syvoto.time4eid.sdk.v2.models.TokenTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import backend.Backend;

public class T4CommandTest extends TokenTestBase {

    @Test
    public void endToEndCertificateIsFetchedAndAStaleOneReplacedOnRetry() throws Exception {
        // With no certificate stored, the synchronous fetch stores the backend's certificate.
        T4Config.removeEndToEndCertificate();
        ok(T4Command.getEndToEndCertificateSync());
        assertArrayEquals(backend.certificate.getEncoded(), T4Config.getEndToEndCertificate());

        // A self-signed RSA 2048 certificate with CN=old stands in the store.
        // updateCertificatesAsync replaces it with the backend's certificate.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        T4Config.setEndToEndCertificate(Backend.selfSigned(kpg.generateKeyPair(), "CN=old").getEncoded());
        ok(call(T4ID::updateCertificatesAsync));
        assertArrayEquals(backend.certificate.getEncoded(), T4Config.getEndToEndCertificate());
        // the AES key in use is the one the settings hold (and logout removes)
        byte[] key = T4Command.getEnd2EndEncryptionKey("test");
        // The key is released under the same name it was taken with, and it equals the encryption
        // key held in T4Config.
        T4Command.releaseEnd2EndEncryptionKey("test");
        assertArrayEquals(T4Config.getEncryptionKey(), key);
    }

    @Test
    public void userHalfKeyUpgradesImplicitTokensThatKeepWorking() throws Exception {
        // An HOTP token with no protection and a null PIN. Its seed depends on the server half
        // key, which matches the account's half key before any upgrade.
        T4Token t = active(new JSONObject().put("timeStep", 0), T4ProtectionType.T4_PROTECTION_NONE, null, false);
        Backend.Account a = backend.accounts.get(user);
        assertArrayEquals(a.halfKey, T4Config.getServerHalfkey(user));
        assertFalse(t.isImplicitTokenUpgraded());

        // A 20-byte user half key filled with 7s. After the request, T4Config holds its first 16
        // bytes, the user-half-key flag is set, and the stored token reports itself upgraded.
        a.userHalfKey = new byte[20];
        Arrays.fill(a.userHalfKey, (byte) 7);
        T4Config.removeServerHalfKey(user);
        ok(call(T4Command::requestServerHalfKey));
        assertArrayEquals(Arrays.copyOf(a.userHalfKey, 16), T4Config.getServerHalfkey(user));
        assertTrue(T4Config.getIsUserHalfKeyUsed());
        T4Token upgraded = T4Token.find(t.getTokenId());
        assertTrue(upgraded.isImplicitTokenUpgraded());
        // The upgraded token still authenticates without a PIN.
        ok(call(cb -> upgraded.authenticate(null, null, cb)));

        // An 8-byte user half key, shorter than the 16 bytes kept, gives -103.
        a.userHalfKey = new byte[8];
        T4Config.removeServerHalfKey(user);
        assertEquals(-103, code(call(T4Command::requestServerHalfKey)));
        // With no logged user, the request gives -7.
        T4Config.removeLoggedUser();
        assertEquals(-7, code(call(T4Command::requestServerHalfKey)));
    }
}
