package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.models.T4Config;

import org.junit.Test;

public class T4IDInitTest extends BehindLicence {

    @Test
    public void initBehindTheLicenceSetsTheStoreAndHeader() {
        assertTrue(T4ID.isInitialized());
        assertTrue(T4ID.getTokenStore() instanceof com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore);
        assertEquals(1, T4Config.getStorageType());
        assertEquals("Token test-api-key", T4ID.getHeaderList().get("Authorization"));
    }
}
