/*
 * Response holding one ciphered seed string. It is built either as an error with a code and
 * message, or directly from the seed; no decoding happens here.
 */
package com.syvoto.time4eid.t4mconnector.models;

public class SeedHandshake extends T4MResponse{

    private String cipheredSeed;

    public SeedHandshake() {
    }

    public SeedHandshake(int errcode, String errmsg) {
        super(errcode, errmsg);
    }

    public String getCipheredSeed() {
        return cipheredSeed;
    }

    /**
     * Leaves the inherited error code null, so hasError reports false for a response built this
     * way.
     */
    public SeedHandshake (String cipheredSeed) {
        this.cipheredSeed = cipheredSeed;
    }

    public void setCipheredSeed(String cipheredSeed) {
        this.cipheredSeed = cipheredSeed;
    }
}
