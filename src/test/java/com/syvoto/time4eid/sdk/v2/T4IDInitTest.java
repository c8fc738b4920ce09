/*
 * Checks what initialization behind the test licence sets up: a Realm-backed token store, storage
 * type 1, the API-key Authorization header, and a token salt of 32 lowercase hex digits. A salt
 * left in the older cipher preference is carried over as the token salt.
 */
package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore;

import org.junit.Test;

public class T4IDInitTest extends BehindLicence {

    @Test
    public void initBehindTheLicenceSetsTheStoreAndHeader() {
        assertTrue(T4ID.isInitialized());
        assertTrue(T4ID.getTokenStore() instanceof T4RealmTokenStore);
        assertEquals(1, T4Config.getStorageType());
        assertEquals("Token test-api-key", T4ID.getHeaderList().get("Authorization"));
        assertTrue(((T4RealmTokenStore) T4ID.getTokenStore()).getConfigValue("TokensSalt").matches("[0-9a-f]{32}"));
    }

    @Test
    public void aLegacyCipherSaltBecomesTheTokenSalt() {
        // commit writes the legacy value synchronously, so it is in place when init runs again and
        // is taken over as TokensSalt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("coreCipherConfig", "00112233445566778899aabbccddeeff").commit();
        initBehindLicence();
        assertEquals("00112233445566778899aabbccddeeff", ((T4RealmTokenStore) T4ID.getTokenStore()).getConfigValue("TokensSalt"));
    }
}
