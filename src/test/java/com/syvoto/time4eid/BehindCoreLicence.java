package com.syvoto.time4eid;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.manager.impl.OtpGeneratorManagerImpl;
import com.syvoto.time4eid.core.utils.CryptoUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests behind the core licence: after T4ID.init (BehindLicence), core's and the
 * connector's managers, cached PINs and cipher configuration are reset and initModule runs on a
 * fresh database, with the licence state of ShadowLicenseManagerImpl.
 */
@Config(shadows = ShadowLicenseManagerImpl.class, instrumentedPackages = "com.syvoto.time4eid.core")
public abstract class BehindCoreLicence extends BehindLicence {

    /** The PBKDF2 salt of every test, so that ciphered seeds (and a wrong PIN's padding) repeat. */
    public static final String SALT = "000102030405060708090a0b0c0d0e0f";

    protected SQLiteDatabase db;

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
