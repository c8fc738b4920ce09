/*
 * Models one one-time-password token kept on the device: its identity, OTP settings, status, the
 * seed encrypted under a PIN-derived or implicit key, and its PIN group and protection. A token is
 * built from a backend JSON description, an OtpAccount, its own persisted JSON or a scanned QR
 * code, and is written through save() to whichever token store T4ID provides. Backend operations
 * run asynchronously through T4Command and report to callbacks, and most successful ones end by
 * changing a field and saving. Interactive OTP generation always fetches the server half key, then
 * runs a biometric or PIN check, then uses the pin, timestampOffset and callback fields set just
 * before. A static map keyed by uniqueTokenId caches authentications, and protection changes,
 * group changes and the "verified" generators require an entry there.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.syvoto.time4IDSDK.R;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4MacAlgorithm;
import com.syvoto.time4eid.sdk.v2.enums.T4OtpType;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenProviderType;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;
import com.syvoto.time4eid.sdk.v2.exceptions.T4CIAGenException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4DecipherException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4OtpGenerationException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4WrongPinException;
import com.syvoto.time4eid.sdk.v2.interfaces.T4OtpGenerationCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4OtpSyncCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.utils.SerializerClass;
import com.syvoto.time4eid.sdk.v2.utils.T4ByteUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4OtpGenerationUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4QRParser;
import com.syvoto.time4eid.sdk.v2.utils.T4RSAGenerationUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutated in place and persisted with save(); several static helpers reload tokens
 * through find() or findAll(), so they work on fresh copies and not on an instance the caller may
 * already hold.
 */
public class T4Token implements Serializable
{
    private static final String TAG = T4Token.class.getCanonicalName();
    /**
     * Upper bound on deviceId for addDeviceIdToOtp: with deviceId at most 63 and four digits
     * summing to at most 36, the appended suffix never goes above 99, so it is always exactly two
     * characters.
     */
    private final static int MAX_ID_TOKEN_USER_NUMBER = 63;

    //region Private fields
    private String antifraudData;
    /**
     * 1 makes checkOverwriteFlag delete the other tokens of the same service and context node
     * after a seed download; QR-created tokens use 0, and missing JSON values default to 1.
     */
    private Integer overwrite;
    /**
     * -1 when the backend JSON has no tokenIndex, and the JSON constructor then leaves isBEEnabled
     * false; only values from 1 to MAX_ID_TOKEN_USER_NUMBER change the OTP.
     */
    private Integer deviceId;
    /**
     * 0 means no group; tokens with the same positive value share one protection and PIN, so
     * changeProtection re-encrypts every member together.
     */
    private Integer pinGroup;
    /**
     * Count of real seed bytes; cipheredSeed holds a 96-byte padded seed, and getDecryptedSeed
     * keeps only this many leading bytes.
     */
    private Integer seedLength;
    /**
     * Raised only when hasWrongPinEvidence is set, reset after each successful decryption, and
     * compared with maxTryPinCount to lock the token.
     */
    private Integer wrongPinCount;
    /**
     * In seconds; in the backend JSON a value of 0 (or a missing timeStep) marks an event-based
     * token.
     */
    private Integer otpTimeStep;
    private Integer maxTryPinCount;
    private Integer otpLength;
    private String domain;
    private String label;
    private String serviceName;
    private String ctxNode;
    private String tokenCIA;
    private Long creationTime;
    /**
     * Next event counter for event-based tokens, advanced and saved on each generation; the JSON
     * constructor leaves it null for time-based tokens and toJson writes 0 then.
     */
    private Long movingFactor;
    /**
     * Epoch milliseconds before which time-based generation is refused with -41; set to the used
     * OTP's generation time plus one step.
     */
    private Long nextOtpAvailableTime;
    private boolean isRawOtpEnabled;
    private boolean isBEEnabled;
    /**
     * Passed to the AES routines, makes failed decryptions count toward locking, and when false
     * makes PIN tokens need backend verification (see verifyProtection) before protected
     * operations.
     */
    private boolean hasWrongPinEvidence;
    /**
     * Chooses the counter for time-based OTPs: true uses the step index (seconds / step), false
     * uses milliseconds / step, which is 1000 times larger; set by the seed transport in
     * getSeedWithCertificate.
     */
    private boolean hasFixedMovingFactor;
    /**
     * Persisted as "googleUploadReq"; the public isUploadRequired() accessor derives its answer
     * from the otpId.
     */
    private boolean isUploadRequired;
    private boolean isMovingFactorUpdateRequired;
    /**
     * AES-encrypted 96-byte padded seed; null until a seed has been downloaded or set from a QR
     * code.
     */
    private byte[] cipheredSeed;
    private String username;
    private String serverChallenge;
    /**
     * Free-form values written into the persisted JSON as a Java-serialized, Base64-encoded blob;
     * updateStatusForTokens stores "enabledDevice" here.
     */
    private HashMap<String, Serializable> appData;
    private T4TokenId tokenId;
    private T4TokenStatus status;
    private T4OtpType otpType;
    private T4MacAlgorithm otpAlg;
    private T4ProtectionType protection;
    private T4TokenBearer tokenBearer;
    /**
     * Kept in a field so the asynchronous steps after requestServerHalfKey can report; each
     * generateOtp or generateOtpChallenge call overwrites it.
     */
    private T4OtpGenerationCallback t4OtpGenerationCallback;
    private T4OtpSyncCallback t4OtpSyncCallback;
    /**
     * Set by generateOtpInternal, generateSyncOtpInternal, generateOtpChallenge and the verified
     * generators, then read by the internal generation methods that run later.
     */
    private String pin; // token pin to be used for otp generation, not persisted
    private String tokenSalt; // salt used to compute encryption key, only for tokens persisted on the shared storage
    /**
     * Static, so one value holds for all tokens; refreshed only by setFingerprintAvailability and
     * read when deciding whether a service that requires Touch ID forces biometric protection.
     */
    private static boolean fingerprintAvailable = false;
    /**
     * Static in-memory cache of authentications keyed by uniqueTokenId, so a copy reloaded from
     * the store sees an authentication made through another instance; static fields are not part
     * of Java serialization, so the cache never travels with a token.
     */
    private static final HashMap<String, T4DynamicAuthInfo> dynamicAuthInfos = new HashMap<>();
    //endregion

    //region Accessors
    public boolean isAuthenticated()
    {
        // True only if verifyProtection, getSeed or completeGoogleAuthenticator has left an entry
        // for this uniqueTokenId that was not removed since.
        T4DynamicAuthInfo dynamicAuthInfo = getDynamicAuthInfos();
        return dynamicAuthInfo != null && dynamicAuthInfo.isAuthenticated();
    }
    /**
     * Milliseconds added to the current time before it is rounded down to a step boundary;
     * activate sets it to minus one step.
     */
    private Long timestampOffset; // time offset of otp generation for time based tokens, not persisted
    public Integer getPinGroup() { return pinGroup; }
    public Integer getWrongPinCount() { return wrongPinCount; }
    public Long getMovingFactor() { return movingFactor; }
    public Integer getSeedLength() { return seedLength; }
    public Integer getOtpTimeStep() { return otpTimeStep; }
    public boolean isMovingFactorUpdateRequired() { return isMovingFactorUpdateRequired; }
    public Integer getMaxTryPinCount() { return maxTryPinCount; }
    /**
     * Computed from the otpId, not from the field: an otpId starting with the username plus "-"
     * never needs upload, otherwise one containing ":" does. With username "alice", "alice-17"
     * gives false and "Issuer:alice" gives true.
     */
    public boolean isUploadRequired() { return tokenId.otpId.startsWith(username + "-") ? false : tokenId.otpId.contains(":"); }
    public boolean isHasWrongPinEvidence() { return hasWrongPinEvidence; }
    public boolean isRawOtpEnabled() { return isRawOtpEnabled; }

    /**
     * Token has fixed moving factor
     *
     * @return has fixed moving factor
     */
    public boolean isHasFixedMovingFactor() { return hasFixedMovingFactor; }
    /**
     * Must be called to refresh the static flag; before API 23 (Android M) fingerprint support is
     * always reported as absent.
     */
    public static void setFingerprintAvailability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintAvailable = setFingerprintConfiguredInternal();
        } else {
            fingerprintAvailable = false;
        }
    }
    /**
     * True only when a manager exists, sensor hardware is detected and at least one fingerprint is
     * enrolled.
     */
    private static boolean setFingerprintConfiguredInternal() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(T4ID.getApplicationContext());
        if (fingerprintManager == null) {
            return false;
        }

        // detecting if a fingerprint sensor is available.
        if (!fingerprintManager.isHardwareDetected()) {
            return false;
        }

        // returns true if at least one fingerprint is enrolled; false otherwise
        return fingerprintManager.hasEnrolledFingerprints();
    }
    public String getServiceName() { return serviceName; }
    public static boolean getFingerprintAvailability() { return fingerprintAvailable; }
    public T4MacAlgorithm getOtpAlg() { return otpAlg; }
    /**
     * Only the otpProvider string "google" maps to the Google provider type; every other provider
     * value gets the other enum constant.
     */
    public T4TokenProviderType getProviderType()
    {
        if (tokenId.getOtpProvider().equals("google")) {
            return T4TokenProviderType.T4_PROVIDER_GOOGLE;
        }

        return T4TokenProviderType.T4_PROVIDER_TIME4MIND;
    }
    public Long getNextOtpAvailableTime() { return nextOtpAvailableTime; }
    public T4OtpType getOtpType() { return otpType; }
    public T4TokenId getTokenId() { return tokenId; }
    public Long getCreationTime() { return creationTime; }
    public Integer getOverwrite() { return overwrite; }
    public byte[] getCipheredSeed() { return cipheredSeed; }
    public void setRequiredShareOnBackend(boolean requiredShareOnBackend) { this.requiredShareOnBackend = requiredShareOnBackend; }
    public void setTokenSalt(String tokenSalt) { this.tokenSalt = tokenSalt; }
    public boolean isBEEnabled() { return this.isBEEnabled; }
    public void setIsBEEnabled(boolean isBEEnabled) { this.isBEEnabled = isBEEnabled; }
    public boolean isRequiredShareOnBackend() { return requiredShareOnBackend; }
    public T4TokenStatus getStatus() { return status; }
    public T4TokenBearer getTokenBearer() { return tokenBearer; }
    public String getDomain() { return domain; }
    public void setIsRawOtpEnabled(boolean isRawOtpEnabled) { this.isRawOtpEnabled = isRawOtpEnabled; }
    public String getTokenCIA() { return tokenCIA; }
    public void setTokenCIA(String tokenCIA) { this.tokenCIA = tokenCIA; }
    public String getTokenSalt() { return tokenSalt; }
    public String getLabel() { return label; }
    public Integer getDeviceId() { return deviceId; }
    public Integer getOtpLength() { return otpLength; }
    public String getUsername() { return username; }
    public String getCtxNode() { return ctxNode; }
    public boolean isImplicitTokenUpgraded() { return implicitTokenUpgraded; }
    public T4ProtectionType getProtection() { return protection; }
    /**
     * Returns null when the token is not authenticated; an authenticated entry can still hold a
     * null PIN, as with biometric protection.
     */
    public String getCachedPin()
    {
        if (!isAuthenticated()) {
            return null;
        }

        return getDynamicAuthInfos().getCachedPin();
    }
    public Serializable getAppData(String key) { return appData.get(key); }
    public T4DynamicAuthInfo getDynamicAuthInfos() { return dynamicAuthInfos.get(tokenId.getUniqueTokenId()); }
    /**
     * May be null when no service is known for this name and context node; callers here check for
     * that.
     */
    public T4Service getService() { return T4Service.getService(serviceName, ctxNode); }
    //endregion

    private boolean implicitTokenUpgraded; // Set to true if the token has been included in a userHalfKey upgrade
    /**
     * When true, addTokenIdToParams(true, ...) adds "isSharedToken"; cleared after a successful
     * synchToken, remote OTP command or label update.
     */
    private boolean requiredShareOnBackend; // A shared token change needs to be acknowledged by the backend
    /**
     * Set per call by the generators and cleared after each remote OTP command; it only decides
     * whether signed antifraud data is attached.
     */
    private boolean isAntifraudEnabled;

    //region Public methods
    /**
     * Create a T4Token from JSON object
     *
     * @param json json representation of the token
     */
    public T4Token(JSONObject json) throws IllegalArgumentException
    {
        try {
            String token_user = json.isNull("userId") ? null : json.getString("userId");
            String logged_user = T4Config.getLoggedUser();

            // A blank userId is accepted and the token is given to the logged user; only a
            // different, non-blank user is rejected.
            if (T4Utils.isNotBlank(token_user) && !logged_user.equals(token_user)) {
                String errorMessage = "Token user [" + token_user + "] is different than current user [" + logged_user + "]";
                Log.e(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            username = logged_user;

            // Creation time is the local clock at parse time, not a backend value.
            creationTime = System.currentTimeMillis();

            String stateString = json.isNull("status") ? null : json.getString("status");
            // A missing status, or the int code of TOKEN_ACTIVATION_REQUIRED, both map to
            // TOKEN_NOT_INITIALIZED, because a freshly described token has no seed yet and must
            // first go through getSeed.
            if (T4Utils.isBlank(stateString) || stateString.equals(Integer.toString(T4TokenStatus.TOKEN_ACTIVATION_REQUIRED.toInt()))) {
                status = T4TokenStatus.TOKEN_NOT_INITIALIZED;
            }
            else {
                status = T4TokenStatus.fromInt(Integer.parseInt(stateString));
            }

            tokenBearer = json.isNull("srvTokenBearer") ? T4TokenBearer.NONE : T4TokenBearer.fromInt(json.getInt("srvTokenBearer"));
            deviceId = json.isNull("tokenIndex") ? -1 : json.getInt("tokenIndex");

            // SHA-256 is the default when the backend gives no macAlg; QR-created tokens default
            // to SHA-1 instead.
            otpAlg = json.isNull("macAlg") ? T4MacAlgorithm.TOKEN_ALGORITHM_SHA_256 : T4MacAlgorithm.fromString(json.getString("macAlg"));

            tokenId = new T4TokenId(
                    json.isNull("otpId") ? null : json.getString("otpId"),
                    json.isNull("otpProvider") ? null : json.getString("otpProvider"),
                    json.isNull("uniqueTokenId") ? null : json.getString("uniqueTokenId"));

            // Missing strings become "" rather than null, so later equals() and length() calls on
            // serviceName and ctxNode, such as in checkOverwriteFlag, are safe.
            domain = json.isNull("domain") ? "" : json.getString("domain");
            label = json.isNull("label") ? "" : json.getString("label");
            serviceName = json.isNull("service") ? "" : json.getString("service");
            ctxNode = json.isNull("ctxNode") ? "" : json.getString("ctxNode");
            // The CIA is part of the implicit key material (see getImplicitProtectionKey), so it
            // is captured when the token is created.
            tokenCIA = T4Config.getOrGenerateCIA();

            otpLength = json.isNull("otpLength") ? 6 : json.getInt("otpLength");
            otpTimeStep = json.isNull("timeStep") ? 0 : json.getInt("timeStep");
            // The OTP type is inferred from the time step: a timeStep of 30 gives a time-based
            // token, while 0 or a missing timeStep gives an event-based one.
            otpType = otpTimeStep == 0 ? T4OtpType.OTP_EVENT_BASED : T4OtpType.OTP_TIME_BASED;

            cipheredSeed = null;
            if (otpType == T4OtpType.OTP_EVENT_BASED) {
                // Only event-based tokens keep a counter; time-based ones leave movingFactor null.
                movingFactor = json.isNull("movingFactor") ? 0 : json.getLong("movingFactor");
            }

            wrongPinCount = 0;
            seedLength = 0;

            // Five wrong PINs lock the token; setSeed also raises any value below 2 back to 5.
            maxTryPinCount = 5;
            overwrite = json.isNull("overwrite") ? 1 : json.getInt("overwrite");
            // Backend tokens carry a device id suffix exactly when the backend gave a tokenIndex.
            isBEEnabled = this.deviceId != -1;
            isRawOtpEnabled = false;
            hasWrongPinEvidence = false;
            hasFixedMovingFactor = false;

            // Tokens created while the user half key is in use are marked as already upgraded, so
            // upgradeAllTokensToUserHalfkey leaves them alone.
            implicitTokenUpgraded = T4Config.getIsUserHalfKeyUsed();
            requiredShareOnBackend = false;
            protection = T4ProtectionType.T4_PROTECTION_NONE;
            pinGroup = 0;

            nextOtpAvailableTime = 0L;
            appData = new HashMap<>();

            antifraudData = null;
            isAntifraudEnabled = false;

            isUploadRequired = false;
            isMovingFactorUpdateRequired = false;
        } catch (JSONException | T4CIAGenException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a T4Token from an {@link OtpAccount} model
     *
     * @param otpAccount the model
     * @throws IllegalArgumentException If something goes wrong
     */
    public T4Token(OtpAccount otpAccount) throws IllegalArgumentException
    {
        try {
            if (otpAccount.getAccountId() == null) {
                String errorMessage = ("Account " + otpAccount.getId() + " has null accountId!");
                Log.e(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            if (T4Utils.isBlank(otpAccount.getAccountId().getUsername())) {
                String errorMessage = ("Account " + otpAccount.getId() + " has an empty username!");
                Log.e(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            // A null seed is allowed only for accounts in the OTP_ACCOUNT_NOT_INITIALIZED state.
            if (otpAccount.getData().getCipheredSeed() == null) {
                if (otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED) {
                    String errorMessage = ("Account " + otpAccount.getId() + " has null seed!");
                    Log.e(TAG, errorMessage);
                    throw new IllegalArgumentException(errorMessage);
                }
            }

            // An initialized account with a non-positive seed length is repaired to 64 and kept,
            // and because of the else-if its time step is then not checked; in any other case a
            // time step of 0 or less is rejected. For example, a NOT_INITIALIZED account with time
            // step 0 throws.
            if (otpAccount.getData().getSeedLength() <= 0
                    && otpAccount.getState() != OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED) {
                String errorMessage = ("Account " + otpAccount.getId()  + " has invalid seed length: "
                        + otpAccount.getData().getSeedLength() + " set to default value:64");
                Log.w(TAG, errorMessage);
                otpAccount.getData().setSeedLength(64);
            }
            else if (otpAccount.getConfiguration().getOtpTimeStep() <= 0) {
                String errorMessage = ("Account " + otpAccount.getId()  + " has invalid timestep: " + otpAccount.getConfiguration().getOtpTimeStep());
                Log.e(TAG, errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            tokenId = new T4TokenId(otpAccount.getAccountId().getOtpId(), otpAccount.getAccountId().getOtpProvider(), otpAccount.getUniqueTokenId());
            Log.w(TAG, "Token otpId: " + tokenId.otpId);
            Log.w(TAG, "Token otpProvider: " + tokenId.otpProvider);
            Log.w(TAG, "Token uniqueTokenId: " + tokenId.uniqueTokenId);

            username = otpAccount.getAccountId().getUsername();
            if (T4Utils.isBlank(username)) {
                Log.w(TAG, "Token user: " + username);
            }

            creationTime = otpAccount.getCreationTime();
            Log.w(TAG, "Token creation time: " + creationTime);

            // Statuses map across by their int codes, so the two enums must keep matching values.
            status = T4TokenStatus.fromInt(otpAccount.getState().toInt());
            Log.w(TAG, "Token status: " + status);

            deviceId = otpAccount.getDeviceId();

            label = T4Token.nonNull(otpAccount.getAccountId().getOtpAccountDescription().getLabel());
            Log.w(TAG, "Token label: " + label);

            serviceName = T4Token.nonNull(otpAccount.getAccountId().getOtpAccountDescription().getServiceName());
            Log.w(TAG, "Token service name: " + serviceName);

            ctxNode = T4Token.nonNull(otpAccount.getAccountId().getOtpAccountDescription().getCtxNode());
            Log.w(TAG, "Token context node: " + ctxNode);

            tokenCIA = T4Config.getOrGenerateCIA();

            cipheredSeed = otpAccount.getData().getCipheredSeed();

            movingFactor = otpAccount.getData().getMovingFactor();

            wrongPinCount = otpAccount.getData().getWrongPinCount();

            seedLength = otpAccount.getData().getSeedLength();
            Log.w(TAG, "Token seed length: " + seedLength);

            otpLength = otpAccount.getConfiguration().getOtpLength().toInt();

            otpTimeStep = otpAccount.getConfiguration().getOtpTimeStep();
            Log.w(TAG, "Token time step: " + otpTimeStep);

            maxTryPinCount = otpAccount.getConfiguration().getMaxTryPinCount();

            otpType = T4OtpType.fromInt(otpAccount.getConfiguration().getOtpType().toInt());

            // Imported accounts always use overwrite 1, so a later seed download can remove
            // same-service duplicates.
            overwrite = 1;

            isBEEnabled = otpAccount.getConfiguration().getEnableDeviceId();
            isRawOtpEnabled = otpAccount.getConfiguration().getEnableRawOtp();
            // The account stores the inverse flag, so disabling wrong-PIN notification means no
            // wrong-PIN evidence.
            hasWrongPinEvidence = !otpAccount.getConfiguration().getDisableWrongPinNotification();
            hasFixedMovingFactor = otpAccount.getConfiguration().isFixedMovingFactor();

            implicitTokenUpgraded = false;

            requiredShareOnBackend = false;

            // Accounts from the "google" provider start flagged for backend upload.
            isUploadRequired = tokenId.otpProvider.equals("google");

            isMovingFactorUpdateRequired = false;

            otpAlg = T4MacAlgorithm.fromInt(otpAccount.getConfiguration().getAlgorithm().toInt());

            protection = T4ProtectionType.fromInt(otpAccount.getConfiguration().getPinProtection().toInt());

            // Unlike the JSON constructor, domain is left null here, so getDomain can return null
            // for tokens built from accounts.
            tokenBearer = T4TokenBearer.EMAIL;
            domain = null;
            pinGroup = 0;

            nextOtpAvailableTime = 0L;
            appData = new HashMap<>();

            // shared tokens keep the core cipher salt only if it differs from the shared tokens salt
            String coreCipherConfig = null;
            // With shared tokens, a 32-character "coreCipherConfig" from the default
            // SharedPreferences becomes this token's salt, unless it equals the store's
            // "TokensSalt", in which case tokenSalt stays null.
            if (T4ID.getLicenseManager().isSharedTokens()) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(T4ID.getApplicationContext());
                if (sharedPref.contains("coreCipherConfig") && sharedPref.getString("coreCipherConfig", "").length() == 32) {
                    coreCipherConfig = sharedPref.getString("coreCipherConfig", "");
                }

                String tokensSalt = ((T4ContentResolver) T4ID.getTokenStore()).getConfigValue("TokensSalt");
                if (tokensSalt.equals(coreCipherConfig)) {
                    coreCipherConfig = null;
                }
            }
            tokenSalt = coreCipherConfig;

            antifraudData = null;
            isAntifraudEnabled = false;
        } catch (T4CIAGenException e) {
            String errorMessage = e.getMessage();
            Log.e(TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Used by fromJson and the QR path, which set every other field; it only fixes the transient
     * and optional fields to defaults.
     */
    private T4Token()
    {
        pin = null;
        timestampOffset = null;
        t4OtpGenerationCallback = null;
        t4OtpSyncCallback = null;
        tokenSalt = null;
        antifraudData = null;
        overwrite = 1;
        isAntifraudEnabled = false;
        implicitTokenUpgraded = T4Config.getIsUserHalfKeyUsed();
        requiredShareOnBackend = false;
    }

    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Create a T4Token from its persisted JSON representation
     *
     * @param json json produced by {@link #toJson()}
     * @return the token
     */
    public static T4Token fromJson(JSONObject json) throws JSONException
    {
        T4Token token = new T4Token();
        token.tokenId = T4TokenId.fromJson(json.getJSONObject("tokenID"));
        token.username = json.isNull("username") ? null : json.getString("username");
        // The creation time is stored under "deviceTime".
        token.creationTime = json.getLong("deviceTime");
        token.status = T4TokenStatus.fromInt(json.getInt("status"));
        token.tokenBearer = T4TokenBearer.fromInt(json.getInt("tokenBearer"));
        token.deviceId = json.getInt("deviceId");
        token.domain = json.isNull("domain") ? "" : json.getString("domain");
        token.label = json.isNull("label") ? "" : json.getString("label");
        token.serviceName = json.isNull("service") ? "" : json.getString("service");
        token.ctxNode = json.isNull("ctxNode") ? "" : json.getString("ctxNode");
        token.tokenCIA = json.isNull("tokenCIA") ? null : json.getString("tokenCIA");
        // toJson omits the key when there is no seed, so isNull also covers a token that has not
        // been initialized.
        token.cipheredSeed = json.isNull("cipheredSeed") ? null : Base64.decode(json.getString("cipheredSeed"), Base64.NO_WRAP);
        token.movingFactor = json.getLong("movingFactor");
        token.wrongPinCount = json.getInt("wrongPinCount");
        token.seedLength = json.getInt("seedLength");
        token.otpLength = json.getInt("otpLength");
        token.otpTimeStep = json.getInt("timeStep");
        token.maxTryPinCount = json.getInt("maxTryPinCount");
        token.otpType = T4OtpType.fromInt(json.getInt("otpType"));
        token.overwrite = json.isNull("overwrite") ? 1 : json.getInt("overwrite");
        token.isBEEnabled = json.getBoolean("isBEEnabled");
        token.isRawOtpEnabled = json.getBoolean("isRawOtpEnabled");
        token.hasWrongPinEvidence = json.getBoolean("hasWrongPinEvidence");
        token.hasFixedMovingFactor = json.getBoolean("hasFixedMovingFactor");
        token.implicitTokenUpgraded = !json.isNull("implicitTokenUpgraded") && json.getBoolean("implicitTokenUpgraded");
        token.requiredShareOnBackend = !json.isNull("requiredShareOnBackend") && json.getBoolean("requiredShareOnBackend");
        token.protection = T4ProtectionType.fromInt(json.getInt("TOKEN_PROTECTION"));
        token.otpAlg = T4MacAlgorithm.fromInt(json.getInt("macAlg"));
        token.pinGroup = json.getInt("pinGroup");
        token.nextOtpAvailableTime = json.getLong("nextOtpAvailableTime");
        // When the key is absent, a token is taken as needing upload exactly when its provider is
        // "google".
        token.isUploadRequired = json.optBoolean("googleUploadReq", token.tokenId.otpProvider.equals("google"));
        token.isMovingFactorUpdateRequired = json.optBoolean("googleMovingFactorUpdateReq", false);
        // The salt is read only for the T4ContentResolver store, matching toJson, so other stores
        // always get a null salt.
        if (T4ID.getTokenStore() instanceof T4ContentResolver) {
            token.tokenSalt = json.isNull("tokenSalt") ? null : json.getString("tokenSalt");
        } else {
            token.tokenSalt = null;
        }

        if (json.isNull("appData")) {
            token.appData = new HashMap<>();
        } else {
            byte[] serializedAppData = Base64.decode(json.getString("appData"), Base64.NO_WRAP);
            // Any payload that does not deserialize to an object falls back to an empty map rather
            // than failing the load; a non-null result is cast to the map type without a check.
            Object appDataObject = serializedAppData != null ? SerializerClass.deserializeObject(serializedAppData) : null;
            if (appDataObject != null) {
                token.appData = (HashMap<String, Serializable>) appDataObject;
            } else {
                token.appData = new HashMap<>();
            }
        }
        return token;
    }

    /**
     * Persistable JSON representation of the token
     *
     * @return the json
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("tokenID", tokenId.toJson());
        json.put("username", username);
        json.put("deviceTime", creationTime != null ? creationTime : 0L);
        json.put("status", status.toInt());
        json.put("tokenBearer", tokenBearer.toInt());
        json.put("deviceId", deviceId != null ? deviceId : 0);
        json.put("domain", domain);
        json.put("label", label);
        json.put("service", serviceName);
        json.put("ctxNode", ctxNode);
        json.put("tokenCIA", tokenCIA);
        // With no seed the key is left out, and fromJson reads that back as null.
        if (cipheredSeed != null) {
            json.put("cipheredSeed", Base64.encodeToString(cipheredSeed, Base64.NO_WRAP));
        }
        json.put("movingFactor", movingFactor != null ? movingFactor : 0L);
        json.put("wrongPinCount", wrongPinCount != null ? wrongPinCount : 0);
        json.put("seedLength", seedLength != null ? seedLength : 0);
        json.put("otpLength", otpLength != null ? otpLength : 0);
        json.put("timeStep", otpTimeStep != null ? otpTimeStep : 0);
        json.put("maxTryPinCount", maxTryPinCount != null ? maxTryPinCount : 0);
        json.put("otpType", otpType.toInt());
        json.put("overwrite", overwrite != null ? overwrite : 1);
        json.put("isBEEnabled", isBEEnabled);
        json.put("isRawOtpEnabled", isRawOtpEnabled);
        json.put("hasWrongPinEvidence", hasWrongPinEvidence);
        json.put("hasFixedMovingFactor", hasFixedMovingFactor);
        json.put("implicitTokenUpgraded", implicitTokenUpgraded);
        json.put("requiredShareOnBackend", requiredShareOnBackend);
        json.put("TOKEN_PROTECTION", protection.toInt());
        json.put("macAlg", otpAlg.toInt());
        json.put("pinGroup", pinGroup != null ? pinGroup : 0);
        json.put("nextOtpAvailableTime", nextOtpAvailableTime != null ? nextOtpAvailableTime : 0L);
        json.put("googleUploadReq", isUploadRequired);
        json.put("googleMovingFactorUpdateReq", isMovingFactorUpdateRequired);
        // The salt is stored only in the T4ContentResolver store, the same condition fromJson uses
        // when it reads it back.
        if (T4ID.getTokenStore() instanceof T4ContentResolver) {
            json.put("tokenSalt", tokenSalt);
        }
        if (appData != null) {
            // When serialization returns null the key is omitted, and fromJson then gives back an
            // empty map.
            byte[] serializedAppData = SerializerClass.serializeObject(appData);
            if (serializedAppData != null) {
                json.put("appData", Base64.encodeToString(serializedAppData, Base64.NO_WRAP));
            }
        }
        return json;
    }

    /**
     * Get list of T4Token
     *
     * @return list of T4Token
     */
    public static List<T4Token> findAll() {
        Object tokenStore = T4ID.getTokenStore();
        if (tokenStore instanceof T4RealmTokenStore) {
            return ((T4RealmTokenStore)tokenStore).getTokenList();
        } else if (tokenStore instanceof T4ContentResolver) {
            return ((T4ContentResolver)tokenStore).getTokenList();
        } else {
            throw new IllegalStateException("The specified token store does not exist");
        }
    }

    /**
     * Get a T4Token with specified tokenID
     *
     * @param tokenId the tokenID
     *
     * @return found T4Token with specified ID or null
     */
    public static T4Token find(T4TokenId tokenId) {
        Object tokenStore = T4ID.getTokenStore();
        if (tokenStore instanceof T4RealmTokenStore) {
            return ((T4RealmTokenStore) tokenStore).getToken(tokenId);
        } else if (tokenStore instanceof T4ContentResolver) {
            return ((T4ContentResolver) tokenStore).getToken(tokenId);
        } else {
            throw new IllegalStateException("The specified token store does not exist");
        }
    }

    /**
     * Get list of T4Token that belongs to specified pin group
     *
     * @param pinGroup the group
     *
     * @return list of T4Token that belongs to specified group
     */
    public static List<T4Token> findInProtectionGroup(int pinGroup) {
        Object tokenStore = T4ID.getTokenStore();
        if (tokenStore instanceof T4RealmTokenStore) {
            return ((T4RealmTokenStore) tokenStore).getTokenList(pinGroup);
        } else if (tokenStore instanceof T4ContentResolver) {
            return ((T4ContentResolver) tokenStore).getTokenList(pinGroup);
        } else {
            throw new IllegalStateException("The specified token store does not exist");
        }
    }

    /**
     * Save the token on the local token store
     *
     * @return 0 on success, 768 on failure
     */
    public int save()
    {
        try {
            Object tokenStore = T4ID.getTokenStore();
            if (tokenStore instanceof T4RealmTokenStore) {
                return ((T4RealmTokenStore) tokenStore).insertToken(this) ? 0 : 768;
            } else if (tokenStore instanceof T4ContentResolver) {
                return ((T4ContentResolver) tokenStore).insertToken(this) ? 0 : 768;
            } else {
                throw new IllegalStateException("The specified token store does not exist");
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage(), e);
            return 768;
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, e.getMessage(), e);
            return 768;
        }
    }

    /**
     * Set app data
     *
     * @param key the key
     * @param data the data
     */
    public void setAppData(String key, Serializable data)
    {
        // Each change is written through to the store at once; the save status is not returned.
        appData.put(key, data);
        save();
    }

    /**
     * Remove app data
     *
     * @param key the key
     */
    public void removeAppData(String key)
    {
        // The store is written only when the key was really present.
        if (appData.containsKey(key)) {
            appData.remove(key);
            save();
        }
    }

    /**
     * Generate the challenge for the token
     */
    public void generateChallenge(T4ResponseCallback cb) {
        JSONObject params;
        try {
            // Request parameters are the session parameters plus whichever id parts are set; a
            // JSON failure is reported as -103 without contacting the backend.
            params = addTokenIdToParams(false, T4Command.paramsWithSession(true));
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "generateChallenge", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        cb.onResponseReceived(res);
                    }
                });
    }

    /**
     * Activate the current token
     *
     * @param pin the token pin
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb          the callback
     */
    public void activate(final String pin, Activity activity, T4ResponseCallback cb)
    {
        // Delegates with antifraud disabled.
        activate(pin, false, activity, cb);
    }

    /**
     * Activate the current token
     *
     * @param pin the token pin
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void activate(final String pin, boolean isAntifraudEnabled, Activity activity, final T4ResponseCallback cb)
    {
        // Time-based tokens activate with an OTP from one step earlier: with a 30 s step the
        // offset is -30 s, and remoteOtpCommand turns it into -30000 ms.
        remoteOtpCommand("activateToken", null, pin,
                getOtpType() == T4OtpType.OTP_TIME_BASED ? Integer.valueOf(-otpTimeStep) : null, isAntifraudEnabled,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        // Error code 822 is handled like success: the token is still marked active
                        // and saved.
                        if (!res.hasError() || res.getErrorCode().equals(822)) {
                            status = T4TokenStatus.TOKEN_ACTIVE;
                            save();
                        }
                        cb.onResponseReceived(res);
                    }
                }, activity);
    }

    /**
     * Adds this token to a PIN group. If another member exists, its protection is verified with
     * the given PIN, then this token's seed is decrypted with its current cached PIN and
     * re-encrypted with the group's PIN, protection and evidence flag. Without another member, the
     * token simply founds the group with its current protection.
     */
    public void addToProtectionGroup(final int group, final String pin, Activity activity, final T4ResponseCallback cb) {
        // Both early rejections also drop any cached authentication, so the caller must
        // authenticate again before retrying.
        if (group == pinGroup) {
            removeDynamicAuthInfos();
            String description = "Token is already part of the PIN group " + group;
            cb.onResponseReceived(new T4Response(-24, description));
            return;
        }

        if (group <= 0) {
            removeDynamicAuthInfos();
            String description = "Invalid PIN group value: " + group;
            cb.onResponseReceived(new T4Response(-24, description));
            return;
        }

        // Check if the token is authenticated
        boolean isAuthenticated = true;
        String cachedPin = null;
        // Unprotected tokens count as authenticated. Others need a cache entry, and PIN tokens
        // without wrong-PIN evidence also need one marked remotely verified, which only
        // verifyProtection with checkPin=true sets.
        if (this.protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();

            if (protection.isPinProtection()) {
                cachedPin = getCachedPin();
                if (isAuthenticated && !hasWrongPinEvidence) {
                    isAuthenticated = isDynamicPinRemotelyVerified();
                }
            }
        }

        if (!isAuthenticated) {
            try {
                T4Response response = new T4Response(-34, "Token not authenticated");
                JSONObject respInfo = new JSONObject();
                respInfo.put("info", "Call verifyProtection() method with checkPin=true to authenticate the token " +
                        "without PIN error evidence for addToProtectionGroup");
                response.setResponse(respInfo.toString());
                cb.onResponseReceived(response);
                return;
            } catch (JSONException e) {
                cb.onResponseReceived(new T4Response(-103, "Error while receiveng Authenticate response"));
                return;
            }
        }

        T4Token fSupport = null;
        // The first stored token in the target group that is not this token is the group
        // reference; its PIN is what the group's PIN must be.
        for (T4Token tempToken : T4Token.findAll()) {
            if (!tempToken.getTokenId().equals(tokenId) && group == tempToken.getPinGroup()) {
                fSupport = tempToken;
                break;
            }
        }

        if (fSupport != null) {
            final T4Token groupToken = fSupport;
            final String oldPin = cachedPin;
            // A validity of 0 rules out any cached authentication, so the group PIN is always
            // checked by generating an OTP, and by the backend when needed.
            fSupport.verifyProtection(pin, true, 0, activity, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    try {
                        // The reference token's authentication is dropped whatever the outcome, so
                        // it does not stay unlocked.
                        groupToken.removeDynamicAuthInfos();
                        if (response.hasError()) {
                            cb.onResponseReceived(response);
                            return;
                        }
                        // The current seed is opened with the PIN cached before the operation; a
                        // null result, also given when there is no seed, aborts with -1000.
                        byte[] seed = getDecryptedSeed(oldPin);
                        if (seed == null) {
                            throw new T4WrongPinException("Error decrypting seed");
                        }

                        // Taking the group token's protection and evidence flag keeps one key
                        // derivation for every group member.
                        if (!setSeed(seed, pin, groupToken.getProtection(), groupToken.isHasWrongPinEvidence())) {
                            throw new T4WrongPinException("Error saving seed");
                        }
                        pinGroup = group;
                        if (save() != 0) {
                            cb.onResponseReceived(new T4Response(768, "Local token save failed!"));
                            return;
                        }

                        removeDynamicAuthInfos();
                        cb.onResponseReceived(response);
                    } catch (T4DecipherException | T4WrongPinException e) {
                        cb.onResponseReceived(new T4Response(-1000, e.getMessage()));
                    }
                }
            });
        } else {
            // With no other member there is nothing to match, so the seed stays encrypted as
            // before and only the group number changes.
            pinGroup = group;
            if (save() != 0) {
                cb.onResponseReceived(new T4Response(768, "Local token save failed!"));
                return;
            }
            removeDynamicAuthInfos();
            cb.onResponseReceived(new T4Response(0, null));
        }
    }

    /**
     * Remove the current token from its PIN group
     *
     * @param cb the callback
     */
    public void removeFromProtectionGroup(T4ResponseCallback cb)
    {
        boolean isAuthenticated = true;
        if (protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();
            if (protection.isPinProtection() && isAuthenticated && !hasWrongPinEvidence) {
                isAuthenticated = isDynamicPinRemotelyVerified();
            }
        }

        if (!isAuthenticated) {
            try {
                T4Response response = new T4Response(-34, "Token not authenticated");
                JSONObject respInfo = new JSONObject();
                respInfo.put("info", "Call verifyProtection() method with checkPin=true to authenticate the token " +
                        "without PIN error evidence for removeFromProtectionGroup");
                response.setResponse(respInfo.toString());
                cb.onResponseReceived(response);
                return;
            } catch (JSONException e) {
                cb.onResponseReceived(new T4Response(-103, "Error while receiveng Authenticate response"));
                return;
            }
        }

        pinGroup = 0;
        removeDynamicAuthInfos();
        if (save() != 0) {
            cb.onResponseReceived(new T4Response(768, "Local token save failed!"));
            return;
        }
        cb.onResponseReceived(new T4Response(0, null));
    }

    /**
     * Adds only the id parts that are set, and "isSharedToken" only when the caller asks for it
     * and the token is flagged; it returns the same object it was given, never null.
     */
    public JSONObject addTokenIdToParams(boolean required, JSONObject params) throws JSONException
    {
        if (tokenId.getUniqueTokenId() != null) {
            params.put("uniqueTokenId", tokenId.getUniqueTokenId());
        }
        if (tokenId.getOtpId() != null) {
            params.put("otpId", tokenId.getOtpId());
        }
        if (tokenId.getOtpProvider() != null) {
            params.put("otpProvider", tokenId.getOtpProvider());
        }

        if (required && requiredShareOnBackend) {
            params.put("isSharedToken", true);
        }

        return params;
    }

    /**
     * Authenticate the current token
     *
     * @param pin the pin
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void authenticate(final String pin, Activity activity, final T4ResponseCallback cb) {
        // Generates an OTP, interactively unless already authenticated with biometrics, and posts
        // it to "authenticate" with no time offset.
        remoteOtpCommand("authenticate", null, pin,null,false, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                cb.onResponseReceived(res);
            }
        }, activity);
    }

    /**
     * Authenticate the current token answering a challenge
     *
     * @param pin the pin
     * @param challengeResponse the challenge response
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void authenticate(final String pin, String challengeResponse, Activity activity, final T4ResponseCallback cb) {
        try {
            JSONObject extraParams = new JSONObject();
            // extraParams keys are copied over the generated parameters in
            // remoteOtpCommandInternal, so the challenge response travels alongside the OTP.
            extraParams.put("challengeResponse", challengeResponse);
            remoteOtpCommand("authenticate", extraParams, pin, null, false, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response res) {
                    cb.onResponseReceived(res);
                }
            }, activity);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "error while creating authenticate request"));
        }
    }

    /**
     * Verify the token protection generating an otp, and cache the authentication
     *
     * @param pin the token pin
     * @param checkPin whether the pin has to be verified on the backend when the token has no wrong pin evidence
     * @param validitySeconds seconds during which a previous authentication is still accepted
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void verifyProtection(String pin, final boolean checkPin, int validitySeconds, final Activity activity, final T4ResponseCallback cb)
    {
        if (validitySeconds > 0) {
            T4DynamicAuthInfo authInfo = getDynamicAuthInfos();
            if (authInfo != null) {
                Long authenticatedTime = authInfo.getAuthenticatedTime();
                if (System.currentTimeMillis() < authenticatedTime + validitySeconds * 1000) {
                    cb.onResponseReceived(new T4Response(0));
                    return;
                }
            }
        }

        generateOtp(pin, activity, new T4OtpGenerationCallback() {
            @Override
            public void onOtpGenerated(T4Otp otp, final String otpPin) {
                // For PIN tokens without wrong-PIN evidence, a local decryption is not taken as
                // proof of the PIN; with checkPin the backend authenticate call must also succeed
                // before the cache is marked remotely verified.
                if (protection.isPinProtection() && !hasWrongPinEvidence && checkPin) {
                    authenticate(otpPin, activity, new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            if (res.hasError()) {
                                removeDynamicAuthInfos();
                            } else {
                                // The PIN returned by generation is cached, so later protected
                                // operations can decrypt the seed without asking again.
                                setDynamicAuthInfos(otpPin, Long.valueOf(System.currentTimeMillis()), true, true);
                            }
                            cb.onResponseReceived(res);
                        }
                    });
                } else {
                    try {
                        T4Response response = new T4Response(0, null);
                        JSONObject respInfo = new JSONObject();
                        respInfo.put("otp", otp.getOtpValue());
                        response.setResponse(respInfo.toString());
                        // Without a backend check the entry is marked remotely verified only when
                        // checkPin was requested, and the generated OTP is returned under "otp" in
                        // the response body.
                        setDynamicAuthInfos(otpPin, Long.valueOf(System.currentTimeMillis()), true, checkPin);
                        cb.onResponseReceived(response);
                    } catch (JSONException e) {
                        cb.onResponseReceived(new T4Response(-103, "Error while receiveng Authenticate response"));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String description) {
                // Any generation failure, including a wrong PIN, clears the cache for this token.
                removeDynamicAuthInfos();
                cb.onResponseReceived(new T4Response(errorCode, description));
            }
        });
    }

    /**
     * Change the protection type
     *
     * @param newProtection new value of protection to set for the token
     * @param pin the new token pin
     * @param hasWrongPinEvidence whether token has wrong pin evidence
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void changeProtection(final T4ProtectionType newProtection, final String pin, final boolean hasWrongPinEvidence, final Activity activity, final T4ResponseCallback cb) {
        // Check if the token is authenticated
        boolean isAuthenticated = true;
        String oldPin = null;
        if (this.protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();
            if (this.protection.isPinProtection()) {
                oldPin = getCachedPin();
                if (isAuthenticated && !this.hasWrongPinEvidence) {
                    isAuthenticated = isDynamicPinRemotelyVerified();
                }
            }
        }

        String newPin = pin;
        // A null PIN with a PIN protection is accepted only when the protection type stays the
        // same, for example to change just the evidence flag; the old PIN is reused, and the
        // service's minimums are not rechecked in that case.
        if (pin == null && newProtection.isPinProtection()) {
            if (newProtection != getProtection()) {
                String errorMessage = "new protection is different from old protection but the passed pin value is null!";
                cb.onResponseReceived(new T4Response(-38, errorMessage));
                return;
            }
            newPin = oldPin;
        } else {
            T4Service service = getService();
            if (service != null) {
                // The service minimum is enforced by comparing the enums' int codes: any
                // protection with a lower code is rejected with -38.
                if (newProtection.toInt() < service.getMinProtection().toInt()) {
                    String errorMessage = "Required minimum token protection is " + service.getMinProtection().toString() + "; can't set " + newProtection.toString();
                    cb.onResponseReceived(new T4Response(-38, errorMessage));
                    return;
                }

                // A PIN protection needs a non-blank PIN at least as long as the service minimum,
                // for example at least 6 characters when getMinPinLength() returns 6.
                if (newProtection.isPinProtection() && (T4Utils.isBlank(newPin) || newPin.length() < service.getMinPinLength())) {
                    String errorMessage = "Required minimum PIN length is " + service.getMinPinLength();
                    cb.onResponseReceived(new T4Response(-39, errorMessage));
                    return;
                }
            }
        }

        if (!isAuthenticated) {
            try {
                T4Response response = new T4Response(-34, "Token not authenticated");
                JSONObject respInfo = new JSONObject();
                respInfo.put("info", "Call verifyProtection() method with checkPin=true to authenticate the token " +
                        "without PIN error evidence for changeProtection");
                response.setResponse(respInfo.toString());
                cb.onResponseReceived(response);
                return;
            } catch (JSONException e) {
                cb.onResponseReceived(new T4Response(-103, "Error while receiveng Authenticate response"));
                return;
            }
        }

        final String pinFinal = newPin;
        final List<T4Token> groupMembers = new ArrayList<>();
        final List<byte[]> decryptedSeeds = new ArrayList<>();
        try {
            final String oldPinFinal = oldPin;
            // Group members come from findAll, including a fresh copy of this token, so in the
            // group case the stored records are updated while this object's own fields stay as
            // they were.
            if (this.pinGroup > 0) {
                for (T4Token t : T4Token.findAll()) {
                    if (t.getPinGroup().equals(this.pinGroup)) {
                        groupMembers.add(t);
                        // All members share one key derivation, so the same old PIN opens every
                        // seed; one failure stops the operation before anything is re-encrypted.
                        decryptedSeeds.add(t.getDecryptedSeed(oldPinFinal));
                    }
                }
            } else {
                groupMembers.add(this);
                decryptedSeeds.add(getDecryptedSeed(oldPinFinal));
            }
        } catch (T4DecipherException | T4WrongPinException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-1000, "Error decrypting seed"));
            return;
        }

        if (newProtection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
            T4Utils.biometricCheck(activity, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response res) {
                    if (res.hasError()) {
                        cb.onResponseReceived(res);
                        return;
                    }

                    // The authentication cache is dropped before re-encryption, because the cached
                    // PIN no longer opens the seed. If a member fails partway, the members already
                    // processed keep their new encryption.
                    removeDynamicAuthInfos();
                    for (int i = 0; i < groupMembers.size(); ++i) {
                        T4Token tt = groupMembers.get(i);
                        // Biometric protection derives its key without a PIN, so null is passed.
                        boolean success = tt.setSeed(decryptedSeeds.get(i), null, newProtection, hasWrongPinEvidence);
                        if (!success) {
                            cb.onResponseReceived(new T4Response(768, "error saving token!"));
                            return;
                        }
                        tt.save();
                    }

                    cb.onResponseReceived(new T4Response(0));
                }
            });
        } else {
            removeDynamicAuthInfos();
            for (int i = 0; i < groupMembers.size(); ++i) {
                T4Token tt = groupMembers.get(i);
                boolean success = tt.setSeed(decryptedSeeds.get(i), pinFinal, newProtection, hasWrongPinEvidence);
                if (!success) {
                    cb.onResponseReceived(new T4Response(768, "error saving token!"));
                    return;
                }
                tt.save();
            }

            cb.onResponseReceived(new T4Response(0));
        }
    }

    /**
     * Check if the local token and the server token are synchronized
     * @param activity the current activity
     * @param cb the callback
     */
    public void isSynchronized(Activity activity, T4ResponseWithObjectCallback cb) {
        JSONObject params;
        try {
            params = T4Command.paramsWithSession(true);
            addTokenIdToParams(false, params);
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
            return;
        }

        long mf;
        if (otpType == T4OtpType.OTP_TIME_BASED) {
            // Uses the same counter form as generateTimeBasedOtp. With step 30 and now
            // 1,700,000,000,000 ms the value is 56,666,666, or 56,666,666,000 when the token has
            // no fixed moving factor.
            mf = System.currentTimeMillis() / (otpTimeStep * 1000);
            if (!hasFixedMovingFactor) {
                mf *= 1000;
            }
        } else {
            // Event-based tokens send their stored next counter unchanged.
            mf = movingFactor;
        }

        try {
            params.put("movingFactor", mf);
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-102, e.getMessage()), false);
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "checkSyncToken", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        try {
                            if (res.hasError()) {
                                cb.onResponseReceived(res, null);
                            } else {
                                JSONObject resp = new JSONObject(res.getResponse());
                                Integer syncStatus = resp.getInt("syncStatus");
                                cb.onResponseReceived(res, syncStatus);
                            }
                        } catch (JSONException e) {
                            cb.onResponseReceived(new T4Response(-102, e.getMessage()), null);
                        }
                    }
                });
    }

    /**
     * Resynchronizes the token with the backend: two consecutive OTPs are generated and posted to
     * "synchToken" with the device time in seconds. On success the token becomes active and no
     * longer needs a shared acknowledgement.
     */
    public void synchronize(String pin, Activity activity, final T4ResponseCallback cb) {
        generateSyncOtp(pin, activity, new T4OtpSyncCallback() {
            @Override
            public void onError(int errorCode, String description) {
                cb.onResponseReceived(new T4Response(errorCode, description));
            }

            @Override
            public void onOtpGenerated(T4Otp[] otps, String pin) {
                try {
                    JSONObject params = T4Command.paramsWithSession(true);
                    if (params == null) {
                        cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                        return;
                    }

                    params.put("deviceTime", Long.toString(System.currentTimeMillis() / 1000));
                    params.put("otp", otps[0].getOtpValue());
                    params.put("otpNext", otps[1].getOtpValue());

                    // Passing true lets a token awaiting backend acknowledgement flag itself as
                    // shared.
                    JSONObject realParams = addTokenIdToParams(true, params);
                    if (realParams == null) {
                        cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                        return;
                    }

                    T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "synchToken", realParams, null,
                            new T4ResponseCallback() {
                                @Override
                                public void onResponseReceived(T4Response res) {
                                    if (!res.hasError()) {
                                        status = T4TokenStatus.TOKEN_ACTIVE;
                                        requiredShareOnBackend = false;
                                        save();
                                    }

                                    cb.onResponseReceived(res);
                                }
                            });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                }
            }
        });
    }

    /**
     * Update the status with backend data
     * @param cb the callback
     */
    public void updateStatus(final T4ResponseWithObjectCallback cb)
    {
        ArrayList<T4Token> tokenList = new ArrayList<T4Token>();
        tokenList.add(this);
        T4Token.updateStatusForTokens(tokenList, new T4ResponseWithObjectCallback() {
            @Override
            public void onResponseReceived(T4Response res, Object obj) {
                ArrayList<T4Token> tokenList = new ArrayList<T4Token>();
                if (obj != null) {
                    tokenList = (ArrayList<T4Token>)obj;
                    if (tokenList.size() > 0) {
                        status = tokenList.get(0).getStatus();
                        // Copies the value even when the copy has none, so the key can end up
                        // mapped to null.
                        appData.put("enabledDevice", tokenList.get(0).getAppData("enabledDevice"));
                    }
                }
                cb.onResponseReceived(res, tokenList);
            }
        });
    }

    /**
     * Renew the current token on the backend
     *
     * @param cb the callback
     */
    public void renew(final T4ResponseCallback cb)
    {
        JSONObject params;
        try {
            params = addTokenIdToParams(false, T4Command.paramsWithSession(true));
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "renewToken", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        if (!res.hasError()) {
                            status = T4TokenStatus.TOKEN_NOT_INITIALIZED;
                            save();
                        }
                        cb.onResponseReceived(res);
                    }
                });
    }

    public void getSeed(final String verificationCode,
                        T4ProtectionType protection,
                        final String pin,
                        final boolean hasWrongPinEvidence,
                        final Activity activity,
                        final T4ResponseCallback cb) {
        // Delegates with pin group 0, meaning no group.
        getSeed(verificationCode, protection, pin, hasWrongPinEvidence, 0, activity, cb);
    }

    /**
     * Downloads and stores the seed under the requested protection. PIN protections are always
     * allowed, while NONE and BIOMETRIC need the license to allow implicit PINs. Joining a group
     * with another member requires the same protection and evidence flag and a fresh verification
     * of that member, and the implicit protections first fetch the server half key because their
     * key is derived from it.
     */
    public void getSeed(final String verificationCode,
                        T4ProtectionType protection,
                        final String pin,
                        final boolean hasWrongPinEvidence,
                        int pinGroup,
                        final Activity activity,
                        final T4ResponseCallback cb) {
        T4Token tempGroupToken = null;
        if (pinGroup > 0) {
            for (T4Token tempToken : T4Token.findAll()) {
                if (!tempToken.getTokenId().equals(tokenId) && pinGroup == tempToken.getPinGroup()) {
                    tempGroupToken = tempToken;
                    break;
                }
            }
        }

        final T4Token groupToken = tempGroupToken;
        // NONE and BIOMETRIC are the implicit protections; every other value is a PIN protection.
        if ((protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) || T4ID.getLicenseManager().getAllowImplicitPin()) {
            if (groupToken != null) {
                if (protection != groupToken.getProtection() || (protection.isPinProtection() && hasWrongPinEvidence != groupToken.isHasWrongPinEvidence())) {
                    cb.onResponseReceived(new T4Response(-38, "The token requested protection is different than the group protection."));
                    return;
                }

                // Validity 0 forces a fresh OTP check of the group member with the given PIN, so a
                // wrong group PIN stops the download.
                groupToken.verifyProtection(pin, true, 0, activity, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response response) {
                        if (response.hasError()) {
                            cb.onResponseReceived(response);
                            return;
                        }

                        groupToken.removeDynamicAuthInfos();

                        // The group number is set in memory here and reaches the store only when
                        // the download saves the token.
                        T4Token.this.pinGroup = pinGroup;

                        if (protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                            getSeedInternal(verificationCode, null, protection, pin, hasWrongPinEvidence, cb);
                        } else {
                            // The half key response is not checked; key derivation in setSeed
                            // fails later if the key is still missing.
                            T4Command.requestServerHalfKey(new T4ResponseCallback() {
                                @Override
                                public void onResponseReceived(T4Response res) {
                                    getSeedInternal(verificationCode, null, protection, pin, hasWrongPinEvidence, cb);
                                }
                            });
                        }
                    }
                });
            } else {
                this.pinGroup = pinGroup;
                if (protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                    getSeedInternal(verificationCode, null, protection, pin, hasWrongPinEvidence, cb);
                } else {
                    T4Command.requestServerHalfKey(new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            getSeedInternal(verificationCode, null, protection, pin, hasWrongPinEvidence, cb);
                        }
                    });
                }
            }
        } else {
            cb.onResponseReceived(new T4Response(-102, "License doesn't allow to activate token without PIN protection."));
        }
    }

    /**
     * Before the download, the requested protection is replaced by biometric protection when the
     * service requires Touch ID and a fingerprint is enrolled, and the end-to-end certificate is
     * fetched first if it is not yet stored.
     */
    private void getSeedInternal(final String verificationCode, final String authCode, T4ProtectionType protectionType, final String pin, final boolean pinErrorEvidence, final T4ResponseCallback cb)
    {
        // services requiring Touch ID force the biometric protection when a fingerprint is available
        T4Service service = getService();
        if (service != null && service.isRequireTouchId() && getFingerprintAvailability()) {
            protectionType = T4ProtectionType.T4_PROTECTION_BIOMETRIC;
        }

        final T4ProtectionType finalProtection = protectionType;
        byte[] certificate = T4Config.getEndToEndCertificate();
        if (certificate == null) {
            T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    getSeedWithCertificate(verificationCode, authCode, finalProtection, pin, pinErrorEvidence, T4Config.getEndToEndCertificate(), cb);
                }
            });
        } else {
            getSeedWithCertificate(verificationCode, authCode, finalProtection, pin, pinErrorEvidence, certificate, cb);
        }
    }

    /**
     * Downloads the seed in one of two modes. Without a certificate a temporary RSA key pair is
     * made, its public key is sent to "getSeed", and the reply is RSA-decrypted. With a
     * certificate a symmetric end-to-end key is taken, sent encrypted under the certificate to
     * "getSecureSeed", and the reply is AES-deciphered.
     */
    private void getSeedWithCertificate(String verificationCode, String authCode, final T4ProtectionType protectionType, final String pin, final boolean pinErrorEvidence, byte[] certificate, final T4ResponseCallback cb)
    {
        // The background fetch only logs failures; this call goes on in RSA mode, and later
        // downloads can use the stored certificate.
        if (certificate == null) {
            T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response res) {
                    if (res.hasError()) {
                        Log.e(TAG, "error: " + res.getErrorMessage());
                    }
                }
            });
        }

        // without the end to end certificate the seed is requested ciphered with a temporary RSA key
        String encryptionKeyString = "";
        String publicKeyString;
        T4RSAGenerationUtils rsaGenerator;
        byte[] encryptionKey;
        if (certificate == null) {
            rsaGenerator = new T4RSAGenerationUtils();
            if (!rsaGenerator.generateKeys()) {
                Log.e(TAG, "getSeed: RSA generation error");
                cb.onResponseReceived(new T4Response(-102, "getSeed: RSA generation error"));
                return;
            }
            publicKeyString = Base64.encodeToString(rsaGenerator.getPublicKey().getEncoded(), Base64.NO_WRAP);
            encryptionKey = null;
        } else {
            // The key is taken under this tag and must be released with the same tag on every path
            // after this point; encryptionKeyLocked tracks that.
            encryptionKey = T4Command.getEnd2EndEncryptionKey("T4Token:getSeedWithCertificate");
            if (encryptionKey == null) {
                cb.onResponseReceived(new T4Response(-102, "getSeed: End2End symmetric key generation failed"));
                return;
            }
            encryptionKeyString = Base64.encodeToString(T4CryptoUtils.encryptEncryptionKey(certificate, encryptionKey), Base64.NO_WRAP);
            rsaGenerator = null;
            publicKeyString = "";
        }

        try {
            final boolean encryptionKeyLocked = certificate != null;
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                if (encryptionKeyLocked) {
                    T4Command.releaseEnd2EndEncryptionKey("T4Token:getSeedWithCertificate");
                }
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            params.put("deviceTime", Long.toString(System.currentTimeMillis() / 1000));
            params = addTokenIdToParams(false, params);
            if (params == null) {
                if (encryptionKeyLocked) {
                    T4Command.releaseEnd2EndEncryptionKey("T4Token:getSeedWithCertificate");
                }
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            String method;
            if (certificate == null) {
                params.put("publicKey", publicKeyString);
                method = "getSeed";
            } else {
                params.put("encryptionKey", encryptionKeyString);
                method = "getSecureSeed";
            }

            // A verification code is sent when present; without one the request is refused unless
            // the token bearer is NONE.
            if (T4Utils.isNotBlank(verificationCode)) {
                params.put("otp", verificationCode);
            } else if (getTokenBearer() != T4TokenBearer.NONE) {
                if (encryptionKeyLocked) {
                    T4Command.releaseEnd2EndEncryptionKey("T4Token:getSeedWithCertificate");
                }
                cb.onResponseReceived(new T4Response(-45, "Verification code is required for this token"));
                return;
            }

            if (T4Utils.isNotBlank(authCode)) {
                params.put("authCode", authCode);
            }

            // Tokens kept in the T4ContentResolver store are always requested as shared.
            if (T4ID.getTokenStore() instanceof T4ContentResolver) {
                params.put("isSharedToken", true);
            }

            final T4RSAGenerationUtils finalRsaGenerator = rsaGenerator;
            final byte[] finalEncryptionKey = encryptionKey;
            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, method, params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            try {
                                // The end-to-end key is released before any result is checked, so
                                // no later return can leave it held.
                                if (encryptionKeyLocked) {
                                    T4Command.releaseEnd2EndEncryptionKey("T4Token:getSeedWithCertificate");
                                }
                                if (res.hasError()) {
                                    cb.onResponseReceived(res);
                                    return;
                                }

                                JSONObject resp = new JSONObject(res.getResponse());
                                String cipheredSeedString = resp.isNull("cipheredSeed") ? null : resp.getString("cipheredSeed");
                                if (T4Utils.isBlank(cipheredSeedString)) {
                                    cb.onResponseReceived(new T4Response(-103, "getSeed: cipheredSeed is blank!"));
                                    return;
                                }

                                byte[] receivedSeed = Base64.decode(cipheredSeedString, Base64.NO_WRAP);
                                if (receivedSeed == null) {
                                    cb.onResponseReceived(new T4Response(-103, "getSeed: cipheredSeed Base64 decode error!"));
                                    return;
                                }

                                byte[] seed;
                                if (finalRsaGenerator != null) {
                                    // The transport sets the counter form: RSA-delivered seeds use
                                    // millisecond counters, end-to-end ones use step indexes (see
                                    // generateTimeBasedOtp).
                                    hasFixedMovingFactor = false;
                                    seed = finalRsaGenerator.decrypt(receivedSeed);
                                    if (seed == null) {
                                        Log.e(TAG, "getSeed: token RSA decryption failed");
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: token RSA decryption failed"));
                                        return;
                                    }
                                } else {
                                    try {
                                        hasFixedMovingFactor = true;
                                        seed = T4CryptoUtils.aesDecipher(receivedSeed, finalEncryptionKey, true);
                                        if (seed == null) {
                                            Log.e(TAG, "getSeed: token AES decryption failed");
                                            cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"));
                                            return;
                                        }
                                    } catch (T4WrongPinException e) {
                                        Log.e(TAG, "getSeed: token AES decryption failed");
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"));
                                        return;
                                    } catch (T4DecipherException e) {
                                        Log.e(TAG, "getSeed: token AES decryption failed");
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"));
                                        return;
                                    }
                                }

                                // setSeed also records the protection and evidence flag, and after
                                // Touch ID forcing they may differ from what the caller asked for.
                                if (!setSeed(seed, pin, protectionType, pinErrorEvidence)) {
                                    Log.e(TAG, "getSeed: seed not saved");
                                    cb.onResponseReceived(new T4Response(-102, "getSeed: seed not saved"));
                                    return;
                                }

                                // The token now holds a seed but still needs activate() before the
                                // backend treats it as active.
                                status = T4TokenStatus.TOKEN_ACTIVATION_REQUIRED;

                                if (save() != 0) {
                                    Log.e(TAG, "Error saving seed on DB!");
                                    cb.onResponseReceived(new T4Response(-102, "Error saving seed on DB!"));
                                    return;
                                }

                                // Duplicates are removed only after this token has been saved
                                // successfully.
                                checkOverwriteFlag();

                                // This reads the field that setSeed just set, so a biometric token
                                // is left authenticated without a PIN and an immediate activate()
                                // generates its OTP without prompting again.
                                if (protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                                    setDynamicAuthInfos(null, Long.valueOf(System.currentTimeMillis()), true, false);
                                }

                                cb.onResponseReceived(res);
                            } catch (JSONException e) {
                                Log.e(TAG, "getSeed error");
                                cb.onResponseReceived(new T4Response(-103, "getSeed error"));
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-102, "getSeed JSON request error"));
        }
    }

    /**
     * Get multi-seed for a list of tokens<br/>
     *
     * When a PIN group is given and a token of that group already exists, its protection has to be verified first.
     *
     * @param verificationCode the verification code
     * @param tokens list of tokens that should be handled by this operation
     * @param protection the protection of the seed
     * @param pin the user pin
     * @param hasWrongPinEvidence whether token has wrong pin evidence
     * @param pinGroup the PIN group of a list of tokens activated at once together
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public static void getMultiSeed(String verificationCode, final List<T4Token> tokens, T4ProtectionType protection, final String pin, final boolean hasWrongPinEvidence, final int pinGroup, final Activity activity, final T4ResponseWithObjectCallback cb) {
        // An empty list is refused with -23 before anything is contacted.
        if (tokens.size() == 0) {
            cb.onResponseReceived(new T4Response(-23, "Tokens not found for device"), null);
            return;
        }

        T4Token groupToken = null;
        if (pinGroup > 0) {
            for (T4Token tempToken : findAll()) {
                if (pinGroup == tempToken.getPinGroup()) {
                    groupToken = tempToken;
                    break;
                }
            }
        }

        final T4ProtectionType finalProtection = protection;
        final T4Token finalT4GroupToken = groupToken;
        if ((protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) || T4ID.getLicenseManager().getAllowImplicitPin()) {
            if (finalT4GroupToken != null) {
                if (protection != finalT4GroupToken.getProtection() || (protection.isPinProtection() && hasWrongPinEvidence != finalT4GroupToken.isHasWrongPinEvidence())) {
                    cb.onResponseReceived(new T4Response(-38, "The token requested protection is different than the group protection."), null);
                    return;
                }

                finalT4GroupToken.verifyProtection(pin, true, 0, activity, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response response) {
                        if (response.hasError()) {
                            cb.onResponseReceived(response, null);
                            return;
                        }

                        finalT4GroupToken.removeDynamicAuthInfos();

                        if (finalProtection != T4ProtectionType.T4_PROTECTION_NONE && finalProtection != T4ProtectionType.T4_PROTECTION_BIOMETRIC)
                        {
                            T4Token.getMultiSeedInternal(verificationCode, tokens, null, finalProtection, pin, hasWrongPinEvidence, pinGroup, cb);
                        }
                        else {
                            T4Command.requestServerHalfKey(new T4ResponseCallback() {
                                @Override
                                public void onResponseReceived(T4Response res) {
                                    T4Token.getMultiSeedInternal(verificationCode, tokens, null, finalProtection, pin, hasWrongPinEvidence, pinGroup, cb);
                                }
                            });
                        }
                    }
                });
            } else {
                if (protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                    T4Token.getMultiSeedInternal(verificationCode, tokens, null, finalProtection, pin, hasWrongPinEvidence, pinGroup, cb);
                } else {
                    T4Command.requestServerHalfKey(new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            T4Token.getMultiSeedInternal(verificationCode, tokens, null, finalProtection, pin, hasWrongPinEvidence, pinGroup, cb);
                        }
                    });
                }
            }
        } else {
            cb.onResponseReceived(new T4Response(-102, "License doesn't allow to activate token without PIN protection."), null);
        }
    }

    /**
     * Builds one protection per token in list order: tokens whose service requires Touch ID get
     * biometric protection when a fingerprint is enrolled, and every other token gets the
     * requested protection.
     */
    private static void getMultiSeedInternal(String verificationCode, final List<T4Token> tokens, final String authCode, T4ProtectionType protection, final String pin, final boolean hasWrongPinEvidence, final int pinGroup, final T4ResponseWithObjectCallback cb) {
        // aligning protection list: services requiring Touch ID get the biometric protection when a fingerprint is available
        final T4ProtectionType[] aProtection = new T4ProtectionType[tokens.size()];
        for (int i = 0; i < tokens.size(); ++i) {
            T4Service service = tokens.get(i).getService();
            if (service != null) {
                if (service.isRequireTouchId() && T4Token.getFingerprintAvailability()) {
                    aProtection[i] = T4ProtectionType.T4_PROTECTION_BIOMETRIC;
                }
                else {
                    aProtection[i] = protection;
                }
            }
            else {
                aProtection[i] = protection;
            }
        }

        final byte[] certificate = T4Config.getEndToEndCertificate();
        if (certificate == null) {
            // End to end encryption certificate not found
            T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    // End to end certificate retrieved
                    T4Token.getMultiSeedWithCertificate(verificationCode, tokens, authCode, aProtection, pin, hasWrongPinEvidence, T4Config.getEndToEndCertificate(), pinGroup, cb);
                }
            });
        }
        else {
            // End to end encryption certificate found
            getMultiSeedWithCertificate(verificationCode, tokens, authCode, aProtection, pin, hasWrongPinEvidence, certificate, pinGroup, cb);
        }
    }

    /**
     * Multi-seed works only in end-to-end mode; a missing certificate starts a background fetch
     * and fails at once with -102. The response array "secureSeed" is read by index, so entry n
     * belongs to tokens.get(n) and protection[n], in the order the ids were sent.
     */
    private static void getMultiSeedWithCertificate(String verificationCode, final List<T4Token> tokens, String authCode, final T4ProtectionType[] protection, final String pin, final boolean hasWrongPinEvidence, final byte[] certificate, final int pinGroup, final T4ResponseWithObjectCallback cb)
    {
        if (certificate == null) {
            T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    return;
                }
            });
            cb.onResponseReceived(new T4Response(-102, "End to end certificate not available"), null);
            return;
        }

        String keyString;
        final byte[] key = T4Command.getEnd2EndEncryptionKey("T4Token:getMultiSeedWithCertificate");
        if (key == null) {
            cb.onResponseReceived(new T4Response(-102, "Unable to create a symmetric encryption key"), null);
            return;
        }

        keyString = Base64.encodeToString(T4CryptoUtils.encryptEncryptionKey(certificate, key), Base64.NO_WRAP);

        try {
            JSONObject root = T4Command.paramsWithSession(true);
            if (root == null) {
                T4Command.releaseEnd2EndEncryptionKey("T4Token:getMultiSeedWithCertificate");
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            root.put("encryptionKey", keyString);
            root.put("deviceTime", Long.toString(System.currentTimeMillis() / 1000));

            JSONArray tokenArray = new JSONArray();
            for (T4Token singleToken : tokens) {
                tokenArray.put(singleToken.addTokenIdToParams(false, new JSONObject()));
            }
            root.put("tokens", tokenArray);

            if (T4Utils.isNotBlank(verificationCode)) {
                root.put("otp", verificationCode);
            }

            if (T4Utils.isNotBlank(authCode)) {
                root.put("authCode", authCode);
            }

            if (T4ID.getTokenStore() instanceof T4ContentResolver){
                root.put("isSharedToken", true);
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getMultiSeed", root, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            // The key is released before any check of the response, so every path
                            // through the callback frees it.
                            T4Command.releaseEnd2EndEncryptionKey("T4Token:getMultiseedInternal2 -> inResponseReceived");
                            if (res.hasError()) {
                                cb.onResponseReceived(res, null);
                                return;
                            }
                            try {
                                JSONObject resp = new JSONObject(res.getResponse());
                                JSONArray seedArray = resp.getJSONArray("secureSeed");
                                // Tokens are processed and saved one by one; a failure stops the
                                // loop, leaving the tokens before it already stored with their
                                // seeds.
                                for (int nSeed = 0; nSeed < seedArray.length(); ++nSeed) {
                                    T4Token token = tokens.get(nSeed);

                                    // Check if cipheredSeed is not null
                                    if (T4Utils.isBlank(seedArray.getString(nSeed)) ) {
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: cipheredSeed is blank!"), null);
                                        return;
                                    }

                                    // Decoding Base64
                                    byte[] cipheredSeed = Base64.decode(seedArray.getString(nSeed), Base64.NO_WRAP);
                                    if (cipheredSeed == null) {
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: cipheredSeed Base64 decode error!"), null);
                                        return;
                                    }

                                    byte[] seed;

                                    try {
                                        token.hasFixedMovingFactor = true;
                                        seed = T4CryptoUtils.aesDecipher(cipheredSeed, key, true);
                                        if (seed == null) {
                                            Log.e(TAG, "getSeed: token AES decryption failed");
                                            cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"), null);
                                            return;
                                        }
                                    } catch (T4WrongPinException e) {
                                        Log.e(TAG, "getSeed: token AES decryption failed");
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"), null);
                                        return;
                                    }
                                    catch (T4DecipherException e) {
                                        Log.e(TAG, "getSeed: token AES decryption failed");
                                        cb.onResponseReceived(new T4Response(-103, "getSeed: token AES decryption failed"), null);
                                        return;
                                    }

                                    if (token.setSeed(seed, pin, protection[nSeed], hasWrongPinEvidence) == false) {
                                        Log.e(TAG, "getSeed: seed not saved");
                                        cb.onResponseReceived(new T4Response(-102, "getSeed: seed not saved"), null);
                                        return;
                                    }

                                    // Save the Pin Group specific property for the group state of the token.
                                    token.pinGroup = pinGroup;

                                    token.status = T4TokenStatus.TOKEN_ACTIVATION_REQUIRED;

                                    if (token.save() != 0) {
                                        Log.e(TAG, "Error saving seed on DB!");
                                        cb.onResponseReceived(new T4Response(-102, "Error saving seed on DB!"), null);
                                        return;
                                    }

                                    token.checkOverwriteFlag();

                                    // Reads the protection setSeed just stored, so biometric
                                    // tokens are left authenticated without a PIN, as in
                                    // getSeedWithCertificate.
                                    if (token.protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                                        token.setDynamicAuthInfos(null, Long.valueOf(System.currentTimeMillis()), true, false);
                                    }
                                }

                                // The callback gets the caller's own list, whose instances now
                                // carry the seeds.
                                cb.onResponseReceived(res, tokens);
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage(), e);
                                cb.onResponseReceived(new T4Response(-102, "getSeed JSON request error"), null);
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            T4Command.releaseEnd2EndEncryptionKey("T4Token:getMultiseedInternal2");
            cb.onResponseReceived(new T4Response(-102, "getSeed JSON request error"), null);
        }
    }

    /**
     * Generate the token's OTP (with configured protection).
     *
     * @param pin the token pin
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb  the callback
     */
    public void generateOtp(String pin, Activity activity, T4OtpGenerationCallback cb) {
        // Generates with no time offset and antifraud disabled.
        generateOtp(pin, null, activity, cb);
    }

    public void generateOtp(String pin, Long timestampOffset, Activity activity, T4OtpGenerationCallback cb)
    {
        generateOtp(pin, timestampOffset, false, activity, cb);
    }

    /**
     * Generate the token's OTP (with configured protection).
     *
     * @param pin the token pin
     * @param timestampOffset for internal use
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb  the callback
     */
    public void generateOtp(String pin, Long timestampOffset, boolean isAntifraudEnabled, Activity activity, T4OtpGenerationCallback cb)
    {
        this.t4OtpGenerationCallback = cb;

        if (!tokenId.getOtpProvider().equals("google") && status != T4TokenStatus.TOKEN_ACTIVE && status != T4TokenStatus.TOKEN_ACTIVATION_REQUIRED)
        {
            this.t4OtpGenerationCallback.onError(-101, "The service is not initialized");
            return;
        }

        this.isAntifraudEnabled = isAntifraudEnabled;

        generateOtpInternal(pin, timestampOffset, activity);
    }

    /**
     * Every generation fetches the server half key first and aborts on failure. Only then are pin
     * and timestampOffset copied into fields, where internalGenerationCallback reads them.
     */
    private void generateOtpInternal(final String pinValue, final Long timestampOffsetValue, final Activity activity)
    {
        T4Command.requestServerHalfKey(new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                if (res.hasError()) {
                    t4OtpGenerationCallback.onError(res.getErrorCode(), res.getErrorMessage());
                    return;
                }

                pin = pinValue;
                timestampOffset = timestampOffsetValue;

                if (protection == T4ProtectionType.T4_PROTECTION_NONE) {
                    internalGenerationCallback();
                    return;
                }

                if (protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                    T4Utils.biometricCheck(activity, new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response bioRes) {
                            if (bioRes.hasError()) {
                                t4OtpGenerationCallback.onError(bioRes.getErrorCode(), bioRes.getErrorMessage());
                            } else {
                                internalGenerationCallback();
                            }
                        }
                    });
                } else if (T4Utils.isNotBlank(pin)) {
                    internalGenerationCallback();
                } else {
                    t4OtpGenerationCallback.onError(-5, "Pin is empty for PIN protected token");
                }
            }
        });
    }

    /**
     * Checks the lock, decrypts the seed, attaches antifraud data and builds the OTP for the token
     * type. A wrong PIN or decryption error counts toward locking only with wrong-PIN evidence,
     * and the fifth failure with the default maximum of 5 sets TOKEN_LOCKED.
     */
    private void internalGenerationCallback()
    {
        try {
            // The lock check needs a PIN, so unprotected and biometric generations never trip it.
            if (pin != null && wrongPinCount != null && wrongPinCount >= maxTryPinCount) {
                status = T4TokenStatus.TOKEN_LOCKED;
                save();
                Log.e(TAG, "Max wrong PIN reached");
                t4OtpGenerationCallback.onError(-1001, "Reached max wrong PIN count");
                return;
            }

            byte[] seed = getDecryptedSeed(pin);
            // A successful decryption resets the failure count, saving only when it was above 0.
            if (wrongPinCount != null && wrongPinCount > 0) {
                wrongPinCount = 0;
                save();
            }

            if (T4ID.getAntifraudManager().isStarted() && isAntifraudEnabled) {
                antifraudData = T4ID.getAntifraudManager().getAntifraudDataSigned(seed);
            } else {
                antifraudData = "";
            }

            T4Otp otp;
            if (otpType == T4OtpType.OTP_TIME_BASED) {
                long now = System.currentTimeMillis();
                // Refuses to produce a second OTP in a step already used by a successful remote
                // command.
                if (nextOtpAvailableTime != null && now < nextOtpAvailableTime) {
                    t4OtpGenerationCallback.onError(-41, "The generated Otp has been already consumed");
                    return;
                }
                // Rounds down to a step boundary in milliseconds: now 1,700,000,012,345 with step
                // 30 gives 1,700,000,010,000, and with a -30000 offset gives 1,699,999,980,000.
                long generationTime = (timestampOffset != null ? now + timestampOffset : now)
                        / 1000L / otpTimeStep * otpTimeStep * 1000L;
                otp = generateTimeBasedOtp(seed, generationTime);
                if (otp != null) {
                    otp.setTimeBasedGenerationTimeMilliseconds(generationTime);
                }
            } else if (otpType == T4OtpType.OTP_EVENT_BASED) {
                otp = generateEventBasedOtp(seed);
            } else {
                t4OtpGenerationCallback.onError(-102, "Unexpected Otp type");
                return;
            }

            if (otp != null) {
                otp.setAntifraudData(antifraudData);
                t4OtpGenerationCallback.onOtpGenerated(otp, pin);
            } else {
                t4OtpGenerationCallback.onError(-41, "Otp generation failed");
            }
        } catch (T4WrongPinException | T4DecipherException e) {
            if (hasWrongPinEvidence) {
                if (wrongPinCount != null) {
                    wrongPinCount = wrongPinCount + 1;
                } else {
                    wrongPinCount = 1;
                }
                if (maxTryPinCount <= wrongPinCount) {
                    status = T4TokenStatus.TOKEN_LOCKED;
                }
                save();
            }
            t4OtpGenerationCallback.onError(-1000, "Error while generating the OTP. Wrong PIN!");
        } catch (ArithmeticException e) {
            t4OtpGenerationCallback.onError(-102, "Internal token configuration error");
        }
    }

    /**
     * Generate an otp without user interaction, using the pin already set on the token
     *
     * @param offsetMillis time offset for time based tokens, may be null
     * @return the otp, or null on error
     */
    private T4Otp internalGeneration(Long offsetMillis)
    {
        try {
            byte[] seed = getDecryptedSeed(pin);
            wrongPinCount = 0;
            // hash of the seed, computed but not used
            Base64.encodeToString(T4CryptoUtils.sha256Hash(seed), Base64.DEFAULT);
            save();

            T4Otp otp;
            if (otpType == T4OtpType.OTP_TIME_BASED) {
                long now = System.currentTimeMillis();
                if (nextOtpAvailableTime != null && now < nextOtpAvailableTime) {
                    Log.e(TAG, "The generated Otp has been already consumed (err: -41)");
                    return null;
                }
                otp = generateTimeBasedOtp(seed,
                        (offsetMillis != null ? now + offsetMillis : now) / 1000L / otpTimeStep * otpTimeStep * 1000L);
            } else if (otpType == T4OtpType.OTP_EVENT_BASED) {
                otp = generateEventBasedOtp(seed);
            } else {
                return null;
            }

            // Antifraud data is attached only when the manager is running and the flag is set;
            // otherwise the OTP is returned without it.
            if (otp != null && T4ID.getAntifraudManager().isStarted() && isAntifraudEnabled) {
                otp.setAntifraudData(T4ID.getAntifraudManager().getAntifraudDataSigned(seed));
            }
            return otp;
        } catch (T4WrongPinException | T4DecipherException e) {
            Log.e(TAG, "Error while generating the OTP. Wrong PIN!", e);
            if (hasWrongPinEvidence) {
                if (wrongPinCount != null) {
                    wrongPinCount = wrongPinCount + 1;
                } else {
                    wrongPinCount = 1;
                }
                save();
            }
            return null;
        }
    }

    /**
     * Uses as counter the step index when the moving factor is fixed, or the rounded milliseconds
     * divided by the step otherwise. For 1,699,999,980,000 ms and step 30 that is 56,666,666 or
     * 56,666,666,000.
     */
    private T4Otp generateTimeBasedOtp(byte[] seed, long generationTime)
    {
        T4Otp otp = T4OtpGenerationUtils.generateOtp(seed,
                hasFixedMovingFactor ? generationTime / (otpTimeStep * 1000) : generationTime / otpTimeStep,
                otpAlg, otpLength, false);
        otp.setOtpType(T4OtpType.OTP_TIME_BASED);
        otp.setTimeBasedStep(otpTimeStep);
        otp.setTimeBasedGenerationTimeMilliseconds(generationTime);
        if (isBEEnabled) {
            otp = addDeviceIdToOtp(otp);
        }
        // T4OtpGenerationException is thrown here without a throws clause, so it is unchecked and
        // reaches the caller of any generator.
        isOtpValueEmpty(otp);
        return otp;
    }

    /**
     * Uses the stored counter and then advances it: a moving factor of 7 produces the OTP for 7
     * and stores 8. The new counter is saved before the OTP is returned, and a failed save returns
     * null with the in-memory counter already advanced.
     */
    private T4Otp generateEventBasedOtp(byte[] seed)
    {
        T4Otp otp = T4OtpGenerationUtils.generateOtp(seed, movingFactor, otpAlg, otpLength, false);
        movingFactor = movingFactor + 1L;
        if (tokenId.otpProvider.equals("google")) {
            // Event-based "google" tokens must send their new counter to the backend, which
            // updateGoogleTokensMovingFactor does later.
            isMovingFactorUpdateRequired = true;
        }
        if (save() != 0) {
            return null;
        }
        otp.setOtpType(T4OtpType.OTP_EVENT_BASED);
        otp.setTimeBasedStep(otpTimeStep);
        otp.setTimeBasedGenerationTimeMilliseconds(null);
        if (isBEEnabled) {
            otp = addDeviceIdToOtp(otp);
        }
        isOtpValueEmpty(otp);
        return otp;
    }

    /**
     * Append to the otp the device id plus the sum of the first four otp digits, zero-padded to two digits
     */
    private T4Otp addDeviceIdToOtp(T4Otp otp)
    {
        // For OTP "123456" and deviceId 5 the four leading digits sum to 10, so the suffix is 15
        // and the result is "12345615"; for "000000" and deviceId 1 it is "00000001". The OTP must
        // have at least four characters.
        if (deviceId != null && deviceId > 0 && deviceId <= MAX_ID_TOKEN_USER_NUMBER) {
            String firstDigits = otp.getOtpValue().substring(0, 4);
            int digitSum = 0;
            for (int i = 0; i < firstDigits.length(); ++i) {
                digitSum += Integer.parseInt("" + firstDigits.charAt(i));
            }
            int suffix = deviceId + digitSum;
            otp.setOtpValue(otp.getOtpValue() + (suffix < 10 ? "0" : "") + suffix);
        }
        return otp;
    }

    /**
     * Throws error -1005 when the value is empty; a null OTP passes without error.
     */
    private void isOtpValueEmpty(T4Otp otp)
    {
        if (otp != null && otp.getOtpValue().length() == 0) {
            Log.e(TAG, "otp is empty");
            throw new T4OtpGenerationException(-1005, "otp is empty");
        }
    }

    /**
     * Generate the token's OTP (with configured protection) to be verified on the backend side.
     *
     * @param clearDynamicAuth whether to clear dynamic authentication
     *
     * @note generateVerifiedOtp() method should be used only after authenticate() has succeeded!
     */
    public T4Otp generateVerifiedOtp(boolean clearDynamicAuth) {
        // Delegates with antifraud disabled and checks the result for an empty value again.
        T4Otp otp = generateVerifiedOtp(clearDynamicAuth, false);
        isOtpValueEmpty(otp);
        return otp;
    }

    /**
     * Generate the token's OTP (with configured protection) to be verified on the backend side.
     *
     * @param clearDynamicAuth whether to clear dynamic authentication
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     *
     * @note generateVerifiedOtp() method should be used only after authenticate() has succeeded!
     */
    public T4Otp generateVerifiedOtp(boolean clearDynamicAuth, boolean isAntifraudEnabled)
    {
        if (status != T4TokenStatus.TOKEN_ACTIVE && status != T4TokenStatus.TOKEN_ACTIVATION_REQUIRED)
        {
            Log.e(TAG, "Invalid token status: " + status.toString());
            return null;
        }

        this.isAntifraudEnabled = isAntifraudEnabled;

        boolean isAuthenticated = true;
        String cachedPin = null;
        if (protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();
            cachedPin = (getProtection().isPinProtection() ? getCachedPin() : null);
        }
        if (!isAuthenticated) {
            throw new T4OtpGenerationException("Trying to generate verified otp of not authenticated Token");
        }

        pin = cachedPin;
        T4Otp otp = internalGeneration(null);
        if (clearDynamicAuth) {
            removeDynamicAuthInfos();
        }
        isOtpValueEmpty(otp);
        return otp;
    }

    /**
     * Generate the two consecutive sync otps of an authenticated token without any interaction with the backend
     *
     * @param clearDynamicAuth whether to clear dynamic authentication
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     */
    public T4Otp[] generateVerifiedSyncOtps(boolean clearDynamicAuth, boolean isAntifraudEnabled)
    {
        if (status != T4TokenStatus.TOKEN_ACTIVE && status != T4TokenStatus.TOKEN_ACTIVATION_REQUIRED)
        {
            Log.e(TAG, "Invalid token status: " + status.toString());
            return null;
        }

        this.isAntifraudEnabled = isAntifraudEnabled;

        boolean isAuthenticated = true;
        String cachedPin = null;
        if (protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();
            if (protection.isPinProtection()) {
                cachedPin = getCachedPin();
            }
        }
        if (!isAuthenticated) {
            throw new T4OtpGenerationException("Trying to generate verified otp of not authenticated Token");
        }

        pin = cachedPin;
        T4Otp[] otps = {internalGeneration(otpTimeStep * -2000L), internalGeneration(otpTimeStep * -1000L)};
        if (clearDynamicAuth) {
            removeDynamicAuthInfos();
        }
        return otps;
    }

    /**
     * Generate OCRA code challenge
     *
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void generateOtpChallenge(String pin, String serverChallenge, Activity activity, T4OtpGenerationCallback cb) {
        // Generates without antifraud data.
        generateOtpChallenge(pin, serverChallenge, false, activity, cb);
    }

    /**
     * Generate OCRA code challenge
     *
     * @param serverChallenge server challenge
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback
     */
    public void generateOtpChallenge(String pin, String serverChallenge, boolean isAntifraudEnabled, Activity activity, T4OtpGenerationCallback cb) {
        this.pin = pin;
        this.serverChallenge = serverChallenge;
        t4OtpGenerationCallback = cb;
        this.isAntifraudEnabled = isAntifraudEnabled;

        T4Command.requestServerHalfKey(new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                if (res.hasError()) {
                    cb.onError(res.getErrorCode(), res.getErrorMessage());
                } else {
                    if (protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                        T4Utils.biometricCheck(activity, new T4ResponseCallback() {
                            @Override
                            public void onResponseReceived(T4Response res) {
                                if (res.hasError()) {
                                    cb.onError(res.getErrorCode(), res.getErrorMessage());
                                } else {
                                    internalOcraCallback();
                                }
                            }
                        });
                    } else if (protection.isPinProtection()) {
                        if (T4Utils.isNotBlank(pin)) {
                            internalOcraCallback();
                        } else {
                            cb.onError(-5, "Pin is empty for PIN protected token");
                        }
                    } else {
                        internalOcraCallback();
                    }
                }
            }
        });
    }

    /**
     * Generate the token's OCRA code (with configured protection) to be verified on the backend side.
     *
     * @param serverChallenge server challenge
     * @param clearDynamicAuth whether to clear dynamic authentication
     * @param isAntifraudEnabled if present and Antifraud is enabled then add antifraud data
     *
     * @note this method should be used only after authenticate() has succeeded!
     */
    public T4Otp generateVerifiedOtpChallenge(String serverChallenge, boolean clearDynamicAuth, boolean isAntifraudEnabled)
    {
        if (status != T4TokenStatus.TOKEN_ACTIVE && status != T4TokenStatus.TOKEN_ACTIVATION_REQUIRED)
        {
            Log.e(TAG, "Invalid token status: " + status.toString());
            return null;
        }

        this.serverChallenge = serverChallenge;
        this.isAntifraudEnabled = isAntifraudEnabled;

        boolean isAuthenticated = true;
        String cachedPin = null;
        if (protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();
            cachedPin = (getProtection().isPinProtection() ? getCachedPin() : null);
        }
        if (!isAuthenticated) {
            throw new T4OtpGenerationException(-34, "Trying to generate verified otp of not authenticated Token");
        }

        pin = cachedPin;
        try {
            T4Otp otp = internalOcra(cachedPin);

            if (clearDynamicAuth) {
                removeDynamicAuthInfos();
            }

            return otp;
        } catch (T4WrongPinException e) {
            throw new T4OtpGenerationException(-102, "Wrong PIN on a verified token!");
        } catch (T4DecipherException e) {
            throw new T4OtpGenerationException(-102, "Wrong PIN on a verified token!");
        }
    }

    /**
     * Generate the token's OCRA code using the pin already set on the token
     *
     * @param serverChallenge server challenge
     * @return the otp, or null on wrong pin
     */
    public T4Otp generateVerifiedOtpChallenge(String serverChallenge)
    {
        try {
            this.serverChallenge = serverChallenge;
            T4Otp otp = internalOcra(pin);
            isOtpValueEmpty(otp);
            return otp;
        } catch (T4WrongPinException | T4DecipherException e) {
            return null;
        }
    }

    /**
     * Unlike internalGenerationCallback, reaching the maximum here only reports -1001 without
     * setting TOKEN_LOCKED. An empty-OTP error is rethrown to the thread that runs this callback
     * rather than reported, while every other generation error goes to the callback.
     */
    private void internalOcraCallback()
    {
        try {
            if (pin != null && wrongPinCount != null && wrongPinCount >= maxTryPinCount) {
                Log.e(TAG, "Max wrong Otp reached");
                t4OtpGenerationCallback.onError(-1001, "Reached max wrong otp");
                return;
            }

            T4Otp otp = internalOcra(pin);
            isOtpValueEmpty(otp);
            t4OtpGenerationCallback.onOtpGenerated(otp, pin);
        } catch (T4WrongPinException | T4DecipherException e) {
            if (hasWrongPinEvidence) {
                if (wrongPinCount != null) {
                    wrongPinCount = wrongPinCount + 1;
                } else {
                    wrongPinCount = 1;
                }
                save();
            }
            t4OtpGenerationCallback.onError(-1000, "Error while generating the OTP. Wrong PIN!");
        } catch (T4OtpGenerationException e) {
            if (e.getErrorCode() == -1005) {
                throw new T4OtpGenerationException(-1005, "otp is empty");
            }
            t4OtpGenerationCallback.onError(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Computes the OCRA counter, converts it to bytes and then to hex, and passes it with the
     * challenge and the algorithm name to the OCRA generator. The time offset comes from the
     * timestampOffset field, which generateOtpChallenge does not set.
     */
    private T4Otp internalOcra(String pin) throws T4WrongPinException, T4DecipherException, T4OtpGenerationException
    {
        byte[] seed = getDecryptedSeed(pin);
        wrongPinCount = 0;
        save();

        if (T4ID.getAntifraudManager().isStarted() && isAntifraudEnabled) {
            antifraudData = T4ID.getAntifraudManager().getAntifraudDataSigned(seed);
        } else {
            antifraudData = "";
        }

        Long generationTimeSeconds;
        Long counter;
        if (otpType == T4OtpType.OTP_TIME_BASED) {
            long now = System.currentTimeMillis();
            if (nextOtpAvailableTime != null && now < nextOtpAvailableTime) {
                throw new T4OtpGenerationException(-41, "The generated Otp has been already consumed");
            }
            // Same rounding as TOTP, but in seconds: 1,700,000,012 s with step 30 gives
            // 1,700,000,010.
            generationTimeSeconds = (timestampOffset != null ? now + timestampOffset : now) / 1000L
                    / otpTimeStep * otpTimeStep;
            // A fixed moving factor gives the step index (56,666,667 here); otherwise seconds
            // times 1000 divided by the step, which equals the millisecond counter of
            // generateTimeBasedOtp.
            if (hasFixedMovingFactor) {
                counter = generationTimeSeconds / otpTimeStep;
            } else {
                counter = generationTimeSeconds * 1000L / otpTimeStep;
            }
        } else if (otpType == T4OtpType.OTP_EVENT_BASED) {
            // Event-based OCRA consumes a counter value just like event OTPs, and saves it before
            // generating.
            counter = movingFactor;
            generationTimeSeconds = null;
            movingFactor = counter + 1L;
            if (tokenId.otpProvider.equals("google")) {
                isMovingFactorUpdateRequired = true;
            }
            save();
        } else {
            throw new T4OtpGenerationException(-102, "Unexpected Otp type");
        }

        String counterHex = T4ByteUtils.byteToHex(T4ByteUtils.longToByte(counter), false);
        T4Otp otp = T4OtpGenerationUtils.generateOCRA(seed, otpLength, serverChallenge, counterHex, getOtpAlg().toString());
        if (otp != null) {
            // Here the generation time is recorded in seconds, while the TOTP paths record
            // milliseconds.
            if (generationTimeSeconds != null) otp.setTimeBasedGenerationTimeSeconds(generationTimeSeconds);
            otp.setOtpType(otpType);
            otp.setTimeBasedStep(otpTimeStep);
            if (isBEEnabled) {
                otp = addDeviceIdToOtp(otp);
            }
            otp.setAntifraudData(antifraudData);
        }
        return otp;
    }

    /**
     * Generate the token's synchronization otps (with configured protection).
     *
     * @param pin the token pin
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb         the callback
     */
    public void generateSyncOtp(String pin, Activity activity, T4OtpSyncCallback cb)
    {
        this.t4OtpSyncCallback = cb;

        if (!tokenId.getOtpProvider().equals("google") && status != T4TokenStatus.TOKEN_ACTIVE && status != T4TokenStatus.TOKEN_TO_BE_RESYNCHED)
        {
            this.t4OtpSyncCallback.onError(-101, "The service is not initialized or does not need to be resynched");
            return;
        }

        generateSyncOtpInternal(pin, activity);
    }

    /**
     * Fetches the server half key, stores the PIN in its field and applies the protection check
     * before building the OTP pair.
     */
    private void generateSyncOtpInternal(final String pinValue, final Activity activity)
    {
        T4Command.requestServerHalfKey(new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                if (res.hasError()) {
                    t4OtpSyncCallback.onError(res.getErrorCode(), res.getErrorMessage());
                    return;
                }

                pin = pinValue;

                if (protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
                    T4Utils.biometricCheck(activity, new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response bioRes) {
                            if (bioRes.hasError()) {
                                t4OtpSyncCallback.onError(bioRes.getErrorCode(), bioRes.getErrorMessage());
                                return;
                            }
                            internalSyncCallback();
                        }
                    });
                } else if (protection.isPinProtection()) {
                    if (T4Utils.isNotBlank(pin)) {
                        internalSyncCallback();
                    } else {
                        t4OtpSyncCallback.onError(-5, "Pin is empty for PIN protected token");
                    }
                } else {
                    internalSyncCallback();
                }
            }
        });
    }

    /**
     * Time-based tokens get the OTPs of the two previous steps; event-based ones get two
     * consecutive counters, each saved as it is consumed. The pair is delivered only when both
     * OTPs were produced.
     */
    private void internalSyncCallback()
    {
        if (pin != null && wrongPinCount != null && wrongPinCount.equals(maxTryPinCount)) {
            Log.e(TAG, "Max wrong Otp reached");
            t4OtpSyncCallback.onError(-1001, "Reached max wrong otp");
            return;
        }

        T4Otp[] otps = new T4Otp[2];
        if (otpType == T4OtpType.OTP_TIME_BASED) {
            otps[0] = internalGeneration(otpTimeStep * -2000L);
            otps[1] = internalGeneration(otpTimeStep * -1000L);
        } else {
            otps[0] = internalGeneration(null);
            otps[1] = internalGeneration(null);
        }

        if (otps[0] != null && otps[1] != null) {
            t4OtpSyncCallback.onOtpGenerated(otps, pin);
            return;
        }
        t4OtpSyncCallback.onError(-102, "No Otp generated");
    }

    /**
     * Send an otp based command to the backend, generating the otp first
     */
    private void remoteOtpCommand(final String method, final JSONObject extraParams, String pin, Integer timeOffsetSeconds, boolean isAntifraudEnabled, final T4ResponseCallback cb, Activity activity)
    {
        Long offsetMillis = timeOffsetSeconds != null ? Long.valueOf(timeOffsetSeconds * 1000L) : null;
        if (isAuthenticated() && protection == T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
            T4Otp otp = internalGeneration(offsetMillis);
            if (otp != null) {
                remoteOtpCommandInternal(method, extraParams, otp, cb);
                return;
            }
        }

        generateOtp(pin, offsetMillis, isAntifraudEnabled, activity, new T4OtpGenerationCallback() {
            @Override
            public void onOtpGenerated(T4Otp otp, String otpPin) {
                remoteOtpCommandInternal(method, extraParams, otp, cb);
            }

            @Override
            public void onError(int errorCode, String description) {
                cb.onResponseReceived(new T4Response(errorCode, description));
            }
        });
    }

    /**
     * Posts the OTP's raw value with the device time in seconds, the token id parts, antifraud
     * data and any extra parameters, which replace generated ones with the same key. On success a
     * time-based OTP blocks its own step: a generation time of 1,699,999,980,000 with step 30
     * gives nextOtpAvailableTime 1,700,000,010,000.
     */
    private void remoteOtpCommandInternal(final String method, JSONObject extraParams, final T4Otp otp, final T4ResponseCallback cb)
    {
        try {
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            params.put("otp", otp.getRawValue());
            params.put("deviceTime", Long.toString(System.currentTimeMillis() / 1000));

            params = addTokenIdToParams(true, params);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            // antifraudData was set by the generation that produced this OTP.
            if (T4Utils.isNotBlank(antifraudData)) {
                params.put("antiFraudData", antifraudData);
            }

            if (extraParams != null) {
                Iterator<String> keys = extraParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, extraParams.get(key));
                }
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, method, params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            if (!res.hasError()) {
                                if (otp.getOtpType() == T4OtpType.OTP_TIME_BASED) {
                                    nextOtpAvailableTime = otp.getTimeBasedGenerationTime() + otpTimeStep * 1000;
                                }
                                requiredShareOnBackend = false;
                                save();
                            }
                            // Antifraud state is cleared after every response, success or not, so
                            // it never leaks into the next request.
                            isAntifraudEnabled = false;
                            antifraudData = null;
                            cb.onResponseReceived(res);
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, method + " request creation error: " + e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "initToken error"));
        }
    }

    /**
     * Set the time after which the next time based otp can be used
     *
     * @param otp the last used otp
     */
    public void setNextOtpAvailableTime(T4Otp otp)
    {
        if (otp.getOtpType() == T4OtpType.OTP_TIME_BASED) {
            nextOtpAvailableTime = otp.getTimeBasedGenerationTime() + otpTimeStep * 1000;
        }
        save();
    }

    /**
     * Send an OTP push notification for the current token
     *
     * @param tokenId when not null the current token id is sent, otherwise the logged user
     * @param cb the callback
     */
    public void pushOtp(T4TokenId tokenId, final T4ResponseCallback cb) {
        try {
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            String username = T4Config.getLoggedUser();

            if (tokenId != null) {
                params = addTokenIdToParams(false, params);
                if (params == null) {
                    cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                    return;
                }
            } else if (T4Utils.isNotBlank(username)) {
                params.put("userId", username);
            }

            params.put("context", this.tokenId.getUniqueTokenId());

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pushOTP", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            cb.onResponseReceived(res);
                        }
                    }
            );

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Update label of current token
     *
     * @param label the label
     * @param cb            the callback
     */
    public void setLabel(final String label, final T4ResponseCallback cb)
    {
        JSONObject params;
        try {
            if (getProviderType() == T4TokenProviderType.T4_PROVIDER_GOOGLE) {
                this.label = label;
                save();
                cb.onResponseReceived(new T4Response(0));
                return;
            }

            params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            params.put("label", label);

            params = addTokenIdToParams(true, params);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            if (requiredShareOnBackend) {
                T4Otp otp = generateVerifiedOtp(true);
                if (otp == null) {
                    cb.onResponseReceived(new T4Response(-103, "First operation with a shared token require authentication"));
                    return;
                }

                params.put("otp", otp.getRawValue());
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "updateToken", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            if (!res.hasError()) {
                                T4Token.this.label = label;
                                requiredShareOnBackend = false;

                                save();
                            }

                            cb.onResponseReceived(res);
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Remove the token from backend, and from the local db when the backend succeeded or does not know the token
     *
     * @param tokenId the token id
     * @param cb                 the callback
     */
    public static void deleteToken(final T4TokenId tokenId, final T4ResponseCallback cb) {
        JSONObject params;
        try {
            params = T4Command.paramsWithSession(true);
            if (tokenId.getUniqueTokenId() != null) {
                params.put("uniqueTokenId", tokenId.getUniqueTokenId());
            }
            if (tokenId.getOtpId() != null) {
                params.put("otpId", tokenId.getOtpId());
            }
            if (tokenId.getOtpProvider() != null) {
                params.put("otpProvider", tokenId.getOtpProvider());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            params = null;
        }
        if (params == null) {
            cb.onResponseReceived(new T4Response(-103, "error while creating the request"));
            return;
        }
        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "deleteToken", params, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                if (!res.hasError() || res.getErrorCode().equals(-4002)) {
                    T4Token.remove(tokenId);
                }
                cb.onResponseReceived(res);
            }
        });
    }

    /**
     * Remove the current token from local db
     *
     * @param tokenId the token id to remove
     */
    public static int remove(T4TokenId tokenId) {
        Object tokenStore = T4ID.getTokenStore();
        if (tokenStore instanceof T4RealmTokenStore) {
            if (!((T4RealmTokenStore) tokenStore).deleteToken(tokenId)) {
                return 768;
            } else {
                return 0;
            }
        } else if (tokenStore instanceof T4ContentResolver) {
            if (!((T4ContentResolver) tokenStore).deleteToken(tokenId)) {
                return 768;
            } else {
                return 0;
            }
        } else {
            throw new IllegalStateException("The specified token store does not exist");
        }
    }

    /**
     * Update status of all tokens
     */
    public static void updateStatusForAll(final T4ResponseWithObjectCallback cb) {
        List<T4Token> tempList = T4Token.findAll();
        T4Token.updateStatusForTokens(tempList, new T4ResponseWithObjectCallback() {
            @Override
            public void onResponseReceived(T4Response res, Object obj) {
                cb.onResponseReceived(res, obj);
            }
        });
    }

    /**
     * Asks the backend for the status of the given tokens and applies the changes to fresh copies
     * from the store. Duplicate ids and "google" tokens are left out, in two passes: the first
     * sizes the id array, the second fills the array and the request in the same order, so for A,
     * B, A and a "google" token the request holds [A, B].
     */
    private static void updateStatusForTokens(final List<T4Token> tokenList, final T4ResponseWithObjectCallback cb) {
        JSONObject params;
        try {
            JSONArray tokenArray = new JSONArray();

            // remove the duplicated tokens before posting the request.
            HashMap<String, T4Token> tempMap = new HashMap<String, T4Token>();
            for (T4Token singleToken : tokenList) {
                if (!singleToken.getTokenId().getOtpProvider().equals("google") && !tempMap.containsKey(singleToken.getTokenId().getUniqueTokenId())) {
                    tempMap.put(singleToken.getTokenId().getUniqueTokenId(), singleToken);
                }
            }
            final T4TokenId[] tokenIdList = new T4TokenId[tempMap.size()];
            tempMap.clear();
            int nToken = 0;
            for (T4Token singleToken : tokenList) {
                if (!singleToken.getTokenId().getOtpProvider().equals("google") && !tempMap.containsKey(singleToken.getTokenId().getUniqueTokenId())) {
                    tempMap.put(singleToken.getTokenId().getUniqueTokenId(), singleToken);

                    JSONObject singleTokenJson = new JSONObject();
                    if (singleToken.getTokenId().getUniqueTokenId() != null) {
                        singleTokenJson.put("uniqueTokenId", singleToken.getTokenId().getUniqueTokenId());
                    }
                    if (singleToken.getTokenId().getOtpId() != null) {
                        singleTokenJson.put("otpId", singleToken.getTokenId().getOtpId());
                    }
                    if (singleToken.getTokenId().getOtpProvider() != null) {
                        singleTokenJson.put("otpProvider", singleToken.getTokenId().getOtpProvider());
                    }
                    tokenArray.put(singleTokenJson);

                    tokenIdList[nToken] = singleToken.getTokenId();
                    ++nToken;
                }
            }

            params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            params.put("tokens", tokenArray);
            params.put("deviceTime", Long.toString(System.currentTimeMillis() / 1000));

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getTokenStatus", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response res) {
                            if (res.hasError()) {
                                cb.onResponseReceived(res, null);
                                return;
                            }

                            try {
                                final ArrayList<T4Token> dirtyTokenList = new ArrayList<T4Token>();

                                JSONArray statusList = new JSONArray(res.getResponse());
                                // The response is matched to tokenIdList by position, so it must
                                // list statuses in request order.
                                for (int nToken = 0; nToken < statusList.length(); ++nToken) {
                                    JSONObject tokenStatus = statusList.getJSONObject(nToken);
                                    T4Token token = T4Token.find(tokenIdList[nToken]);
                                    T4TokenStatus status = T4TokenStatus.fromInt(tokenStatus.getInt("status"));

                                    //managing label sync.
                                    if (tokenStatus.has("label")) {
                                        String tokenLabel = tokenStatus.getString("label");
                                        // A label change from the backend is saved at once, even
                                        // when the status stays the same.
                                        if (tokenLabel != null && !tokenLabel.equals(token.label)) {
                                            token.label = tokenLabel;
                                            token.save();
                                        }
                                    }

                                    // NOT_INITIALIZED and ACTIVATION_REQUIRED from the backend
                                    // never overwrite local status, because those states are
                                    // driven by the local seed flow.
                                    if (status != null && status != T4TokenStatus.TOKEN_NOT_INITIALIZED && status != T4TokenStatus.TOKEN_ACTIVATION_REQUIRED) {
                                        // A backend NOT_FOUND removes a token that never got a
                                        // seed; a locally locked token with wrong-PIN evidence is
                                        // not unlocked by a backend ACTIVE.
                                        if (token.status == T4TokenStatus.TOKEN_NOT_INITIALIZED && status == T4TokenStatus.TOKEN_NOT_FOUND) {
                                            T4Token.remove(token.getTokenId());
                                        } else if (!(token.status == T4TokenStatus.TOKEN_LOCKED && token.isHasWrongPinEvidence() && status == T4TokenStatus.TOKEN_ACTIVE)) {
                                            String tempCidString = tokenStatus.isNull("enabledCid") ? null : tokenStatus.getString("enabledCid");
                                            // An enabled client id other than this client's marks
                                            // the token TOKEN_MIGRATED; with an unchanged status
                                            // the token is skipped and "enabledDevice" is not
                                            // copied.
                                            if (T4Utils.isNotBlank(tempCidString) && !tempCidString.equals(T4Config.getOrGenerateCID()))
                                            {
                                                token.status = T4TokenStatus.TOKEN_MIGRATED;
                                            } else if (token.status != status) {
                                                token.status = status;
                                            } else {
                                                continue;
                                            }

                                            String tempDeviceString = tokenStatus.isNull("enabledDevice") ? null : tokenStatus.getString("enabledDevice");
                                            if (T4Utils.isNotBlank(tempDeviceString)) {
                                                token.appData.put("enabledDevice", tempDeviceString);
                                            }

                                            // Only tokens that were saved are reported as changed.
                                            if (token.save() == 0) {
                                                dirtyTokenList.add(token);
                                            } else {
                                                Log.e(TAG, "failed to update status for token " + token.getTokenId().getUniqueTokenId());
                                            }
                                        }
                                    }
                                }

                                cb.onResponseReceived(res, dirtyTokenList);
                            } catch (JSONException e) {
                                Log.e(TAG, "updateStatus response not an array", e);
                                cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, "updateStatus request creation error", e);
            cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
        }
    }

    // Get a list of pending token that can be activated by the user
    public static void getPendingTokenList(final T4ResponseWithObjectCallback cb) {
        JSONObject params = null;
        try {
            params = T4Command.paramsWithSession(true);
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pendingToken", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        try {
                            if (res.hasError()) {
                                cb.onResponseReceived(res, null);
                                return;
                            }

                            JSONArray jsonArray = new JSONArray(res.getResponse());

                            List<T4Token> tempTokenList = new ArrayList<>();
                            for (int nToken = 0; nToken < jsonArray.length(); ++nToken) {
                                try {
                                    JSONObject token = jsonArray.getJSONObject(nToken);
                                    tempTokenList.add(new T4Token(token));
                                } catch (JSONException e) {
                                    Log.e(TAG, "token " + nToken + " error", e);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "token " + nToken + " error", e);
                                }
                            }

                            cb.onResponseReceived(res, tempTokenList);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                        }
                    }
                });
    }

    /**
     * Download a token from the backend and save it locally
     *
     * @param id the token id on the backend
     * @param cb the callback, receiving the saved token id
     */
    public static void getToken(String id, final T4ResponseWithObjectCallback cb)
    {
        try {
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            params.put("id", id);

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getToken", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(final T4Response res) {
                            try {
                                if (res.hasError()) {
                                    cb.onResponseReceived(res, null);
                                    return;
                                }

                                final T4Token token = new T4Token(new JSONObject(res.getResponse()));
                                if (token.save() == 0) {
                                    if (T4Utils.isNotBlank(token.getCtxNode()) && T4Utils.isNotBlank(token.getServiceName())) {
                                        T4Service.downloadService(token.getServiceName(), token.getCtxNode(), new T4ResponseWithObjectCallback() {
                                            @Override
                                            public void onResponseReceived(T4Response serviceRes, Object obj) {
                                                if (serviceRes.hasError()) {
                                                    cb.onResponseReceived(serviceRes, token.getTokenId());
                                                } else {
                                                    cb.onResponseReceived(res, token.getTokenId());
                                                }
                                            }
                                        });
                                    } else {
                                        cb.onResponseReceived(res, token.getTokenId());
                                    }
                                } else {
                                    cb.onResponseReceived(new T4Response(768, "Local token save failed!"), null);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "getToken request error: " + e.getMessage(), e);
                                cb.onResponseReceived(new T4Response(-103, "getToken error"), null);
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, "getToken request creation error: " + e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "getToken error"), null);
        }
    }

    /**
     * Initialize a new token on the backend for the logged user and save it locally
     *
     * @param otpProvider the otp provider, when blank an implicit token is initialized
     * @param extraParams additional request parameters, may be null
     * @param cb the callback, receiving the saved token id
     */
    public static void initToken(String otpProvider, JSONObject extraParams, final T4ResponseWithObjectCallback cb)
    {
        try {
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                cb.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            params.put("username", T4Config.getLoggedUser());
            params.put("otpMode", 1);

            String method;
            if (T4Utils.isNotBlank(otpProvider)) {
                params.put("otpProvider", otpProvider);
                method = "initToken";
            } else {
                method = "implicitInitToken";
            }

            if (extraParams != null) {
                Iterator<String> keys = extraParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, extraParams.get(key));
                }
            }

            // A "label" given in extraParams replaces whatever label the backend returns.
            final String chosenLabel = params.isNull("label") ? null : params.getString("label");
            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, method, params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(final T4Response res) {
                            try {
                                if (res.hasError()) {
                                    cb.onResponseReceived(res, null);
                                    return;
                                }

                                final T4Token token = new T4Token(new JSONObject(res.getResponse()));
                                if (chosenLabel != null) {
                                    token.label = chosenLabel;
                                }

                                if (token.save() == 0) {
                                    if (T4Utils.isNotBlank(token.getCtxNode()) && T4Utils.isNotBlank(token.getServiceName())) {
                                        T4Service.downloadService(token.getServiceName(), token.getCtxNode(), new T4ResponseWithObjectCallback() {
                                            @Override
                                            public void onResponseReceived(T4Response serviceRes, Object obj) {
                                                if (serviceRes.hasError()) {
                                                    cb.onResponseReceived(serviceRes, token.getTokenId());
                                                } else {
                                                    cb.onResponseReceived(res, token.getTokenId());
                                                }
                                            }
                                        });
                                    } else {
                                        cb.onResponseReceived(res, token.getTokenId());
                                    }
                                } else {
                                    cb.onResponseReceived(new T4Response(768, "Local token save failed!"), null);
                                }
                            } catch (JSONException | IllegalArgumentException e) {
                                Log.e(TAG, "initToken request error: " + e.getMessage(), e);
                                cb.onResponseReceived(new T4Response(-103, "initToken error"), null);
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, "initToken request creation error: " + e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-103, "initToken error"), null);
        }
    }

    /**
     * Create and save a Google Authenticator token from its QR code content
     *
     * @param qrCode the QR code content
     * @param cb the callback, receiving the created token
     */
    public static void initializeTokenWithGoogleAuthQRCode(String qrCode, T4ResponseWithObjectCallback cb)
    {
        try {
            T4Token token = new T4Token();
            T4QRParser parser = new T4QRParser();
            HashMap<String, String> qrData = parser.parse(qrCode);
            if (qrData == null || parser.getErrorMessage() != null) {
                T4Response response = new T4Response(-43, parser.getErrorMessage());
                JSONObject respInfo = new JSONObject();
                respInfo.put("info", qrCode);
                response.setResponse(respInfo.toString());
                cb.onResponseReceived(response, null);
                return;
            }

            T4User user = new T4User();
            if (T4Utils.isBlank(user.getUsername())) {
                cb.onResponseReceived(new T4Response(-7, "The user is not logged in"), null);
                return;
            }

            String issuer = qrData.get("issuer");
            // Whitespace and literal "%20" are stripped, so "My%20Bank" and "My Bank" both give
            // "MyBank".
            String serviceLabel = issuer == null ? "" : issuer.replaceAll("\\s+", "").replaceAll("%20", "");

            String otpId;
            if (qrData.get("accountId").contains(":")) {
                otpId = "".concat(qrData.get("accountId"));
            } else {
                // An account id without ":" is prefixed with the issuer, or with "" when there is
                // none, giving for example ":alice".
                otpId = "".concat(nonNull(qrData.get("issuer"))).concat(":").concat(qrData.get("accountId"));
            }

            token.tokenId = new T4TokenId(otpId, "google", Base64.encodeToString(otpId.getBytes(), Base64.NO_WRAP));
            token.username = user.getUsername();
            token.creationTime = System.currentTimeMillis();
            token.status = T4TokenStatus.TOKEN_NOT_INITIALIZED;
            token.protection = T4ProtectionType.T4_PROTECTION_NONE;
            token.tokenBearer = T4TokenBearer.APP;
            token.deviceId = -1;
            // Missing period and digits default to 30 seconds and 6 digits.
            token.otpTimeStep = qrData.get("period") != null ? Integer.parseInt(qrData.get("period")) : 30;
            token.otpLength = qrData.get("digits") != null ? Integer.parseInt(qrData.get("digits")) : 6;
            token.serviceName = serviceLabel.toUpperCase();
            token.ctxNode = nonNull(qrData.get("ctxNode"));
            token.label = nonNull(qrData.get("label"));
            token.wrongPinCount = 0;
            token.maxTryPinCount = 5;

            // Anything other than "totp" is treated as event-based and must include a starting
            // counter.
            if (qrData.get("type").equals("totp")) {
                token.otpType = T4OtpType.OTP_TIME_BASED;
            } else {
                String counter = qrData.get("counter");
                if (T4Utils.isBlank(counter)) {
                    cb.onResponseReceived(new T4Response(-43,
                            T4ID.getApplicationContext().getResources().getString(R.string.qrscan_error_counter)), null);
                    return;
                }
                token.otpType = T4OtpType.OTP_EVENT_BASED;
                token.movingFactor = Long.parseLong(counter);
            }

            // Overwrite 0 keeps tokens from QR codes from ever deleting same-service tokens.
            token.overwrite = 0;
            token.isBEEnabled = false;
            token.isRawOtpEnabled = false;
            // A fixed moving factor makes the TOTP counter the step index, seconds divided by the
            // period.
            token.hasFixedMovingFactor = true;
            token.nextOtpAvailableTime = 0L;
            token.appData = new HashMap<>();
            token.appData.put("serviceLabel", serviceLabel);

            String algorithm = qrData.get("algorithm");
            if (T4Utils.isBlank(algorithm)) {
                token.otpAlg = T4MacAlgorithm.TOKEN_ALGORITHM_SHA_1;
            } else {
                token.otpAlg = T4MacAlgorithm.fromString(algorithm);
            }

            int error = token.save();
            if (error != 0) {
                cb.onResponseReceived(new T4Response(error, "Error saving Google Auth token"), null);
                return;
            }
            cb.onResponseReceived(new T4Response(0), token);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-43, e.getMessage()), null);
        }
    }

    /**
     * Set the seed of a Google Authenticator token from its QR code content, then upload the token
     *
     * @param qrCode the QR code content
     * @param pin the token pin
     * @param protection the protection to apply
     * @param hasWrongPinEvidence whether token has wrong pin evidence
     * @param cb the callback
     */
    public void completeGoogleAuthenticator(String qrCode, String pin, T4ProtectionType protection, boolean hasWrongPinEvidence, T4ResponseCallback cb)
    {
        try {
            T4QRParser parser = new T4QRParser();
            HashMap<String, String> qrData = parser.parse(qrCode);
            if (qrData == null || parser.getErrorMessage() != null) {
                T4Response response = new T4Response(-43, parser.getErrorMessage());
                JSONObject respInfo = new JSONObject();
                respInfo.put("info", qrCode);
                response.setResponse(respInfo.toString());
                cb.onResponseReceived(response);
                return;
            }

            String secret = qrData.get("secret");
            if (!setSeed(new Base32().decode(secret.toUpperCase().replaceAll("\\s+", "").getBytes()), pin, protection, hasWrongPinEvidence)) {
                Log.e(TAG, "Error saving Google Auth token seed");
                cb.onResponseReceived(new T4Response(-102, "Error saving Google Auth token seed"));
                return;
            }

            // A QR token never joins a PIN group when it is completed.
            pinGroup = 0;
            status = T4TokenStatus.TOKEN_ACTIVE;
            isUploadRequired = true;
            if (save() != 0) {
                cb.onResponseReceived(new T4Response(768, "Error saving Google Auth token"));
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            cb.onResponseReceived(new T4Response(-43, e.getMessage()));
        }
        setDynamicAuthInfos(pin, Long.valueOf(System.currentTimeMillis()), true, false);
        uploadVerifiedGoogleToken(false, cb);
    }

    /**
     * Enroll the current user towards the service specified
     *
     * @param serviceName the service, when null the first pending token is enrolled
     * @param verificationCode secret code to use if configured by the service
     * @param protection protection to apply
     * @param pin token pin
     * @param hasWrongPinEvidence whether token has wrong pin evidence
     * @param activity the activity, used to show the biometric prompt, if the configured protection is T4_PROTECTION_BIOMETRIC
     * @param cb the callback, receiving the enrolled token
     */
    public static void enrollForService(final String serviceName, String verificationCode, final T4ProtectionType protection, final String pin, final boolean hasWrongPinEvidence, final Activity activity, final T4ResponseWithObjectCallback cb) {
        getPendingTokenList(new T4ResponseWithObjectCallback() {
            @Override
            public void onResponseReceived(T4Response res, Object obj) {
                if (res.hasError()) {
                    cb.onResponseReceived(res, null);
                    return;
                }

                ArrayList<T4Token> tokenList = (ArrayList<T4Token>)obj;
                T4Token token = null;
                if (serviceName != null) {
                    for (int i = 0; i < tokenList.size(); i++) {
                        String tokenServiceName = tokenList.get(i).getServiceName();
                        if (tokenServiceName != null && tokenServiceName.equals(serviceName)) {
                            token = tokenList.get(i);
                            break;
                        }
                    }
                }
                else if (tokenList.size() > 0) {
                    token = tokenList.get(0);
                }

                if (token == null) {
                    String errorMessage = "No token to enroll for the specified service";
                    cb.onResponseReceived(new T4Response(-4002, errorMessage), null);
                    return;
                }

                int error = token.save();
                if (error != 0) {
                    String errorMessage = "Error saving token on local database";
                    cb.onResponseReceived(new T4Response(error, errorMessage), null);
                    return;
                }

                final T4TokenId tokenId = token.getTokenId();
                token.getSeed(verificationCode, protection, pin, hasWrongPinEvidence, activity, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        if (res.hasError()) {
                            T4Token.remove(tokenId);
                            cb.onResponseReceived(res, null);
                            return;
                        }

                        // The token is reloaded so activation uses the seed and status that
                        // getSeed saved.
                        final T4Token t = T4Token.find(tokenId);
                        if (t == null) {
                            String errorMessage = "Token not found for activation!";
                            cb.onResponseReceived(new T4Response(-4002, errorMessage), null);
                        } else {
                            t.activate(pin, activity, new T4ResponseCallback() {
                                @Override
                                public void onResponseReceived(T4Response res) {
                                    if (res.hasError() && !res.getErrorCode().equals(822)) {
                                        cb.onResponseReceived(res, t);
                                    } else {
                                        cb.onResponseReceived(new T4Response(), t);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Upload the current Google Authenticator token to the backend
     *
     * @param clearDynamicAuth Whether to clear dynamic authentication
     * @param cb the callback
     */
    public void uploadVerifiedGoogleToken(boolean clearDynamicAuth, final T4ResponseCallback cb) {
        if (status != T4TokenStatus.TOKEN_ACTIVE) {
            cb.onResponseReceived(new T4Response(-10, "Token is not active"));
            return;
        }
        if (!tokenId.otpProvider.equals("google")) {
            cb.onResponseReceived(new T4Response(-10, "Token is not OATH (Google Authenticator)"));
            return;
        }

        boolean isAuthenticated = true;
        String cachedPin = null;
        if (this.protection != T4ProtectionType.T4_PROTECTION_NONE) {
            isAuthenticated = isAuthenticated();

            if (protection.isPinProtection()) {
                cachedPin = getCachedPin();
                if (isAuthenticated && !hasWrongPinEvidence) {
                    isAuthenticated = isDynamicPinRemotelyVerified();
                }
            }
        }
        if (!isAuthenticated && !tokenId.otpProvider.equals("google")) {
            cb.onResponseReceived(new T4Response(-34, "Token not authenticated"));
            return;
        }

        byte[] seed = null;
        try {
            // Decryption uses the cached PIN, or null for implicit protections; failures are only
            // logged and end in -102 below.
            seed = getDecryptedSeed(cachedPin);
        } catch (T4WrongPinException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (T4DecipherException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        if (seed == null) {
            cb.onResponseReceived(new T4Response(-102, "Internal error extracting token seed"));
            return;
        }

        if (clearDynamicAuth) {
            removeDynamicAuthInfos();
        }

        // This local string shadows the enum field, so the checks below use this.otpType for the
        // enum.
        String otpType = "";
        if (getOtpType() == T4OtpType.OTP_TIME_BASED) {
            otpType = "totp";
        } else {
            otpType = "hotp";
        }

        JSONObject params = null;
        try {
            params = T4Command.paramsWithSession(true);

            params.put("label", label);
            params.put("service", serviceName);
            params.put("seed", Base64.encodeToString(seed, Base64.NO_WRAP));
            if (this.otpType == T4OtpType.OTP_TIME_BASED) {
                params.put("timeStep", otpTimeStep);
            }
            params.put("otpLength", otpLength);
            params.put("macAlg", otpAlg.toString());
            params.put("otpType", otpType);
            if (this.otpType == T4OtpType.OTP_EVENT_BASED) {
                params.put("movingFactor", movingFactor);
            }
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        byte[] finalSeed = seed;
        final String finalCachedPin = cachedPin;
        final String[] secureParams;
        if (this.otpType == T4OtpType.OTP_EVENT_BASED) {
            // Names the parameters that callApiForJsonResponseAsync receives as secure parameters;
            // the counter goes with the seed only for event-based tokens.
            secureParams = new String[] { "seed", "movingFactor" };
        } else {
            secureParams = new String[] { "seed" };
        }
        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "uploadTokenOATH", params, secureParams, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response res) {
                if (res.hasError()) {
                    cb.onResponseReceived(res);
                } else {
                    try {
                        JSONObject responseObj = new JSONObject(res.getResponse());
                        String otpId = responseObj.getString("otpId");
                        String uniqueTokenId = responseObj.getString("uniqueTokenId");
                        T4TokenId newTokenId = new T4TokenId(otpId, tokenId.otpProvider, uniqueTokenId);
                        T4TokenId oldTokenId = tokenId;
                        tokenId = newTokenId;
                        isUploadRequired = false;
                        if (!setSeed(finalSeed, finalCachedPin, getProtection(), isHasWrongPinEvidence())) {
                            cb.onResponseReceived(new T4Response(-102, "Error ciphering seed!"));
                            return;
                        }
                        if (save() != 0) {
                            cb.onResponseReceived(new T4Response(768, "Error saving token!"));
                            return;
                        }
                        T4Token.remove(oldTokenId);
                        cb.onResponseReceived(res);
                    } catch (JSONException e) {
                        cb.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Send the moving factor of an event based Google Authenticator token to the backend, when needed
     */
    private void updateGoogleTokenMovingFactor(final T4ResponseCallback cb)
    {
        if (status != T4TokenStatus.TOKEN_ACTIVE) {
            cb.onResponseReceived(new T4Response(-10, "Token is not active"));
            return;
        }
        if (!tokenId.otpProvider.equals("google")) {
            cb.onResponseReceived(new T4Response(-10, "Token is not OATH (Google Authenticator)"));
            return;
        }
        if (!isMovingFactorUpdateRequired) {
            cb.onResponseReceived(new T4Response());
            return;
        }

        JSONObject params;
        try {
            params = addTokenIdToParams(false, T4Command.paramsWithSession(true));
            params.put("movingFactor", movingFactor);
        } catch (JSONException e) {
            cb.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "updateTokenOATH", params,
                new String[] { "movingFactor" }, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        if (res.hasError()) {
                            cb.onResponseReceived(res);
                            return;
                        }
                        isMovingFactorUpdateRequired = false;
                        if (save() != 0) {
                            cb.onResponseReceived(new T4Response(768, "Error saving token!"));
                        } else {
                            cb.onResponseReceived(res);
                        }
                    }
                });
    }

    /**
     * Send the moving factor of all Google Authenticator tokens needing it to the backend
     *
     * @param cb the callback, called once all requests have completed
     */
    public static void updateGoogleTokensMovingFactor(final T4ResponseCallback cb)
    {
        final List<T4Token> tokenList = findAll();
        // the initial count keeps the callback from firing before all requests have been sent
        final int[] pendingRequests = { 1 };
        for (T4Token token : tokenList) {
            // Example: with two tokens to update the count goes 1 to 3; if both replies arrive
            // during the loop it drops to 1, and the final decrement after the loop reaches 0 and
            // fires cb. Otherwise the last reply reaches 0 and fires it.
            if (token.tokenId.otpProvider.equals("google") && token.isMovingFactorUpdateRequired) {
                synchronized (tokenList) {
                    pendingRequests[0]++;
                }
                token.updateGoogleTokenMovingFactor(new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response res) {
                        if (res.hasError()) {
                            Log.e(TAG, res.getErrorMessage());
                        }
                        synchronized (tokenList) {
                            pendingRequests[0]--;
                            if (pendingRequests[0] > 0) {
                                return;
                            }
                        }
                        cb.onResponseReceived(res);
                    }
                });
            }
        }

        synchronized (tokenList) {
            if (--pendingRequests[0] > 0) {
                return;
            }
        }
        cb.onResponseReceived(new T4Response());
    }

    /**
     * Update token status after a remote notification
     *
     * @param data the notification data
     */
    public static T4TokenId updateStatusWithRemoteNotification(Bundle data) {
        String sTokenId = data.getString("tokenid");
        byte[] tokenHash = Base64.decode(sTokenId, Base64.NO_WRAP);
        T4TokenStatus newStatus = T4TokenStatus.TOKEN_DISABLED;
        String type = data.getString("status");
        if (!TextUtils.isEmpty(type)) {
            newStatus = T4TokenStatus.fromInt(Integer.valueOf(type));
        }

        List<T4Token> tokenList = T4Token.findAll();
        if (tokenList != null) {
            for (T4Token singleToken : tokenList) {
                byte[] singleTokenHash = T4CryptoUtils.MD5Hash((singleToken.getTokenId().getOtpId() + ":" + singleToken.getTokenId().getOtpProvider()).getBytes());
                if (Arrays.equals(tokenHash, singleTokenHash) && singleToken.getStatus() != newStatus) {
                    singleToken.status = newStatus;
                    singleToken.save();
                    return singleToken.getTokenId();
                }
            }
        }

        return null;
    }

    /**
     * Upgrade all tokens to userHalfkey
     *
     * @param userHalfKey the new userHalfKey
     * @param oldUserHalfKey the current userHalfKey
     */
    public static int upgradeAllTokensToUserHalfkey(byte[] userHalfKey, byte[] oldUserHalfKey)
    {
        int retval = 0;
        for (T4Token token : T4Token.findAll()) {
            if (token.protection.isPinProtection()) {
                continue;
            }
            if (token.implicitTokenUpgraded) {
                continue;
            }

            int result = token.upgradeTokenToUserHalfkey(userHalfKey, oldUserHalfKey);
            if (result == 0) {
                result = token.save();
                if (result != 0) {
                    Log.e(TAG, "Failed upgrade:token. ErrorCode: " + result);
                }
            }
            if (result != 0) {
                retval = result;
            }
        }

        return retval;
    }

    /**
     * Upgrade current token to userHalfkey
     *
     * @param userHalfKey the new userHalfKey
     * @param oldUserHalfKey the current userHalfKey
     */
    public int upgradeTokenToUserHalfkey(byte[] userHalfKey, byte[] oldUserHalfKey)
    {
        String tempKeyString = T4Config.getOrGenerateCID() + tokenCIA + tokenId.getOtpId() + tokenId.getOtpProvider();
        byte[] tempKey = T4CryptoUtils.sha256Hash(tempKeyString.getBytes());
        if (tempKey == null) {
            return -102;
        }

        System.arraycopy(oldUserHalfKey, 0, tempKey, 16, 16);

        byte[] seed = null;
        try {
            seed = T4CryptoUtils.aesDecipher(cipheredSeed, tempKey, false);
        } catch (T4WrongPinException e) {
            return -102;
        } catch (T4DecipherException e) {
            return -102;
        }

        if (seed == null) {
            Log.e(TAG, "upgradeAllTokensToUserHalfkey: impossible to decipher seed");
            return -102;
        }

        // The hash is computed again because the first copy was overwritten with the old half key.
        tempKey = T4CryptoUtils.sha256Hash(tempKeyString.getBytes());
        System.arraycopy(userHalfKey, 0, tempKey, 16, 16);

        // The whole padded block is re-encrypted, so seedLength stays valid.
        byte[] tempSeed = T4CryptoUtils.aesEncryptData(seed, tempKey, false);
        if (tempSeed == null) {
            Log.e(TAG, "upgradeAllTokensToUserHalfkey: impossible to encrypt seed with userHalfKey");
            return -102;
        }

        cipheredSeed = tempSeed;
        implicitTokenUpgraded = true;

        return 0;
    }

    /**
     * Runs after a seed download; removes other stored tokens only when both service name and
     * context node are non-empty and the token's overwrite flag is 1.
     */
    private void checkOverwriteFlag()
    {
        // remove the other tokens of the same service and context node
        if (overwrite == 1) {
            for (T4Token token : findAll()) {
                if (token.getServiceName().equals(serviceName) && serviceName.length() > 0
                        && token.getCtxNode().equals(ctxNode) && ctxNode.length() > 0
                        && !token.getTokenId().equals(tokenId)) {
                    remove(token.getTokenId());
                }
            }
        }
    }

    /**
     * Returns the real seed bytes, or null when there is no seed or no key could be made; a wrong
     * PIN surfaces as one of the declared exceptions. A 20-byte seed comes back as the first 20 of
     * the 96 decrypted bytes.
     */
    private byte[] getDecryptedSeed(String pin) throws T4WrongPinException, T4DecipherException
    {
        if (cipheredSeed == null) {
            Log.e(TAG, "getDecryptedSeed: seed is null");
            return null;
        }

        byte[] paddedSeed = decryptSeed(pin, cipheredSeed);
        if (paddedSeed == null) {
            Log.e(TAG, "getDecipheredSeed: decryptSeed failed");
            return null;
        }

        byte[] seed = new byte[seedLength];
        System.arraycopy(paddedSeed, 0, seed, 0, seedLength);
        return seed;
    }

    /**
     * PIN protections derive the key with PBKDF2 from the PIN and the token salt; NONE and
     * BIOMETRIC use the implicit key built from the server half key.
     */
    private byte[] decryptSeed(String pin, byte[] encryptedSeed) throws T4WrongPinException, T4DecipherException
    {
        byte[] key;
        if (protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC) {
            key = T4CryptoUtils.getPBKDF2Key(pin, tokenSalt);
        } else {
            key = getImplicitProtectionKey();
        }

        if (key == null) {
            Log.e(TAG, "decipher Key creation failed - serverhalfKey not found or PBKDF2 error");
            return null;
        }
        return T4CryptoUtils.aesDecipher(encryptedSeed, key, hasWrongPinEvidence);
    }

    /**
     * Key for tokens without pin: hash of client and token identifiers, with the server half key as second half
     */
    private byte[] getImplicitProtectionKey()
    {
        try {
            byte[] serverHalfKey = T4Config.getServerHalfkey(username);
            if (serverHalfKey == null) {
                return null;
            }

            String keyString = T4Utils.isNotBlank(tokenCIA)
                    ? T4Config.getOrGenerateCID() + tokenCIA + tokenId.getOtpId() + tokenId.getOtpProvider()
                    : T4Config.getOrGenerateCID() + T4Config.getOrGenerateCIA() + tokenId.getOtpId() + tokenId.getOtpProvider();
            byte[] key = T4CryptoUtils.sha256Hash(keyString.getBytes());
            if (key == null) {
                return null;
            }

            System.arraycopy(serverHalfKey, 0, key, 16, 16);
            return key;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Pads the seed with random bytes to 96, encrypts it with the key for the given protection,
     * and only on success records seed length, protection and evidence flag. The caller must save.
     * A 20-byte seed gets 76 random bytes.
     */
    private boolean setSeed(byte[] seed, String pin, T4ProtectionType protection, boolean hasWrongPinEvidence) throws SecurityException
    {
        // the seed is padded with random bytes up to 96 bytes before encryption
        byte[] paddedSeed = T4ByteUtils.concat(seed, T4CryptoUtils.randomVector(96 - seed.length));
        byte[] key = protection != T4ProtectionType.T4_PROTECTION_NONE && protection != T4ProtectionType.T4_PROTECTION_BIOMETRIC
                ? T4CryptoUtils.getPBKDF2Key(pin, tokenSalt)
                : getImplicitProtectionKey();
        byte[] encryptedSeed = T4CryptoUtils.aesEncryptData(paddedSeed, key, hasWrongPinEvidence);
        if (encryptedSeed == null) {
            Log.e(TAG, "Encryption error");
            return false;
        }

        cipheredSeed = encryptedSeed;
        seedLength = seed.length;
        this.protection = protection;
        this.hasWrongPinEvidence = hasWrongPinEvidence;
        // Any stored maximum below 2 is raised to 5.
        if (maxTryPinCount < 2) {
            maxTryPinCount = 5;
        }
        return true;
    }

    /**
     * True only after a backend authenticate succeeded in verifyProtection, or when
     * verifyProtection ran with checkPin=true on a token that needs no backend check.
     */
    private boolean isDynamicPinRemotelyVerified()
    {
        T4DynamicAuthInfo dynamicAuthInfo = getDynamicAuthInfos();
        return dynamicAuthInfo != null && dynamicAuthInfo.isRemotelyAuthenticated();
    }

    /**
     * Replaces any earlier entry for this uniqueTokenId, so each token has at most one cached
     * authentication.
     */
    private void setDynamicAuthInfos(String cachedPin, Long authenticatedTime, boolean isAuthenticated, boolean isRemotelyAuthenticated)
    {
        dynamicAuthInfos.put(tokenId.getUniqueTokenId(), new T4DynamicAuthInfo(cachedPin, authenticatedTime, isAuthenticated, isRemotelyAuthenticated));
    }

    private void setDynamicAuthInfos(T4DynamicAuthInfo info)
    {
        dynamicAuthInfos.put(tokenId.getUniqueTokenId(), info);
    }

    public void removeDynamicAuthInfos()
    {
        dynamicAuthInfos.remove(tokenId.getUniqueTokenId());
    }

    /**
     * Non-static inner class, so each entry keeps its creating token reachable for as long as it
     * stays in the static cache.
     */
    public class T4DynamicAuthInfo
    {
        private String cachedPin;
        private Long authenticatedTime;
        private boolean isAuthenticated;
        private boolean isRemotelyAuthenticated;

        /**
         * An empty entry counts as not authenticated and holds no PIN.
         */
        public T4DynamicAuthInfo()
        {
            cachedPin = null;
            authenticatedTime = null;
            isAuthenticated = false;
            isRemotelyAuthenticated = false;
        }

        public T4DynamicAuthInfo(String cachedPin, Long authenticatedTime, boolean isAuthenticated, boolean isRemotelyAuthenticated)
        {
            this.cachedPin = cachedPin;
            this.authenticatedTime = authenticatedTime;
            this.isAuthenticated = isAuthenticated;
            this.isRemotelyAuthenticated = isRemotelyAuthenticated;
        }

        public Long getAuthenticatedTime() { return authenticatedTime; }
        public String getCachedPin() { return cachedPin; }
        public boolean isAuthenticated() { return isAuthenticated; }
        public boolean isRemotelyAuthenticated() { return isRemotelyAuthenticated; }
        public void setAuthenticatedTime(Long authenticatedTime) { this.authenticatedTime = authenticatedTime; }
        public void setCachedPin(String cachedPin) { this.cachedPin = cachedPin; }
        public void setIsAuthenticated(boolean isAuthenticated) { this.isAuthenticated = isAuthenticated; }
        public void setIsRemotelyAuthenticated(boolean isRemotelyAuthenticated) { this.isRemotelyAuthenticated = isRemotelyAuthenticated; }
    }
    //endregion
}
