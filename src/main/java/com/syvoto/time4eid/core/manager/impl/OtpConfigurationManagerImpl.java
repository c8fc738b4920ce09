/*
 * Reads and changes the configuration of the single OTP account held in the inherited otpAccount
 * field. Each method first calls setupOtpAccount(false), which puts OtpConfiguration.newDefault()
 * on the account in memory when it has no configuration. Setters then change one configuration
 * field and return the result of the inherited sync(), while getters only read. All changes apply
 * to the account copy given at construction.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.manager.OtpAccountManagerBase;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpConfiguration;

public class OtpConfigurationManagerImpl extends OtpAccountManagerBase implements OtpConfigurationManager {

    private static final String TAG = OtpConfigurationManagerImpl.class.getName();

    public OtpConfigurationManagerImpl(Context context, OtpAccount otpAccount) {
        super(context, otpAccount);
    }

    /**
     * Assigns a default configuration to the account when it has none
     */
    private void setupOtpAccount(boolean sync) {
        // A missing account is only logged, and the method returns without making changes.
        if(otpAccount == null) {
            Log.e(TAG, "Error occurred into setupOtpAccount");
            return;
        }
        if (otpAccount.getConfiguration() == null) {
            OtpConfiguration otpConfiguration = OtpConfiguration.newDefault();
            otpAccount.setConfiguration(otpConfiguration);
            // Every call in this class passes false, so this sync never runs from here.
            if(sync) sync();
        }
    }

    @Override
    public boolean disableBE() {
        setupOtpAccount(false);
        // disableBE and enableBE both set the configuration's enableDeviceId flag, and isBEenabled
        // reads it.
        otpAccount.getConfiguration().setEnableDeviceId(false);
        return sync();
    }

    @Override
    public boolean disableWrongPinNotification(boolean disableWrongPinNotification) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setDisableWrongPinNotification(disableWrongPinNotification);
        return sync();
    }

    @Override
    public boolean enableBE() {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setEnableDeviceId(true);
        return sync();
    }

    @Override
    public boolean enableRawOtp(boolean enableRawOtp) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setEnableRawOtp(enableRawOtp);
        return sync();
    }

    /**
     * On an account with no configuration, this returns the default's value without storing that
     * default.
     */
    @Override
    public boolean getDisableWrongPinNotification() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getDisableWrongPinNotification();
    }

    /**
     * This getter and getOtpType call setupOtpAccount first, so a default configuration is used
     * when the account has none.
     */
    @Override
    public TokenAlgorithm getMacAlg() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getAlgorithm();
    }

    @Override
    public OtpTypeEnum getOtpType() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getOtpType();
    }

    @Override
    public OtpPinProtection getPinProtection() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getPinProtection();
    }

    @Override
    public int getTimeStep() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getOtpTimeStep();
    }

    @Override
    public boolean isBEenabled() {
        setupOtpAccount(false);
        return otpAccount.getConfiguration().getEnableDeviceId();
    }

    @Override
    public boolean setFixedMovingFactor(boolean enabled) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setFixedMovingFactor(enabled);
        return sync();
    }

    @Override
    public boolean setMacAlg(TokenAlgorithm macAlg) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setAlgorithm(macAlg);
        return sync();
    }

    /**
     * Stored as given, with no range check; OtpPinManagerImpl later reads it back through
     * getMaxWrongPinCount.
     */
    @Override
    public boolean setMaxTryPinCount(int maxTryPinCount) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setMaxTryPinCount(maxTryPinCount);
        return sync();
    }

    @Override
    public boolean setOtpLength(OtpLengthEnum otpLength) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setOtpLength(otpLength);
        return sync();
    }

    @Override
    public boolean setOtpType(OtpTypeEnum otpType) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setOtpType(otpType);
        return sync();
    }

    @Override
    public boolean setPinProtection(OtpPinProtection pinProtection) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setPinProtection(pinProtection);
        return sync();
    }

    @Override
    public boolean setTimeStep(int timeStep) {
        setupOtpAccount(false);
        otpAccount.getConfiguration().setOtpTimeStep(timeStep);
        return sync();
    }
}
