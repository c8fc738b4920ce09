/*
 * Tests service download. The test backend's TokenMethods.services map, keyed as node/code,
 * supplies each descriptor. downloadService reads it and, when it is accepted, stores it so that
 * getService returns the parsed label, colour, minimum protection, PIN length, biometric rule and
 * icon. Descriptors the model refuses are not stored.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.code;
import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.obj;
import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;

import backend.TokenMethods;

public class T4ServiceTest extends BehindLicence {

    @Test
    public void downloadServiceStoresTheDescriptorAndItsRules() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a small valid PNG so the descriptor's icon decodes into a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        TokenMethods.services.put("testNode/PAY", new JSONObject().put("description", "Payments").put("serviceLabel", "Pay")
                .put("bgColor", "#a0b1c2").put("icon", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
                .put("attributes", new JSONObject().put("TOKEN_PROTECTION", 0x20).put("MIN_PIN_LEN", 6).put("REQUIRE_TOUCHID", 1)));
        ok(obj(cb -> T4Service.downloadService("PAY", "testNode", cb))[0]);
        T4Service s = T4Service.getService("PAY", "testNode");
        assertEquals("Payments", s.getServiceDescription());
        assertEquals("Pay", s.getServiceLabel());
        // The lower-case colour comes back upper-cased: #a0b1c2 becomes #A0B1C2.
        assertEquals("#A0B1C2", s.getColor());
        // TOKEN_PROTECTION 0x20 yields BIOMETRIC, and MIN_PIN_LEN 6 and REQUIRE_TOUCHID 1 carry
        // through as a PIN length of 6 and a required touch ID.
        assertEquals(T4ProtectionType.T4_PROTECTION_BIOMETRIC, s.getMinProtection());
        assertEquals(6, s.getMinPinLength());
        assertTrue(s.isRequireTouchId());
        assertNotNull(s.getIcon().getBitmap());

        // the info holds no icon: the large one comes raw from the icon call
        png.reset();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        TokenMethods.services.put("testNode/LARGE", new JSONObject().put("iconL", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        assertEquals(8, ((T4Service) obj(cb -> T4Service.downloadService("LARGE", "testNode", cb))[1]).getIcon().getBitmap().getWidth());
    }

    @Test
    public void unknownAndUserSelectServicesAreNotStored() throws Exception {
        // An unknown service code fails with 17664.
        assertEquals(17664, code(obj(cb -> T4Service.downloadService("NOPE", "testNode", cb))[0]));
        // TOKEN_PROTECTION 0x18 is refused with -103 and nothing is stored.
        TokenMethods.services.put("testNode/ANY", new JSONObject().put("attributes", new JSONObject().put("TOKEN_PROTECTION", 0x18)));
        assertEquals(-103, code(obj(cb -> T4Service.downloadService("ANY", "testNode", cb))[0]));
        assertNull(T4Service.getService("ANY", "testNode"));
        // A descriptor with no attributes gets protection NONE and a minimum PIN length of 4, and
        // keeps its domain.
        TokenMethods.services.put("testNode/PLAIN", new JSONObject().put("domain", "plain.test"));
        Object[] r = obj(cb -> T4Service.downloadService("PLAIN", "testNode", cb));
        assertEquals(T4ProtectionType.T4_PROTECTION_NONE, ((T4Service) r[1]).getMinProtection());
        assertEquals("plain.test", T4Service.getService("PLAIN", "testNode").getDomain());
        assertEquals(4, T4Service.getService("PLAIN", "testNode").getMinPinLength());
        // An empty service code finds nothing.
        assertNull(T4Service.getService("", "testNode"));
    }
}
