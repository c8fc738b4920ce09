/*
 * Checks how core's hardening manager derives the device identity and the key of a seed stored
 * without PIN protection, and how it moves a legacy server half key to the active user. Also
 * checks how the device UUID manager treats a listed buggy ANDROID_ID. Identity values come from
 * the ANDROID_ID that androidId writes into Robolectric's secure settings.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Base64;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.constants.ConfigurationKeys;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.DeviceUuidManager;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OtpAccountId;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.UUID;

public class HardeningManagerImplTest extends BehindCoreLicence {

    private final HardeningManager h = ManagerFactory.getHardeningManager();

    private void androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void deviceIdentityAndTheKeyOfAnUnprotectedSeed() throws Exception {
        androidId("0123456789abcdef");
        String cid = h.generateCID(app);
        // CID is the name-based (MD5) UUID of the ANDROID_ID bytes; the later change of ID leaves
        // it unchanged, so the first value is kept.
        assertEquals(UUID.nameUUIDFromBytes("0123456789abcdef".getBytes("UTF-8")).toString(), cid);
        String cia = h.generateCIA(app);
        assertEquals(cia, h.generateCIA(app));
        assertEquals(cia, ManagerFactory.getConfigurationManager().get(ConfigurationKeys.CIA).getValue());
        androidId("fedcba9876543210");
        assertEquals(cid, h.generateCID(app));

        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        assertFalse(h.isSrvHalfkeyPresent("alice"));
        assertNull(h.getUnprotectedPinKey(id, app));
        byte[] half = new byte[16];
        for (int i = 0; i < 16; i++)
            half[i] = (byte) (i + 1);
        assertTrue(h.setServerHalfKey("alice", half));
        assertTrue(h.isSrvHalfkeyPresent("alice"));
        // Expected key: SHA-256 over CID, CIA, token id and provider, in that order, with bytes 16
        // to 31 replaced by the half key, here the values 1 to 16.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest((cid + cia + "otp1" + "prov").getBytes("UTF-8"));
        System.arraycopy(half, 0, expected, 16, 16);
        assertArrayEquals(expected, h.getUnprotectedPinKey(id, app));
        assertTrue(h.removeServerHalfKey("alice"));
        assertFalse(h.isSrvHalfkeyPresent("alice"));
        assertFalse(h.deviceIsRooted());
    }

    @Test
    public void seedMigrationMovesTheOldHalfKeyToTheLoggedUser() {
        ConfigurationManager c = ManagerFactory.getConfigurationManager();
        String old = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        c.set(new ConfigurationItem(ConfigurationKeys.SVR_HALFKEY_OLD, old));
        // With no active user there is no target for the old half key, so migration reports false
        // and leaves the key in place.
        assertFalse(h.SeedMigration(app));
        ManagerFactory.getDatabaseManager().setActiveUser("alice");
        assertTrue(h.SeedMigration(app));
        assertEquals(old, c.get(ConfigurationKeys.SRV_HALFKEY + "alice").getValue());
        assertNull(c.get(ConfigurationKeys.SVR_HALFKEY_OLD));
        // Nothing old is left, so a second run reports false.
        assertFalse(h.SeedMigration(app));
    }

    @Test
    public void aKnownBuggyAndroidIdGivesNoDeviceUuid() throws Exception {
        DeviceUuidManager u = ManagerFactory.getDeviceUuidManager();
        androidId("0123456789abcdef");
        assertFalse(u.isBuggyAndroidId());
        assertEquals(u.getDeviceUuid(app), u.getDeviceUuid(app));
        androidId("9774d56d682e549c");
        assertTrue(u.isBuggyAndroidId());
        // For a listed buggy ID each call gives a new UUID, yet the CID below is the same on both
        // calls.
        assertNotEquals(u.getDeviceUuid(app), u.getDeviceUuid(app));
        String cid = h.generateCID(app);
        assertEquals(cid, h.generateCID(app));
    }
}
