package com.syvoto.time4eid;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.manager.impl.OtpGeneratorManagerImpl;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Base of the tests behind the core licence: after T4ID.init (BehindLicence), core's and the
 * connector's managers, cached PINs and cipher configuration are reset and initModule runs on a
 * fresh database, with the licence state of ShadowLicenseManagerImpl.
 */
@Config(shadows = ShadowLicenseManagerImpl.class, instrumentedPackages = "com.syvoto.time4eid.core")
public abstract class BehindCoreLicence extends BehindLicence {

    /** The PBKDF2 salt of every test, so that ciphered seeds (and a wrong PIN's padding) repeat. */
    public static final String SALT = "000102030405060708090a0b0c0d0e0f";

    /** The secret of RFC 4226 appendix D and RFC 6238 appendix B, "12345678901234567890". */
    public static final String RFC_SEED = "3132333435363738393031323334353637383930";
    /** A seed that fills the 96-byte block: no random filler, so a wrong PIN always fails the padding. */
    public static final String SEED96 = "0123456789abcdef".repeat(12);

    protected SQLiteDatabase db;

    public static OtpSeed seed(String hex) {
        OtpSeed s = new OtpSeed();
        s.setSeed(hex);
        return s;
    }

    /** The Realm of push transactions and secure-PIN certificates, as core opens it. */
    public static Realm oobRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(8L).deleteRealmIfMigrationNeeded().build());
    }

    public static String hotp(String keyHex, long counter, String alg, int digits) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(ByteUtils.hexToBytes(keyHex), "RAW"));
        return truncate(mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array()), digits);
    }

    public static String truncate(byte[] h, int digits) {
        int o = h[h.length - 1] & 0xf;
        long bin = (h[o] & 0x7fL) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
        return String.format("%0" + digits + "d", bin % (long) Math.pow(10, digits));
    }

    @Before
    public void initBehindCoreLicence() {
        for (String f : new String[]{"antiFraudManager", "configurationManager", "databaseManager", "deviceUuidManager", "hardeningManager", "licenseManager", "otpAccountManager"})
            ReflectionHelpers.setStaticField(ManagerFactory.class, f, null);
        com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.authManager = null;
        com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.otpServiceManager = null;
        OtpGeneratorManagerImpl.deleteCachedPins();
        ReflectionHelpers.setStaticField(CryptoUtils.class, "cipherConfig", null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("coreCipherConfig", SALT).commit();
        app.deleteDatabase("t4eid_core.db");
        db = app.openOrCreateDatabase("t4eid_core.db", 0, null);
        ManagerFactory.initModule(app, db);
    }

    @After
    public void closeCoreDatabase() {
        db.close();
    }
}
