/*
 * Reads the signature enforcement code into a constant; there is no conversion back to a code.
 */
package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes: SIGNATURE_NOT_SELECTED 0, SIGNATURE_SELECTED 1, SIGNATURE_MANDATORY 2.
 */
public enum T4PushSignatureEnforcementType {
    SIGNATURE_NOT_SELECTED,
    SIGNATURE_SELECTED,
    SIGNATURE_MANDATORY,
    UNKNOWN;

    public static T4PushSignatureEnforcementType fromInt(int x) {
        switch(x) {
            case 0:
                return SIGNATURE_NOT_SELECTED;
            case 1:
                return SIGNATURE_SELECTED;
            case 2:
                return SIGNATURE_MANDATORY;
        }
        // Codes outside 0-2, such as 3 or -1, give UNKNOWN rather than null.
        return UNKNOWN;
    }
}
