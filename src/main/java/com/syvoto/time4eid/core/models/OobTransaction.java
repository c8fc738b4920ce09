/*
 * Serializable holder for one out-of-band transaction's fields, created with status NEW; apart
 * from that default it stores and returns values without checks. Its fields mirror
 * OobTransactionRealm, but wrapper types here let each one be null when unset, and wizOtp and
 * wizPin have no counterpart there.
 */
package com.syvoto.time4eid.core.models;

import com.syvoto.time4eid.core.enums.OobTransactionStatus;

import java.io.Serializable;

/**
 * Serializable requires every field type to be serializable too; all fields here are strings,
 * wrapper numbers, booleans or an enum, which are.
 */
public class OobTransaction implements Serializable {

    /**
     * The only field with a default; every other field is null until set.
     */
    private OobTransactionStatus status;
    /**
     * A wrapper Long rather than long, so an unset expiry is null instead of 0.
     */
    private Long expiryDate;
    private String service;
    private String sender;
    private Long time;
    private String transactionId;
    private String otpId;
    private String content;
    private String contentType;
    private String ctxNode;
    private String otpProvider;
    private String param;
    private String digest;
    /**
     * Integer fields can be null, so unboxing one into an int throws NullPointerException when it
     * was never set.
     */
    private Integer tokenSelect;
    private String title;
    private Integer authType;
    private Integer selectConfirm;
    /**
     * A null Boolean here throws on unboxing, e.g. when used directly as an if condition.
     */
    private Boolean hideHeader;
    private Integer tokenType;
    /**
     * These two fields have no counterpart in OobTransactionRealm.
     */
    private String wizOtp;
    private String wizPin;
    private String uniqueTokenIdentifier;
    private String userId;
    private Boolean base64;

    public OobTransaction() {
        // With NEW set here, a new transaction has a non-null status until setStatus(null) is
        // called.
        status = OobTransactionStatus.NEW;
    }

    public Integer getAuthType() {
        return authType;
    }

    /**
     * Returns null when unset, whereas OobTransactionRealm's isBase64 returns false.
     */
    public Boolean getBase64() {
        return base64;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCtxNode() {
        return ctxNode;
    }

    public String getDigest() {
        return digest;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public Boolean getHideHeader() {
        return hideHeader;
    }

    public String getOtpId() {
        return otpId;
    }

    public String getOtpProvider() {
        return otpProvider;
    }

    public String getParam() {
        return param;
    }

    public Integer getSelectConfirm() {
        return selectConfirm;
    }

    public String getSender() {
        return sender;
    }

    public String getService() {
        return service;
    }

    public OobTransactionStatus getStatus() {
        return status;
    }

    public Long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTokenSelect() {
        return tokenSelect;
    }

    public Integer getTokenType() {
        return tokenType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUniqueTokenIdentifier() {
        return uniqueTokenIdentifier;
    }

    public String getUserId() {
        return userId;
    }

    public String getWizOtp() {
        return wizOtp;
    }

    public String getWizPin() {
        return wizPin;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public void setBase64(Boolean base64) {
        this.base64 = base64;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCtxNode(String ctxNode) {
        this.ctxNode = ctxNode;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setHideHeader(Boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }

    public void setOtpProvider(String otpProvider) {
        this.otpProvider = otpProvider;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setSelectConfirm(Integer selectConfirm) {
        this.selectConfirm = selectConfirm;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Overwrites the NEW default; null is accepted.
     */
    public void setStatus(OobTransactionStatus status) {
        this.status = status;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTokenSelect(Integer tokenSelect) {
        this.tokenSelect = tokenSelect;
    }

    public void setTokenType(Integer tokenType) {
        this.tokenType = tokenType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUniqueTokenIdentifier(String uniqueTokenIdentifier) {
        this.uniqueTokenIdentifier = uniqueTokenIdentifier;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWizOtp(String wizOtp) {
        this.wizOtp = wizOtp;
    }

    public void setWizPin(String wizPin) {
        this.wizPin = wizPin;
    }
}
