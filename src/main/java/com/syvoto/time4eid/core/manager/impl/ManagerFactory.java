/*
 * Holds one lazily created, process-wide instance of each SDK manager in static fields and hands
 * it out on request. Each instance is built on the first call, so a Context passed on later calls
 * is ignored. The database manager is the exception: getDatabaseManager never creates it, and it
 * stays null until initModule or initModuleAndForceDbRecreation runs. Both of those methods also
 * call CryptoUtils.getCipherConfig once the database is set up.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.core.manager.AntiFraudManager;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.DeviceUuidManager;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.manager.LicenseManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.utils.CryptoUtils;

/**
 * Manager factory implementation class.
 */
public class ManagerFactory {


    /**
     * Cached singletons; each stays null until its getter or init method first creates it.
     */
    private static AntiFraudManager antiFraudManager = null;
    private static ConfigurationManager configurationManager = null;
    private static DatabaseManager databaseManager = null;
    private static DeviceUuidManager deviceUuidManager = null;
    private static HardeningManager hardeningManager = null;
    private static LicenseManager licenseManager = null;
    private static OtpAccountManager otpAccountManager = null;


    /**
     * Create AntiFraudManager instance and return it.
     *
     * @return AntiFraudManager instance
     */
    public static AntiFraudManager getAntiFraudManager(Context context) {
        // If the constructor throws, the field stays null and the next call tries again.
        if (antiFraudManager == null) {
            antiFraudManager = new AntiFraudManagerImpl(context);
        }
        return antiFraudManager;
    }

    /**
     * Create ConfigurationManager instance and return it.
     *
     * @return ConfigurationManager instance
     */
    public static ConfigurationManager getConfigurationManager() {
        if (configurationManager == null) {
            configurationManager = new ConfigurationManagerImpl();
        }
        return configurationManager;
    }

    /**
     * Return the DatabaseManager instance, null until the module is initialized.
     *
     * @return DatabaseManager instance
     */
    public static DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Create DeviceUuidManager instance and return it.
     *
     * @return DeviceUuidManager instance
     */
    public static DeviceUuidManager getDeviceUuidManager() {
        if (deviceUuidManager == null) {
            deviceUuidManager = new DeviceUuidManagerImpl();
        }
        return deviceUuidManager;
    }

    /**
     * Create HardeningManager instance and return it.
     *
     * @return HardeningManager instance
     */
    public static HardeningManager getHardeningManager() {
        if (hardeningManager == null) {
            hardeningManager = new HardeningManagerImpl();
        }
        return hardeningManager;
    }

    /**
     * Create LicenseManager instance and return it.
     *
     * @return LicenseManager instance
     */
    public static LicenseManager getLicenseManager(Context context) {
        // LicenseManagerImpl reads and verifies the license in its constructor, so an invalid
        // license throws here and nothing is cached; later calls try again.
        if (licenseManager == null) {
            licenseManager = new LicenseManagerImpl(context);
        }

        return licenseManager;
    }

    /**
     * Create OtpAccountManager instance and return it.
     *
     * @return OtpAccountManager instance
     */
    public static OtpAccountManager getOtpAccountManager(Context context) {
        if (otpAccountManager == null) {
            otpAccountManager = new OtpAccountManagerImpl(context);
        }
        return otpAccountManager;
    }

    /**
     * Reuses an existing DatabaseManager but calls init on every invocation, with the given
     * database and reset flag.
     */
    private static void initDatabaseManager(Context context, SQLiteDatabase db, boolean reset) {
        if (databaseManager == null) {
            databaseManager = new DatabaseManagerImpl();
        }
        databaseManager.init(context, db, reset);
    }

    /**
     * Sets up the database before the cipher configuration call; it differs from
     * initModuleAndForceDbRecreation only in passing reset as false.
     */
    public static void initModule(Context context, SQLiteDatabase db) {
        initDatabaseManager(context, db,false);
        CryptoUtils.getCipherConfig(context);
    }

    /**
     * Passes reset as true to DatabaseManager.init; otherwise it does the same as initModule.
     */
    public static void initModuleAndForceDbRecreation(Context context, SQLiteDatabase db) {
        initDatabaseManager(context, db,true);
        CryptoUtils.getCipherConfig(context);
    }
}
