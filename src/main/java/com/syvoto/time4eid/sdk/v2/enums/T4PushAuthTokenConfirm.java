/*
 * Converts the token-confirm code both ways; any non-zero code reads as UNKNOWN, which writes back
 * as -1.
 */
package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Code 0 is ALWAYS, the legacy default.
 */
public enum T4PushAuthTokenConfirm {
    ALWAYS,
    UNKNOWN;

    public static T4PushAuthTokenConfirm fromInt(int x) {
        return x == 0 ? ALWAYS : UNKNOWN;
    }

    public int toInt() {
        return this == ALWAYS ? 0 : -1;
    }
}
