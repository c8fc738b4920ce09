/*
 * Tracks wrong PIN attempts for one OTP account. getWrongPinCount puts OtpData.newDefault() on the
 * account when it has no data and syncs it. incrementWrongPinCount reads the count, adds one and
 * writes the result through setWrongPinCount, which stores only the OtpData via the database
 * manager. getMaxWrongPinCount reads the configuration directly, without filling in a default.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;

import com.syvoto.time4eid.core.manager.OtpAccountManagerBase;
import com.syvoto.time4eid.core.manager.OtpPinManager;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpData;

public class OtpPinManagerImpl extends OtpAccountManagerBase implements OtpPinManager {

    public OtpPinManagerImpl(Context context, OtpAccount otpAccount) {
        super(context, otpAccount);
    }

    @Override
    public int getMaxWrongPinCount() {
        return otpAccount.getConfiguration().getMaxTryPinCount();
    }

    @Override
    public int getWrongPinCount() {
        // Missing data is replaced by a default and synced before the count is read.
        if (otpAccount.getData() == null) {
            otpAccount.setData(OtpData.newDefault());
            sync();
        }
        return otpAccount.getData().getWrongPinCount();
    }

    @Override
    public boolean incrementWrongPinCount() {
        // For example, a stored count of 2 leads to 3 being written; the read and the write are
        // separate steps.
        int wrongPinCount = getWrongPinCount() + 1;
        return setWrongPinCount(wrongPinCount);
    }

    @Override
    public boolean setWrongPinCount(int wrongPinCount) {
        if (otpAccount.getData() == null) {
            otpAccount.setData(OtpData.newDefault());
        }
        OtpData otpData = otpAccount.getData();
        otpData.setWrongPinCount(wrongPinCount);
        // Only the OtpData record is updated, not the whole account; the method returns
        // updateOtpData's result.
        return ManagerFactory.getDatabaseManager().updateOtpData(otpData);
    }
}
