package com.syvoto.time4eid.sdk.v2.enums;

/**
 * None (0) means no failure; any other server trxErrorCode reads as UNKNOWN.
 */
public enum T4PAFailureCode {
    None,
    UNKNOWN;

    public static T4PAFailureCode fromInt(int x) {
        return x == 0 ? None : UNKNOWN;
    }

    public int toInt() {
        return this == None ? 0 : -1;
    }
}
