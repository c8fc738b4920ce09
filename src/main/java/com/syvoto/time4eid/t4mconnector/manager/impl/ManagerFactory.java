/*
 * Lazily builds and caches one AuthenticatorManager and one OtpServiceManager in static fields,
 * each from the context plus an endpoint read from the core license manager. Each getter builds
 * its manager only while its field is null, so the context from the first call is the one kept.
 * Both init overloads just force both managers to exist.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import android.content.Context;

import com.syvoto.time4eid.core.manager.LicenseManager;
import com.syvoto.time4eid.t4mconnector.manager.AuthenticatorManager;
import com.syvoto.time4eid.t4mconnector.manager.OtpServiceManager;

public class ManagerFactory {

    public static AuthenticatorManager authManager;
    public static OtpServiceManager otpServiceManager;

    /**
     * Returns the cached instance when there is one, so a later call with a different context gets
     * the manager built from the first context. The fields are public, so setting one back to null
     * makes the next call build it again.
     */
    public static AuthenticatorManager getAuthenticatorManager(Context context) {
        if (authManager == null) {
            // The authenticator manager is pointed at the license manager's Time4user endpoint.
            authManager = new AuthenticatorManagerImpl(context, com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context).getTime4userEndpoint());
        }
        return authManager;
    }

    public static OtpServiceManager getOtpServiceManager(Context context) {
        if (otpServiceManager == null) {
            // The OTP manager uses the Time4eid endpoint, not the Time4user one used above.
            otpServiceManager = new OtpServiceManagerImpl(context, com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context).getTime4eidEndpoint());
        }
        return otpServiceManager;
    }

    @Deprecated
    public static void init(Context context, LicenseManager licenseManager) {
        authManager = getAuthenticatorManager(context);
        otpServiceManager = getOtpServiceManager(context);
    }

    public static void init(Context context) {
        authManager = getAuthenticatorManager(context);
        otpServiceManager = getOtpServiceManager(context);
    }
}
