/*
 * Declares the OTP token lifecycle. A token is enrolled through initToken, implicitInitToken or
 * getToken, and saveInitTokenResponse takes the resulting InitTokenResponse back with a protection
 * PIN. The token can then be renewed, synchronised with two OTP values, activated, updated and
 * deleted. It is used for challenge-response, out-of-band approval and OTP push. Most calls
 * identify the token by service id, user id, protectionPin and securePin, with overloads that add
 * a trailing language or service profile id. Only the enrolment, seed and Google Authenticator
 * completion calls declare checked exceptions, for license or PIN failures.
 */
package com.syvoto.time4eid.t4mconnector.manager;

import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.exceptions.MaxWrongPinException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpResult;
import com.syvoto.time4eid.t4mconnector.enums.InitTokenOtpModeEnum;
import com.syvoto.time4eid.t4mconnector.models.GenerateChallengeResponse;
import com.syvoto.time4eid.t4mconnector.models.InitTokenResponse;
import com.syvoto.time4eid.t4mconnector.models.OobResponse;
import com.syvoto.time4eid.t4mconnector.models.PendingTokenResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MUpdateTokensResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface OtpServiceManager {

    /**
     * smsFlag is an InitTokenOtpModeEnum, so the delivery choice travels as SMS_MODE (0) or
     * APP_MODE (1), not as a boolean.
     */
    InitTokenResponse initToken(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, String password, String phone, InitTokenOtpModeEnum smsFlag, String serviceProfileId, String language) throws InvalidLicenseException;
    /**
     * Takes the same leading arguments as initToken, but no delivery mode or service profile id.
     */
    InitTokenResponse implicitInitToken(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, String password, String phone, String language) throws InvalidLicenseException;
    InitTokenResponse getToken(String serviceId, String userId, String protectionPin, String securePin, String language) throws InvalidLicenseException;
    /**
     * Returns a boolean rather than a response model and still declares InvalidLicenseException,
     * so callers must handle both a false result and the exception.
     */
    boolean saveInitTokenResponse(InitTokenResponse response, String protectionPin) throws InvalidLicenseException;
    T4MResponse renewToken(String serviceId, String userId, String protectionPin, String securePin, String language, String serviceProfileId);
    T4MResponse renewToken(String serviceId, String userId, String protectionPin, String securePin, String language);
    /**
     * The argument order differs from most calls here: userId comes before the PINs and serviceId
     * is last. The second overload appends language.
     */
    T4MResponse synchToken(String userId, String protectionPin, String securePin, String otp1, String otp2, String serviceId);
    T4MResponse synchToken(String userId, String protectionPin, String securePin, String otp1, String otp2, String serviceId, String language);
    /**
     * As with synchToken, serviceId follows the PINs here, so positional mistakes compile without
     * error because every argument is a String.
     */
    T4MResponse deleteToken(String userId, String protectionPin, String securePin, String serviceId, String language);
    T4MResponse deleteToken(String userId, String protectionPin, String securePin, String serviceId);
    GenerateChallengeResponse generateChallenge(String serviceId, String userId, String protectionPin, String securePin, String language);
    GenerateChallengeResponse generateChallenge(String serviceId, String userId, String protectionPin, String securePin);
    /**
     * Takes the challenge and the response as plain strings, followed by language and
     * serviceProfileId.
     */
    T4MResponse authenticate(String serviceId, String userId, String protectionPin, String securePin, String challenge, String response, String language, String serviceProfileId);
    /**
     * Takes an OtpResult, while the deprecated overload below takes the result as a String with
     * otherwise identical parameters. Only protectionPin is passed, with no securePin.
     */
    T4MResponse setOOBResult(OobTransaction oobTransaction, OtpResult result, boolean confirmed, String serviceId, String protectionPin, String userId, JSONArray extraJsonArray, boolean biometric, String language);
    @Deprecated
    T4MResponse setOOBResult(OobTransaction oobTransaction, String result, boolean confirmed, String serviceId, String protectionPin, String userId, JSONArray extraJsonArray, boolean biometric, String language);
    T4MResponse pushOTP(String message, String userId, String otp, String serviceId, String protectionPin, String securePin, String language);
    /**
     * Works from an OtpAccountId and an OtpPinProtection instead of a user id and protection PIN.
     * It declares both MaxWrongPinException and WrongPinException.
     */
    T4MResponse completeGoogleAuthenticator(String serviceId, OtpAccountId accountId, String securePin, OtpPinProtection protection) throws MaxWrongPinException, WrongPinException;
    /**
     * codeDigits, codePeriod and algorithm are Integer objects, so null can be passed. The second
     * overload drops serviceProfileId.
     */
    InitTokenResponse getGoogleAuthenticatorToken(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, Integer codeDigits, Integer codePeriod, Integer algorithm, String language, String serviceProfileId);
    InitTokenResponse getGoogleAuthenticatorToken(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, Integer codeDigits, Integer codePeriod, Integer algorithm, String language);
    T4MResponse activateToken(String serviceId, String userId, String protectionPin, String securePin, String language);
    T4MResponse activateToken(String serviceId, String userId, String protectionPin, String securePin, String language, String serviceProfileId);
    /**
     * Unlike getOOB, pendingOOB takes no language or service profile id; both return an
     * OobResponse.
     */
    OobResponse pendingOOB(String serviceId, String userId, String protectionPin, String securePin);
    OobResponse getOOB(String serviceId, String userId, String protectionPin, String securePin, String language, String serviceProfileId);
    T4MResponse requestServerHalfKey(String serviceId, String userId, String protectionPin, String securePin);
    /**
     * Takes only the protection PIN, without the securePin most token calls require.
     */
    PendingTokenResponse getPendingToken(String serviceId, String userId, String protectionPin);
    T4MResponse getSecurePinCertificate(String oldToken, String userId);
    T4MResponse getEndToEndCertificate(String userId);
    /**
     * The three getSeed overloads grow in steps: the first has no name, the second adds name, and
     * the last adds the protection mode and a biometric flag. Digits and period are Strings here,
     * unlike the Integers of getGoogleAuthenticatorToken.
     */
    @Deprecated
    T4MResponse getSeed(String serviceId, String userId, String protectionPin, String securePin, String alias, String password, String codeDigits, String codePeriod) throws InvalidLicenseException;
    @Deprecated
    T4MResponse getSeed(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, String password, String codeDigits, String codePeriod) throws InvalidLicenseException;
    T4MResponse getSeed(String serviceId, String userId, String protectionPin, String securePin, String alias, String name, String password, String codeDigits, String codePeriod, OtpPinProtection protection, boolean biometricAvailable) throws InvalidLicenseException;
    /**
     * Same as the current authenticate except that it has no language argument before
     * serviceProfileId.
     */
    @Deprecated
    T4MResponse authenticate(String serviceId, String userId, String protectionPin, String securePin, String requestChallenge, String response, String serviceProfileId);
    /**
     * Takes a list of OtpAccountId with a single pin for all of them, and returns a
     * T4MUpdateTokensResponse.
     */
    T4MUpdateTokensResponse updateTokenStatus(String userId, String pin, String serviceId, List<OtpAccountId> accounts);
    /**
     * Both pushOTP overloads take only Strings, so they differ only by count, five here against
     * seven. Here otpCode comes last, while the other overload starts with message.
     */
    T4MResponse pushOTP(String userId, String pinCode, String serviceId, String alias, String otpCode);
    /**
     * paramsMap carries extra loosely typed values alongside alias and variant.
     */
    T4MResponse updateToken(String serviceId, String userId, String protectionPin, String securePin, String alias, String variant, Map<String, Object> paramsMap);
}
