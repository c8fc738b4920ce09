/*
 * Checks that fingerprint availability is a value setFingerprintAvailability recomputes from the
 * system feature, the hardware and an enrolled finger, and that getFingerprintAvailability reads
 * it, so a change is seen only after the next set call. A service with REQUIRE_TOUCHID turns a
 * requested NUMERIC protection into BIOMETRIC.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import backend.TokenMethods;

public class T4TokenFingerprintTest extends TokenTestBase {

    @Test
    public void availabilityNeedsHardwareAndAnEnrolledFinger() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // With hardware detected but no finger enrolled, availability stays false.
        T4Token.setFingerprintAvailability();
        assertFalse(T4Token.getFingerprintAvailability());
        fingerprints.setDefaultFingerprints(1);
        T4Token.setFingerprintAvailability();
        assertTrue(T4Token.getFingerprintAvailability());

        TokenMethods.services.put("testNode/TOUCH", new JSONObject().put("attributes", new JSONObject().put("REQUIRE_TOUCHID", 1)));
        // NUMERIC is asked for, but the service's REQUIRE_TOUCHID attribute makes the stored
        // protection BIOMETRIC.
        T4Token t = seeded(new JSONObject().put("service", "TOUCH").put("ctxNode", "testNode"), T4ProtectionType.T4_PROTECTION_NUMERIC, PIN, false);
        assertEquals(T4ProtectionType.T4_PROTECTION_BIOMETRIC, t.getProtection());

        // After the hardware is lost, availability is false once recomputed.
        fingerprints.setIsHardwareDetected(false);
        T4Token.setFingerprintAvailability();
        assertFalse(T4Token.getFingerprintAvailability());
    }
}
