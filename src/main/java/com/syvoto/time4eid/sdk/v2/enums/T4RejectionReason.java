package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Code 0 is NONE; other selectRejected codes read as UNKNOWN.
 */
public enum T4RejectionReason {
    NONE,
    UNKNOWN;

    public static T4RejectionReason fromInt(int x) {
        return x == 0 ? NONE : UNKNOWN;
    }

    public int toInt() {
        return this == NONE ? 0 : -1;
    }
}
