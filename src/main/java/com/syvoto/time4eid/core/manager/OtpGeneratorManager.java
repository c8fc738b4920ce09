package com.syvoto.time4eid.core.manager;

import android.app.Activity;

import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.exceptions.MaxWrongPinException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.interfaces.OtpGenerationCallback;
import com.syvoto.time4eid.core.interfaces.OtpSynchronizationCallback;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpResult;

import org.json.JSONArray;

/**
 * To generate OTPs
 * 
 * <p> The interface allows to manage OTP Synchronization using {@link OtpManager} entry class and 
 * its method {@link OtpManager#getOtpGeneratorManager getOtpGeneratorManager}</p>
 * 
 * <p>OtpGeneratorManager allows to generate all the supported OTP algorithms, using the synchronization
 * which can be based on PIN or password (please see {@link OtpPinManager} )</p>
 * 
 * <pre><code>
try {
    otpService.getOtpGeneratorManager(serviceId).generateOtp(otpPinCode, onOtpGenerationCallback);
} catch (WrongPinException e) {
    otpResult = "Error: wrong PIN code";
} catch (MaxWrongPinException e) {
    otpResult = "Error: max wrong pin exceed";
} catch (SecurityException e) {
	otpResult = "Error in OTP generation";
}
</code></pre>

 *
 */
public interface OtpGeneratorManager {

    /**
     * Sets the cached pin.
     *
     * @param pin the pin
     * @param validity the validity
     */
    public void setCachedPin(String pin, Long validity);

    /**
     * Generate the OTP
     *
     * @param pin the pin
     * @param callback the callback
     * @param context the context
     */
    public void generateOtp(String pin, OtpGenerationCallback callback, Activity context);

    /**
     * Generate the OTP
     *
     * @param pin the pin
     * @param type the type
     * @param callback the callback
     * @param context the context
     * @param validity the validity
     */
    public void generateOtp(String pin, int type, OtpGenerationCallback callback, Activity context, boolean validity);

    /**
     * @deprecated
     * Generate the OTP
     *
     * @param pin the pin
     * @param type the type
     * @param callback the callback
     * @param context the context
     */
    @Deprecated
    public void generateOtp(String pin, int type, OtpGenerationCallback callback, Activity context);

    /**
     * @deprecated
     * Generate a OTP based on ZTE challenge algorithm.
     *
     * @param pin the pin
     * @param challenge the challenge
     *
     * @return the result of the OTP generation
     *
     * @throws SecurityException the security exception
     * @throws WrongPinException the wrong pin exception
     * @throws MaxWrongPinException the max wrong pin exception
     * @throws InvalidLicenseException the invalid license exception
     */
    @Deprecated public OtpResult generateOtpChallenge(String pin, String challenge) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * Generate a OTP based on ZTE challenge algorithm.
     *
     * @param pin the pin
     * @param challenge the challenge
     * @param callback the callback
     * @param context the context
     * @throws SecurityException the security exception
     * @throws WrongPinException the wrong pin exception
     * @throws MaxWrongPinException the max wrong pin exception
     * @throws InvalidLicenseException the invalid license exception
     */
    public void generateOtpChallenge(String pin, String challenge, OtpGenerationCallback callback, Activity context) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * @deprecated
     * Generate a list of OTP.
     *
     * @param pin the pin
     *
     * @return a string array containing the OTPs (index 0 for HOTS algorithm and index 1 for TOTP algorithm)
     *
     * @throws SecurityException the security exception
     * @throws WrongPinException the wrong pin exception
     * @throws MaxWrongPinException the max wrong pin exception
     * @throws InvalidLicenseException the invalid license exception
     */
    @Deprecated public String[] generateSyncTokens(String pin) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /** 
     * @deprecated
     * Generate a list of OTP, returned as extended results.
     */
    @Deprecated public OtpResult[] generateSyncTokensExtended(String pin) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /** 
     * @deprecated
     * Generate a set of OTPes 
     * (one for each token type). Order will depend on internal handling
     * 
     */
    @Deprecated public String generateOtp(String pin) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;


    /** 
     * @deprecated
     * Generate a set of OTPes 
     * (one for each token type). Order will depend on internal handling
     * 
     */
    @Deprecated public OtpResult generateOtpExtended(String pin) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;


    /** Generate Otp for signing Challenge */
    @Deprecated public String generateSignedOtp(String pin, String signParam) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * Generate Otp for signing Challenge
     *
     * @param pin the pin
     * @param signParam the sign param
     * @param callback the callback
     */
    public void generateSignedOtp(String pin, String signParam, OtpGenerationCallback callback) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;


    /** 
     * @deprecated
     * Generate Otp for signing Challenge 
     * (one for each token type). Order will depend on internal handling
     * 
     */
    @Deprecated public OtpResult generateSignedOtpExtended(String pin, String signParam) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * @deprecated
     * Generate the activation OTP.
     *
     * @param pin the pin
     *
     * @return the result of the generation.
     *
     * @throws SecurityException the security exception
     * @throws WrongPinException the wrong pin exception
     * @throws MaxWrongPinException the max wrong pin exception
     * @throws InvalidLicenseException the invalid license exception
     */
    @Deprecated public OtpResult generateActivationOtp(String pin) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * Generate the activation OTP.
     *
     * @param pin the pin
     * @param callback the callback
     *
     * @throws SecurityException the security exception
     * @throws WrongPinException the wrong pin exception
     * @throws MaxWrongPinException the max wrong pin exception
     * @throws InvalidLicenseException the invalid license exception
     */
    public void generateActivationOtp(String pin, OtpGenerationCallback callback) throws SecurityException, WrongPinException, MaxWrongPinException, InvalidLicenseException;

    /**
     * Generate a list of OTP.
     *
     * @param pin the pin
     * @param callback the callback
     * @param context the context
     */
    public void generateSyncOtp(String pin, OtpSynchronizationCallback callback, Activity context);

    /**
     * Generate the Push Authentication OTP.
     *
     * @param pin the pin
     * @param transaction the transaction
     * @param validity the validity
     * @param realm the realm
     * @param callback the callback
     * @param context the context
     */
    void generatePushAuthenticationOtp(String pin, OobTransaction transaction, boolean validity, JSONArray realm, OtpGenerationCallback callback, Activity context);
}
