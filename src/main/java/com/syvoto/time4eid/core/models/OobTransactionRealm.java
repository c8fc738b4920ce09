/*
 * Realm-persisted form of an out-of-band transaction with the same fields as OobTransaction except
 * wizOtp and wizPin. Numbers and flags are primitives, so unset values read as 0 or false rather
 * than null. status is kept as an int instead of the OobTransactionStatus enum.
 */
package com.syvoto.time4eid.core.models;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * As a RealmObject subclass it relies on the implicit public no-argument constructor that Realm
 * needs; adding only a constructor with arguments would break that.
 */
@RealmClass
public class OobTransactionRealm extends RealmObject {

    /**
     * An int code, so the enum from OobTransaction must be mapped to and from a number when
     * copying between the two classes.
     */
    private int status;
    /**
     * A primitive long: an expiry never set reads as 0, the same as an explicit 0.
     */
    private long expiryDate;
    private String service;
    private String sender;
    private long time;
    private String transactionId;
    private String otpId;
    private String content;
    private String contentType;
    private String ctxNode;
    private String otpProvider;
    private String param;
    private String digest;
    /**
     * These int fields read as 0 when never set, where OobTransaction would give null.
     */
    private int tokenSelect;
    private String title;
    private int authType;
    private int selectConfirm;
    /**
     * Booleans default to false; their getters use the is form, isHideHeader and isBase64, unlike
     * OobTransaction.
     */
    private boolean hideHeader;
    private int tokenType;
    private String uniqueTokenIdentifier;
    private String userId;

    private boolean base64;

    /**
     * On a managed instance these getters read through Realm and must run on the thread that owns
     * that Realm.
     */
    public int getAuthType() {
        return authType;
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

    public long getExpiryDate() {
        return expiryDate;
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

    public int getSelectConfirm() {
        return selectConfirm;
    }

    public String getSender() {
        return sender;
    }

    public String getService() {
        return service;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public int getTokenSelect() {
        return tokenSelect;
    }

    public int getTokenType() {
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

    public boolean isBase64() {
        return base64;
    }

    public boolean isHideHeader() {
        return hideHeader;
    }

    /**
     * On a managed instance every setter here must run inside a Realm write transaction.
     */
    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setBase64(boolean base64) {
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

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setHideHeader(boolean hideHeader) {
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

    public void setSelectConfirm(int selectConfirm) {
        this.selectConfirm = selectConfirm;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Takes the numeric status code; nothing here checks that it is valid.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTokenSelect(int tokenSelect) {
        this.tokenSelect = tokenSelect;
    }

    public void setTokenType(int tokenType) {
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
}
