/*
 * Converts push OTP delivery channels to integer codes that start at 1 (SMS 1, Email 2); 0 and any
 * other code decode to UNKNOWN, which encodes as -1.
 */
package com.syvoto.time4eid.sdk.v2.enums;

public enum T4PushOtpChannel {
    SMS,
    Email,
    UNKNOWN;

    public static T4PushOtpChannel fromInt(int x) {
        switch(x) {
            case 1:
                return SMS;
            case 2:
                return Email;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case SMS:
                return 1;
            case Email:
                return 2;
        }
        return -1;
    }
}
