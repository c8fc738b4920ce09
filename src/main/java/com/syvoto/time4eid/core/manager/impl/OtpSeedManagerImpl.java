/*
 * Encrypts an account's OTP seed for storage and decrypts it again, keeping the ciphertext and its
 * settings in the account's data and configuration. A seed comes either from a SHA-512 hash of
 * joined parameters or from a hex string. It is padded with random bytes to 96 bytes and encrypted
 * with a key, which is derived from the PIN by PBKDF2 or, for none or biometric protection, is the
 * internal protection key. The ciphertext is stored with the seed length before sync() persists
 * the account. Reading reverses this: decrypt, then split off the seed using the stored length,
 * and changing the PIN runs both steps with the old and the new PIN.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.OtpAccountManagerBase;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.CipherConfig;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpConfiguration;
import com.syvoto.time4eid.core.models.OtpData;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.core.utils.HashUtils;
import com.syvoto.time4eid.core.utils.RandomUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.security.NoSuchAlgorithmException;

public class OtpSeedManagerImpl extends OtpAccountManagerBase implements OtpSeedManager {

    private static final String TAG = OtpSeedManagerImpl.class.getCanonicalName();

    public OtpSeedManagerImpl(Context ctx, OtpAccount oa) {
        super(ctx, oa);
    }

    /**
     * Joins the parameters in order; an empty array, or elements that are all empty, gives an
     * empty string, which the public generateSeed rejects.
     */
    private static String concatParams(String[] params) {
        String paramString = "";
        for (String nextParam : params) {
            paramString = (String) TextUtils.concat(paramString, nextParam);
        }
        return paramString;
    }

    /**
     * decipher seed with a key derived from the pin (PBKDF2) or with the internal protection key
     */
    private byte[] decryptSeed(String pin, byte[] cipheredSeed, CipherConfig cipherConfig) throws WrongPinException {
        byte[] seedKey;
        // The key choice follows the protection stored for the account now, so a seed must be
        // deciphered before saveSeed writes a new protection, as changePin_internal does.
        OtpConfigurationManager ocMgr = ManagerFactory.getOtpAccountManager(context).getOtpConfigurationManager(otpAccount.getAccountId());
        if (ocMgr.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_NONE ||
                ocMgr.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            // With none or biometric protection the pin argument is ignored and the key comes from
            // the hardening manager for this account.
            seedKey = ManagerFactory.getHardeningManager().getUnprotectedPinKey(otpAccount.getAccountId(), context);
        } else {
            // Salt, round count and key length must equal those used in encryptSeed, otherwise the
            // derived key differs and the seed cannot be deciphered.
            seedKey = CryptoUtils.pbkdf2KeyFromPassword(pin, cipherConfig.getPbkdfSalt(), cipherConfig.getPbkdfRoundCount(), cipherConfig.getKeyLength());
        }
        if (seedKey == null) {
            Log.e(TAG, "decipher Key creation failed - serverhalfKey not found or PBKDF2 error");
            return null;
        }

        // The stored disable flag is inverted into a show flag: with notifications not disabled
        // the argument is true.
        return CryptoUtils.aesDecipher(cipheredSeed, seedKey, !otpAccount.getConfiguration().getDisableWrongPinNotification());
    }

    /**
     * cipher seed with a key derived from the pin (PBKDF2) or with the internal protection key
     */
    private byte[] encryptSeed(String pin, CipherConfig cipherConfig, byte[] decipheredSeed, OtpPinProtection pinProtection, boolean showWrongPinToast) {
        byte[] seedKey;
        if (pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_NONE ||
                pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            seedKey = ManagerFactory.getHardeningManager().getUnprotectedPinKey(otpAccount.getAccountId(), context);
            if (seedKey == null) {
                Log.e(TAG, "Internal OTP protection key creation failed");
                return null;
            }
        } else {
            seedKey = CryptoUtils.pbkdf2KeyFromPassword(pin, cipherConfig.getPbkdfSalt(), cipherConfig.getPbkdfRoundCount(), cipherConfig.getKeyLength());
            if (seedKey == null) {
                Log.e(TAG, "PBKDF2 error");
                return null;
            }
        }

        byte[] cipheredSeed = CryptoUtils.aesEncryptData(decipheredSeed, seedKey, showWrongPinToast);
        if (cipheredSeed == null) {
            Log.e(TAG, "Encryption error");
            return null;
        }

        return cipheredSeed;
    }

    /**
     * Build OtpSeed object from byte array
     *
     * @param decipheredSeed seed followed by the random filler
     * @return OtpSeed object
     */
    private OtpSeed getOtpSeed(byte[] decipheredSeed) {
        // seedLen must be at most 96 and decipheredSeed at least 96 bytes long, otherwise the
        // allocation or a copy below throws.
        Integer seedLen = otpAccount.getData().getSeedLength();
        // A missing or zero length falls back to 64, the size of the SHA-512 hash that
        // generateSeed stores.
        if (seedLen == null || seedLen == 0) {
            seedLen = 64;
        }
        // E.g. a stored length of 20 leaves 76 filler bytes; the default 64 leaves 32.
        int fillerLength = 96 - seedLen;

        OtpSeed os = new OtpSeed();

        byte[] seed = new byte[seedLen];
        System.arraycopy(decipheredSeed, 0, seed, 0, seedLen);
        // Handed out as hex, the form setSeed turns back into bytes with hexToBytes.
        os.setSeed(ByteUtils.byteToHex(seed, false));

        byte[] randomFiller = new byte[fillerLength];
        System.arraycopy(decipheredSeed, seedLen, randomFiller, 0, fillerLength);
        os.setRandomFiller(randomFiller);

        return os;
    }

    private boolean saveSeed(byte[] cipheredSeed, OtpPinProtection pinProtection, boolean showWrongPinToast, int seedLen) {
        OtpData otpData = otpAccount.getData();
        // The account has no data before its first seed is stored, so a default OtpData is
        // created.
        if (otpData == null) otpData = OtpData.newDefault();
        otpData.setCipheredSeed(cipheredSeed);
        // getOtpSeed later uses this length to split the 96 deciphered bytes into seed and filler.
        otpData.setSeedLength(seedLen);
        otpAccount.setData(otpData);
        otpAccount.getConfiguration().setPinProtection(pinProtection);
        // Stored inverted: the configuration keeps a disable flag while callers pass a show flag.
        otpAccount.getConfiguration().setDisableWrongPinNotification(!showWrongPinToast);
        return sync();
    }

    @Override
    public boolean changePin_internal(String oldPin, String newPin, OtpPinProtection pinProtection, boolean showWrongPinNotification) throws WrongPinException {
        // A wrong old PIN surfaces as WrongPinException here, and a null seed returns false
        // without touching the stored data.
        OtpSeed otpSeed = getDecipheredSeed(oldPin);
        // setSeed draws a fresh random filler, so the ciphertext and filler change even though the
        // seed stays the same.
        return otpSeed != null && setSeed(otpSeed, newPin, pinProtection, showWrongPinNotification);
    }

    @Override
    public boolean generateSeed(final String params[], final String pin, OtpPinProtection pinProtection,
                                boolean showWrongPinNotification) throws SecurityException {
        // A blank PIN is rejected before hashing, whatever pinProtection is requested.
        if (T4Utils.isBlank(pin)) {
            Log.e(TAG, "PIN is empty");
            return false;
        }

        CipherConfig cipherConfig = CryptoUtils.getCipherConfig(context);

        final String paramString = concatParams(params);
        byte hash[];
        if (paramString.length() == 0) {
            Log.e(TAG, "no params for seed");
            return false;
        }
        try {
            // SHA-512 gives 64 bytes, so the padded plaintext is 64 seed bytes plus 32 random
            // ones.
            hash = HashUtils.hashSHA512(paramString);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        OtpSeed os = new OtpSeed();
        os.setSeed(ByteUtils.byteToHex(hash, false));

        if (otpAccount.getConfiguration() == null) {
            Log.e(TAG, "OtpConfiguration in OtpAccount is empty");
        }

        byte[] cipheredSeed = generateSeed(hash, pin, cipherConfig, pinProtection, showWrongPinNotification);
        if (cipheredSeed == null) {
            return false;
        }

        // saveSeed already persists; the state becomes initialized and is persisted again only
        // after that succeeds, so a failed save leaves the state as it was.
        if (!saveSeed(cipheredSeed, pinProtection, showWrongPinNotification, hash.length)) {
            return false;
        }
        otpAccount.setState(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED);
        return sync();
    }

    /**
     * @return OtpSeed object, or null if the seed cannot be deciphered
     */
    @Override
    public OtpSeed getDecipheredSeed(String pin) throws WrongPinException {
        OtpSeed ret;
        CipherConfig cipherConfig = CryptoUtils.getCipherConfig(context);

        // Each missing piece (configuration, data, ciphertext, key or plaintext) is logged and
        // yields null, so callers must check the result.
        if (otpAccount.getConfiguration() == null) {
            Log.e(TAG, "getDecipheredSeed: OtpConfiguration in OtpAccount is empty");
            return null;
        }

        if (otpAccount.getData() == null) {
            Log.e(TAG, "getDecipheredSeed: OtpData in OtpAccount is empty");
            return null;
        }

        byte[] cipheredSeed = otpAccount.getData().getCipheredSeed();
        if (cipheredSeed == null) {
            Log.e(TAG, "getDecipheredSeed: cipher seed is null");
            return null;
        }

        byte[] decipherSeed = decryptSeed(pin, cipheredSeed, cipherConfig);
        if (decipherSeed == null) {
            Log.e(TAG, "getDecipheredSeed: decryptSeed failed");
            return null;
        }

        ret = getOtpSeed(decipherSeed);
        return ret;
    }

    @Override
    public boolean incrementMovingFactor() {
        final OtpConfiguration configuration = otpAccount.getConfiguration();
        if (configuration == null) {
            Log.e(TAG, "OtpConfiguration in OtpAccount is empty");
            return false;
        }

        final OtpTypeEnum otpType = configuration.getOtpType();
        // Only event-based accounts advance a moving factor; any other type returns false without
        // changes.
        if (otpType != OtpTypeEnum.OTP_EVENT_BASED) {
            Log.e(TAG, "wrong otp type");
            return false;
        }

        long movingFactor = otpAccount.getData().getMovingFactor();
        // E.g. a factor of 5 becomes 6 in memory, and sync() then persists the account.
        otpAccount.getData().setMovingFactor(movingFactor + 1);

        // persist the account
        return sync();
    }

    @Override
    public boolean setSeed(OtpSeed otpSeed, String pin) throws SecurityException {
        // The current wrong-PIN notification setting is kept, because saveSeed writes it back.
        boolean showWrongPinNotification = !ManagerFactory.getOtpAccountManager(context)
                .getOtpConfigurationManager(otpAccount.getAccountId()).getDisableWrongPinNotification();

        OtpPinProtection pinProtection;
        // Protection is inferred from the PIN: null or empty gives none, all digits per
        // T4Utils.isNumeric gives numeric, anything else alphanumeric; e.g. "1234" is numeric and
        // "ab12" alphanumeric.
        if (pin == null || pin.isEmpty())
            pinProtection = OtpPinProtection.OTP_PIN_PROTECTION_NONE;
        else {
            if (T4Utils.isNumeric(pin)) {
                pinProtection = OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC;
            } else {
                pinProtection = OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC;
            }
        }

        return setSeed(otpSeed, pin, pinProtection, showWrongPinNotification);
    }

    private byte[] generateSeed(byte[] bSeed, String pin, CipherConfig cipherConfig, OtpPinProtection pinProtection, boolean showWrongPinNotification) {
        // Pads the seed to 96 bytes with random bytes: a 20-byte seed gets 76, a 64-byte one 32.
        int randomLen = 96 - bSeed.length;
        byte[] random = RandomUtils.randomVector(randomLen);
        byte[] decipheredSeed = ByteUtils.concat(bSeed, random);
        return encryptSeed(pin, cipherConfig, decipheredSeed, pinProtection, showWrongPinNotification);
    }

    @Override
    public boolean setSeed(OtpSeed otpSeed, String pin, OtpPinProtection pinProtection, boolean showWrongPinNotification) throws SecurityException {
        CipherConfig cipherConfig = CryptoUtils.getCipherConfig(context);

        // The seed is expected as hex; its byte length, e.g. 20 for 40 hex characters, is stored
        // so it can be split off again on reading.
        byte[] bSeed = ByteUtils.hexToBytes(otpSeed.getSeed());

        byte[] cipheredSeed = generateSeed(bSeed, pin, cipherConfig, pinProtection, showWrongPinNotification);
        if (cipheredSeed == null) return false;

        return saveSeed(cipheredSeed, pinProtection, showWrongPinNotification, bSeed.length);
    }
}
