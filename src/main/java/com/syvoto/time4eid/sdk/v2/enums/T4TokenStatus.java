/*
 * Translates token states between integer codes and readable text. fromInt and toInt are a matched
 * pair over codes that have gaps: 0 to 4 for ordinary states, 10 and 11 for activation and
 * migration, and -1 and -2 for not initialized and not found. Unrecognized codes such as 5 or 9
 * decode to UNKNOWN, and UNKNOWN encodes as -99.
 */
package com.syvoto.time4eid.sdk.v2.enums;

public enum T4TokenStatus {
    TOKEN_NOT_FOUND,
    TOKEN_NOT_INITIALIZED,
    TOKEN_DISABLED,
    TOKEN_ACTIVE,
    TOKEN_LOCKED,
    TOKEN_TO_BE_RESYNCHED,
    TOKEN_NEXT_OTP_REQUIRED,
    TOKEN_ACTIVATION_REQUIRED,
    TOKEN_MIGRATED,
    UNKNOWN;

    public static T4TokenStatus fromInt(int x) {
        switch(x) {
            // The cases aren't in numeric order, and 0 means TOKEN_DISABLED, so a default-zero int
            // decodes to a real state, not to UNKNOWN.
            case 1:
                return TOKEN_ACTIVE;

            case 0:
                return TOKEN_DISABLED;

            case 2:
                return TOKEN_LOCKED;

            case 3:
                return TOKEN_TO_BE_RESYNCHED;

            case 4:
                return TOKEN_NEXT_OTP_REQUIRED;

            case 10:
                return TOKEN_ACTIVATION_REQUIRED;

            case 11:
                return TOKEN_MIGRATED;

            case -1:
                return TOKEN_NOT_INITIALIZED;

            case -2:
                return TOKEN_NOT_FOUND;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch (this) {
            case TOKEN_ACTIVE:
                return 1;

            case TOKEN_DISABLED:
                return 0;

            case TOKEN_LOCKED:
                return 2;

            case TOKEN_TO_BE_RESYNCHED:
                return 3;

            case TOKEN_NEXT_OTP_REQUIRED:
                return 4;

            case TOKEN_ACTIVATION_REQUIRED:
                return 10;

            case TOKEN_MIGRATED:
                return 11;

            case TOKEN_NOT_INITIALIZED:
                return -1;

            case TOKEN_NOT_FOUND:
                return -2;
        }
        // Only UNKNOWN reaches this line, and fromInt has no case for -99, so it decodes back to
        // UNKNOWN.
        return -99;
    }

    @Override
    public String toString() {
        // UNKNOWN falls to the default text. A new constant needs a case here, in fromInt and in
        // toInt, or it shows as "Unsupported token status" and encodes as -99.
        switch (this) {
            case TOKEN_NOT_FOUND:
                return "Token not found";

            case TOKEN_DISABLED:
                return "Token Disabled";

            case TOKEN_ACTIVE:
                return "Token Active";

            case TOKEN_LOCKED:
                return "Token Locked";

            case TOKEN_TO_BE_RESYNCHED:
                return "Token needs to be resynched";

            case TOKEN_NEXT_OTP_REQUIRED:
                return "Token resynchronization requires two OTP's";

            case TOKEN_ACTIVATION_REQUIRED:
                return "Token needs to be activated";

            case TOKEN_MIGRATED:
                return "Token has been migrated to another device";

            case TOKEN_NOT_INITIALIZED:
                return "Token not initialized";

            default:
                return "Unsupported token status";
        }
    }
}
