/*
 * Replaces the constructor of core's licence manager so that it writes the fields of an accepted
 * licence straight into the instance, with both endpoints pointing at the test backend.
 */
package com.syvoto.time4eid;

import android.content.Context;

import com.syvoto.time4eid.core.manager.impl.LicenseManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Test-only: the core licence constructor leaves the state that an accepted licence leaves (no
 * signed licence can be made), with the endpoints at the stand-in backend.
 */
@Implements(LicenseManagerImpl.class)
public class ShadowLicenseManagerImpl {

    @RealObject
    private LicenseManagerImpl real;

    /**
     * Robolectric runs this in place of the real constructor body, so nothing is read or verified;
     * validity starts 86400000 ms, one day, back, so it has already begun.
     */
    @Implementation
    protected void __constructor__(Context context) {
        Security.addProvider(new BouncyCastleProvider());
        set("context", context);
        set("startValidity", System.currentTimeMillis() - 86400000L);
        set("time4userEndpoint", BehindLicence.backend.url("time4user"));
        set("time4eidEndpoint", BehindLicence.backend.url("time4eid"));
        set("ctxNode", "testNode");
        set("customer", "Test Customer");
        set("cidSeed", "test-cid-seed");
        set("apiKey", "test-api-key");
        set("allowImplicitPin", true);
        set("oobEnabled", true);
        set("lastRefresh", System.currentTimeMillis());
    }

    /**
     * Writes a private field of the instance by name through reflection.
     */
    private void set(String field, Object value) {
        ReflectionHelpers.setField(real, field, value);
    }
}
