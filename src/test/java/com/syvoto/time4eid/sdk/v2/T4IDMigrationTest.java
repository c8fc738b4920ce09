/*
 * Builds legacy state through the core managers (CID and CIA, active user and session, and one
 * numeric-PIN OTP account), then runs the migrating init and checks where each piece ends up in
 * the v2 stores. A second test stores an account that has no seed and expects the legacy
 * OtpAccount table to remain. migrate first nulls the T4ID static fields and clears Realm's cached
 * stores, so that initWithMigration starts from no cached state. The user names and the seed are
 * chosen so that the migrated token can be checked by generating an OTP.
 */
package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.sdk.v2.constants.T4ConfigKeys;
import com.syvoto.time4eid.sdk.v2.enums.T4MacAlgorithm;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4Otp;
import com.syvoto.time4eid.sdk.v2.models.T4Token;
import com.syvoto.time4eid.sdk.v2.models.T4TokenId;
import com.syvoto.time4eid.sdk.v2.models.T4User;
import com.syvoto.time4eid.sdk.v2.models.TokenTestBase;
import com.syvoto.time4eid.sdk.v2.utils.T4ByteUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4OtpGenerationUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import backend.UserMethods;
import io.realm.Realm;

public class T4IDMigrationTest extends BehindCoreLicence {

    @Test
    public void legacyIdsUserAndTokensMoveToTheV2Stores() throws Exception {
        ManagerFactory.getConfigurationManager().set(new ConfigurationItem(T4ConfigKeys.CID_OLD, "legacy-cid"));
        ManagerFactory.getConfigurationManager().set(new ConfigurationItem(T4ConfigKeys.CIA_OLD, "legacy-cia"));
        ManagerFactory.getDatabaseManager().setActiveUser("alice");
        ManagerFactory.getDatabaseManager().setActiveSessionKey("session-1");
        // Registers the legacy session key on the fake backend under the same user's account.
        backend.sessions.put("session-1", UserMethods.account(backend, "alice", "pw"));
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        m.initAccount(id, 0, "utid-1");
        m.getOtpConfigurationManager(id).setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC);
        m.getOtpConfigurationManager(id).setOtpLength(OtpLengthEnum.OTP_LENGHT_8);
        // 64 hex digits, or 32 bytes, stored under PIN 1234 with numeric protection.
        String seed = "0123456789abcdef".repeat(4);
        OtpSeed s = new OtpSeed();
        s.setSeed(seed);
        m.getSeedManager(id).setSeed(s, "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true);
        m.setAccountInitialized(id);

        migrate();

        // getOrGenerate returns the migrated legacy ids instead of new ones; the user, the session
        // key and the list of users whose tokens moved are carried over too.
        assertEquals("legacy-cid", T4Config.getOrGenerateCID());
        assertEquals("legacy-cia", T4Config.getOrGenerateCIA());
        assertEquals("alice", new T4User().getUsername());
        assertEquals("session-1", T4Config.getSessionKey());
        assertArrayEquals(new String[]{"alice"}, T4ID.getMigratedTokensUsers());
        // The token is found with the legacy account name, provider and unique token id.
        T4Token t = T4Token.find(new T4TokenId("otp1", "prov", "utid-1"));
        assertEquals("alice", t.getUsername());
        // The expected value comes straight from the v2 generator on the raw seed with SHA-256 and
        // 8 digits; a match shows that the seed, the length and PIN 1234 all came across.
        T4Otp expected = T4OtpGenerationUtils.generateOtp(T4ByteUtils.hexToBytes(seed), 0, T4MacAlgorithm.TOKEN_ALGORITHM_SHA_256, 8, false);
        assertEquals(expected.getOtpValue(), ((T4Otp) TokenTestBase.otp(cb -> t.generateOtp("1234", null, cb))).getOtpValue());

        // After a full migration, both the legacy salt preference and the OtpAccount table are
        // gone.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("coreCipherConfig"));
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"OtpAccount"})) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anAccountThatFailsToMigrateKeepsTheLegacyTables() throws Exception {
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp2");
        ManagerFactory.getOtpAccountManager(app).initAccount(id, 0, "utid-2");
        ManagerFactory.getOtpAccountManager(app).setAccountInitialized(id); // its seed was never stored
        // With one account that cannot be moved, the OtpAccount table is expected to remain.
        migrate();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"OtpAccount"})) {
            assertEquals(1, c.getCount());
        }
    }

    private void migrate() throws Exception {
        // Clears the T4ID statics that init fills, and drops Realm's cached stores, so the next
        // init opens everything again.
        for (String f : new String[]{"ctx", "licenseManager", "tokenStore", "mRealmUI", "antifraudManager", "realmConfig", "migratedTokensUsers"})
            ReflectionHelpers.setStaticField(T4ID.class, f, null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Realm.class, "STORES").clear();
        T4ID.initWithMigration("test_license.p7m", null, app, db, true);
    }
}
