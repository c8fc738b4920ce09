package com.syvoto.time4eid;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.T4LicenseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-only: instead of reading a signed licence (none can be made), the constructor leaves the
 * state that an accepted licence leaves, with the endpoints at the stand-in backend.
 */
@Implements(T4LicenseManager.class)
public class ShadowT4LicenseManager {

    /** Set by a test before init to get a shared-tokens licence. */
    public static boolean sharedTokens;

    @RealObject
    private T4LicenseManager real;

    @Implementation
    protected void __constructor__(String licenseFile) {
        Security.addProvider(new BouncyCastleProvider());
        Map<String, String> privacy = new HashMap<>();
        privacy.put("IT", "https://privacy.test/it");
        privacy.put("EN", "https://privacy.test/en");
        set("context", T4ID.getApplicationContext());
        set("licenseFile", licenseFile);
        set("time4userEndpoint", BehindLicence.backend.url("time4user"));
        set("time4eidEndpoint", BehindLicence.backend.url("time4eid"));
        set("vraoEndpoint", BehindLicence.backend.url("vrao"));
        set("ctxNode", "testNode");
        set("customer", "Test Customer");
        set("apiSchema", "Token");
        set("apiKey", "test-api-key");
        set("appName", "TIME4ID");
        set("allowImplicitPin", true);
        set("oobEnabled", true);
        set("sharedTokens", sharedTokens);
        set("supportUntrustedSSLRoot", true);
        set("alternateLoginNodes", new HashMap<String, String>());
        set("privacyAgreements", privacy);
        set("lastRefresh", System.currentTimeMillis());
    }

    private void set(String field, Object value) {
        ReflectionHelpers.setField(real, field, value);
    }
}
