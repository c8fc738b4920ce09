/*
 * Maps token providers to integer codes, 0 for T4_PROVIDER_TIME4MIND and 1 for T4_PROVIDER_GOOGLE;
 * other codes decode to UNKNOWN, which encodes as -1 and so decodes back to UNKNOWN.
 */
package com.syvoto.time4eid.sdk.v2.enums;

public enum T4TokenProviderType {
    T4_PROVIDER_TIME4MIND,
    T4_PROVIDER_GOOGLE,
    UNKNOWN;

    public static T4TokenProviderType fromInt(int x) {
        switch(x) {
            case 0:
                return T4_PROVIDER_TIME4MIND;
            case 1:
                return T4_PROVIDER_GOOGLE;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case T4_PROVIDER_TIME4MIND:
                return 0;
            case T4_PROVIDER_GOOGLE:
                return 1;
        }
        return -1;
    }
}
