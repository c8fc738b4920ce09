package com.syvoto.time4eid.t4mconnector.enums;

public enum T4MOtpTypeEnum {
    OTP_EVENT_BASED,
    OTP_TIME_BASED;

    /**
     * Same codes as core OtpTypeEnum (0 event, 1 time); any other value gives null.
     */
    public static T4MOtpTypeEnum fromInteger(int value) {
        switch (value) {
            case 0:
                return OTP_EVENT_BASED;
            case 1:
                return OTP_TIME_BASED;
        }
        return null;
    }
}
