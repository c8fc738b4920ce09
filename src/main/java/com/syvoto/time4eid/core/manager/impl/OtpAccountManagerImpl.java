/*
 * Manages OTP accounts kept through the database manager: it checks for, lists, creates, removes
 * and changes the state of accounts, and hands out per-account configuration, generator, PIN and
 * seed managers built around an account freshly loaded from the database. Every operation except
 * the init overloads goes through initCheck first, which runs init once and then repeats the
 * license check on each call, so InvalidLicenseException can come from any of them. The
 * initialized flag is shared by all init overloads: once it is set, each of them returns at once.
 * The state setters share one read-modify-write sequence: check existence, load, set state, write
 * back.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.exceptions.CIAGenerationException;
import com.syvoto.time4eid.core.exceptions.CIDGenerationException;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.interfaces.OtpServerInterface;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.manager.OtpGeneratorManager;
import com.syvoto.time4eid.core.manager.OtpPinManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountDescription;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.util.ArrayList;
import java.util.List;

public class OtpAccountManagerImpl implements OtpAccountManager {

    /**
     * Set by the constructor and replaced only by the deprecated init(Context,
     * OtpServerInterface); init() and initCheck pass it to the tamper and license checks.
     */
    private Context context;

    private static final String TAG = OtpAccountManagerImpl.class.getName();

    /**
     * Both helpers are taken from ManagerFactory when the instance is built, and every account
     * read and write in this class goes through dbManager.
     */
    private DatabaseManager dbManager = ManagerFactory.getDatabaseManager();
    private HardeningManager hardeningManager = ManagerFactory.getHardeningManager();

    /**
     * Becomes true only after the tamper check passes and before the license check, so a failing
     * license check still leaves it true; later calls then skip the tamper check, but initCheck
     * still repeats the license check.
     */
    private boolean initialized;

    public OtpAccountManagerImpl(Context context) {
        this.context = context;
        initialized = false;
    }

    /**
     * Returns whatever dbManager.getAccount gives, which callers treat as possibly null.
     */
    private OtpAccount getOtpAccount(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        return dbManager.getAccount(accountId);
    }

    /**
     * Check initialization and license validity
     *
     * @throws InvalidLicenseException
     */
    private void initCheck() throws InvalidLicenseException {
        if (!initialized) {
            init();
        }
        // Runs on every call, not only the first, so the first call checks the license twice: once
        // inside init and once here.
        ManagerFactory.getLicenseManager(context).check();
    }

    /**
     * Check if an {@link OtpAccount}, given its {@link OtpAccountId}, identifying a specific OTP
     * generator already exists
     *
     * @param accountId The {@link OtpAccountId} of the account
     * @return <code>true</code> if an {@link OtpAccount} with the passed {@link OtpAccountId}
     * already exists, <code>false</code> otherwise.
     */
    @Override
    public boolean exists(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        return dbManager.accountExists(accountId);
    }

    @Override
    public List<OtpAccountId> getAccountList() throws InvalidLicenseException {
        initCheck();
        return dbManager.listAccounts();
    }

    @Override
    public OtpAccountStateEnum getAccountState(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        // Starts as null, so null is returned both when the account is missing and when loading it
        // gives null.
        OtpAccountStateEnum accountStateEnum = null;

        // exists calls initCheck again, so this method runs the license check more than once.
        if (!exists(accountId)) {
            Log.e(TAG, "Account doesn't exist");
            return null;
        } else {
            // Get OtpAccount from database
            OtpAccount otpAccount = getOtpAccount(accountId);

            if (otpAccount != null)
                accountStateEnum = otpAccount.getState();
        }
        return accountStateEnum;
    }

    @Override
    public OtpConfigurationManager getOtpConfigurationManager(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        OtpAccount otpAccount = getOtpAccount(accountId);
        // A null account is passed on unchanged; each call builds a new manager holding its own
        // loaded copy, so changes made through one manager are not seen by another created
        // earlier.
        return new OtpConfigurationManagerImpl(context, otpAccount);
    }

    @Override
    public OtpGeneratorManager getOtpGeneratorManager(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        OtpAccount otpAccount = getOtpAccount(accountId);
        return new OtpGeneratorManagerImpl(context, otpAccount);
    }

    @Override
    public OtpPinManager getPinManager(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        OtpAccount otpAccount = getOtpAccount(accountId);
        return new OtpPinManagerImpl(context, otpAccount);
    }

    @Override
    public OtpSeedManager getSeedManager(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        OtpAccount otpAccount = getOtpAccount(accountId);
        return new OtpSeedManagerImpl(context, otpAccount);
    }

    @Override
    public String getUniqueTokenId(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        String uniqueTokenId = null;

        if (!exists(accountId)) {
            Log.e(TAG, "Account doesn't exist");
            return null;
        } else {
            // Get OtpAccount from database
            OtpAccount otpAccount = getOtpAccount(accountId);

            if (otpAccount != null)
                uniqueTokenId = otpAccount.getUniqueTokenId();
        }
        return uniqueTokenId;
    }

    @Override
    public void init() throws SecurityException, InvalidLicenseException {
        // Order matters: return early if already done, require a context, run the tamper check,
        // mark the instance initialized, and only then check the license.
        if (initialized) {
            return;
        } else if (context == null) {
            throw new RuntimeException("T4eID CORE not initialized!");
        }
        try {
            hardeningManager.antiTamperingCheck(context);
        } catch (CIDGenerationException | CIAGenerationException e) {
            // Both checked generation exceptions are rethrown as SecurityException with the
            // original as the cause.
            throw new SecurityException(e.getMessage(), e);
        }
        initialized = true;
        ManagerFactory.getLicenseManager(context).check();
    }

    @Override
    public boolean initAccount(OtpAccountId accountId, int deviceId) throws InvalidLicenseException {
        initCheck();
        OtpAccount otpAccount = getOtpAccount(accountId);
        // An existing account counts as success and is left untouched, so a different deviceId
        // passed here is not stored.
        if (otpAccount != null) {
            String message = "Account \"" + accountId + "\" already initialized";
            return true;
        }
        // New accounts start from OtpAccount.newDefault and are inserted; the result is
        // insertAccount's boolean.
        otpAccount = OtpAccount.newDefault(accountId);
        otpAccount.setDeviceId(deviceId);

        return dbManager.insertAccount(otpAccount);
    }

    @Override
    public boolean initAccount(OtpAccountId accountId, int deviceId, String uniqueTokenId) throws InvalidLicenseException {
        initCheck();

        OtpAccount otpAccount = getOtpAccount(accountId);
        if (otpAccount != null) {
            String message = "Account \"" + accountId + "\" already initialized";
            return true;
        }

        otpAccount = OtpAccount.newDefault(accountId);
        otpAccount.setDeviceId(deviceId);
        // Same as the two-argument overload, except the new account also stores the unique token
        // id.
        otpAccount.setUniqueTokenId(uniqueTokenId);

        return dbManager.insertAccount(otpAccount);
    }

    @Override
    public boolean removeOtpAccount(OtpAccountId accountId, boolean syncOnServer) throws InvalidLicenseException {
        initCheck();

        // Deletion passes a new OtpAccount holding only the id, with no existence check, so the
        // result is whatever deleteAccount reports.
        OtpAccount otpAccount = new OtpAccount();
        otpAccount.setAccountId(accountId);

        return dbManager.deleteAccount(otpAccount);
    }

    @Override
    public boolean removeOtpAccountByUsername(String username, boolean syncOnServer) throws InvalidLicenseException {
        initCheck();

        OtpAccount otpAccount = new OtpAccount();
        // The id is built from the username alone, with its other two fields null.
        otpAccount.setAccountId(new OtpAccountId(username, null, null));

        return dbManager.deleteAccount(otpAccount);
    }

    @Override
    public boolean setAccountActivationRequired(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        if (!exists(accountId)) {
            Log.e(TAG, "Account  " + accountId + " doesn't exist");
            return false;
        } else {
            // Loaded again after exists, so the state change is applied to the stored record and
            // written back through updateAccount.
            OtpAccount otpAccount = getOtpAccount(accountId);
            otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_ACTIVATION_REQUIRED);

            return dbManager.updateAccount(otpAccount);
        }
    }

    @Override
    public boolean setAccountBlocked(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        if (!exists(accountId)) {
            Log.e(TAG, "Account  " + accountId + " doesn't exist");
            return false;
        } else {
            OtpAccount otpAccount = getOtpAccount(accountId);
            otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_BLOCKED);

            return dbManager.updateAccount(otpAccount);
        }
    }

    @Override
    public boolean setAccountInitialized(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        if (!exists(accountId)) {
            Log.e(TAG, "Account " + accountId + " doesn't exist");
            return false;
        } else {
            OtpAccount otpAccount = getOtpAccount(accountId);
            otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED);

            return dbManager.updateAccount(otpAccount);
        }
    }

    @Override
    public boolean setAccountNotInitialized(OtpAccountId accountId) throws InvalidLicenseException {
        initCheck();
        if (!exists(accountId)) {
            Log.e(TAG, "Account " + accountId + " doesn't exist");
            return false;
        } else {
            OtpAccount otpAccount = getOtpAccount(accountId);
            otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED);

            return dbManager.updateAccount(otpAccount);
        }
    }

    @Override
    public boolean setAccountStatus(OtpAccountId accountId, OtpAccountStateEnum otpAccountStateEnum) throws InvalidLicenseException {
        initCheck();
        if (!exists(accountId)) {
            Log.e(TAG, "Account  " + accountId + " doesn't exist");
            return false;
        } else {
            OtpAccount otpAccount = getOtpAccount(accountId);
            // Same sequence as the fixed-state setters, but with the state supplied by the caller.
            otpAccount.setState(otpAccountStateEnum);

            return dbManager.updateAccount(otpAccount);
        }
    }

    @Override
    public boolean sync(OtpAccount otpAccount) throws InvalidLicenseException {
        initCheck();
        // Writes the given account as it is through insertOrUpdate, with no existence check.
        return dbManager.insertOrUpdate(otpAccount);
    }

    @Override
    public boolean updateAccountDescription(OtpAccountId accountId, OtpAccountDescription otpAccountDescription) throws InvalidLicenseException {
        initCheck();

        OtpAccount otpAccount = getOtpAccount(accountId);
        // A missing account gives false; otherwise the description is set on the loaded id object,
        // which is put back on the account before the update.
        if(otpAccount == null) return false;
        OtpAccountId otpAccountId = otpAccount.getAccountId();
        otpAccountId.setOtpAccountDescription(otpAccountDescription);
        otpAccount.setAccountId(otpAccountId);
        return dbManager.updateAccount(otpAccount);
    }

    @Override
    public List<OtpAccountId> getAccountList(String username) throws InvalidLicenseException {
        initCheck();
        // Filters the full list by username with T4Utils.equals; for example, ids (alice, x),
        // (bob, y) and (alice, z) with username "alice" give the two alice entries in list order.
        List<OtpAccountId> accountList  = getAccountList();
        List<OtpAccountId> accountFiltered = new ArrayList<>();
        for(OtpAccountId otpAccountId : accountList){
            if(T4Utils.equals(username, otpAccountId.getUsername())) {
                accountFiltered.add(otpAccountId);
            }
        }

        return accountFiltered;
    }

    @Deprecated
    @Override
    public void init(Context context, OtpServerInterface otpServerInterface) throws SecurityException, InvalidLicenseException {
        // Deprecated path that takes its context from the caller: the tamper check runs on the
        // passed context, and only after it passes does that context replace the stored one.
        if (initialized) {
            return;
        }
        try {
            hardeningManager.antiTamperingCheck(context);
        } catch (CIDGenerationException | CIAGenerationException e) {
            throw new SecurityException(e.getMessage(), e);
        }
        this.context = context;
        initialized = true;
        ManagerFactory.getLicenseManager(context).check();

    }

    @Override
    public void init(Context context) throws SecurityException, InvalidLicenseException {
        // Uses the passed context for both checks, while the stored context field keeps the value
        // set by the constructor.
        if (initialized) {
            return;
        }
        try {
            hardeningManager.antiTamperingCheck(context);
        } catch (CIDGenerationException | CIAGenerationException e) {
            throw new SecurityException(e.getMessage(), e);
        }
        initialized = true;
        ManagerFactory.getLicenseManager(context).check();
    }
}
