/*
 * Converts the push authentication type code both ways; fromInt and toInt are inverses for codes 0
 * to 4.
 */
package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes 0-3 are the legacy authType codes; NO_AUTH is 4.
 */
public enum T4PushAuthType {
    BASIC,
    CONTENT_OCRA,
    RESULT_OCRA,
    COMPLETE_OCRA,
    NO_AUTH,
    UNKNOWN;

    public static T4PushAuthType fromInt(int x) {
        switch(x) {
            case 0:
                return BASIC;
            case 1:
                return CONTENT_OCRA;
            case 2:
                return RESULT_OCRA;
            case 3:
                return COMPLETE_OCRA;
            case 4:
                return NO_AUTH;
        }
        // Any other code, negative ones included, reads as UNKNOWN.
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case BASIC:
                return 0;
            case CONTENT_OCRA:
                return 1;
            case RESULT_OCRA:
                return 2;
            case COMPLETE_OCRA:
                return 3;
            case NO_AUTH:
                return 4;
        }
        // Only UNKNOWN reaches here and gets -1, which fromInt maps back to UNKNOWN.
        return -1;
    }
}
