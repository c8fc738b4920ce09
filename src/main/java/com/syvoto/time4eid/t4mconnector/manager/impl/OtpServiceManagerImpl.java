/*
 * Implements the client side of an OTP token service. Each public operation builds a JSON body,
 * posts it with RpcUtils.safePostData under an action name and maps the reply to a response object
 * that carries an error code. Successful replies drive local changes through the account,
 * configuration, seed and hardening managers from ManagerFactory, and some calls read or write
 * Realm DAOs for out-of-band transactions and secure-pin certificates. Token setup runs in stages:
 * initToken, implicitInitToken, getToken or the QR path create the account and its OTP settings,
 * getSeed fetches and stores the seed, and activateToken or synchToken mark the account
 * initialized. The endToEndCert configuration item, cached by getEndToEndCertificate, decides how
 * getSeed exchanges keys.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.algos.RSAGenerator;
import com.syvoto.time4eid.core.dao.OobTransactionDao;
import com.syvoto.time4eid.core.dao.SecurePinCertificateDao;
import com.syvoto.time4eid.core.enums.OobTransactionStatus;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.exceptions.MaxWrongPinException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.LicenseManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.manager.OtpGeneratorManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountDescription;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpResult;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.t4mconnector.enums.InitTokenOtpModeEnum;
import com.syvoto.time4eid.t4mconnector.manager.OtpServiceManager;
import com.syvoto.time4eid.t4mconnector.models.GenerateChallengeResponse;
import com.syvoto.time4eid.t4mconnector.models.InitTokenResponse;
import com.syvoto.time4eid.t4mconnector.models.OobResponse;
import com.syvoto.time4eid.t4mconnector.models.PendingTokenResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MUpdateTokensResponse;
import com.syvoto.time4eid.t4mconnector.utils.RpcUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of OTP Service Manager
 */
public class OtpServiceManagerImpl implements OtpServiceManager {

    private static final String TAG = OtpServiceManagerImpl.class.getName();

    /**
     * Base URL for every request in this class except requestServerHalfKey, which posts to the
     * endpoint that the license manager returns.
     */
    private String endpoint;

    /**
     * Sentinel for a token whose server reply has no usable tokenIndex. processInitTokenResponse
     * enables Bridge mode only when the index differs from it, and saveInitTokenResponse uses the
     * same literal -1 for the same test, so the two must stay equal.
     */
    private static final int INVALID_DEVICE_ID = -1;

    /**
     * Passed to ManagerFactory and to every safePostData call. In pushOTP a String parameter named
     * context hides this field, so that method has to reach it as this.context.
     */
    private Context context;

    /**
     * Only stores both values and validates neither. The endpoint is read on each request, so one
     * instance talks to a single server for its whole life.
     */
    public OtpServiceManagerImpl(Context context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    /**
     * Builds a bundle with the rsa public key and the HMAC-SHA1 of the public key,
     * keyed with the concatenation of username and pin.
     *
     * @param loginAlias
     * @param pin
     * @return the bundle which contains the public key and its HMAC
     */
    private GetSeedPublicKeyBundle generateGetSeedPublicKey(RSAGenerator rsaGen, String loginAlias, String pin) {
        // The raw key bytes are used twice: hex-encoded as the public key string, and as the
        // message that the HMAC below covers.
        byte[] pub = rsaGen.getPublicKeyData();
        String publicKey = ByteUtils.byteToHex(pub, false);

        // MessageFormat inserts the two arguments with no separator, so alias "user" and pin
        // "1234" give the HMAC key "user1234". A null pin would be inserted as the text "null".
        String toEnc = MessageFormat.format("{0}{1}", loginAlias, pin);
        String cipheredPublicKey = ByteUtils.byteToHex(CryptoUtils.getHmacWithSHA1(toEnc, pub), false);
        // The bundle keeps the raw bytes as well as both hex strings, so callers need not convert
        // again.
        return new GetSeedPublicKeyBundle(pub, publicKey, cipheredPublicKey);
    }

    /**
     * The username does not affect the result. The id is cid and cia joined by an underscore, so
     * cid "A1" and cia "B2" give "A1_B2". initToken sends it as tokenID.
     */
    private String generateTokenId(String username, String cid, String cia) {
        return cid + "_" + cia;
    }

    /**
     * Returns a success code with an empty message; the JSON argument is never read.
     */
    private T4MResponse processActivateTokenResponse(JSONObject jsonResponse) {
        return new T4MResponse(0, "");
    }

    /**
     * Parses the body of a generateChallenge reply that already passed the server error check. A
     * body that is not JSON, or one without a challengeID key, gives a -103 response with no
     * message. Otherwise the raw body and the challenge are copied into a new response.
     */
    private GenerateChallengeResponse processGenerateChallengeResponse(T4MResponse response) {
        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response.getResponse());
        } catch (JSONException e) {
            Log.e(TAG, "generateChallenge response error", e);
            return new GenerateChallengeResponse(-103);
        }

        if (!jsonResponse.has("challengeID")) {
            String errorMessage = "generateChallenge response: json key challengeID not found";
            Log.e(TAG, errorMessage);
            return new GenerateChallengeResponse(-103);
        }

        // When challengeID exists but getString throws, the error is only logged. The method still
        // returns a response, with a null challenge, so callers should check the challenge value
        // and not just the code.
        String chal = null;
        try {
            chal = jsonResponse.getString("challengeID");
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        GenerateChallengeResponse generateChallengeResponse = new GenerateChallengeResponse();
        generateChallengeResponse.setResponse(response.getResponse());
        generateChallengeResponse.setChallenge(chal);

        return generateChallengeResponse;
    }

    /**
     * Final part of getSeed flow.
     * Extracts the seed from the JSON response and stores it on the account.
     */
    private T4MResponse processGetSeedResponse(T4MResponse response, OtpAccountId accountId, RSAGenerator rsaGen,
                                               String pin, OtpPinProtection otpPinProtection, boolean disableSuccessNotification) {
        // There are two ways to decrypt. If getSeed created an RSA generator, the server encrypted
        // the seed to that fresh public key. If rsaGen is null, getSeed used the certificate path
        // and sent a local key wrapped under the end-to-end certificate, so the seed comes back
        // AES-encrypted with that same local key.
        try {
            OtpAccountManager otpAccountManager = null;
            JSONObject jsonResponse = new JSONObject(response.getResponse());

            String decryptedSeed;

            // Both branches need a non-blank cipheredSeed and give -103 if it is missing or blank.
            // After decryption the bytes are hex-encoded, and a blank hex string counts as
            // failure: -100 for RSA, -102 for AES.
            if (rsaGen != null) {
                if (!jsonResponse.has("cipheredSeed")) {
                    return new T4MResponse(-103, "getSeed: cipheredKey not found!");
                }

                // The missing key and the blank value are two separate failures, so each returns
                // its own message even though the code is the same.
                String cipheredKey = jsonResponse.getString("cipheredSeed");
                if (T4Utils.isBlank(cipheredKey)) {
                    return new T4MResponse(-103, "getSeed: cipheredKey is blank!");
                }

                // token RSA decryption
                byte[] decryptedBytes = rsaGen.decrypt(Base64.decode(cipheredKey, Base64.DEFAULT));
                // A decryption that yields an empty byte array produces an empty hex string, which
                // the blank check below turns into -100.
                decryptedSeed = ByteUtils.byteToHex(decryptedBytes, false);

                if (T4Utils.isBlank(decryptedSeed)) {
                    String msg = "getSeed: token RSA decryption failed";
                    Log.e(TAG, msg);

                    return new T4MResponse(-100, msg);
                }
            } else {
                // The AES branch switches the account to a fixed moving factor before it reads any
                // seed data. That setting stays even when a later step in this method fails.
                otpAccountManager = ManagerFactory.getOtpAccountManager(context);
                otpAccountManager.getOtpConfigurationManager(accountId).setFixedMovingFactor(true);

                // getSeed wrapped the key returned by this same getOrCreateEncryptionKey(0) call
                // under the certificate. Both places must use the same argument or the seed cannot
                // be deciphered.
                byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(0);

                try {
                    if (!jsonResponse.has("cipheredSeed")) {
                        return new T4MResponse(-103, "getSeed: cipheredSeed not found!");
                    }

                    String encryptedSeed = jsonResponse.getString("cipheredSeed");
                    if (T4Utils.isBlank(encryptedSeed)) {
                        return new T4MResponse(-103, "getSeed: encryptedSeed is blank!");
                    }

                    // token AES decryption
                    byte[] decryptedBytes = CryptoUtils.aesDecipher(Base64.decode(encryptedSeed, Base64.NO_WRAP), encryptionKey, true);
                    decryptedSeed = ByteUtils.byteToHex(decryptedBytes, false);

                    if (T4Utils.isBlank(decryptedSeed)) {
                        String msg = "getSeed: token AES decryption failed";
                        Log.e(TAG, msg);

                        return new T4MResponse(-102, msg);
                    }
                } catch (WrongPinException e) {
                    String msg = "getSeed: token AES decryption failed";
                    Log.e(TAG, msg);

                    return new T4MResponse(-102, msg);
                }
            }

            // Both branches meet here. The hex seed is stored through the account's seed manager
            // with the pin and protection mode that the caller worked out.
            OtpSeed seed = new OtpSeed();
            seed.setSeed(decryptedSeed);

            OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);

            boolean isSeedSaved = accountManager.getSeedManager(accountId).setSeed(
                    seed, pin, otpPinProtection, disableSuccessNotification);

            // init seed failed
            if (!isSeedSaved) {
                String error = "getSeed: seed not saved";
                Log.e(TAG, error);

                return new T4MResponse(-102, error);
            }

            // Only after a successful save is the wrong-pin counter reset and the account moved to
            // activation-required. The initialized state is set by activateToken or synchToken.
            accountManager.getPinManager(accountId).setWrongPinCount(0);
            accountManager.setAccountActivationRequired(accountId);

            String response2 = "getSeed: account " + accountId + " initialized!";
        } catch (JSONException e) {
            String message = "getSeed error";
            Log.e(TAG, message, e);

            return new T4MResponse(-103, message);
        }

        // On success the server body is not passed on; the caller gets a bare code 0.
        return new T4MResponse(0);
    }

    /**
     * Turns an initToken or implicitInitToken reply into a local account. It reads otpId,
     * uniqueTokenId and the optional tokenIndex, timeStep, otpProvider and otpLength, creates the
     * account, then sets the OTP type, step, length and Bridge mode. The provider argument is used
     * only when the reply has no otpProvider. implicitInitToken passes null, so in that case the
     * reply must carry a provider or the result is -103.
     */
    private InitTokenResponse processInitTokenResponse(JSONObject jsonResponse, String alias, String provider) throws InvalidLicenseException {
        String otpId, uniqueTokenId;

        // otpId is checked with has(). uniqueTokenId is not, so if it is absent the getString call
        // below throws and the result is -103.
        if (!jsonResponse.has("otpId")) {
            String errorMessage = "initToken: otpId not found";
            Log.e(TAG, errorMessage);

            return new InitTokenResponse(-103, errorMessage);
        }

        try {
            otpId = jsonResponse.getString("otpId");
        } catch (JSONException e) {
            String errorMessage = "initToken: otpId error";
            Log.e(TAG, errorMessage, e);

            return new InitTokenResponse(-103, errorMessage);
        }

        try {
            uniqueTokenId = jsonResponse.getString("uniqueTokenId");
        } catch (JSONException e) {
            String errorMessage = "initToken: uniqueTokenId error";
            Log.e(TAG, errorMessage, e);

            return new InitTokenResponse(-103, errorMessage);
        }

        // tokenIndex present: Bridge token mode.
        // tokenIndex absent: INVALID_DEVICE_ID is used.
        int _tokenIndex;
        // A missing or non-integer tokenIndex is not an error. It is logged and replaced with
        // INVALID_DEVICE_ID, which keeps Bridge mode off later.
        try {
            _tokenIndex = jsonResponse.getInt("tokenIndex");
        } catch (JSONException e) {
            Log.e(TAG, "initToken: tokenIndex not found", e);

            _tokenIndex = INVALID_DEVICE_ID;
        }
        final int tokenIndex = _tokenIndex;


        Integer _timeStep = null;

        // timeStep may be absent, but if it is present and not an integer the whole call fails
        // with -103 before any account exists.
        if (jsonResponse.has("timeStep")) {
            try {
                _timeStep = jsonResponse.getInt("timeStep");
            } catch (JSONException e) {
                Log.e(TAG, "initToken: timestep error", e);
                return new InitTokenResponse(-103, "initToken timeStep error");
            }
        }

        final Integer timeStep = _timeStep;


        boolean isTimeBased = false;   // hotp by default
        // Only a positive step selects time-based OTP. For example, timeStep 30 gives
        // OTP_TIME_BASED with step 30, while 0, a negative value or a missing key gives
        // event-based.
        if (timeStep != null && timeStep > 0) {
            isTimeBased = true;       // totp forced by positive timeStep
        }
        final boolean finalIsTimeBased = isTimeBased;


        // The response is filled before the provider and account checks, but every failure below
        // returns a new error response, so this object reaches the caller only on full success.
        InitTokenResponse initTokenResponse = new InitTokenResponse(0);
        initTokenResponse.setOtpId(otpId);
        initTokenResponse.setTokenIndex(tokenIndex);
        initTokenResponse.setUniqueTokenId(uniqueTokenId);

        // A provider in the reply overrides the argument, and the local variable is reassigned so
        // the account id below uses the server value. If reading it throws, the error is only
        // logged: the response provider stays unset and the argument value is used for the
        // account.
        if (jsonResponse.has("otpProvider")) {
            try {
                provider = jsonResponse.getString("otpProvider");
                initTokenResponse.setOtpProvider(provider);
            } catch (JSONException e) {
                Log.e(TAG, "initToken: otpProvider error", e);
            }
        } else {
            initTokenResponse.setOtpProvider(provider);
        }

        // Without otpLength the default OTP_LENGHT_6 applies. A non-integer value aborts with
        // -103. An integer is converted by OtpLengthEnum.fromInt and stored as it comes back.
        OtpLengthEnum otpLength;
        if (jsonResponse.has("otpLength")) {
            try {
                otpLength = OtpLengthEnum.fromInt(jsonResponse.getInt("otpLength"));
            } catch (JSONException e) {
                Log.e(TAG, "initToken: otpLength error", e);
                return new InitTokenResponse(-103, "initToken: otpLength error");
            }
        } else {
            otpLength = OtpLengthEnum.OTP_LENGHT_6;
        }
        initTokenResponse.setOtpLength(otpLength);

        // This check comes after the response fields are filled but before any local state is
        // touched, so a missing provider leaves no account behind.
        if (T4Utils.isBlank(provider)) {
            return new InitTokenResponse(-103, "initToken: otpProvider not found");
        }

        OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);
        // The local account is keyed by the caller's user alias, the resolved provider and the
        // server otpId.
        OtpAccountId accountId = new OtpAccountId(alias, provider, otpId);

        // If initAccount fails, the call returns -103 before any configuration is written.
        boolean isInitialized = accountManager.initAccount(accountId, tokenIndex, uniqueTokenId);
        if (!isInitialized) {
            String error = "initToken: account creation error";
            Log.e(TAG, error);

            return new InitTokenResponse(-103, error);
        }

        // The configuration can only be reached once the account exists, so these writes must stay
        // after initAccount.
        OtpConfigurationManager otpConfigurationManager = accountManager.getOtpConfigurationManager(accountId);

        if (finalIsTimeBased) {
            otpConfigurationManager.setOtpType(OtpTypeEnum.OTP_TIME_BASED);
            otpConfigurationManager.setTimeStep(timeStep);
        } else {
            otpConfigurationManager.setOtpType(OtpTypeEnum.OTP_EVENT_BASED);
        }
        otpConfigurationManager.setOtpLength(otpLength);

        if (tokenIndex != INVALID_DEVICE_ID) {
            otpConfigurationManager.enableBE();  // enable Bridge mode when a tokenIndex is present
        }

        return initTokenResponse;
    }

    /**
     * Builds one InitTokenResponse for each array element. Elements that are not objects are
     * logged and skipped, and null results from fromJSON are dropped, so the result can hold fewer
     * tokens than the array. Nothing is saved locally here.
     */
    private PendingTokenResponse processPendingTokenResponse(JSONArray jsonResponse){
        PendingTokenResponse pendingTokenResponse = new PendingTokenResponse();

        for(int i=0;i<jsonResponse.length();i++){
            JSONObject objToken = null;
            try {
                objToken = jsonResponse.getJSONObject(i);
            } catch (JSONException e) {
                Log.e(TAG, "token "+i+" error", e);
                continue;
            }

            InitTokenResponse tokenResponse = InitTokenResponse.fromJSON(objToken);

            if(tokenResponse!=null){
                pendingTokenResponse.addToken(tokenResponse);
            }
        }

        return pendingTokenResponse;
    }

    /**
     * Returns a success code with an empty message; the JSON argument is never read.
     */
    private T4MResponse processPushOtpResponse(JSONObject jsonResponse) {
        return new T4MResponse(0, "");
    }

    /******************************************************************************************************************
     * Manager methods
     ******************************************************************************************************************/

    @Override
    public T4MResponse activateToken(String sessionKey, String otpProvider, String otp, String cid, String cia) {
        // Passes a null otpId. The request then has no otpId key, and the local account id built
        // after a successful reply has a null otpId.
        return activateToken(sessionKey, otpProvider, otp, cid, cia, null);
    }

    @Override
    public T4MResponse activateToken(String sessionKey, String otpProvider, String otp, String cid, String cia, String otpId) {
        try {
            // With Android's org.json, putting a null value removes the key. A null argument here
            // is therefore simply missing from the request instead of being sent as JSON null.
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("otp", otp);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);
            // deviceTime is whole Unix seconds sent as a string. Integer division drops the
            // milliseconds, so 5999 ms gives "5".
            jsonBody.put("deviceTime", ""+System.currentTimeMillis() / 1000L);

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, "activateToken",
                    jsonBody, null, context);

            // A server error is returned as a new response holding only the code and the message.
            // On success the server response itself is returned after the local update.
            if (response.hasError()) {
                return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
            }

            OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);
            DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();

            // The account is looked up through the database's active user, not a parameter. The
            // token being activated must therefore belong to that user, and the provider and otpId
            // must match how the account was created.
            String user = databaseManager.getActiveUser();
            OtpAccountId accountId = new OtpAccountId(user, otpProvider, otpId);
            accountManager.setAccountInitialized(accountId);

            return response;
        } catch (JSONException e) {
            Log.e(TAG, "activateToken request creation error", e);

            return new T4MResponse(-103, "activateToken error");
        }
    }

    /**
     * Stores a Base32 secret as the seed of an existing account without calling the server. The
     * secret is upper-cased and all whitespace removed before decoding, so "jbsw y3dp" becomes
     * "JBSWY3DP". The bytes are then hex-encoded and saved under the pin and protection mode. On
     * success the wrong-pin counter is reset and the account is marked initialized directly, with
     * no activation step.
     */
    @Override
    public T4MResponse completeGoogleAuthenticator(String otpSeed, OtpAccountId accountId, String pin, OtpPinProtection otpPinProtection) throws WrongPinException, MaxWrongPinException {
        OtpAccountManager otpAccountManager = ManagerFactory.getOtpAccountManager(context);

        OtpSeedManager seedManager = otpAccountManager.getSeedManager(accountId);
        OtpSeed seed = new OtpSeed();
        Base32 codecBase32 = new Base32();
        // A null otpSeed throws NullPointerException at toUpperCase. Apache Commons Base32 decodes
        // the cleaned bytes, and an empty secret yields an empty seed string.
        byte[] sBytes = codecBase32.decode(((otpSeed.toUpperCase()).replaceAll("\\s+","")).getBytes());

        seed.setSeed(ByteUtils.byteToHex(sBytes, false));

        // WrongPinException and MaxWrongPinException from setSeed are not caught here; they
        // propagate to the caller, as the signature declares.
        boolean isSeedSaved = seedManager.setSeed(seed, pin, otpPinProtection, true);

        if (!isSeedSaved) {
            Log.e(TAG, "completeGoogleAuthenticator: seed not saved");

            return new T4MResponse(-102, "getSeed: seed not saved");
        }

        otpAccountManager.getPinManager(accountId).setWrongPinCount(0);
        otpAccountManager.setAccountInitialized(accountId);

        String response = "completeGoogleAuthenticator: account " + accountId + " initialized!";

        return new T4MResponse(0);
    }

    /**
     * Passes a null otpId, so no otpId key is sent.
     */
    @Override
    public T4MResponse authenticate(String sessionKey, String otpProvider, String otp, String signatureData,
                                    String unusedParam, String cid, String cia) {
        return authenticate(sessionKey, otpProvider, otp, signatureData, unusedParam, cid, cia, null);
    }

    @Override
    public T4MResponse authenticate(String sessionKey, String otpProvider, String otp, String signatureData,
                                    String unusedParam, String cid, String cia, String otpId) {
        // unusedParam never enters the request body. signatureData and otpId are added only when
        // not blank.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("otp", otp);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);
            jsonBody.put("deviceTime", ""+System.currentTimeMillis() / 1000L);

            if (T4Utils.isNotBlank(signatureData)) {
                jsonBody.put("signatureData", signatureData);
            }

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, "authenticate",
                    jsonBody, null, context);

            // On success the server body is dropped and no local state changes; the caller only
            // learns that the server accepted the OTP.
            if (response.hasError()) {
                return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
            }

            // Does nothing - everything is fine until now

            return new T4MResponse(0);
        } catch (JSONException e) {
            Log.e(TAG, "authenticate request creation error", e);

            return new T4MResponse(-103, "authenticate error");
        }
    }

    @Override
    public T4MResponse deleteToken(String sessionKey, String otpProvider, String cid, String cia) {
        // Passes a null otpId, so the server identifies the token by provider, cid and cia alone.
        return deleteToken(sessionKey, otpProvider, cid, cia, null);
    }

    @Override
    public T4MResponse deleteToken(String sessionKey, String otpProvider, String cid, String cia, String otpId) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey",sessionKey);
            jsonBody.put("otpProvider",otpProvider);
            jsonBody.put("cia",cia);
            jsonBody.put("cid", cid);

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            return RpcUtils.safePostData(endpoint, "deleteToken", jsonBody, null, context);
        } catch (JSONException e) {
            String message = "deleteToken request creation error";
            Log.e(TAG, message, e);

            return new T4MResponse(-103, "deleteToken error");
        }
    }


    @Override
    public GenerateChallengeResponse generateChallenge(String sessionKey, String otpProvider, String cid, String cia) {
        // Passes a null otpId, so the request has no otpId key.
        return generateChallenge(sessionKey, otpProvider, cid, cia, null);
    }

    @Override
    public GenerateChallengeResponse generateChallenge(String sessionKey, String otpProvider, String cid, String cia, String otpId) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            // A server error keeps its code and message. A successful body is handed to
            // processGenerateChallengeResponse, which pulls out challengeID.
            T4MResponse response = RpcUtils.safePostData(endpoint, "generateChallenge",
                    jsonBody, null, context);


            if (response.hasError()) {
                return new GenerateChallengeResponse(response.getErrorCode(), response.getErrorMessage());
            }

            return processGenerateChallengeResponse(response);
        } catch (JSONException e) {
            Log.e(TAG, "generateChallenge request creation error", e);

            return new GenerateChallengeResponse(-103, "generateChallenge error");
        }
    }

    @Override
    public T4MResponse getEndToEndCertificate(String sessionKey) {
        T4MResponse response;

        try {
            JSONObject body = new JSONObject();
            body.put("sessionKey", sessionKey);

            response = RpcUtils.safePostData(endpoint, "getEndToEndCertificate",
                    body, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "logout request creation error", e);

            return new T4MResponse(-103, "getEndToEndCertificate error");
        }

        // The code is compared to 0 directly. A blank body skips caching, so any earlier cached
        // certificate stays in place.
        if (response.getErrorCode() == 0 && T4Utils.isNotBlank(response.getResponse())) {
            try {
                JSONObject obj = new JSONObject(response.getResponse());

                // Found server endToEndCertificate
                if (obj.has("endToEndCertificate") && !obj.isNull("endToEndCertificate")) {
                    String endToEndCertificate = obj.getString("endToEndCertificate");

                    byte[] endToEndCert = CryptoUtils.getCertificateWithCorrectFormat(endToEndCertificate, context, false);
                    if (endToEndCert == null) {
                        String message = "Error malformed certificate";
                        Log.e(TAG, message);

                        return new T4MResponse(-51, message);
                    }

                    // The certificate is stored with NO_WRAP encoding, which matches the NO_WRAP
                    // decoding that getSeed and getSecurePinCertificate use when reading it.
                    ManagerFactory.getConfigurationManager()
                            .set(new ConfigurationItem("endToEndCert", Base64.encodeToString(endToEndCert, Base64.NO_WRAP)));
                } else {
                    Log.e(TAG, "No EndToEnd Certificate");
                }
            } catch (JSONException e) {
                Log.e(TAG, "No EndToEnd Certificate", e);
            }
        }

        return response;
    }

    @Override
    public InitTokenResponse getGoogleAuthenticatorToken(String type, String accountId, String label, String secret,
                                                         String issuer, String algorithm, Integer digits,
                                                         Integer counter, Integer period, String ctxNodeInput, String user) {
        // if not passed, use default ctxNode
        if(T4Utils.isBlank(ctxNodeInput)) {
            // A blank ctxNode falls back to "Public". The other overload passes the license
            // manager's ctxNode, so this fallback also covers a blank license value.
            ctxNodeInput = "Public";
        }
        final String ctxNode = ctxNodeInput;

        HashMap<String, String> map = new HashMap<>();

        map.put("ctxNode", ctxNode);
        map.put("type", type);
        map.put("label", label);
        map.put("accountId", accountId);
        // period, counter and digits are turned into text with toString, so a null for any of them
        // throws NullPointerException before anything is saved.
        map.put("period", period.toString());
        map.put("counter", counter.toString());
        map.put("issuer", issuer);
        map.put("algorithm", algorithm);
        map.put("digits",digits.toString());
        map.put("secret",secret);

        InitTokenResponse initTokenResponse = InitTokenResponse.fromQrScan(map);

        // saveInitTokenResponse needs a non-blank provider and otpId and a non-null length from
        // the parsed QR data. If any is missing, the result is -103 and no account is created.
        boolean status = saveInitTokenResponse(initTokenResponse, user);
        if (!status) {
            return new InitTokenResponse(-103, "saveToken error");
        }

        OtpAccountManager otpAccountManager = ManagerFactory.getOtpAccountManager(context);
        OtpAccountId otpAccountId = new OtpAccountId(user,initTokenResponse.getOtpProvider(),initTokenResponse.getOtpId());
        OtpConfigurationManager otpConfigurationManager = otpAccountManager.getOtpConfigurationManager(otpAccountId);
        // Must run after the save, since the configuration manager needs the account that
        // saveInitTokenResponse just created.
        otpConfigurationManager.setFixedMovingFactor(true);

        // On success the error code is set to null rather than 0, and the response keeps the
        // parsed token fields.
        initTokenResponse.setErrorCode(null);
        return initTokenResponse;

    }

    @Override
    public OobResponse getOOB(String transactionId, String sessionKey, String cid, String cia, String user, String lang) {
        T4MResponse response;

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("id", transactionId);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);

            // lang is dereferenced, so a null value throws NullPointerException. Only "it" and
            // "en" are forwarded; any other value sends no language key.
            if (lang.equals("it") || lang.equals("en")) {
                jsonBody.put("language", lang);
            }

            // Only "id" is handed to safePostData as the key list, unlike setOOBResult, which
            // lists several keys.
            String[] jsonKeys = new String[]{"id"};
            response = RpcUtils.safePostData(endpoint, "getOOB", jsonBody, jsonKeys, context);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            return new OobResponse(-102, "getOOB: Error in the request creation.");
        }

        if (response.hasError()) {
            Log.e(TAG, response.getErrorCode() + ": " + response.getErrorMessage());

            return new OobResponse(response.getErrorCode(), response.getErrorMessage());
        }

        try {
            JSONObject jsonResp = new JSONObject(response.getResponse());
            // Every Realm in this class is opened with the same builder settings: schema version 8
            // and deletion when a migration is needed. Realm refuses different configurations for
            // the same file, so any change must be made everywhere at once.
            Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                    .schemaVersion(8L)
                    .deleteRealmIfMigrationNeeded()
                    .build());

            return new OobResponse(0).fromJSON(jsonResp, user, realm);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            return new OobResponse(-102, "getOOB: Error in the response creation.");
        }
    }

    /**
     * Lists tokens waiting on the server for this cid and cia and parses them with
     * processPendingTokenResponse. Nothing is saved locally; each entry can later be saved with
     * saveInitTokenResponse.
     */
    @Override
    public PendingTokenResponse getPendingToken(String sessionKey, String cid, String cia) {
        T4MResponse response;

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);

            response = RpcUtils.safePostData(endpoint, "pendingToken", jsonBody, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getPending request creation error", e);
            return new PendingTokenResponse(-103, "getPending error");
        }

        if (response.hasError()) {
            return new PendingTokenResponse(response.getErrorCode(), response.getErrorMessage());
        }

        try {
            // The reply must be a JSON array. A single object or a non-JSON body gives -103.
            JSONArray jsonResponse = new JSONArray(response.getResponse());

            return processPendingTokenResponse(jsonResponse);
        } catch (JSONException e) {
            Log.e(TAG, "implicitInitToken error", e);
            return new PendingTokenResponse(-103, "implicitInitToken error");
        }
    }

    @Override
    public T4MResponse getSecurePinCertificate(String sessionKey, String ctxNode) {
        ConfigurationItem endToEndCert = ManagerFactory.getConfigurationManager().get("endToEndCert");
        if (endToEndCert == null) {
            return new T4MResponse(-103, "getSecurePinCertificate error");
        }

        byte[] endcKey = CryptoUtils.getOrCreateEncryptionKey(0);

        String encryptionKey = Base64.encodeToString(
                CryptoUtils.encryptEncryptionKey(Base64.decode(endToEndCert.getValue(), Base64.NO_WRAP), endcKey), Base64.NO_WRAP);

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("ctxNode", ctxNode);
            jsonBody.put("encryptionKey", encryptionKey);

            T4MResponse response = RpcUtils.safePostData(endpoint, "getSecurePinCertificate",
                    jsonBody, null, context);

            // A successful reply that is not JSON goes to the catch below and becomes -103, unlike
            // getEndToEndCertificate, which only logs in that case.
            if (response.getErrorCode() == 0 && T4Utils.isNotBlank(response.getResponse())) {
                JSONObject obj = new JSONObject(response.getResponse());

                // Found server securePinCertificate
                if (obj.has("securePinCertificate") && !obj.isNull("securePinCertificate")) {
                    String securePinCertificate = obj.getString("securePinCertificate");

                    byte[] certificateBytes = CryptoUtils.getCertificateWithCorrectFormat(securePinCertificate, context, false);

                    if (certificateBytes == null) {
                        String message = "Error malformed certificate";
                        Log.e(TAG, message);

                        return new T4MResponse(-51, message);
                    }

                    // The Realm is opened only for the insert and closed right after it, so
                    // callers that re-read the certificate must use their own instance.
                    Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                            .schemaVersion(8L)
                            .deleteRealmIfMigrationNeeded()
                            .build());

                    SecurePinCertificateDao.insertOrUpdate(ctxNode, Base64.encodeToString(certificateBytes, Base64.NO_WRAP), realm);
                    realm.close();
                } else {
                    Log.e(TAG, "No SecurePin Certificate");
                }
            }

            return response;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            return new T4MResponse(-103, "getSecurePinCertificate error");
        }
    }

    @Override
    public T4MResponse getSeed(String user, String sessionKey, String otpProvider, String otp, String authCode,
                               String pin, String cid, String cia) throws InvalidLicenseException {

        DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();
        List<OtpAccountId> otpAccountIdList = databaseManager.listAccounts(user, otpProvider);

        if(otpAccountIdList.size() == 0)
            return new T4MResponse(-108);
        else if(otpAccountIdList.size() > 1)
            return new T4MResponse(-109);
        else
            return getSeed(user, sessionKey, otpProvider, otp, authCode, pin, cid, cia, otpAccountIdList.get(0).getOtpId());
    }

    @Override
    public T4MResponse getSeed(String user, String sessionKey, String otpProvider, String otp, String authCode,
                               String pin, String cid, String cia, String otpId) throws InvalidLicenseException {
        OtpPinProtection otpPinProtection;

        // The protection mode comes from the pin's content: "1234" gives NUMERIC, "ab12" gives
        // ALPHANUMERIC, and null or "" gives NONE. Whether a pin of only spaces counts as numeric
        // is up to T4Utils.isNumeric.
        if (pin != null && !pin.isEmpty()) {
            if (T4Utils.isNumeric(pin)) {
                otpPinProtection = OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC;
            } else {
                otpPinProtection = OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC;
            }
        } else {
            otpPinProtection = OtpPinProtection.OTP_PIN_PROTECTION_NONE;
        }

        // This configuration read needs an existing account. The full getSeed overload checks
        // existence again and returns -108 if it is missing.
        OtpAccountManager otpAccountManager = ManagerFactory.getOtpAccountManager(context);
        OtpAccountId accountId = new OtpAccountId(user, otpProvider, otpId);
        OtpConfigurationManager otpConfigurationManager = otpAccountManager.getOtpConfigurationManager(accountId);
        // The negated wrong-pin notification setting is passed as the last boolean of the full
        // overload, which forwards it to setSeed.
        boolean wrongPinNotificationEnabled = !otpConfigurationManager.getDisableWrongPinNotification();

        return getSeed(user, sessionKey, otpProvider, otp, authCode, pin, cid, cia, otpId,
                otpPinProtection, wrongPinNotificationEnabled);
    }

    @Override
    public InitTokenResponse getToken(String user, String sessionKey, String id, String cid, String cia) throws InvalidLicenseException {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey",sessionKey);
            jsonBody.put("id",id);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);

            T4MResponse response = RpcUtils.safePostData(endpoint, "getToken", jsonBody, null, context);

            if (response.hasError()) {
                return new InitTokenResponse(response.getErrorCode(), response.getErrorMessage());
            }

            JSONObject jsonResponse = new JSONObject(response.getResponse());

            InitTokenResponse initTokenResponse = InitTokenResponse.fromJSON(jsonResponse);

            // A parsed response that reports an error is returned as it is, before any local state
            // is written.
            if (initTokenResponse.hasError()) {
                return initTokenResponse;
            }

            boolean saved = saveInitTokenResponse(initTokenResponse, user);

            if (!saved) {
                String errorMessage = "saveToken error";
                return new InitTokenResponse(-103, errorMessage);
            }

            return initTokenResponse;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return new InitTokenResponse(-103,"json error");
        }
    }

    @Override
    public InitTokenResponse getGoogleAuthenticatorToken(String type, String accountId, String label, String secret,
                                                         String issuer, String algorithm, Integer digits,
                                                         Integer counter, Integer period, String user) {

        LicenseManager licenseManager = ManagerFactory.getLicenseManager(context);
        final String ctxNode = licenseManager.getCtxNode();

        return getGoogleAuthenticatorToken(type, accountId, label, secret, issuer, algorithm, digits, counter, period, ctxNode, user);
    }

    @Override
    public InitTokenResponse implicitInitToken(String user, String sessionKey, String cid, String cia, String telephoneNumber,
                                               String serialNumber, String pin, String service, String label) throws InvalidLicenseException {
        T4MResponse response;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("tokenID", "");
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);
            jsonBody.put("telephoneNumber", telephoneNumber);
            jsonBody.put("serialNumber", serialNumber);
            jsonBody.put("otpMode", InitTokenOtpModeEnum.APP_MODE.getValue());
            jsonBody.put("service", service);
            jsonBody.put("label",label);

            // The PIN goes under the upper-case key "PIN" and only when not blank.
            if (T4Utils.isNotBlank(pin)) {
                jsonBody.put("PIN", pin);
            }

            response = RpcUtils.safePostData(endpoint, "implicitInitToken", jsonBody, null, context);
        } catch (JSONException e) {
            String message = "implicitInitToken request creation error";
            Log.e(TAG, message, e);

            return new InitTokenResponse(-103, "implicitInitToken error");
        }

        if (response.hasError()) {
            return new InitTokenResponse(response.getErrorCode(), response.getErrorMessage());
        }

        try {
            JSONObject jsonResponse = new JSONObject(response.getResponse());

            return processInitTokenResponse(jsonResponse, user, null);
        } catch (JSONException e) {
            Log.e(TAG, "implicitInitToken error", e);

            return new InitTokenResponse(-103, "implicitInitToken error");
        }
    }

    @Override
    public InitTokenResponse initToken(String user, String sessionKey, String cid, String cia, String otpProvider,
                                       String telephoneNumber, String serialNumber, String pin, InitTokenOtpModeEnum otpModeEnum, String service, String label) throws InvalidLicenseException {
        String tokenId = generateTokenId(user, cid, cia);

        T4MResponse response;
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("tokenID", tokenId);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);
            jsonBody.put("telephoneNumber", telephoneNumber);
            jsonBody.put("serialNumber", serialNumber);
            jsonBody.put("otpMode", otpModeEnum.getValue());
            jsonBody.put("service", service);
            jsonBody.put("label",label);

            if (T4Utils.isNotBlank(pin)) {
                jsonBody.put("PIN", pin);
            }

            response = RpcUtils.safePostData(endpoint, "initToken", jsonBody, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "initToken request creation error", e);

            return new InitTokenResponse(-103, "initToken error");
        }

        if (response.hasError()) {
            return new InitTokenResponse(response.getErrorCode(), response.getErrorMessage());
        }

        try {
            JSONObject jsonResponse = new JSONObject(response.getResponse());

            return processInitTokenResponse(jsonResponse, user, otpProvider);
        } catch (JSONException e) {
            Log.e(TAG, "initToken error", e);

            return new InitTokenResponse(-103, "initToken error");
        }
    }

    @Override
    public OobResponse pendingOOB(String sessionKey, String cid, String cia, String user) {
        T4MResponse response;

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);

            response = RpcUtils.safePostData(endpoint, "pendingOOB", jsonBody, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "pendingOOB request creation error", e);

            return new OobResponse(-102);
        }

        if (response.hasError()) {
            Log.e(TAG, response.getErrorCode() + ": " + response.getErrorMessage());

            return new OobResponse(response.getErrorCode(), response.getErrorMessage());
        }

        try {
            // The reply must be a JSON array; an object here goes to the catch and gives -102.
            JSONArray jsonResp = new JSONArray(response.getResponse());
            Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                    .schemaVersion(8L)
                    .deleteRealmIfMigrationNeeded()
                    .build());

            return new OobResponse(0).fromJSONArray(jsonResp, user, realm);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            return new OobResponse(-102);
        }
    }

    @Override
    public T4MResponse pushOTP(String sessionKey, String otpProvider, String pin, String cid, String cia) {
        // Passes null for both otpId and the context string, so neither key is sent.
        return pushOTP(sessionKey, otpProvider, pin, cid, cia, null, null);
    }

    @Override
    public T4MResponse pushOTP(String sessionKey, String otpProvider, String pin, String cid, String cia, String otpId, String context) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);

            if (T4Utils.isNotBlank(pin)) {
                jsonBody.put("PIN", pin);
            }

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            if (T4Utils.isNotBlank(context)) {
                jsonBody.put("context", context);
            }

            // Using the parameter here instead of this.context would not compile, because
            // safePostData's last argument is the Android context field.
            T4MResponse response = RpcUtils.safePostData(endpoint, "pushOTP", jsonBody, null, this.context);

            // A server error is rebuilt from its code and message. On success the server response
            // is returned as it is.
            if (response.hasError()) {
                return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
            }

            return response;
        } catch (JSONException e) {
            Log.e(TAG, "pushOTP request creation error", e);

            return new T4MResponse(-103, "pushOtp error");
        }
    }

    @Override
    public T4MResponse renewToken(String user, String sessionKey, String otpProvider, String cid, String cia) {
        // Passes a null otpId, so the request has no otpId key.
        return renewToken(user, sessionKey, otpProvider, cid, cia, null);
    }

    @Override
    public T4MResponse renewToken(String user, String sessionKey, String otpProvider, String cid, String cia, String otpId) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, "renewToken", jsonBody, null, context);

            if (response.hasError()) {
                return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
            }

            return new T4MResponse(0);
        } catch (JSONException e) {
            Log.e(TAG, "renewToken request creation error", e);

            return new T4MResponse(-103, "renewToken error");
        }
    }

    @Override
    public T4MResponse requestServerHalfKey(String loginAlias, String cid, String cia, String sessionKey) {
        boolean isInit = ManagerFactory.getHardeningManager().isSrvHalfkeyPresent(loginAlias);

        if (isInit) {
            return new T4MResponse(0);
        }

        T4MResponse jsonResponse;

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("username", loginAlias);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);

            LicenseManager licenseManager = ManagerFactory.getLicenseManager(context);
            final String url = licenseManager.getTime4userEndpoint();

            // Failures while building the request return -105, and so do failures while parsing
            // the reply below.
            jsonResponse = RpcUtils.safePostData(url, "getSvrHalfKey", jsonBody, null, context);
        } catch (JSONException e) {
            String err = "calculateServerHalfKey: JSON response error";
            Log.e(TAG, "calculateServerHalfKey: JSON request error");

            return new T4MResponse(-105, err);
        }

        if (jsonResponse.hasError()) {
            return new T4MResponse(jsonResponse.getErrorCode(), jsonResponse.getErrorMessage());
        }

        byte[] decodedKey;
        try {
            JSONObject jsonKey = new JSONObject(jsonResponse.getResponse());

            if (!jsonKey.has("halfKey")) {
                String err = "calculateServerHalfKey: halfKey not found!";

                return new T4MResponse(-103, err);
            }

            // The half key is Base64 text decoded with DEFAULT flags.
            decodedKey = Base64.decode(jsonKey.getString("halfKey"), Base64.DEFAULT);
        } catch (JSONException e) {
            String err = "calculateServerHalfKey: JSON response error";
            Log.e(TAG, "getSvrHalfKey JSON response error");

            return new T4MResponse(-105, err);
        }

        if (decodedKey == null) {
            String err = "calculateServerHalfKey: unable to decode halfkey";

            return new T4MResponse(-103, err);
        }

        // The key must have at least 16 bytes. A 15-byte value is rejected with -103, while a
        // 24-byte value keeps its first 16 bytes, giving 128 bits.
        if (decodedKey.length < 16) {
            String err = "calculateServerHalfKey: server halfkey is too short";

            return new T4MResponse(-103, err);
        }

        // we need to truncate to 128 bits
        if (decodedKey.length > 16) {
            byte[] truncated = new byte[16];

            System.arraycopy(decodedKey, 0, truncated, 0, 16);
            decodedKey = truncated;
        }

        // Stores the 16-byte key under loginAlias. If storage fails, the result is -102, and the
        // next call will request the key again because none is present.
        boolean keySet = ManagerFactory.getHardeningManager().setServerHalfKey(loginAlias, decodedKey);

        if (!keySet) {
            String err = "calculateServerHalfKey: setServerHalfKey failed";
            Log.e(TAG, err);
            return new T4MResponse(-102, err);
        }

        return new T4MResponse(0);
    }

    @Override
    public boolean saveInitTokenResponse(InitTokenResponse initTokenResponse, String user) throws InvalidLicenseException {
        int tokenIndex;

        // let's check the minimum required values
        boolean valid = T4Utils.isNotBlank(initTokenResponse.getOtpProvider()) &&
                T4Utils.isNotBlank(initTokenResponse.getOtpId()) &&
                initTokenResponse.getOtpLength() != null;

        if (!valid) {
            Log.e(TAG,"saveInitTokenResponse: missing info");
            return false;
        }

        if (initTokenResponse.getTokenIndex() != null) {
            tokenIndex = initTokenResponse.getTokenIndex();
        } else {
            tokenIndex = -1;
        }

        Long timeStep = initTokenResponse.getTimeStep();
        boolean isTimeBased = timeStep != null;

        OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);
        OtpAccountId accountId = new OtpAccountId(user, initTokenResponse.getOtpProvider(), initTokenResponse.getOtpId());

        // The description, holding ctxNode, label, service name and server token bearer, is
        // attached to the account id before initAccount, so it is part of the id handed to the
        // account manager.
        OtpAccountDescription otpAccountDescription = new OtpAccountDescription();
        otpAccountDescription.setCtxNode(initTokenResponse.getCtxNode());
        otpAccountDescription.setLabel(initTokenResponse.getLabel());
        otpAccountDescription.setServiceName(initTokenResponse.getService());
        otpAccountDescription.setSrvTokenBearer(initTokenResponse.getSrvTokenBearer());
        accountId.setOtpAccountDescription(otpAccountDescription);

        // If initAccount fails, the method returns false before any configuration is written.
        boolean isInitialized = accountManager.initAccount(accountId, tokenIndex, initTokenResponse.getUniqueTokenId());

        if (!isInitialized) {
            Log.e(TAG, "saveInitTokenResponse: account creation error");

            return false;
        }

        // at this point, we set the type of OTP according to timeStep
        // in addition, we set the timeStep value to config, if not null

        OtpConfigurationManager otpConfigurationManager = accountManager.getOtpConfigurationManager(accountId);

        if (isTimeBased) {
            otpConfigurationManager.setOtpType(OtpTypeEnum.OTP_TIME_BASED);
            // The long step is narrowed with intValue, so 30L becomes 30. A value beyond the int
            // range would wrap.
            otpConfigurationManager.setTimeStep(timeStep.intValue());
        } else {
            otpConfigurationManager.setOtpType(OtpTypeEnum.OTP_EVENT_BASED);
        }

        otpConfigurationManager.setOtpLength(initTokenResponse.getOtpLength());
        // The MAC algorithm comes from TokenAlgorithm.fromString on the response's text value.
        // processInitTokenResponse sets no MAC algorithm.
        otpConfigurationManager.setMacAlg(TokenAlgorithm.fromString(initTokenResponse.getMacAlg()));

        if (tokenIndex != -1) {
            otpConfigurationManager.enableBE();  // enable Bridge mode when a tokenIndex is present
        }

        return true;
    }

    @Override
    public T4MResponse setOOBResult(OobTransaction oobTransaction, OtpResult otpResult, boolean approval,
                                    String sessionKey, String cid, String cia, JSONArray result,
                                    boolean deleted, String loginAlias) {
        OtpAccount otpAccount = new OtpAccount();

        OtpAccountId otpAccountId = new OtpAccountId();
        if(approval) {
            if (T4Utils.isNotBlank(oobTransaction.getUniqueTokenIdentifier())) {
                otpAccount.setUniqueTokenId(oobTransaction.getUniqueTokenIdentifier());
            } else {
                if (T4Utils.isNotBlank(oobTransaction.getOtpId()) && T4Utils.isNotBlank(oobTransaction.getOtpProvider())) {
                    otpAccountId.setOtpId(oobTransaction.getOtpId());
                    otpAccountId.setOtpProvider(oobTransaction.getOtpProvider());
                    otpAccount.setAccountId(otpAccountId);
                } else {
                    String error = "setOOBResult error";
                    return new T4MResponse(-103, error);
                }
            }

            DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();
            // findAccount receives an OtpAccount that holds only the chosen identifier. Zero
            // matches and several matches both end in -103.
            List<OtpAccount> otpAccountList = databaseManager.findAccount(otpAccount);

            if (otpAccountList.size() == 1) {
                // The id of the matched account replaces the sparse one, so its description and
                // ctxNode can be used below.
                otpAccountId = otpAccountList.get(0).getAccountId();
            } else {
                String error = "setOOBResult error";
                return new T4MResponse(-103, error);
            }
        }

        T4MResponse response;

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("transactionId", oobTransaction.getTransactionId());
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);
            jsonBody.put("result", result);

            if (approval) {
                // When the transaction has a WizPin, the PIN and OTP are encrypted if a secure-pin
                // certificate exists for the ctxNode. Without a certificate they are sent as plain
                // pin and otp keys.
                if(T4Utils.isNotBlank(oobTransaction.getWizPin())) {

                    Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                            .schemaVersion(8L)
                            .deleteRealmIfMigrationNeeded()
                            .build());

                    byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(1);

                    String ctxNode;
                    // Token type 0 with a stored description uses the account's ctxNode. Any other
                    // case uses the ctxNode carried by the transaction.
                    if(oobTransaction.getTokenType() == 0
                            && otpAccountId.getOtpAccountDescription() != null) {
                        ctxNode = otpAccountId.getOtpAccountDescription().getCtxNode();
                    } else {
                        ctxNode = oobTransaction.getCtxNode();
                    }

                    // The certificate is looked up in Realm first. If it is missing, it is fetched
                    // and stored through getSecurePinCertificate and then read again with the same
                    // Realm, before the Realm is closed.
                    String securePinCertificate = SecurePinCertificateDao.find(ctxNode, realm);

                    if (T4Utils.isBlank(securePinCertificate)) {
                        T4MResponse response2 = getSecurePinCertificate(sessionKey, ctxNode);
                        if (!response2.hasError()) {
                            securePinCertificate = SecurePinCertificateDao.find(ctxNode, realm);
                        }
                    }
                    realm.close();

                    if(T4Utils.isNotBlank(securePinCertificate)) {

                        byte[] certificateBytes = Base64.decode(securePinCertificate, Base64.NO_WRAP);
                        // The key from getOrCreateEncryptionKey(1) is wrapped with the
                        // certificate, so the server can unwrap the key that protects the PIN and
                        // OTP.
                        byte[] encryptedKey = CryptoUtils.encryptEncryptionKey(certificateBytes, encryptionKey);
                        String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);

                        // If the transaction has no WizOtp, the caller's OTP is copied into it.
                        // The insertOrUpdate at the end then stores the transaction with that OTP.
                        // A null result or a blank OTP returns 808 before any request is sent.
                        if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                            if (otpResult == null || T4Utils.isBlank(otpResult.getOtpValue())) {
                                String error = "setOOBResult error: OTP null or white space";
                                Log.e(TAG, error);
                                return new T4MResponse(808, error);
                            }
                            oobTransaction.setWizOtp(otpResult.getOtpValue());
                        }

                        // The body returned by encryptPinAndOtp replaces the one built so far, so
                        // the approved, identifier and deleted keys added below go into that
                        // returned object.
                        jsonBody = CryptoUtils.encryptPinAndOtp(jsonBody, oobTransaction.getWizPin(),
                                oobTransaction.getWizOtp(), encryptionKey, encryptedKeyString);
                    } else {
                        jsonBody.put("pin", oobTransaction.getWizPin());
                        if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                            // In the plain branch only a null otpResult is rejected. A blank OTP
                            // value from a non-null result is sent as it is.
                            if (otpResult == null) {
                                String error = "setOOBResult error: OTP null or white space";
                                Log.e(TAG, error);
                                return new T4MResponse(808, error);
                            }
                            jsonBody.put("otp", otpResult.getOtpValue());
                        } else {
                            jsonBody.put("otp", oobTransaction.getWizOtp());
                        }
                    }
                } else {
                    // Without a WizPin and without a WizOtp, otpResult is dereferenced directly,
                    // so callers must pass a non-null result in that case.
                    if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                        jsonBody.put("otp", otpResult.getOtpValue());
                    } else {
                        jsonBody.put("otp", oobTransaction.getWizOtp());
                    }
                }
            }

            // approved and an empty noFraudData object are sent for both approvals and denials.
            jsonBody.put("approved", approval);
            jsonBody.put("noFraudData", new JSONObject());

            // The token is identified the same way as in the lookup: the unique token id first,
            // otherwise provider and otpId, and nothing if both are blank.
            if (T4Utils.isNotBlank(oobTransaction.getUniqueTokenIdentifier())) {
                jsonBody.put("uniqueTokenId", oobTransaction.getUniqueTokenIdentifier());
            } else if (T4Utils.isNotBlank(oobTransaction.getOtpProvider()) && T4Utils.isNotBlank(oobTransaction.getOtpId())) {
                jsonBody.put("otpProvider", oobTransaction.getOtpProvider());
                jsonBody.put("otpId", oobTransaction.getOtpId());
            }

            if (deleted) {
                jsonBody.put("deleted",true);
            }

            // This list of body keys is handed to safePostData together with the body.
            String[] jsonKeys = {"transactionId", "result", "otp", "pin", "approved", "noFraudData", "deleted"};
            response = RpcUtils.safePostData(endpoint, "setOOBResult", jsonBody, jsonKeys, context);
        } catch (JSONException e) {
            String msg = "setOOBResult request creation error";
            Log.e(TAG, msg, e);

            return new T4MResponse(-103, "setOOBResult error");
        }

        if(response.hasError()) {
            return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
        }

        // Local state changes only after the server accepted the result, so a server or request
        // error leaves the stored transaction untouched.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(8L)
                .deleteRealmIfMigrationNeeded()
                .build());

        // A kept transaction is stored as ACCEPTED or DENIED. A deleted one is removed by
        // transaction id and loginAlias instead.
        if(!deleted) {
            if(approval) {
                oobTransaction.setStatus(OobTransactionStatus.ACCEPTED);
            } else {
                oobTransaction.setStatus(OobTransactionStatus.DENIED);
            }

            OobTransactionDao.insertOrUpdate(oobTransaction, realm);

        } else {
            OobTransactionDao.delete(oobTransaction.getTransactionId(), loginAlias, realm);
        }

        realm.close();

        return new T4MResponse(0);
    }

    @Override
    public T4MResponse synchToken(String sessionKey, String otpProvider, String otp, String otpNext, String cid, String cia) {
        // Passes a null otpId, so the request has no otpId key and the local status update uses a
        // null otpId.
        return synchToken(sessionKey, otpProvider, otp, otpNext, cid, cia, null);
    }

    @Override
    public T4MResponse synchToken(String sessionKey, String otpProvider, String otp, String otpNext, String cid, String cia, String otpId) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("otp", otp);
            jsonBody.put("otpNext", otpNext);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", cid);
            jsonBody.put("deviceTime", ""+System.currentTimeMillis() / 1000L);

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId",otpId);
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, "synchToken",
                    jsonBody, null, context);

            if (!response.hasError()) {
                OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);
                DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();

                // As in activateToken, the account is found through the database's active user, so
                // the token must belong to that user.
                String user = databaseManager.getActiveUser();
                OtpAccountId accountId = new OtpAccountId(user, otpProvider, otpId);
                accountManager.setAccountStatus(accountId, OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED);
            }
            return response;
        } catch (JSONException e) {
            Log.e(TAG, "synchToken request creation error", e);

            return new T4MResponse(-103, "synchToken error");
        }
    }

    @Override
    public T4MResponse updateToken(String sessionKey, String otpProvider, String serialNumber, String username,
                                   String cia, String currentOtp, Map<String, Object> keysToUpdate) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("cia", cia);
            jsonBody.put("cid", username);
            jsonBody.put("otp", currentOtp);
            jsonBody.put("otpId", serialNumber);
            jsonBody.put("otpProvider", otpProvider);
            jsonBody.put("deviceTime", ""+System.currentTimeMillis() / 1000L);

            // Extra entries are added last, so a key such as "otp" or "deviceTime" in keysToUpdate
            // overwrites the value set above. A null map throws NullPointerException.
            for (String key : keysToUpdate.keySet()) {
                jsonBody.put(key, keysToUpdate.get(key));
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, "updateToken",
                    jsonBody, null, context);

            return response;
        } catch (JSONException e) {
            Log.e(TAG, "updateToken request creation error", e);
            // A request that cannot be built yields a PendingTokenResponse with -103; it is still
            // a T4MResponse, which is the return type.
            return new PendingTokenResponse(-103, "updateToken error");
        }
    }

    @Override
    public T4MUpdateTokensResponse updateTokenStatus(String sessionKey, String cid, String cia, List<OtpAccountId> accounts) {
        T4MUpdateTokensResponse updateTokensResponse;
        JSONObject jsonBody = new JSONObject();
        T4MResponse response;

        try {
            JSONArray jsonArray = new JSONArray();
            for (OtpAccountId account : accounts) {
                JSONObject obj = new JSONObject();
                obj.put("otpId", account.getOtpId());
                obj.put("otpProvider", account.getOtpProvider());

                jsonArray.put(obj);
            }

            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);
            jsonBody.put("tokens", jsonArray);
            jsonBody.put("deviceTime", ""+System.currentTimeMillis() / 1000L);

            response = RpcUtils.safePostData(endpoint, "getTokenStatus", jsonBody, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getTokenStatus request creation error", e);
            return new T4MUpdateTokensResponse(-103, "getTokenStatus error", null);
        }

        if (response.hasError()) {
            return new T4MUpdateTokensResponse(response.getErrorCode(), response.getErrorMessage(), null);
        }

        try {
            OtpAccountManager accountManager = ManagerFactory.getOtpAccountManager(context);
            JSONArray jsonArray = new JSONArray(response.getResponse());
            JSONArray tokensAutoDeleted = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject token = jsonArray.getJSONObject(i);
                // The state changes only when both the current and the new state are known and
                // they differ. A status that fromInt cannot map, or an account with no stored
                // state, is skipped.
                OtpAccountStateEnum currentState = accountManager.getAccountState(accounts.get(i));
                OtpAccountStateEnum newState = OtpAccountStateEnum.fromInt(token.getInt("status"));

                if (newState != null && currentState != null) {
                    if (!newState.equals(currentState)) {

                        // State writes happen inside the loop. If a later element fails to parse,
                        // the method returns -103, but the accounts already updated keep their new
                        // state.
                        accountManager.setAccountStatus(accounts.get(i), newState);

                        // A move into OTP_ACCOUNT_DISABLED records otpId, provider and the reply's
                        // newdev value. A missing newdev throws JSONException and makes the whole
                        // call return -103.
                        if (newState.equals(OtpAccountStateEnum.OTP_ACCOUNT_DISABLED)) {
                            if (tokensAutoDeleted == null) {
                                tokensAutoDeleted = new JSONArray();
                            }

                            JSONObject obj = new JSONObject();
                            obj.put("otpId", accounts.get(i).getOtpId());
                            obj.put("otpProvider", accounts.get(i).getOtpProvider());
                            obj.put("newdev", token.getString("newdev"));

                            tokensAutoDeleted.put(obj);
                        }
                    }
                }
            }

            updateTokensResponse = new T4MUpdateTokensResponse(0, null, tokensAutoDeleted);
        } catch (JSONException e) {
            Log.e(TAG, "getTokenStatus response not an array", e);

            return new T4MUpdateTokensResponse(-103, "getTokenStatus error", null);
        }

        return updateTokensResponse;
    }

    /**
     * Requests the token seed from the server and stores it on the account.
     *
     * @param user username
     * @return the server response, or an error response
     */
    @Override
    public T4MResponse getSeed(String user, String sessionKey, String otpProvider, String otp, String authCode,
                               String pin, String cid, String cia, String otpId,
                               OtpPinProtection otpPinProtection, boolean disableSuccessNotification) throws InvalidLicenseException {
        // If the license does not allow an implicit PIN, an empty PIN is refused by throwing
        // InvalidLicenseException rather than by returning an error code.
        LicenseManager licenseManager = ManagerFactory.getLicenseManager(context);

        // is activation w/o PIN allowed?
        if (!licenseManager.getAllowImplicitPin() && otpPinProtection == OtpPinProtection.OTP_PIN_PROTECTION_NONE) {
            throw new InvalidLicenseException("Your license doesn't allow to activate token without PIN protection.");
        }

        final OtpAccountId accountId = new OtpAccountId(user, otpProvider, otpId);

        OtpAccountManager otpAccountManager = ManagerFactory.getOtpAccountManager(context);

        // check account existence
        if (!otpAccountManager.exists(accountId)) {
            String error = "getSeed: account " + user + ":" + otpProvider + " not found";
            Log.e(TAG, error);

            return new T4MResponse(-108, error);
        }

        // check if account is already activated
        if (otpAccountManager.getAccountState(accountId) == OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED) {
            return new T4MResponse(0);
        }

        // When the license allows an implicit PIN, the server half key is fetched first, or found
        // already stored. Any error from that step stops getSeed.
        if (licenseManager.getAllowImplicitPin()) {
            T4MResponse response = requestServerHalfKey(user, cid, cia, sessionKey);
            if (response.hasError()) {
                return response;
            }
        }

        String publicKey="", cipheredPublicKey="";
        // rsaGen stays null in certificate mode, and processGetSeedResponse relies on that null to
        // choose AES decryption.
        RSAGenerator rsaGen = null;

        // The cached certificate picks the mode. Without it, a fresh RSA key pair is made and its
        // encoded public key is sent as publicKey under action getSeed. With it, the key from
        // getOrCreateEncryptionKey(0) is wrapped with the certificate and sent as encryptionKey
        // under action getSecureSeed.
        ConfigurationItem endToEndCert = ManagerFactory.getConfigurationManager().get("endToEndCert");

        if (endToEndCert == null) {
            // rsaGen generation
            rsaGen = new RSAGenerator();

            boolean generationSuccess = rsaGen.generateKeys();
            if (!generationSuccess) {
                String e = "getSeed: RSA generation error";
                Log.e(TAG, e);

                return new T4MResponse(-102, e);
            }

            publicKey = Base64.encodeToString(rsaGen.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } else {
            byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(0);

            cipheredPublicKey = Base64.encodeToString(
                    CryptoUtils.encryptEncryptionKey(
                            Base64.decode(endToEndCert.getValue(), Base64.NO_WRAP),
                            encryptionKey), Base64.NO_WRAP);
        }

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("otpProvider", otpProvider);

            if (endToEndCert == null) {
                jsonBody.put("publicKey", publicKey);
            } else {
                jsonBody.put("encryptionKey", cipheredPublicKey);
            }

            // A non-blank otp takes precedence. Otherwise authCode is sent, and if authCode is
            // null the key is simply left out.
            if (T4Utils.isBlank(otp)) {
                jsonBody.put("authCode", authCode);
            } else {
                jsonBody.put("otp", otp);
            }

            if (T4Utils.isNotBlank(otpId)) {
                jsonBody.put("otpId", otpId);
            }

            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);

            String action;
            if (endToEndCert == null) {
                action = "getSeed";
            } else {
                action = "getSecureSeed";
            }

            T4MResponse response = RpcUtils.safePostData(endpoint, action,
                    jsonBody, null, context);

            if (response.hasError()) {
                return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
            }

            // Processing needs the same rsaGen that produced the public key, because only its
            // private key can decrypt the returned seed.
            return processGetSeedResponse(response, accountId, rsaGen, pin, otpPinProtection, disableSuccessNotification);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            return new T4MResponse(-102,"getSeed JSON request error");
        }
    }

    @Override
    public T4MResponse setOOBResult(OobTransaction oobTransaction, String wizPin, boolean approval,
                                    String sessionKey, String cid, String cia, JSONArray result,
                                    boolean deleted, String loginAlias) {
        OtpResult otpResult = null;

        OtpAccount otpAccount = new OtpAccount();

        OtpAccountId otpAccountId = new OtpAccountId();

        // transactionId is checked first, so a blank one fails with -102 before any hashing or OTP
        // work.
        if (T4Utils.isBlank(oobTransaction.getTransactionId())) {
            return new T4MResponse(-102,"setOOBResult: transactionId missing.");
        }

        // OTP generation happens only for an approval without a WizOtp. In every other case
        // otpResult stays null and no account lookup takes place.
        if (approval && T4Utils.isBlank(oobTransaction.getWizOtp())) {
            byte[] toSign;
            String challenge;

            // A non-blank digest is Base64-decoded and used as it is. Otherwise the content is
            // read by type and hashed below. With neither, the result is -103, even for authType
            // 0.
            if (T4Utils.isNotBlank(oobTransaction.getDigest())) {
                toSign = Base64.decode(oobTransaction.getDigest(), Base64.NO_WRAP);
            } else if (T4Utils.isNotBlank(oobTransaction.getContent())) {
                if (T4Utils.isNotBlank(oobTransaction.getContentType())) {
                    // PDF content is Base64-decoded, while JSON and XML content is taken as UTF-8
                    // text. Any other type, or a blank type, gives -103.
                    switch (oobTransaction.getContentType()) {
                        case "application/pdf":
                            toSign = Base64.decode(oobTransaction.getContent(), Base64.NO_WRAP);
                            break;
                        case "application/json":
                        case "application/xml":
                            try {
                                toSign = oobTransaction.getContent().getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e(TAG, e.getMessage(), e);

                                return new T4MResponse(-103,"setOOBResult error");
                            }
                            break;
                        default:
                            return new T4MResponse(-103, "setOOBResult error");
                    }

                    // Only the content path is hashed, so toSign becomes a 32-byte SHA-256 digest,
                    // while a supplied digest is never hashed again.
                    toSign = CryptoUtils.sha256Hash(toSign);
                } else {
                    return new T4MResponse(-103, "setOOBResult error");
                }
            } else {
                return new T4MResponse(-103, "setOOBResult error");
            }

            // preparing challenge based on AuthType
            switch (oobTransaction.getAuthType()) {

                case 1:
                    // digest of the data
                    challenge = Base64.encodeToString(toSign, Base64.NO_WRAP);
                    break;

                case 2:
                    // hash of the result
                    challenge = Base64.encodeToString(CryptoUtils.sha256Hash(result.toString().getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
                    break;

                case 3:
                    // digest of the data followed by the hash of the result, if any
                    if (result != null && result.length() != 0) {
                        byte[] resultBytes = result.toString().getBytes(Charset.forName("UTF-8"));

                        if (resultBytes.length > 0) {
                            resultBytes = CryptoUtils.sha256Hash(resultBytes);
                            byte[] dataBytes = ByteUtils.concatTwoArrays(toSign, resultBytes);
                            challenge = Base64.encodeToString(dataBytes, Base64.NO_WRAP);
                        } else {
                            challenge = Base64.encodeToString(toSign, Base64.NO_WRAP);
                        }
                    } else {
                        challenge = Base64.encodeToString(toSign, Base64.NO_WRAP);
                    }
                    break;
                case 0:
                    // For authType 0 there is no challenge; a plain extended OTP is generated
                    // below. Any other authType returns -102.
                    challenge = null;
                    break;
                default:
                    return new T4MResponse(-102, "setOOBResult error");
            }

            // generating otp value
            try {
                // Same lookup as in the other overload: the unique token id, else otpId plus
                // provider. Exactly one stored account must match or the result is -103.
                if (T4Utils.isNotBlank(oobTransaction.getUniqueTokenIdentifier())) {
                    otpAccount.setUniqueTokenId(oobTransaction.getUniqueTokenIdentifier());
                } else {
                    if (T4Utils.isNotBlank(oobTransaction.getOtpId()) && T4Utils.isNotBlank(oobTransaction.getOtpProvider())) {
                        otpAccountId.setOtpId(oobTransaction.getOtpId());
                        otpAccountId.setOtpProvider(oobTransaction.getOtpProvider());
                        otpAccount.setAccountId(otpAccountId);
                    } else {
                        String error = "setOOBResult error";
                        return new T4MResponse(-103, error);
                    }
                }

                DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();
                List<OtpAccount> otpAccountList = databaseManager.findAccount(otpAccount);

                if (otpAccountList.size() == 1) {
                    otpAccountId = otpAccountList.get(0).getAccountId();
                } else {
                    String error = "setOOBResult error";
                    return new T4MResponse(-103, error);
                }

                OtpGeneratorManager generatorManager = ManagerFactory.getOtpAccountManager(context).getOtpGeneratorManager(otpAccountId);
                // A null challenge is valid only for authType 0, where generateOtpExtended is
                // used. Any other case with a null challenge returns -103.
                if (challenge == null) {
                    if(oobTransaction.getAuthType() == 0) {
                        otpResult = generatorManager.generateOtpExtended(wizPin);
                    } else {
                        // without a challenge only authtype 0 is allowed
                        String error = "setOOBResult error";
                        return new T4MResponse(-103, error);
                    }


                } else {
                    // The OTP is generated from the wizPin parameter and the challenge. A null
                    // result returns -102.
                    otpResult = generatorManager.generateOtpChallenge(wizPin, challenge);
                }

                if (otpResult == null) {
                    String error = "generateOtpChallenge has failed.";
                    return new T4MResponse(-102, error);
                }
            } catch (WrongPinException e) {
                return new T4MResponse(-102, e.getMessage());
            } catch (MaxWrongPinException e) {
                return new T4MResponse(-102, e.getMessage());
            } catch (SecurityException e) {
                return new T4MResponse(-102, e.getMessage());
            }
        }

        T4MResponse response;

        try {
            JSONObject jsonBody = new JSONObject();

            jsonBody.put("sessionKey", sessionKey);
            jsonBody.put("transactionId", oobTransaction.getTransactionId());
            jsonBody.put("cid", cid);
            jsonBody.put("cia", cia);
            jsonBody.put("result", result);

            if (approval) {
                // The body checks the transaction's WizPin, not the wizPin parameter. When a
                // WizOtp was supplied, no lookup ran and otpAccountId is still the empty instance,
                // so the ctxNode comes from the transaction.
                if(T4Utils.isNotBlank(oobTransaction.getWizPin())) {
                    Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                            .schemaVersion(8L)
                            .deleteRealmIfMigrationNeeded()
                            .build());

                    byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(1);

                    String ctxNode;
                    if(oobTransaction.getTokenType() == 0
                            && otpAccountId.getOtpAccountDescription() != null) {
                        ctxNode = otpAccountId.getOtpAccountDescription().getCtxNode();
                    } else {
                        ctxNode = oobTransaction.getCtxNode();
                    }

                    String securePinCertificate = SecurePinCertificateDao.find(ctxNode, realm);

                    if (T4Utils.isBlank(securePinCertificate)) {
                        T4MResponse response2 = getSecurePinCertificate(sessionKey, ctxNode);
                        if (!response2.hasError()) {
                            securePinCertificate = SecurePinCertificateDao.find(ctxNode, realm);
                        }
                    }
                    realm.close();

                    if(T4Utils.isNotBlank(securePinCertificate)) {

                        byte[] certificateBytes = Base64.decode(securePinCertificate, Base64.NO_WRAP);
                        byte[] encryptedKey = CryptoUtils.encryptEncryptionKey(certificateBytes, encryptionKey);
                        String encryptedKeyString = Base64.encodeToString(encryptedKey, Base64.NO_WRAP);

                        // encryptPinAndOtp is called on this body, and its return value is not
                        // used.
                        CryptoUtils.encryptPinAndOtp(jsonBody, oobTransaction.getWizPin(),
                                oobTransaction.getWizOtp(), encryptionKey, encryptedKeyString);


                        // The otp key is then set from encryptOtp, so it holds that encrypted
                        // value whatever encryptPinAndOtp wrote to this object.
                        if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                            jsonBody.put("otp", CryptoUtils.encryptOtp(otpResult.getOtpValue(), encryptionKey, encryptedKeyString));
                        } else {
                            jsonBody.put("otp", CryptoUtils.encryptOtp(oobTransaction.getWizOtp(), encryptionKey, encryptedKeyString));
                        }

                    } else {
                        jsonBody.put("pin", oobTransaction.getWizPin());
                        if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                            // otpResult is non-null here. With an approval and no WizOtp, the
                            // generation step above either produced it or returned.
                            jsonBody.put("otp", otpResult.getOtpValue());

                        } else {
                            jsonBody.put("otp", oobTransaction.getWizOtp());

                        }
                    }
                } else {
                    if (T4Utils.isBlank(oobTransaction.getWizOtp())) {
                        jsonBody.put("otp", otpResult.getOtpValue());
                    } else {
                        jsonBody.put("otp", oobTransaction.getWizOtp());
                    }
                }
            }

            jsonBody.put("approved", approval);


            jsonBody.put("noFraudData", new JSONObject());

            if (T4Utils.isNotBlank(oobTransaction.getUniqueTokenIdentifier())) {
                jsonBody.put("uniqueTokenId", oobTransaction.getUniqueTokenIdentifier());
            } else if (T4Utils.isNotBlank(oobTransaction.getOtpProvider()) && T4Utils.isNotBlank(oobTransaction.getOtpId())) {
                jsonBody.put("otpProvider", oobTransaction.getOtpProvider());
                jsonBody.put("otpId", oobTransaction.getOtpId());
            }

            if (deleted) {
                jsonBody.put("deleted",true);
            }

            // The same key list as the other overload is handed to safePostData.
            String[] jsonKeys = {"transactionId", "result", "otp", "pin", "approved", "noFraudData", "deleted"};

            response = RpcUtils.safePostData(endpoint, "setOOBResult", jsonBody, jsonKeys, context);
        } catch (JSONException e) {
            String message = "setOOBResult request creation error";
            Log.e(TAG, message, e);

            return new T4MResponse(-103, "setOOBResult error");
        }

        if (response.hasError()) {
            return new T4MResponse(response.getErrorCode(), response.getErrorMessage());
        }

        // As in the other overload, the Realm is opened only after the server accepted the result,
        // and the transaction is stored with its new status or deleted by transaction id and
        // loginAlias.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(8L)
                .deleteRealmIfMigrationNeeded()
                .build());

        if(!deleted) {
            if (approval) {
                oobTransaction.setStatus(OobTransactionStatus.ACCEPTED);
            } else {
                oobTransaction.setStatus(OobTransactionStatus.DENIED);
            }

            OobTransactionDao.insertOrUpdate(oobTransaction, realm);

        } else {
            OobTransactionDao.delete(oobTransaction.getTransactionId(), loginAlias, realm);
        }

        realm.close();

        return new T4MResponse(0);
    }

    /**
     * Holds the three outputs of generateGetSeedPublicKey: the raw public key, its hex text and
     * the hex HMAC over it. It is an inner class, not a static one, so each instance is tied to an
     * OtpServiceManagerImpl.
     */
    public class GetSeedPublicKeyBundle {
        /**
         * Raw key bytes as returned by the RSA generator. The getter and setter pass the array
         * reference through.
         */
        private byte[] publicKey;

        private String publicKeyAsString;
        /**
         * Hex HMAC-SHA1 of the raw key, keyed with the alias and pin joined together.
         */
        private String cipheredPublicKey;

        public GetSeedPublicKeyBundle(byte[] pk, String pks, String cpk) {
            this.publicKey = pk;
            this.publicKeyAsString = pks;
            this.cipheredPublicKey = cpk;
        }

        public String getCipheredPublicKey() {
            return cipheredPublicKey;
        }

        public byte[] getPublicKey() {
            return publicKey;
        }

        public String getPublicKeyAsString() {
            return publicKeyAsString;
        }

        public void setCipheredPublicKey(String cipheredPublicKey) {
            this.cipheredPublicKey = cipheredPublicKey;
        }

        public void setPublicKey(byte[] publicKey) {
            this.publicKey = publicKey;
        }

        public void setPublicKeyAsString(String publicKeyAsString) {
            this.publicKeyAsString = publicKeyAsString;
        }
    }
}
