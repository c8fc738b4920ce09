package com.syvoto.time4eid.t4mconnector.enums;

public enum T4MAuthModeEnum {
    PASSWORD;

    /**
     * Only 0 (PASSWORD) is known; any other mode gives null, which T4MLoginInfo reads as a mode
     * that needs an OTP.
     */
    public static T4MAuthModeEnum fromInteger(int value) {
        return value == 0 ? PASSWORD : null;
    }
}
