package com.syvoto.time4eid.sdk.v2.enums;

public enum T4CredentialProtection {
    PIN,
    IMPLICIT,
    UNKNOWN;

    /**
     * REST JSON convert from protection flags to enum
     *
     * 4 (bitwise) => IMPLICIT otp creation
     * otherwise => PIN
     * @param proto protection flags
     * @return the matching protection
     */
    public static T4CredentialProtection fromJSON(int proto) {
        // Only bit 0x04 is tested; all other bits are ignored. For example, 5 gives IMPLICIT and 3
        // gives PIN. This method never returns UNKNOWN.
        if((proto & 0x04) > 0) {
            return IMPLICIT;
        } else {
            return PIN;
        }
    }

    /**
     * This uses a different coding from fromJSON: 0 and 1 only. The -1 from toInt maps back to
     * UNKNOWN.
     */
    public static T4CredentialProtection fromInt(int x) {
        switch(x) {
            case 0:
                return PIN;
            case 1:
                return IMPLICIT;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case PIN:
                return 0;
            case IMPLICIT:
                return 1;
        }
        return -1;
    }

    @Override
    public String toString() {
        switch(this) {
            case PIN:
                return "PIN";
            case IMPLICIT:
                return "IMPLICIT";
            default:
                return "Unsupported protection";
        }
    }
}
