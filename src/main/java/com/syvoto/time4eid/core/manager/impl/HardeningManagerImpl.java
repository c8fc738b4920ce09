package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.constants.ConfigurationKeys;
import com.syvoto.time4eid.core.exceptions.CIAGenerationException;
import com.syvoto.time4eid.core.exceptions.CIDGenerationException;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.utils.HashUtils;
import com.syvoto.time4eid.sdk.v2.T4ID;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * CID, CIA and the per-user server half keys (Base64) are kept in the Configuration table, so
 * they need the module initialised.
 */
public class HardeningManagerImpl implements HardeningManager {

    private static final String TAG = HardeningManagerImpl.class.getCanonicalName();

    @Override
    public String generateCID(Context context) throws CIDGenerationException {
        String cid = getOrStore(ConfigurationKeys.CID, ManagerFactory.getDeviceUuidManager().getDeviceUuid(context).toString());
        if (cid == null)
            throw new CIDGenerationException("CID cannot be stored");
        return cid;
    }

    @Override
    public String generateCIA(Context context) throws CIAGenerationException {
        String cia = getOrStore(ConfigurationKeys.CIA, UUID.randomUUID().toString());
        if (cia == null)
            throw new CIAGenerationException("CIA cannot be stored");
        return cia;
    }

    // The stored value wins; otherwise newValue is stored and returned, or null if that fails
    private String getOrStore(String key, String newValue) {
        ConfigurationManager configurationManager = ManagerFactory.getConfigurationManager();
        ConfigurationItem item = configurationManager.get(key);
        if (item != null)
            return item.getValue();
        return configurationManager.set(new ConfigurationItem(key, newValue)) ? newValue : null;
    }

    @Override
    public void antiTamperingCheck(Context context) throws CIDGenerationException, CIAGenerationException {
        generateCID(context);
        generateCIA(context);
    }

    @Deprecated
    @Override
    public void antiTamperingCheckCIA(Context context) throws CIAGenerationException {
        generateCIA(context);
    }

    /**
     * Moves the half key kept under the old user-less key to the logged user, so the seeds
     * ciphered with it stay readable.
     */
    @Override
    public boolean SeedMigration(Context context) {
        ConfigurationManager configurationManager = ManagerFactory.getConfigurationManager();
        ConfigurationItem oldHalfKey = configurationManager.get(ConfigurationKeys.SVR_HALFKEY_OLD);
        if (oldHalfKey == null)
            return false;
        String user = ManagerFactory.getDatabaseManager().getActiveUser();
        return user != null
                && configurationManager.set(new ConfigurationItem(ConfigurationKeys.SRV_HALFKEY + user, oldHalfKey.getValue()))
                && configurationManager.delete(oldHalfKey);
    }

    /**
     * SHA-256(CID + CIA + otpId + otpProvider) with bytes 16-31 replaced by the user's server half
     * key, as the sdk's T4Token computes it. Null without a half key.
     */
    @Override
    public byte[] getUnprotectedPinKey(OtpAccountId id, Context context) {
        ConfigurationItem halfKey = ManagerFactory.getConfigurationManager().get(ConfigurationKeys.SRV_HALFKEY + id.getUsername());
        if (halfKey == null)
            return null;
        try {
            byte[] key = HashUtils.hashSHA256(generateCID(context) + generateCIA(context) + id.getOtpId() + id.getOtpProvider());
            System.arraycopy(Base64.decode(halfKey.getValue(), Base64.NO_WRAP), 0, key, 16, 16);
            return key;
        } catch (NoSuchAlgorithmException | CIDGenerationException | CIAGenerationException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean setServerHalfKey(String userId, byte[] halfKey) {
        return ManagerFactory.getConfigurationManager().set(new ConfigurationItem(ConfigurationKeys.SRV_HALFKEY + userId,
                Base64.encodeToString(halfKey, Base64.NO_WRAP)));
    }

    @Override
    public boolean removeServerHalfKey(String userId) {
        return ManagerFactory.getConfigurationManager().delete(new ConfigurationItem(ConfigurationKeys.SRV_HALFKEY + userId));
    }

    @Override
    public boolean isSrvHalfkeyPresent(String userId) {
        return ManagerFactory.getConfigurationManager().exists(ConfigurationKeys.SRV_HALFKEY + userId);
    }

    /**
     * Same checks as the sdk's antifraud manager, which T4ID.init creates.
     */
    @Override
    public boolean deviceIsRooted() {
        return T4ID.getAntifraudManager().isDeviceRooted();
    }
}
