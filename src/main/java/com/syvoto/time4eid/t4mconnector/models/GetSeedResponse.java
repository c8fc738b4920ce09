/*
 * Holds the ciphered seed from a seed request, or error code and message when there is no seed.
 */
package com.syvoto.time4eid.t4mconnector.models;

public class GetSeedResponse extends T4MResponse {

    private String cipheredSeed;

    public GetSeedResponse(String cipheredSeed) {
        // Success is marked with error code 0 and an empty message.
        super(0, "");
        this.cipheredSeed = cipheredSeed;
    }

    public GetSeedResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public String getCipheredSeed() {
        return cipheredSeed;
    }
}
