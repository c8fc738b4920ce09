/*
 * Realm model that keeps one user's enrollment state: a step counter, an auth mode, session and
 * transaction ids, a QR URI, verification codes, approval flags and token details. Rows are keyed
 * by username, so each user has at most one stored record. Boxed and primitive types are mixed,
 * and several getters and setters convert between them, so some fields must be set before they are
 * read.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class REnrollInfo extends RealmObject {
    /**
     * Boxed and nullable in Realm, but getStep returns int, so reading it before any setStep call
     * throws NullPointerException on unboxing.
     */
    private Integer step;
    /**
     * Primitive, so it starts at 0 and can never be null; setAuthMode unboxes its Integer
     * argument, so passing null throws NullPointerException.
     */
    private int authMode;
    private String session;
    private String transactionId;
    private String qrCodeUri;
    private String verificationCode;
    private String secureCode;
    /**
     * These three Boolean fields start null, and their is-getters unbox to boolean, so each must
     * be set through its setter before it is read.
     */
    private Boolean credentialApproved;
    private Boolean tokenApproved;
    private Boolean tokenAlreadyInitialized;
    private String operation;
    private String registrationId;
    /**
     * Primary key: there is one row per username, and inserting a second new object with the same
     * username fails unless it is written as an update.
     */
    @PrimaryKey
    private String username;
    private String uniqueTokenId;
    private String tokenService;

    public Integer getAuthMode() {
        return authMode;
    }

    public void setAuthMode(Integer authMode) {
        this.authMode = authMode;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getQrCodeUri() {
        return qrCodeUri;
    }

    public void setQrCodeUri(String qrCodeUri) {
        this.qrCodeUri = qrCodeUri;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getUniqueTokenId() {
        return uniqueTokenId;
    }

    public void setUniqueTokenId(String uniqueTokenId) {
        this.uniqueTokenId = uniqueTokenId;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTokenService() {
        return tokenService;
    }

    public void setTokenService(String tokenService) {
        this.tokenService = tokenService;
    }

    public boolean isTokenApproved() {
        return tokenApproved;
    }

    public void setTokenApproved(boolean tokenApproved) {
        this.tokenApproved = tokenApproved;
    }

    public boolean isCredentialApproved() {
        return credentialApproved;
    }

    public void setCredentialApproved(boolean credentialApproved) {
        this.credentialApproved = credentialApproved;
    }

    public boolean isTokenAlreadyInitialized() {
        return tokenAlreadyInitialized;
    }

    public void setTokenAlreadyInitialized(boolean tokenAlreadyInitialized) {
        this.tokenAlreadyInitialized = tokenAlreadyInitialized;
    }

}
