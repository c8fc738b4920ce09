package com.syvoto.time4eid.sdk.v2.enums;

public enum T4PushSignatureHashType {

    SHA256,
    SHA128,
    SHA512,
    UNKNOWN;

    /**
     * The match is a case-sensitive substring test, so "RSA-SHA256" gives SHA256 but "sha256"
     * gives UNKNOWN, "SHA1" maps to SHA128, and a null argument throws NullPointerException.
     */
    public static T4PushSignatureHashType fromString(String hash) {
        if(hash.contains("SHA256")) {
            return SHA256;
        } else if(hash.contains("SHA1")) {
            return SHA128;
        } else if(hash.contains("SHA512")){
            return SHA512;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // The output feeds back through fromString to the same constant, and "Unsupported" decodes
        // to UNKNOWN.
        switch(this) {
            case SHA256:
                return "SHA256";
            case SHA128:
                return "SHA1";
            case SHA512:
                return "SHA512";
            default:
                return "Unsupported";
        }
    }
}
