package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Code 1 is SSO (login described by the sso* fields); other docAuthType codes read as UNKNOWN.
 */
public enum T4PushSignatureDocAuthType {
    SSO,
    UNKNOWN;

    public static T4PushSignatureDocAuthType fromInt(int x) {
        return x == 1 ? SSO : UNKNOWN;
    }
}
