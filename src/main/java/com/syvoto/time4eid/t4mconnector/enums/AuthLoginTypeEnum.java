package com.syvoto.time4eid.t4mconnector.enums;

public enum AuthLoginTypeEnum {
    PASSWORD;

    /**
     * Same codes as T4MAuthModeEnum: only 0 (PASSWORD) is known, any other value gives null.
     */
    public static AuthLoginTypeEnum fromInt(int value) {
        return value == 0 ? PASSWORD : null;
    }
}
