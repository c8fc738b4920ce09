/*
 * Checks what ManagerFactory.initModule leaves behind: the schema version in preferences, the
 * PBKDF2 salt that CryptoUtils loads, and the core tables. Also checks that an older schema is
 * upgraded with its accounts kept, and that initModuleAndForceDbRecreation empties the store.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ManagerFactoryTest extends BehindCoreLicence {

    private final OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");

    @Test
    public void initModuleCreatesTheSchemaAndTheSalt() {
        // The salt written by BehindCoreLicence is the one the cipher configuration uses.
        assertArrayEquals(ByteUtils.hexToBytes(SALT), CryptoUtils.getCipherConfig(app).getPbkdfSalt());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().clear().commit();
        // With preferences and the cached configuration cleared, init must make a new salt of 32
        // hex characters (16 bytes) and record schema version 22.
        ReflectionHelpers.setStaticField(CryptoUtils.class, "cipherConfig", null);
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        ManagerFactory.initModule(app, fresh);
        assertEquals(22, sp.getInt("t4eid_sdkcore_dbversion", 0));
        String salt = sp.getString("coreCipherConfig", "");
        assertTrue(salt.matches("[0-9a-f]{32}"));
        assertArrayEquals(ByteUtils.hexToBytes(salt), CryptoUtils.getCipherConfig(app).getPbkdfSalt());
        for (String t : new String[]{"OtpAccount", "OtpData", "OtpConfiguration", "Configuration", "OtpService"})
            assertTrue(t, DatabaseUtils.checkTableExists(fresh, t));
        assertTrue(ManagerFactory.getOtpAccountManager(app).initAccount(id, 0, "utid-1"));
        assertTrue(ManagerFactory.getOtpAccountManager(app).exists(id));
        fresh.close();
    }

    @Test
    public void anOlderSchemaIsUpgradedWithItsAccountsAndForcedRecreationEmptiesIt() throws Exception {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        m.initAccount(id, 0);
        // Dropping these columns and setting the stored version to 17 gives an older schema; the
        // calls after init run on the upgraded one, unique token id included.
        db.execSQL("ALTER TABLE OtpAccount DROP COLUMN uniqueTokenId");
        db.execSQL("ALTER TABLE OtpData DROP COLUMN seedLength");
        for (String c : new String[]{"serviceLabel", "flags", "minPinLen"})
            db.execSQL("ALTER TABLE OtpService DROP COLUMN " + c);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putInt("t4eid_sdkcore_dbversion", 17).commit();

        ManagerFactory.initModule(app, db);
        assertEquals(22, sp.getInt("t4eid_sdkcore_dbversion", 0));
        assertTrue(m.exists(id));
        // A seed set under PIN 1234 deciphers back to the same hex with that PIN.
        assertTrue(m.getSeedManager(id).setSeed(seed(RFC_SEED), "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
        assertEquals(RFC_SEED, m.getSeedManager(id).getDecipheredSeed("1234").getSeed());
        OtpAccountId other = new OtpAccountId("alice", "prov", "otp2");
        assertTrue(m.initAccount(other, 0, "utid-2"));
        assertEquals("utid-2", m.getUniqueTokenId(other));

        // Forced recreation drops every account, including the one that survived the upgrade.
        ManagerFactory.initModuleAndForceDbRecreation(app, db);
        assertFalse(m.exists(id));
        assertTrue(m.getAccountList().isEmpty());
    }
}
