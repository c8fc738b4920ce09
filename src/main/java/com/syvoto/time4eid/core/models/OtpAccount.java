/*
 * Holds one OTP account record: its identity key, a numeric id, token and device identifiers,
 * creation time and lifecycle state, plus a configuration object and a data object that belong to
 * it. newDefault is the ready-made way to build one: it fills the key, the timestamp, the state
 * and both sub-objects, and leaves id, uniqueTokenId and deviceId null for later setters.
 */
package com.syvoto.time4eid.core.models;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;

import java.util.GregorianCalendar;

public class OtpAccount {

    /**
     * Composite key that OtpAccountId.equals compares by username, provider and otpId; it is
     * separate from the numeric id below.
     */
    private OtpAccountId accountId;

    private Integer id;
    private String uniqueTokenId;
    private Long creationTime;
    private OtpAccountStateEnum state;
    private Integer deviceId;
    private OtpConfiguration configuration;
    private OtpData data;

    public static OtpAccount newDefault(OtpAccountId accountId) {

        OtpAccount otpAccount = new OtpAccount();
        otpAccount.setAccountId(accountId);
        // Creation time is the wall-clock time in milliseconds since the epoch, read at the moment
        // newDefault runs.
        otpAccount.setCreationTime(new GregorianCalendar().getTimeInMillis());
        otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED);
        // Each call builds fresh configuration and data objects, so two accounts created here
        // never share them.
        otpAccount.setConfiguration(OtpConfiguration.newDefault());
        otpAccount.setData(OtpData.newDefault());

        return otpAccount;

    }

    public OtpAccountId getAccountId() {
        return accountId;
    }

    public OtpConfiguration getConfiguration() {
        return configuration;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public OtpData getData() {
        return data;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public Integer getId() {
        return id;
    }

    public OtpAccountStateEnum getState() {
        return state;
    }

    public String getUniqueTokenId() {
        return uniqueTokenId;
    }

    public void setAccountId(OtpAccountId accountId) {
        this.accountId = accountId;
    }

    public void setConfiguration(OtpConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Takes a primitive long, so creationTime is null only on an instance whose setter was never
     * called, as with the no-arg constructor.
     */
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setData(OtpData data) {
        this.data = data;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setState(OtpAccountStateEnum state) {
        this.state = state;
    }

    public void setUniqueTokenId(String uniqueTokenId) {
        this.uniqueTokenId = uniqueTokenId;
    }
}
