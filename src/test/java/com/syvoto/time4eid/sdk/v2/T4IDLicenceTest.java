package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Without the test licence state the real check runs, and no licence can be verified here. */
@RunWith(RobolectricTestRunner.class)
public class T4IDLicenceTest {

    @Test
    public void initRefusesWithoutAValidLicence() {
        try {
            T4ID.init("vrao_license.p7m", null, RuntimeEnvironment.getApplication());
            fail("the licence check passed");
        } catch (T4InvalidLicenseException expected) {
            assertFalse(T4ID.isInitialized());
        }
    }
}
