/*
 * Produces one-time passwords for a single stored OTP account. It covers counter-based and
 * time-based values in plain, raw, device-id and signature-keyed forms, plus OCRA challenge
 * responses and approvals of push transactions. The asynchronous entry points store the PIN, time
 * offset, challenge and callbacks in fields, then check the lockout counter, the PIN cache or a
 * biometric prompt, and finally call a callback method that reads those fields and dispatches on
 * the account's configuration. Before plain or sync generation, a server half key is requested
 * using hardening identifiers; if that fails, the flow stops and the error goes to the callback.
 * Each generator deciphers the seed with the PIN, counts a wrong PIN or resets the count on
 * success, and the counter-based ones then advance the moving factor.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.algos.DeviceIdAppender;
import com.syvoto.time4eid.core.algos.OtpGenerator;
import com.syvoto.time4eid.core.algos.OtpGeneratorOCRA;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.exceptions.CIAGenerationException;
import com.syvoto.time4eid.core.exceptions.CIDGenerationException;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.exceptions.MaxWrongPinException;
import com.syvoto.time4eid.core.exceptions.OtpWrongConfiguration;
import com.syvoto.time4eid.core.exceptions.SignParamLengthException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.interfaces.OtpGenerationCallback;
import com.syvoto.time4eid.core.interfaces.OtpSynchronizationCallback;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpAccountManagerBase;
import com.syvoto.time4eid.core.manager.OtpGeneratorManager;
import com.syvoto.time4eid.core.manager.OtpPinManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.CachedPinInfo;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpConfiguration;
import com.syvoto.time4eid.core.models.OtpResult;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.t4mconnector.manager.OtpServiceManager;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;

public class OtpGeneratorManagerImpl extends OtpAccountManagerBase implements OtpGeneratorManager {

    /**
     * Passed as the truncation offset to every OtpGenerator built in this class, so all plain, raw
     * and signed variants share one setting.
     */
    private static final int TRUNCATION_OFFSET = 16;

    private static final String TAG = OtpGeneratorManagerImpl.class.getName();

    private OtpAccountManager accountManager;
    private OtpPinManager pinManager;
    private HardeningManager hardeningManager;
    private OtpGenerationCallback otpGenerationCallback;
    private OtpSynchronizationCallback otpSynchronizationCallback;
    /**
     * Challenge for the OCRA path. generateOtpChallenge sets it, and internalOcraCallback reads it
     * later, possibly only after a biometric prompt has returned.
     */
    private String serverChallenge;
    /**
     * PIN for the generation in progress. Entry points write it and the callback methods read it.
     * generateOtpInternal may replace it with the cached PIN before generation runs.
     */
    private String pin;
    /**
     * Milliseconds added to the current clock by getTimeBasedMovingFactor; null means no shift.
     * The sync and activation paths set it negative to reach earlier windows.
     */
    private Long timestampOffset;
    /**
     * Seconds during which a PIN or fingerprint check is reused. The constructor default of 0
     * disables caching, and a successful generation with 0 drops any PIN cached for the token.
     */
    private int authSeconds;

    /**
     * Static and keyed by the account's unique token id, so every instance in the process sees the
     * same entries. An entry stays until it is overwritten, removed or cleared; expiry is judged
     * by callers comparing its deadline with the clock.
     */
    private static final HashMap<String, CachedPinInfo> cachedPins = new HashMap<>();

    /**
     * Empties the cache for every token at once, so each token needs its PIN again on its next
     * generation.
     */
    public static void deleteCachedPins() {
        cachedPins.clear();
    }

    /**
     * Binds the PIN manager to this account and takes the account and hardening managers from
     * ManagerFactory. No callback is set yet, so an entry point that assigns one must run before
     * any key request or generation that reports errors.
     */
    public OtpGeneratorManagerImpl(Context context, OtpAccount otpAccount) {
        super(context, otpAccount);
        accountManager = ManagerFactory.getOtpAccountManager(context);
        pinManager = new OtpPinManagerImpl(context, otpAccount);
        hardeningManager = ManagerFactory.getHardeningManager();
        otpGenerationCallback = null;
        authSeconds = 0;
        pin = null;
        timestampOffset = null;
    }

    /**
     * Counter-based OTP in the non-raw form, keyed by the deciphered seed and the account's stored
     * moving factor. Time-based or raw-enabled configurations are rejected with
     * OtpWrongConfiguration. When the PIN is wrong but wrong-PIN notification is disabled, the
     * exception is swallowed, nothing is counted, the seed stays null and the method returns null.
     */
    private OtpResult generateEventBasedOtp(String pin) throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_EVENT_BASED || config.getEnableRawOtp())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            // With notification on, the failed attempt is counted before rethrowing; that count is
            // what the max-try checks in the entry points compare against the configured maximum.
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        // Reaching this point means the PIN deciphered the seed, so the lockout count starts again
        // from zero.
        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        String otpValue = generator.generateOtp(otpSeed.getSeed(),
                otpAccount.getData().getMovingFactor(), config.getAlgorithm());

        // The counter moves only after a value was produced, so a wrong PIN never consumes a
        // counter value.
        seedManager.incrementMovingFactor();

        OtpResult result = new OtpResult(otpValue, OtpTypeEnum.OTP_EVENT_BASED);

        return result;
    }

    /**
     * Takes the result of generateEventBasedOtp and passes its value to
     * DeviceIdAppender.getBaseOtp with the account's device id; the returned string replaces the
     * value in the same result object. A null base result is returned unchanged.
     */
    private OtpResult generateEventBasedOtpByDeviceId(String pin) throws WrongPinException {

        OtpResult result = generateEventBasedOtp(pin);
        if (result == null)
            return null;

        String otpValue = result.getOtpValue();
        otpValue = DeviceIdAppender.getBaseOtp(otpValue, otpAccount.getDeviceId());
        result.setOtpValue(otpValue);

        return result;
    }

    /**
     * Raw counter-based variant. Unlike the plain one, it also refuses configurations with device
     * id enabled, so raw output is never combined with the device-id step. Seed handling, count
     * reset and counter increment follow generateEventBasedOtp.
     */
    private OtpResult generateEventBasedRawOtp(String pin) throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_EVENT_BASED || !config.getEnableRawOtp()
                || config.getEnableDeviceId())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        String otpValue = generator.generateRawOtp(otpSeed.getSeed(),
                otpAccount.getData().getMovingFactor(), config.getAlgorithm());

        seedManager.incrementMovingFactor();

        OtpResult result = new OtpResult(otpValue, OtpTypeEnum.OTP_EVENT_BASED);

        return result;

    }

    /**
     * Raw counter-based OTP keyed not by the seed itself but by the seed XORed with the signature
     * through getSeedSignedOtp. The same counter therefore yields a different value for each
     * signature. Configuration checks match generateEventBasedRawOtp.
     */
    private OtpResult generateEventBasedRawSignedOtp(String pin, String signature)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_EVENT_BASED || !config.getEnableRawOtp()
                || config.getEnableDeviceId())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);

        // A signature whose decoded length differs from the seed's throws SignParamLengthException
        // here. By then the wrong-PIN count has already been reset, but the moving factor has not
        // yet been incremented.
        String changuedSeed = getSeedSignedOtp(signature, otpSeed.getSeed());

        String otpValue = generator.generateRawOtp(changuedSeed,
                otpAccount.getData().getMovingFactor(), config.getAlgorithm());

        seedManager.incrementMovingFactor();

        OtpResult result = new OtpResult(otpValue, OtpTypeEnum.OTP_EVENT_BASED);

        return result;

    }

    /**
     * Non-raw signed counter-based OTP. It accepts device-id configurations, which
     * generateEventBasedSignedOtpByDeviceId relies on when it transforms this result.
     */
    private OtpResult generateEventBasedSignedOtp(String pin, String signature)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_EVENT_BASED || config.getEnableRawOtp())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);

        String changuedSeed = getSeedSignedOtp(signature, otpSeed.getSeed());

        String otpValue = generator.generateOtp(changuedSeed,
                otpAccount.getData().getMovingFactor(), config.getAlgorithm());

        seedManager.incrementMovingFactor();

        OtpResult result = new OtpResult(otpValue, OtpTypeEnum.OTP_EVENT_BASED);

        return result;
    }

    /**
     * Applies the device-id step to the signed counter-based OTP, the same way
     * generateEventBasedOtpByDeviceId does for the unsigned one; the OTP type of the result is
     * kept.
     */
    private OtpResult generateEventBasedSignedOtpByDeviceId(String pin, String signature)
            throws WrongPinException {

        OtpResult result = generateEventBasedSignedOtp(pin, signature);
        if (result == null)
            return null;

        String otpValue = result.getOtpValue();
        otpValue = DeviceIdAppender.getBaseOtp(otpValue, otpAccount.getDeviceId());
        result.setOtpValue(otpValue);

        return result;

    }

    /**
     * Asynchronous core of generateOtp. The server half key is fetched first, then the lockout
     * count, cached PIN or fingerprint window are read, and only then does generation start,
     * directly or from the biometric callback. Each error goes to otpGenerationCallback with a
     * code, and the method returns. When skipAuth is true, the prompt and PIN checks are bypassed
     * and generation uses the cached PIN.
     */
    private void generateOtpInternal(final String pin, final Long timestampOffset,
                                     Activity activity, boolean skipAuth) {

        // retrieveSrvHKey has already reported the failure to otpGenerationCallback, so nothing
        // else is reported here.
        if (!retrieveSrvHKey())
            return;

        OtpConfiguration config = otpAccount.getConfiguration();

        this.pin = pin;
        this.timestampOffset = timestampOffset;

        Long authUntil = null;
        String cachedPin = null;

        if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC
                || config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC) {
            // Lockout applies once the wrong-PIN count reaches the configured maximum, for example
            // 3 of 3. Generation is then refused with -1001 before the seed is touched.
            if (pinManager.getWrongPinCount() >= config.getMaxTryPinCount().intValue()) {
                Log.e(TAG, "Max wrong Otp reached");
                otpGenerationCallback.onError(-1001, "Reached max wrong otp");
                return;
            }
            CachedPinInfo cachedPinInfo = getCachedPin();
            if (cachedPinInfo != null) {
                authUntil = cachedPinInfo.getAuthenticatdeUntil();
                cachedPin = cachedPinInfo.getCachedPin();
            }
        } else if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            // The stored fingerprint window is read only when caching was requested. Otherwise
            // authUntil stays null and a prompt is always shown.
            if (authSeconds > 0) {
                authUntil = ManagerFactory.getDatabaseManager().getFingerprintAuthPeriod(otpAccount.getUniqueTokenId());
            }
        }

        // Authentication runs unless it is skipped or an epoch-millisecond deadline is still ahead
        // of the clock. For example, a PIN cached with authSeconds 60 is reused for 60000 ms after
        // it was stored.
        if (!skipAuth && (authUntil == null || authUntil < System.currentTimeMillis())) {

            if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
                // The previous fingerprint window is cleared before prompting, so a cancelled or
                // failed prompt leaves no open window behind.
                ManagerFactory.getDatabaseManager().removeFingerprintAuthPeriod(otpAccount.getUniqueTokenId());
                T4Utils.biometricCheck(activity,
                        new T4ResponseCallback() {
                            @Override
                            public void onResponseReceived(T4Response t4Response) {
                                if (t4Response.hasError()) {
                                    otpGenerationCallback.onError(t4Response.getErrorCode(),
                                            t4Response.getErrorMessage());
                                } else {
                                    internalGenerationCallback();
                                }
                            }
                        });
            } else {
                if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC
                        || config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC) {
                    if (!T4Utils.isNotBlank(this.pin)) {
                        otpGenerationCallback.onError(-3, "A PIN must be specified for this token");
                        return;
                    }

                    // With notification disabled, a wrong PIN raises nothing, so generation cannot
                    // confirm the PIN; the cache is therefore updated here, before generating. For
                    // example, authSeconds 30 stores the PIN until now plus 30000 ms. With
                    // notification on, internalGenerationCallback updates the cache after success
                    // instead.
                    if (otpAccount.getConfiguration().getDisableWrongPinNotification()) {
                        if (authSeconds > 0) {
                            authUntil = System.currentTimeMillis() + authSeconds * 1000;
                            setCachedPin(this.pin, authUntil);
                        } else
                            removeCachedPin();
                    }
                }

                internalGenerationCallback();
            }
        } else {
            // The stored PIN replaces the caller's. For biometric tokens, or when nothing is
            // cached, cachedPin is null, so generation proceeds with a null PIN.
            this.pin = cachedPin;
            internalGenerationCallback();
        }
    }

    /**
     * Synchronous path behind the deprecated APIs. It requests the half key and returns null if
     * that fails. Biometric tokens get a SecurityException because no prompt can run here, and
     * MaxWrongPinException is thrown when the count equals the maximum. It then dispatches through
     * internalGeneration using the fields it has just set.
     */
    @Deprecated
    private OtpResult generateOtpInternalOld(String pin, Long timestampOffset)
            throws WrongPinException, SecurityException, MaxWrongPinException {

        T4MResponse res = retrieveSrvHKeyWithResponse();
        if (res.hasError()) return null;

        OtpConfiguration config = otpAccount.getConfiguration();
        OtpPinProtection pinProtection = config.getPinProtection();

        this.pin = pin;
        this.timestampOffset = timestampOffset;

        if (pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC
                || pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC) {
            if (pinManager.getWrongPinCount() == config.getMaxTryPinCount().intValue()) {
                Log.e(TAG, "Max wrong Otp reached");
                throw new MaxWrongPinException();
            }
        } else if (pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            throw new SecurityException("Fingerprint Authentication is not available for this method");
        }

        OtpResult result = internalGeneration();

        return result;
    }

    /**
     * Asynchronous path for generateSyncOtp. It fetches the half key, then either prompts for a
     * fingerprint, checks lockout and PIN presence, or generates directly for tokens without PIN
     * protection. The two values themselves are produced by internalSyncCallback from the pin
     * field set here.
     */
    private void generateSyncOtpInternal(String pin, Activity activity) {

        if (!retrieveSyncSrvHKey()) return;

        OtpConfiguration config = otpAccount.getConfiguration();

        this.pin = pin;

        if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            T4Utils.biometricCheck(activity,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response t4Response) {
                            if (t4Response.hasError()) {
                                otpSynchronizationCallback.onError(t4Response.getErrorCode(),
                                        t4Response.getErrorMessage());
                            } else {
                                internalSyncCallback();
                            }
                        }
                    });
        } else if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC ||
                config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC) {

            // Lockout here is detected when the count equals the maximum; the error goes to the
            // sync callback and nothing is generated.
            if (pinManager.getWrongPinCount() == config.getMaxTryPinCount().intValue()) {
                Log.e(TAG, "Max wrong Otp reached");
                otpSynchronizationCallback.onError(-1001, "Reached max wrong otp");
            } else {
                if (!T4Utils.isNotBlank(this.pin)) {
                    otpSynchronizationCallback.onError(-3, "A PIN must be specified for this token");
                } else {
                    internalSyncCallback();
                }
                return;
            }

        } else {
            internalSyncCallback();
        }

    }

    /**
     * Time-based OTP keyed by the deciphered seed and a moving factor derived from the clock plus
     * timestampOffset. The result carries the window's start time and step alongside the value.
     * The seed manager comes from the account manager by account id, and nothing is advanced after
     * generation.
     */
    private OtpResult generateTimeBasedOtp(String pin, Long timestampOffset)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_TIME_BASED || config.getEnableRawOtp())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = accountManager.getSeedManager(otpAccount.getAccountId());
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        // The window is computed after the PIN check, from the clock at this moment.
        TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, timestampOffset);
        String otpValue = generator.generateOtp(otpSeed.getSeed(),
                timeBasedMovingFactor.getMovingFactor(), config.getAlgorithm());

        OtpResult result = new OtpResult(otpValue, timeBasedMovingFactor.getTimestamp(),
                timeBasedMovingFactor.getTimeStep(), OtpTypeEnum.OTP_TIME_BASED);

        if (ManagerFactory.getLicenseManager(context).getLogEnabled()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String salt = preferences.contains("coreCipherConfig") &&
                        preferences.getString("coreCipherConfig", "").length() == 32 ?
                    preferences.getString("coreCipherConfig", "") : null;
            String logMessage = "######! UniqueTokenId: " + otpAccount.getUniqueTokenId() +
                    "\tSalt: " + salt +
                    "\tSeed: " + T4CryptoUtils.sha256HashStringHex(ByteUtils.hexToBytes(otpSeed.getSeed())) +
                    "\tOtp: " + result.getOtpValue() +
                    "\tMovingFactor: " + timeBasedMovingFactor.getMovingFactor();
        }

        return result;
    }

    /**
     * Device-id variant of the time-based OTP. The timestamp and step of the base result are kept;
     * only the value is replaced.
     */
    private OtpResult generateTimeBasedOtpByDeviceId(String pin, Long timestampOffset)
            throws WrongPinException {

        OtpResult result = generateTimeBasedOtp(pin, timestampOffset);
        if (result == null)
            return null;
        String otpValue = result.getOtpValue();
        otpValue = DeviceIdAppender.getBaseOtp(otpValue, otpAccount.getDeviceId());
        result.setOtpValue(otpValue);

        return result;

    }

    /**
     * Raw time-based OTP. Like the raw counter-based variant, it rejects configurations with
     * device id enabled.
     */
    private OtpResult generateTimeBasedRawOtp(String pin, Long timestampOffset)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_TIME_BASED || !config.getEnableRawOtp()
                || config.getEnableDeviceId())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = accountManager.getSeedManager(otpAccount.getAccountId());
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, timestampOffset);
        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        String otpValue = generator.generateRawOtp(otpSeed.getSeed(),
                timeBasedMovingFactor.getMovingFactor(), config.getAlgorithm());

        OtpResult result = new OtpResult(otpValue, timeBasedMovingFactor.getTimestamp(),
                timeBasedMovingFactor.getTimeStep(), OtpTypeEnum.OTP_TIME_BASED);

        return result;
    }

    /**
     * Raw time-based OTP keyed by the seed XORed with the signature. A SignParamLengthException
     * from getSeedSignedOtp reaches the caller after the wrong-PIN count has already been reset.
     */
    private OtpResult generateTimeBasedRawSignedOtp(String pin, String signature, Long timestampOffset)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_TIME_BASED || !config.getEnableRawOtp()
                || config.getEnableDeviceId())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = accountManager.getSeedManager(otpAccount.getAccountId());
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, timestampOffset);

        String changuedSeed = getSeedSignedOtp(signature, otpSeed.getSeed());

        String otpValue = generator.generateRawOtp(changuedSeed,
                timeBasedMovingFactor.getMovingFactor(), config.getAlgorithm());

        OtpResult result = new OtpResult(otpValue, timeBasedMovingFactor.getTimestamp(),
                timeBasedMovingFactor.getTimeStep(), OtpTypeEnum.OTP_TIME_BASED);

        return result;
    }

    /**
     * Non-raw signed time-based OTP. The callers in this class always pass a null offset, so it
     * always uses the current window.
     */
    private OtpResult generateTimeBasedSignedOtp(String pin, String signature, Long timestampOffset)
            throws WrongPinException {

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getOtpType() != OtpTypeEnum.OTP_TIME_BASED || config.getEnableRawOtp())
            throw new OtpWrongConfiguration();

        OtpSeedManager seedManager = accountManager.getSeedManager(otpAccount.getAccountId());
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        OtpGenerator generator = new OtpGenerator();
        generator.setTruncationOffset(TRUNCATION_OFFSET);
        generator.setOtpSize(config.getOtpLength().toInt());
        generator.setAddChecksumToOtp(false);
        TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, timestampOffset);

        String changedSeed = getSeedSignedOtp(signature, otpSeed.getSeed());

        String otpValue = generator.generateOtp(changedSeed,
                timeBasedMovingFactor.getMovingFactor(), config.getAlgorithm());

        OtpResult result = new OtpResult(otpValue, timeBasedMovingFactor.getTimestamp(),
                timeBasedMovingFactor.getTimeStep(), OtpTypeEnum.OTP_TIME_BASED);

        return result;
    }

    /**
     * Device-id variant of the signed time-based OTP; the window data of the base result is kept.
     */
    private OtpResult generateTimeBasedSignedOtpByDeviceId(String pin, String signature, Long timestampOffset)
            throws WrongPinException {

        OtpResult result = generateTimeBasedSignedOtp(pin, signature, timestampOffset);
        if (result == null)
            return null;
        String otpValue = result.getOtpValue();
        otpValue = DeviceIdAppender.getBaseOtp(otpValue, otpAccount.getDeviceId());
        result.setOtpValue(otpValue);

        return result;

    }

    /**
     * Returns this token's entry or null. Expiry is not checked here; callers compare
     * getAuthenticatdeUntil with the current time.
     */
    private CachedPinInfo getCachedPin() {
        return cachedPins.get(otpAccount.getUniqueTokenId());
    }

    // XORs the hex signature into the hex seed; both must have the same length
    private String getSeedSignedOtp(String signature, String otpSeed) {

        // Both inputs are hex strings; the XOR works on their decoded bytes.
        byte[] signatureArray = ByteUtils.hexToBytes(signature);
        byte[] otpSeedArray = ByteUtils.hexToBytes(otpSeed);

        // The comparison is on decoded byte counts, so for example a 20-byte seed needs a 20-byte
        // signature, 40 hex digits.
        if (signatureArray.length != otpSeedArray.length) {
            throw new SignParamLengthException();
        }

        byte[] changedOtpSeedArray = new byte[otpSeedArray.length];
        // Byte by byte, seed 0F 0F with signature FF 00 gives F0 0F. XORing that with the same
        // signature again restores the seed.
        for (int i = 0; i < otpSeedArray.length; i++) {
            changedOtpSeedArray[i] = (byte) (otpSeedArray[i] ^ signatureArray[i]);
        }

        String changedOtpSeed = ByteUtils.byteToHex(changedOtpSeedArray, false);

        return changedOtpSeed;
    }

    /**
     * Rounds the shifted clock down to the start of its time-step window and derives the moving
     * factor from that start. The result holds the start in milliseconds, the factor, and the step
     * in seconds.
     */
    private TimeBasedMovingFactor getTimeBasedMovingFactor(OtpConfiguration config, Long timestampOffset) {
        Long movingFactor;
        int otpTimestep = 0;
        if (config.getOtpTimeStep() != null) {
            otpTimestep = config.getOtpTimeStep();
        }

        long time = System.currentTimeMillis();
        // A negative offset reaches earlier windows. For example, -60000 with a 30 s step moves
        // the result two windows back.
        if (timestampOffset != null)
            time += timestampOffset;

        // Worked example with step 30 and shifted time 100012345 ms: 100012 s, 3333 whole windows,
        // start 99990000 ms. With isFixedMovingFactor the factor is 99990000 / 30000 = 3333, the
        // window count. Otherwise it is 99990000 / 30 = 3333000, the window count times 1000.
        time = time / 1000 / otpTimestep * otpTimestep * 1000;

        if (config.isFixedMovingFactor()) {
            movingFactor = time / (otpTimestep * 1000);
        } else {
            movingFactor = time / otpTimestep;
        }

        return new TimeBasedMovingFactor(time, movingFactor, otpTimestep);
    }

    /**
     * Synchronous dispatcher that reads the pin and timestampOffset fields. Raw is tested before
     * device id, so a configuration with both goes to a raw generator, which throws
     * OtpWrongConfiguration for device-id configurations. Unknown OTP types also throw it; because
     * it is thrown without being declared, it is unchecked and passes straight to the caller.
     */
    private OtpResult internalGeneration() throws WrongPinException {
        OtpConfiguration config = otpAccount.getConfiguration();
        OtpResult result;

        if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
            if (config.getEnableRawOtp()) {
                result = generateTimeBasedRawOtp(pin, timestampOffset);
            } else if (config.getEnableDeviceId()) {
                result = generateTimeBasedOtpByDeviceId(pin, timestampOffset);
            } else {
                result = generateTimeBasedOtp(pin, timestampOffset);
            }
        } else if (config.getOtpType() == OtpTypeEnum.OTP_EVENT_BASED) {
            if (config.getEnableRawOtp()) {
                result = generateEventBasedRawOtp(pin);
            } else if (config.getEnableDeviceId()) {
                result = generateEventBasedOtpByDeviceId(pin);
            } else {
                result = generateEventBasedOtp(pin);
            }
        } else {
            throw new OtpWrongConfiguration("Unrecognized otp type");
        }

        return result;
    }

    /**
     * Same dispatch as internalGeneration, but the outcome goes to otpGenerationCallback. Only
     * WrongPinException is caught, reported as -1000; configuration errors propagate out. When a
     * wrong PIN was ignored because notification is disabled, the result is null and is delivered
     * as is, together with the PIN used.
     */
    private void internalGenerationCallback() {
        OtpResult result;
        try {
            OtpConfiguration config = otpAccount.getConfiguration();

            if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
                if (config.getEnableRawOtp()) {
                    result = generateTimeBasedRawOtp(pin, timestampOffset);
                } else if (config.getEnableDeviceId()) {
                    result = generateTimeBasedOtpByDeviceId(pin, timestampOffset);
                } else {
                    result = generateTimeBasedOtp(pin, timestampOffset);
                }
            } else if (config.getOtpType() == OtpTypeEnum.OTP_EVENT_BASED) {
                if (config.getEnableRawOtp()) {
                    result = generateEventBasedRawOtp(pin);
                } else if (config.getEnableDeviceId()) {
                    result = generateEventBasedOtpByDeviceId(pin);
                } else {
                    result = generateEventBasedOtp(pin);
                }
            } else {
                throw new OtpWrongConfiguration("Unrecognized otp type");
            }
        } catch (WrongPinException e) {
            otpGenerationCallback.onError(-1000, "Error while generating the OTP. Wrong PIN!");
            return;
        }

        // With notification on, reaching this point proves the PIN deciphered the seed, so only
        // now is it cached, for example until now plus 60000 ms for authSeconds 60. With
        // authSeconds 0, any older entry for the token is dropped.
        if (T4Utils.isNotBlank(pin) && !otpAccount.getConfiguration().getDisableWrongPinNotification()) {
            if (authSeconds > 0) {
                setCachedPin(pin, System.currentTimeMillis() + authSeconds * 1000);
            } else
                removeCachedPin();
        }

        otpGenerationCallback.onOtpGenerated(result, pin);
    }

    /**
     * Computes an OCRA response to serverChallenge from the deciphered seed. Time-based tokens use
     * the current window with no offset and record its timestamp and step; counter-based tokens
     * use the stored moving factor and then increment it. Here every wrong PIN is counted
     * regardless of the notification setting. Errors are reported as -102 for a missing seed and
     * -1000 for a wrong PIN.
     */
    private void internalOcraCallback() {
        OtpConfiguration config = otpAccount.getConfiguration();

        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);

            if (otpSeed == null) {
                otpGenerationCallback.onError(-102, "Error while retrieving the seed from DB");
                return;
            }

            resetWrongPinCount();

            OtpResult result = new OtpResult();
            Long movingFactor;

            if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {

                TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, null);

                result.setTimeBasedGenerationTime(timeBasedMovingFactor.getTimestamp());
                result.setTimeBasedStep(timeBasedMovingFactor.getTimeStep());
                movingFactor = timeBasedMovingFactor.getMovingFactor();
            } else {
                movingFactor = otpAccount.getData().getMovingFactor();
                seedManager.incrementMovingFactor();
            }

            // The moving factor is converted with ByteUtils.longToByte and then to hex, the form
            // OtpGeneratorOCRA.generate takes alongside the seed, length and challenge.
            String movingFactorHex = ByteUtils.byteToHex(ByteUtils.longToByte(movingFactor), false);
            String otpValue = OtpGeneratorOCRA.generate(otpSeed.getSeed(),
                    config.getOtpLength().toInt(), serverChallenge, movingFactorHex);
            result.setOtpValue(otpValue);

            otpGenerationCallback.onOtpGenerated(result, pin);

        } catch (WrongPinException e) {

            pinManager.incrementWrongPinCount();

            otpGenerationCallback.onError(-1000, e.getMessage());

        }
    }

    /**
     * Builds the two values used for resynchronisation. Time-based tokens use offsets of two steps
     * and one step back, for example -60000 and -30000 ms for a 30 s step, which gives the two
     * windows before the current one. Counter-based tokens generate twice, and each call asks the
     * seed manager to increment the moving factor after its value. If either result is null, -102
     * is reported.
     */
    private void internalSyncCallback() {
        try {
            OtpConfiguration config = otpAccount.getConfiguration();

            OtpResult[] results = new OtpResult[2];
            if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
                // The step is widened to long through the -2000L factor, so the offset is computed
                // in long arithmetic.
                results[0] = generateOtpInternalOld(-2000L * config.getOtpTimeStep().intValue());
                results[1] = generateOtpInternalOld(-1000L * config.getOtpTimeStep().intValue());
            } else {
                results[0] = generateOtpInternalOld(null);
                results[1] = generateOtpInternalOld(null);
            }

            if (results[0] == null || results[1] == null) {
                otpSynchronizationCallback.onError(-102, "No Otp generated");
                return;
            }

            otpSynchronizationCallback.onOtpGenerated(results, pin);
        } catch (WrongPinException e) {
            otpSynchronizationCallback.onError(-1000, e.getMessage());
        } catch (MaxWrongPinException e) {
            otpSynchronizationCallback.onError(-1001, e.getMessage());
        }
    }

    /**
     * Drops only this token's entry; other tokens keep theirs.
     */
    private void removeCachedPin() {
        cachedPins.remove(otpAccount.getUniqueTokenId());
    }

    // The licence check of accountManager.getSeedManager, on the generator's own account object
    private OtpSeedManager seedManager() {
        ManagerFactory.getLicenseManager(context).check();
        return new OtpSeedManagerImpl(context, otpAccount);
    }

    /**
     * Uses a fresh pin manager built on the same otpAccount, not the pinManager field.
     */
    private void resetWrongPinCount() {
        OtpPinManager pinManager = new OtpPinManagerImpl(context, otpAccount);
        pinManager.setWrongPinCount(0);
    }

    /**
     * Requests the server half key with the username, the hardening CID and CIA, and the active
     * session key. Failures, including CID or CIA generation errors reported as -102, go to
     * otpGenerationCallback, so that callback must already be set. Returns true only when the
     * response has no error.
     */
    private boolean retrieveSrvHKey() {
        OtpServiceManager otpServiceManager =
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context);
        try {
            T4MResponse res = otpServiceManager.requestServerHalfKey(otpAccount.getAccountId().getUsername(),
                    hardeningManager.generateCID(context),
                    hardeningManager.generateCIA(context),
                    ManagerFactory.getDatabaseManager().getActiveSessionKey());

            if (res.hasError()) {
                Log.e(TAG, res.getErrorCode() + ": " + res.getErrorMessage());
                otpGenerationCallback.onError(res.getErrorCode(), res.getErrorMessage());
                return false;
            }
            return true;
        } catch (CIDGenerationException | CIAGenerationException e) {
            Log.e(TAG, e.getMessage(), e);
            otpGenerationCallback.onError(-102, e.getMessage());
            return false;
        }
    }

    /**
     * Same request as retrieveSrvHKey, but it returns the response instead of calling back.
     * Hardening errors become a response with code -102, so callers only need to check hasError.
     */
    private T4MResponse retrieveSrvHKeyWithResponse() {
        OtpServiceManager otpServiceManager =
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context);
        try {
            T4MResponse res = otpServiceManager.requestServerHalfKey(otpAccount.getAccountId().getUsername(),
                    hardeningManager.generateCID(context),
                    hardeningManager.generateCIA(context),
                    ManagerFactory.getDatabaseManager().getActiveSessionKey());

            if (res.hasError()) {
                Log.e(TAG, res.getErrorCode() + ": " + res.getErrorMessage());
            }
            return res;
        } catch (CIDGenerationException | CIAGenerationException e) {
            Log.e(TAG, e.getMessage(), e);
            T4MResponse res = new T4MResponse(-102, e.getMessage());
            return res;
        }
    }

    /**
     * Same request again; errors go to otpSynchronizationCallback, which generateSyncOtp sets
     * before this runs.
     */
    private boolean retrieveSyncSrvHKey() {
        OtpServiceManager otpServiceManager =
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context);
        try {
            T4MResponse res = otpServiceManager.requestServerHalfKey(otpAccount.getAccountId().getUsername(),
                    hardeningManager.generateCID(context),
                    hardeningManager.generateCIA(context),
                    ManagerFactory.getDatabaseManager().getActiveSessionKey());

            if (res.hasError()) {
                Log.e(TAG, res.getErrorCode() + ": " + res.getErrorMessage());
                otpSynchronizationCallback.onError(res.getErrorCode(), res.getErrorMessage());
                return false;
            }
            return true;
        } catch (CIDGenerationException | CIAGenerationException e) {
            Log.e(TAG, e.getMessage(), e);
            otpSynchronizationCallback.onError(-102, e.getMessage());
            return false;
        }
    }

    /**
     * Produces the value for the previous time window with an offset of -1000 ms per second of
     * step, for example -30000 ms for a 30 s step, through the synchronous path. Exceptions
     * propagate to the caller; a null result becomes -102 on the callback.
     */
    @Override
    public void generateActivationOtp(String pin, final OtpGenerationCallback callback)
            throws WrongPinException, MaxWrongPinException, SecurityException, InvalidLicenseException {

        OtpResult otpResult = generateOtpInternalOld(pin,
                -1000 * otpAccount.getConfiguration().getOtpTimeStep().longValue());

        if (otpResult == null) {
            callback.onError(-102, "No Otp generated");
            return;
        }

        callback.onOtpGenerated(otpResult, pin);
    }

    /**
     * Convenience form with no caching window and without skipping authentication.
     */
    @Override
    public void generateOtp(final String pin, final OtpGenerationCallback callback, final Activity activity) {
        generateOtp(pin, 0, callback, activity);
    }

    /**
     * OCRA challenge entry point. It stores the pin, challenge and callback for
     * internalOcraCallback. Biometric tokens clear their fingerprint window and prompt first; PIN
     * tokens are checked for lockout (-1001) and for a non-blank PIN (-3). No half-key request or
     * account-state check runs before it.
     */
    @Override
    public void generateOtpChallenge(String pin, String challenge, final OtpGenerationCallback otpGenerationCallback,
                                     final Activity activity)
            throws WrongPinException, MaxWrongPinException, SecurityException, InvalidLicenseException {

        this.pin = pin;
        this.serverChallenge = challenge;
        this.otpGenerationCallback = otpGenerationCallback;

        OtpConfiguration config = otpAccount.getConfiguration();

        if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            ManagerFactory.getDatabaseManager().removeFingerprintAuthPeriod(otpAccount.getUniqueTokenId());
            T4Utils.biometricCheck(activity,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response t4Response) {
                            if (t4Response.hasError()) {
                                otpGenerationCallback.onError(t4Response.getErrorCode(),
                                        t4Response.getErrorMessage());
                            } else {
                                internalOcraCallback();
                            }
                        }
                    });
        } else {
            if (config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC
                    || config.getPinProtection() == OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC) {
                if (pinManager.getWrongPinCount() >= config.getMaxTryPinCount().intValue()) {
                    Log.e(TAG, "Max wrong Otp reached");
                    otpGenerationCallback.onError(-1001, "Reached max wrong otp");
                    return;
                }
                if (!T4Utils.isNotBlank(this.pin)) {
                    otpGenerationCallback.onError(-3, "A PIN must be specified for this token");
                    return;
                }
            }

            internalOcraCallback();
        }

    }

    /**
     * Synchronous OTP for the current window. Unless the provider is exactly "google", the account
     * must be initialized, otherwise null is returned.
     */
    @Deprecated
    @Override
    public OtpResult generateOtpExtended(String pin) throws WrongPinException, MaxWrongPinException, SecurityException,
            InvalidLicenseException {

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED) {
                Log.e(TAG, "Account not initialized");
                return null;
            }
        }

        return generateOtpInternalOld(pin, null);

    }

    /**
     * Turns a push transaction into an OTP. A missing transaction id is reported as -102 and a
     * denied transaction as -6. A transaction already carrying wizOtp returns that value with no
     * PIN check. Otherwise a digest is taken from the transaction or hashed from its content, and
     * authType picks the challenge: 0 none, which leads to a plain OTP; 1 the digest; 2 a hash of
     * customParams; 3 the digest joined with a hash of customParams.
     */
    @Override
    public void generatePushAuthenticationOtp(String pin, OobTransaction transaction, boolean isOTPGenerationAllowed,
                                              JSONArray customParams,
                                              OtpGenerationCallback callback, Activity activity) {

        if (T4Utils.isBlank(transaction.getTransactionId())) {
            callback.onError(-102, "setOOBResult: transactionId missing.");
            return;
        }

        String challenge = null;

        if (isOTPGenerationAllowed) {

            byte[] digest = null;
            byte[] customDigest;

            if (T4Utils.isNotBlank(transaction.getWizOtp())) {
                callback.onOtpGenerated(new OtpResult(transaction.getWizOtp(), OtpTypeEnum.OTP_TIME_BASED), pin);
                return;
            } else if (T4Utils.isNotBlank(transaction.getDigest())) {
                // A supplied digest is Base64-decoded and used as is, without hashing.
                digest = Base64.decode(transaction.getDigest(), Base64.NO_WRAP);
            } else {
                if (T4Utils.isNotBlank(transaction.getContent())) {
                    if (T4Utils.isNotBlank(transaction.getContentType())) {
                        switch (transaction.getContentType()) {
                            case "application/pdf":
                                // PDF content arrives Base64-encoded, so its decoded bytes are
                                // hashed; XML and JSON content is hashed as UTF-8 text. Any other
                                // type, or missing content or type, reports -103.
                                digest = CryptoUtils.sha256Hash(Base64.decode(transaction.getContent(), Base64.NO_WRAP));
                                break;
                            case "application/xml":
                            case "application/json":
                                try {
                                    digest = CryptoUtils.sha256Hash(transaction.getContent().getBytes("UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    callback.onError(-103, "setOOBResult error");
                                    return;
                                }
                                break;
                            default:
                                callback.onError(-103, "setOOBResult error");
                                return;
                        }
                    } else {
                        callback.onError(-103, "setOOBResult error");
                        return;
                    }
                } else {
                    callback.onError(-103, "setOOBResult error");
                    return;
                }
            }

            switch (transaction.getAuthType()) {
                case 0:
                    challenge = null;
                    break;

                case 1:
                    challenge = Base64.encodeToString(digest, Base64.NO_WRAP);
                    break;

                // When customParams is null, the challenge stays null, and the final step reports
                // -103 because the auth type is not 0.
                case 2:
                    if (customParams != null)
                        challenge = Base64.encodeToString(CryptoUtils.sha256Hash(customParams.toString().
                                getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
                    break;

                case 3:
                    // A null or empty array falls back to the digest alone. Otherwise the SHA-256
                    // digest of the parameters' JSON text is joined to the transaction digest by
                    // ByteUtils.concatTwoArrays before encoding.
                    if (customParams != null && customParams.length() != 0) {
                        byte[] customParamsBytes = customParams.toString().getBytes(Charset.forName("UTF-8"));
                        if (customParamsBytes.length > 0) {
                            customDigest = CryptoUtils.sha256Hash(customParamsBytes);
                            challenge = Base64.encodeToString(ByteUtils.concatTwoArrays(digest, customDigest),
                                    Base64.NO_WRAP);
                        } else {
                            challenge = Base64.encodeToString(digest, Base64.NO_WRAP);
                        }
                    } else {
                        challenge = Base64.encodeToString(digest, Base64.NO_WRAP);
                    }
                    break;

                default:
                    callback.onError(-102, "setOOBResult error");
                    return;
            }

            try {
                // Only auth type 0 runs without a challenge; it takes the plain generateOtp path
                // with no caching window.
                if (challenge == null) {
                    if (transaction.getAuthType().intValue() == 0)
                        generateOtp(pin, callback, activity);
                    else
                        callback.onError(-103, "setOOBResult error");
                } else {
                    generateOtpChallenge(pin, challenge, callback, activity);
                }
            } catch (WrongPinException | MaxWrongPinException | SecurityException e) {
                // Exceptions thrown synchronously by generateOtpChallenge are turned into -102 on
                // the callback.
                callback.onError(-102, e.getMessage());
            }

        } else {
            callback.onError(-6, "Transaction has been denied. Otp not generated");
        }


    }

    /**
     * Signature-keyed OTP delivered synchronously to the callback. It runs a license check, an
     * account-state check (skipped for provider "google"), and a lockout check when the count
     * equals the maximum, then dispatches with raw before device id and no time offset. A wrong
     * PIN and lockout are thrown rather than reported, and a null result from an ignored wrong PIN
     * is passed to onOtpGenerated.
     */
    @Override
    public void generateSignedOtp(String pin, String signature, final OtpGenerationCallback callback)
            throws WrongPinException, MaxWrongPinException, SecurityException, InvalidLicenseException {

        ManagerFactory.getLicenseManager(context).check();

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED) {
                callback.onError(-101, "The service is not initialized");
                return;
            }
        }

        OtpConfiguration config = otpAccount.getConfiguration();

        if (pinManager.getWrongPinCount() == config.getMaxTryPinCount().intValue()) {
            throw new MaxWrongPinException();
        }

        if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
            if (config.getEnableRawOtp()) {
                callback.onOtpGenerated(generateTimeBasedRawSignedOtp(pin, signature, null), pin);
            } else if (config.getEnableDeviceId()) {
                callback.onOtpGenerated(generateTimeBasedSignedOtpByDeviceId(pin, signature, null), pin);
            } else {
                callback.onOtpGenerated(generateTimeBasedSignedOtp(pin, signature, null), pin);
            }
        } else if (config.getOtpType() == OtpTypeEnum.OTP_EVENT_BASED) {
            if (config.getEnableRawOtp()) {
                callback.onOtpGenerated(generateEventBasedRawSignedOtp(pin, signature), pin);
            } else if (config.getEnableDeviceId()) {
                callback.onOtpGenerated(generateEventBasedSignedOtpByDeviceId(pin, signature), pin);
            } else {
                callback.onOtpGenerated(generateEventBasedSignedOtp(pin, signature), pin);
            }
        } else {
            throw new OtpWrongConfiguration("Unrecognized otp type");
        }

    }

    /**
     * Return-value form of generateSignedOtp with the same checks and dispatch; an uninitialized
     * account yields null instead of a callback error.
     */
    @Deprecated
    @Override
    public OtpResult generateSignedOtpExtended(String pin, String signature)
            throws WrongPinException, MaxWrongPinException, SecurityException, InvalidLicenseException {

        ManagerFactory.getLicenseManager(context).check();

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED) {
                Log.e(TAG, "Account not initialized");
                return null;
            }
        }

        OtpConfiguration config = otpAccount.getConfiguration();

        if (pinManager.getWrongPinCount() == config.getMaxTryPinCount().intValue()) {
            throw new MaxWrongPinException();
        }

        OtpResult result;

        if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
            if (config.getEnableRawOtp()) {
                result = generateTimeBasedRawSignedOtp(pin, signature, null);
            } else if (config.getEnableDeviceId()) {
                result = generateTimeBasedSignedOtpByDeviceId(pin, signature, null);
            } else {
                result = generateTimeBasedSignedOtp(pin, signature, null);
            }
        } else if (config.getOtpType() == OtpTypeEnum.OTP_EVENT_BASED) {
            if (config.getEnableRawOtp()) {
                result = generateEventBasedRawSignedOtp(pin, signature);
            } else if (config.getEnableDeviceId()) {
                result = generateEventBasedSignedOtpByDeviceId(pin, signature);
            } else {
                result = generateEventBasedSignedOtp(pin, signature);
            }
        } else {
            throw new OtpWrongConfiguration("Unrecognized otp type");
        }

        return result;
    }

    /**
     * Keeps the callback for every later stage. Besides initialized accounts, those marked to be
     * resynched are accepted, since resynchronisation is what this call serves.
     */
    @Override
    public void generateSyncOtp(String pin, OtpSynchronizationCallback otpSynchronizationCallback, Activity activity) {

        this.otpSynchronizationCallback = otpSynchronizationCallback;

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED &&
                    otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_TO_BE_RESYNCHED) {
                this.otpSynchronizationCallback.onError(-101, "The service is not initialized");
                return;
            }
        }

        generateSyncOtpInternal(pin, activity);

    }

    /**
     * Reduces the extended results to their two OTP strings, with the earlier window first for
     * time-based tokens.
     */
    @Deprecated
    @Override
    public String[] generateSyncTokens(String pin) throws WrongPinException,
            MaxWrongPinException, SecurityException, InvalidLicenseException {

        OtpResult[] results = generateSyncTokensExtended(pin);
        if (results == null)
            return null;
        String[] tokens = new String[2];
        tokens[0] = results[0].getOtpValue();
        tokens[1] = results[1].getOtpValue();

        return tokens;
    }

    /**
     * Synchronous sync pair using the same offsets as internalSyncCallback. Each value goes
     * through generateOtpInternalOld with a PIN, so the half key is requested and lockout checked
     * once per value.
     */
    @Deprecated
    @Override
    public OtpResult[] generateSyncTokensExtended(String pin) throws WrongPinException,
            MaxWrongPinException, SecurityException, InvalidLicenseException {

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED &&
                    otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_TO_BE_RESYNCHED) {
                Log.e(TAG, "Account not initialized");
                return null;
            }
        }

        OtpConfiguration config = otpAccount.getConfiguration();

        OtpResult[] results = new OtpResult[2];
        if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {
            results[0] = generateOtpInternalOld(pin, -2000L * config.getOtpTimeStep().intValue());
            results[1] = generateOtpInternalOld(pin, -1000L * config.getOtpTimeStep().intValue());
        } else {
            results[0] = generateOtpInternalOld(pin, null);
            results[1] = generateOtpInternalOld(pin, null);
        }

        if (results[0] == null || results[1] == null)
            return null;

        return results;
    }

    /**
     * Overwrites any entry for this token. authenticatdeUntil is an epoch-millisecond deadline
     * that generateOtpInternal compares with the clock.
     */
    @Override
    public void setCachedPin(String pin, Long authenticatdeUntil) {

        cachedPins.put(otpAccount.getUniqueTokenId(),
                new CachedPinInfo(pin, authenticatdeUntil));

    }

    /**
     * Carries the output of getTimeBasedMovingFactor: the window start in epoch milliseconds, the
     * factor fed to the generators, and the step in seconds. The start and step are copied into
     * time-based results.
     */
    public class TimeBasedMovingFactor {
        private Long timestamp;
        private Long movingFactor;
        private int  timeStep;

        public TimeBasedMovingFactor(Long timestamp, Long movingFactor, int timeStep) {
            this.timestamp = timestamp;
            this.movingFactor = movingFactor;
            this.timeStep = timeStep;
        }

        public Long getMovingFactor() {
            return movingFactor;
        }

        public int getTimeStep() {
            return timeStep;
        }

        public Long getTimestamp() {
            return timestamp;
        }
    }

    @Deprecated
    @Override
    public OtpResult generateActivationOtp(String pin) throws WrongPinException, MaxWrongPinException,
            SecurityException, InvalidLicenseException {
        // Same previous-window offset as the callback form, for example -30000 ms for a 30 s step;
        // the result, or null, is returned directly.
        return generateOtpInternalOld(pin, -1000 * otpAccount.getConfiguration().getOtpTimeStep().longValue());
    }

    @Override
    public void generateOtp(String pin, int authSeconds, OtpGenerationCallback callback, Activity activity) {
        generateOtp(pin, authSeconds, callback, activity, false);
    }

    /**
     * Stores the callback and caching window for the later stages and checks the account state
     * (-101) unless the provider is "google". It then passes checkAuthPeriod to
     * generateOtpInternal as skipAuth with no time offset, so true generates with the cached PIN
     * without any prompt or PIN check.
     */
    @Override
    public void generateOtp(String pin, int authSeconds, OtpGenerationCallback otpGenerationCallback,
                            Activity activity, boolean checkAuthPeriod) {

        this.otpGenerationCallback = otpGenerationCallback;
        this.authSeconds = authSeconds;

        if (!otpAccount.getAccountId().getOtpProvider().equals("google")) {
            if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED) {
                this.otpGenerationCallback.onError(-101, "The service is not initialized");
                return;
            }
        }

        generateOtpInternal(pin, null, activity, checkAuthPeriod);

    }

    @Deprecated
    @Override
    public String generateOtp(String pin) throws WrongPinException, MaxWrongPinException,
            SecurityException, InvalidLicenseException {

        // A null from the extended form, such as for an uninitialized account, passes through as
        // null.
        OtpResult result = generateOtpExtended(pin);
        if (result == null)
            return null;

        return result.getOtpValue();
    }

    /**
     * Helper used only by internalSyncCallback. It changes just the offset and reuses the pin
     * field, with no half-key request or lockout check of its own; it relies on
     * generateSyncOtpInternal having made the request before.
     */
    private OtpResult generateOtpInternalOld(Long timestampOffset) throws WrongPinException, MaxWrongPinException {

        this.timestampOffset = timestampOffset;

        OtpResult result = internalGeneration();

        return result;
    }

    /**
     * Synchronous OCRA response. Unlike internalOcraCallback, it honours
     * disableWrongPinNotification, returning null for an ignored wrong PIN, and it throws instead
     * of calling back. No lockout or account-state check runs first.
     */
    @Deprecated
    @Override
    public OtpResult generateOtpChallenge(String pin, String challenge) throws WrongPinException,
            MaxWrongPinException, SecurityException, InvalidLicenseException {

        OtpResult result = null;

        OtpConfiguration config = otpAccount.getConfiguration();
        Long movingFactor;
        OtpSeedManager seedManager = seedManager();
        OtpSeed otpSeed = null;
        try {
            otpSeed = seedManager.getDecipheredSeed(pin);
        } catch (WrongPinException e) {
            if (!config.getDisableWrongPinNotification()) {
                pinManager.incrementWrongPinCount();
                throw e;
            }
        }

        if (otpSeed == null)
            return null;

        resetWrongPinCount();

        int otpLength = config.getOtpLength().toInt();
        result = new OtpResult();
        if (config.getOtpType() == OtpTypeEnum.OTP_TIME_BASED) {

            TimeBasedMovingFactor timeBasedMovingFactor = getTimeBasedMovingFactor(config, null);

            result.setTimeBasedGenerationTime(timeBasedMovingFactor.getTimestamp());
            result.setTimeBasedStep(timeBasedMovingFactor.getTimeStep());
            movingFactor = timeBasedMovingFactor.getMovingFactor();
        } else {
            movingFactor = otpAccount.getData().getMovingFactor();
            seedManager.incrementMovingFactor();
        }

        // The moving factor is encoded exactly as in internalOcraCallback, so both OCRA paths give
        // the same value for the same seed, factor and challenge.
        String movingFactorHex = ByteUtils.byteToHex(ByteUtils.longToByte(movingFactor), false);
        String otpValue = OtpGeneratorOCRA.generate(otpSeed.getSeed(), otpLength,
                challenge, movingFactorHex);
        result.setOtpValue(otpValue);

        return result;
    }

    @Deprecated
    @Override
    public String generateSignedOtp(String pin, String signature) throws WrongPinException, MaxWrongPinException,
            SecurityException, InvalidLicenseException {

        // A null from the extended form, such as for an uninitialized account or an ignored wrong
        // PIN, passes through as null.
        OtpResult result = generateSignedOtpExtended(pin, signature);
        if (result == null)
            return null;

        return result.getOtpValue();
    }

}
