package com.syvoto.time4eid.sdk.v2.enums;

/**
 * The int codes are those of core TokenAlgorithm, bits 6-8 of the legacy OtpConfiguration flags:
 * SHA1 = 0, SHA256 = 1, SHA512 = 2.
 */
public enum T4MacAlgorithm {
    TOKEN_ALGORITHM_SHA_1,
    TOKEN_ALGORITHM_SHA_256,
    TOKEN_ALGORITHM_SHA_512,
    UNKNOWN;

    /**
     * Matches by substring, so the QR name "SHA256" and the JCA name "HmacSHA256" both give
     * TOKEN_ALGORITHM_SHA_256. Other text gives UNKNOWN.
     */
    public static T4MacAlgorithm fromString(String alg) {
        if(alg.contains("SHA256")) {
            return TOKEN_ALGORITHM_SHA_256;
        } else if(alg.contains("SHA512")) {
            return TOKEN_ALGORITHM_SHA_512;
        } else if(alg.contains("SHA1")) {
            return TOKEN_ALGORITHM_SHA_1;
        }
        return UNKNOWN;
    }

    public static T4MacAlgorithm fromInt(int x) {
        switch(x) {
            case 0:
                return TOKEN_ALGORITHM_SHA_1;
            case 1:
                return TOKEN_ALGORITHM_SHA_256;
            case 2:
                return TOKEN_ALGORITHM_SHA_512;
        }
        return UNKNOWN;
    }

    public int toInt() {
        switch(this) {
            case TOKEN_ALGORITHM_SHA_1:
                return 0;
            case TOKEN_ALGORITHM_SHA_256:
                return 1;
            case TOKEN_ALGORITHM_SHA_512:
                return 2;
        }
        return -1;
    }

    /**
     * The bare digest name: "Hmac" + toString() is the JCA Mac name.
     */
    @Override
    public String toString() {
        switch(this) {
            case TOKEN_ALGORITHM_SHA_1:
                return "SHA1";
            case TOKEN_ALGORITHM_SHA_256:
                return "SHA256";
            case TOKEN_ALGORITHM_SHA_512:
                return "SHA512";
            default:
                return "Unsupported";
        }
    }
}
