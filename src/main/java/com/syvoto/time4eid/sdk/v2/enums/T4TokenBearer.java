package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes of the server field srvTokenBearer / SRV_TOKEN_BEARER, also used by the legacy core.
 */
public enum T4TokenBearer {
    NONE,
    EMAIL,
    APP;

    /**
     * Returns null for an unknown code.
     */
    public static T4TokenBearer fromInt(int x) {
        switch(x) {
            case 0:
                return NONE;
            case 1:
                return EMAIL;
            case 2:
                return APP;
        }
        return null;
    }

    public int toInt() {
        switch(this) {
            case EMAIL:
                return 1;
            case APP:
                return 2;
        }
        return 0;
    }
}
