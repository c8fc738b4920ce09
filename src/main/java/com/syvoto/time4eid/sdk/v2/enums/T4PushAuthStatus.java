package com.syvoto.time4eid.sdk.v2.enums;

/**
 * Codes: NEW 0, ACCEPTED 1, DENIED 2, CANCELED 3, EXPIRED 4, RETRY 5. The server status uses the
 * same codes; RETRY is only set locally.
 */
public enum T4PushAuthStatus {
    NEW,
    ACCEPTED,
    DENIED,
    CANCELED,
    EXPIRED,
    RETRY,
    UNKNOWN;

    public static T4PushAuthStatus fromResponseStatus(int x) {
        return fromInt(x);
    }

    public static T4PushAuthStatus fromInt(int x) {
        switch(x) {
            case 0:
                return NEW;
            case 1:
                return ACCEPTED;
            case 2:
                return DENIED;
            case 3:
                return CANCELED;
            case 4:
                return EXPIRED;
            case 5:
                return RETRY;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case NEW:
                return 0;
            case ACCEPTED:
                return 1;
            case DENIED:
                return 2;
            case CANCELED:
                return 3;
            case EXPIRED:
                return 4;
            case RETRY:
                return 5;
        }
        return -1;
    }

    /**
     * True while the transaction is pending, i.e. waits for the user's answer.
     */
    public boolean requiresSubmit() {
        return this == NEW || this == RETRY;
    }
}
