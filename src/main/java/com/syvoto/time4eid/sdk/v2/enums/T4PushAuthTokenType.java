package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Code 0 is APP, the legacy default.
 */
public enum T4PushAuthTokenType {
    APP,
    UNKNOWN;

    public static T4PushAuthTokenType fromInt(int x) {
        return x == 0 ? APP : UNKNOWN;
    }

    public int toInt() {
        return this == APP ? 0 : -1;
    }
}
