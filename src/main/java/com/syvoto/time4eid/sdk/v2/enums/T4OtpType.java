/*
 * Maps OTP kinds to stored integer codes and back: 0 is event-based and 1 is time-based.
 */
package com.syvoto.time4eid.sdk.v2.enums;

public enum T4OtpType {
    OTP_EVENT_BASED,
    OTP_TIME_BASED,
    UNKNOWN;

    public static T4OtpType fromInt(int x) {
        switch(x) {
            case 0:
                return OTP_EVENT_BASED;
            case 1:
                return OTP_TIME_BASED;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case OTP_EVENT_BASED:
                return 0;
            case OTP_TIME_BASED:
                return 1;
        }
        // Only UNKNOWN reaches this line, and fromInt(-1) gives UNKNOWN again, so encoding and
        // decoding round-trip.
        return -1;
    }
}
