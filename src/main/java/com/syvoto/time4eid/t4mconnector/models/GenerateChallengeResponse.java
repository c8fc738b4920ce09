/*
 * Holds the challenge string from a challenge-generation reply next to the error code and message
 * kept by T4MResponse; the error constructors leave challenge null until setChallenge sets it.
 */
package com.syvoto.time4eid.t4mconnector.models;

public class GenerateChallengeResponse extends T4MResponse {

    private String challenge;

    public GenerateChallengeResponse() {
        super();
    }

    public GenerateChallengeResponse(Integer errorCode) {
        super(errorCode);
    }

    public GenerateChallengeResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
}
