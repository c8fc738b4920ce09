/*
 * Maps protection types to codes in steps of 0x08 (0, 8, 16, 24, 32) and back, and tells which
 * types derive the seed key from a PIN.
 */
package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes are those of core OtpPinProtection.
 */
public enum T4ProtectionType {
    T4_PROTECTION_NONE,
    T4_PROTECTION_NUMERIC,
    T4_PROTECTION_ALPHANUMERIC,
    T4_PROTECTION_USERSELECT,
    T4_PROTECTION_BIOMETRIC;

    /**
     * Returns null for an unknown code.
     */
    public static T4ProtectionType fromInt(int x) {
        // The switch matches exact values only, so a code with any other bits set, such as 0x09,
        // returns null.
        switch(x) {
            case 0:
                return T4_PROTECTION_NONE;
            case 0x08:
                return T4_PROTECTION_NUMERIC;
            case 0x10:
                return T4_PROTECTION_ALPHANUMERIC;
            case 0x18:
                return T4_PROTECTION_USERSELECT;
            case 0x20:
                return T4_PROTECTION_BIOMETRIC;
        }
        return null;
    }

    public int toInt() {
        switch(this) {
            case T4_PROTECTION_NUMERIC:
                return 0x08;
            case T4_PROTECTION_ALPHANUMERIC:
                return 0x10;
            case T4_PROTECTION_USERSELECT:
                return 0x18;
            case T4_PROTECTION_BIOMETRIC:
                return 0x20;
        }
        // NONE falls through to 0, which fromInt maps back to NONE.
        return 0;
    }

    /**
     * True for the types whose seed key is derived from a PIN.
     */
    public boolean isPinProtection() {
        // NUMERIC, ALPHANUMERIC and USERSELECT give true; NONE and BIOMETRIC give false.
        return this != T4_PROTECTION_NONE && this != T4_PROTECTION_BIOMETRIC;
    }
}
