/*
 * Pairs each token setup delivery mode with the integer code it carries, 0 for SMS and 1 for the
 * app, and finds a mode from its code.
 */
package com.syvoto.time4eid.t4mconnector.enums;

public enum InitTokenOtpModeEnum {
    SMS_MODE(0),
    APP_MODE(1);

    private final int value;

    InitTokenOtpModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static InitTokenOtpModeEnum fromInt(int value) {
        for (InitTokenOtpModeEnum mode : values()) {
            if (mode.value == value)
                return mode;
        }
        return null;
    }
}
