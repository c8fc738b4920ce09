/*
 * Builds core's real licence manager, which has no constructor shadow here, and checks that it
 * refuses, and that account calls depending on it refuse too.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.models.OtpAccountId;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The real core licence: no signed licence and no licence certificates here, so it refuses. */
public class LicenseManagerImplTest extends BehindLicence {

    @Test
    public void theCoreLicenceRefusesAndSoDoTheAccountsBehindIt() {
        for (String f : new String[]{"configurationManager", "databaseManager", "licenseManager", "otpAccountManager"})
            ReflectionHelpers.setStaticField(ManagerFactory.class, f, null);
        assertThrows(InvalidLicenseException.class, () -> ManagerFactory.getLicenseManager(app));
        // The second request throws as well, so the refusal holds on every call, not only the
        // first.
        assertThrows(InvalidLicenseException.class, () -> ManagerFactory.getLicenseManager(app));
        // An in-memory database: module init succeeds without a licence, and only the account
        // manager needs one.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        ManagerFactory.initModule(app, db);
        assertThrows(InvalidLicenseException.class, () -> ManagerFactory.getOtpAccountManager(app).exists(new OtpAccountId("alice", "prov", "otp1")));
        db.close();
    }
}
