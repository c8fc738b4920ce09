package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes: NONE 0 (no document authorization), SSO 1 (login described by the sso* fields).
 */
public enum T4PushSignatureDocAuthType {
    NONE,
    SSO,
    UNKNOWN;

    public static T4PushSignatureDocAuthType fromInt(int x) {
        switch(x) {
            case 0:
                return NONE;
            case 1:
                return SSO;
        }
        return UNKNOWN;
    }
}
