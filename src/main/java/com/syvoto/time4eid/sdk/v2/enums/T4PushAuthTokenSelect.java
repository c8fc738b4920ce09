/*
 * Converts the token-select code both ways; 0 and 1 round-trip, and any other code becomes
 * UNKNOWN.
 */
package com.syvoto.time4eid.sdk.v2.enums;

/**
 * ALWAYS is 0, the legacy default; ANY_TOKEN is 1.
 */
public enum T4PushAuthTokenSelect {
    ALWAYS,
    ANY_TOKEN,
    UNKNOWN;

    public static T4PushAuthTokenSelect fromInt(int x) {
        switch(x) {
            case 0:
                return ALWAYS;
            case 1:
                return ANY_TOKEN;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case ALWAYS:
                return 0;
            case ANY_TOKEN:
                return 1;
        }
        // UNKNOWN writes -1, so an unknown code does not survive a round trip: 7 reads as UNKNOWN
        // and writes back as -1.
        return -1;
    }
}
