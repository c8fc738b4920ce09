package com.syvoto.time4eid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syvoto.time4eid.sdk.v2.T4ID;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import io.realm.Realm;

/**
 * Base of the tests that begin behind the licence check: a fresh SDK state and Realm store, then
 * the real T4ID.init with the licence state of ShadowT4LicenseManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowT4LicenseManager.class, instrumentedPackages = "com.syvoto.time4eid.sdk.v2")
public abstract class BehindLicence {

    public static final Backend backend = startBackend();

    protected Application app;

    private static Backend startBackend() {
        try {
            return new Backend();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void initBehindLicence() {
        for (String f : new String[]{"ctx", "licenseManager", "tokenStore", "providers", "mRealmUI", "antifraudManager", "realmConfig"})
            ReflectionHelpers.setStaticField(T4ID.class, f, null);
        // no legacy database left open by an earlier test (a fresh app has none)
        for (String f : new String[]{"configurationManager", "databaseManager"})
            ReflectionHelpers.setStaticField(com.syvoto.time4eid.core.manager.impl.ManagerFactory.class, f, null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Realm.class, "STORES").clear();
        app = RuntimeEnvironment.getApplication();
        T4ID.init("test_license.p7m", null, app);
    }

    /** Runs the main looper until the box holds a value (async calls answer on the main thread). */
    public static <T> T await(AtomicReference<T> box) {
        long end = System.currentTimeMillis() + 30000;
        while (box.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertNotNull("no answer in time", box.get());
        return box.get();
    }
}
