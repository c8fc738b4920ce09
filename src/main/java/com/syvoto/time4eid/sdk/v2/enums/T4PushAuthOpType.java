package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Code 0 is INTERNAL, also the value of rows that predate the column.
 */
public enum T4PushAuthOpType {
    INTERNAL,
    UNKNOWN;

    public static T4PushAuthOpType fromInt(int x) {
        return x == 0 ? INTERNAL : UNKNOWN;
    }

    public int toInt() {
        return this == INTERNAL ? 0 : -1;
    }
}
