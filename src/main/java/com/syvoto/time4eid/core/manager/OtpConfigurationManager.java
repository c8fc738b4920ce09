package com.syvoto.time4eid.core.manager;

import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;

/**
 * 
 * <p>To manage the account configuration</p>
 * 
 * <p>It allows to manage various OTP Supported Configuration parameters.
 * {@link OtpManager} entry point allows to obtain a configuration manager through method 
 * {@link OtpManager#getOtpConfigurationManager getOtpConfigurationManager}.</p>
 * 
 * <p>Modifying OTP account configuration parameters can be interesting for several reasons;
 * the most important are: </p>
 * <ul>
 * <li> make the OTP account compatible with other user authentication method, typically deployed by the service provider</li>
 * <li> mitigate attacks, for example closing a specific synchronization window</li>
 * <li> modify the experience of end users</li>
 * </ul>
 * 
 * <p> Most of the method of the interface return a boolean to indicate the result of configuration parameter change.
 * For seamless configuration management, it should be as follows:</p>
 * <ol>
 * <li> Obtain configuration manager </li>
 * <li> Modify the required configuration parameter </li>
 * <li> Sync the account with service </li>
 * </ol>
 *
 * For more information see {@link OtpSeedManager}.
 *
 * 
 */

public interface OtpConfigurationManager {

	/**
	 * <p>Get OTP Type. For more details about the available OTP type take a look to {@link OtpTypeEnum}</p>
	 * 
	 * @return OTP type enum or null in case of errors
	 */
	public OtpTypeEnum getOtpType();

	/**
	 * <p>Set OTP Type. For more details about the available OTP type take a look to {@link OtpTypeEnum}</p>
	 *
	 * <p>A new activation is required (see {@link OtpSeedManager#getDecipheredK21Seed}) for changes to become effective</p>
	 *
	 * @param the OtpTypeEnum
	 *
	 * @return true-> changed, false -> error
	 */
	public boolean setOtpType(OtpTypeEnum type);


	/**
	 * <p>Retrieve TimeStep. Time Step for OTPs</p>
	 * 
	 * @return time step
	 */
	public int getTimeStep();
	/**
	 * <p>Set TimeStep. Time Step for OTPs (seconds)</p>
	 * 
	 * <p>In terms of OTP security, it is recommended to define a time window that assures a low 
	 * probability that a OTP can be replicated by an attacker. Since this value is also used to synchronize 
	 * the Time4eid OTP account with HYDRA HOTS, changing it to an incorrect value 
	 * would result in a mismatch and would require a new manual synchronization from the end user</p>
	 *
	 * <p>A new activation is required (see {@link OtpSeedManager#getDecipheredK21Seed}) for changes to become effective</p>
	 *
	 * @return true if changed, otherwise false
	 */
	public boolean setTimeStep(int timeStep);

	/**
	 * <p>navigator exception.</p>
	 *
	 * Method to activate BE for time-based tokens when activating on navigator
	 */
	public boolean enableBE();

	/**
	 * <p>navigator exception.</p>
	 *
	 * Method to deactivate BE for time-based tokens when activating on navigator
	 */
	public boolean disableBE();

	/**
	 * <p>Get MAC Algorithm.</p>
	 * 
	 * @return the TokenAlgorithn or null in case of errors
	 */
	public TokenAlgorithm getMacAlg();
	/**
	 * <p>Set MAC Algorithm.</p>
	 * 
	 * <p>Hydra O-TIME4 can receive tokens with different MAC Algorithm (SHA1, SHA256, SHA512)</p>
	 * 
	 * @param macAlg to be set
	 * 
	 * @return true-> changed, false -> error
	 */
	public boolean setMacAlg(TokenAlgorithm macAlg);

	/**
	 * Enable a Decimal rendering of the OTP.<br>
	 * Defaulted to Hexadecimal.<br>
	 * 
	 * @param isDecimal
	 * @return
	 */
	public boolean enableRawOtp(boolean isDecimal);
	
	/**
	 * Set the Generation Counter to a Fixed value to provide Exact Window Size. 
	 * @param fixed
	 * @return
	 */
	public boolean setFixedMovingFactor(boolean fixed);
	
	/**
	 * <p>Set MAX Numer of Digits for OTP value.</p>
	 * 
	 * <p>This parameter can be one of the values taken from {@link OtpLengthEnum enumeration}.</p><br>
	 * <p>Defaulted to {@link OtpLengthEnum#length6 6 digits}</p>
	 * 
	 * @param the max number of digits for the OTP to be generated
	 * 
	 * @return true-> changed, false -> error
	 */
	public boolean setOtpLength(OtpLengthEnum otpLenght);

	/**
	 * Check if BE is enabled for time-based tokens
	 * 
	 * @return true if it is enabled, false by default
	 */
	public boolean isBEenabled();

	/**
	 * <p>set maxTryPinCount limit configuration</p>
	 *
	 * @param maxTryPinCount the max number of PIN input errors allowed before invalidating the token
	 *
	 * @return true if changed, otherwise false
	 */
	public boolean setMaxTryPinCount(int maxTryPinCount);

	/**
	 * <p>Check the synchronization pin protection</p>
	 *
	 * @return value of the OtpManager.PIN_PROTECTED constant if the account is protected, otherwise OtpManager.PIN_UNPROTECTED
	 * or null in case of errors
	 */
	public OtpPinProtection getPinProtection();

	/**
	 * <p>Set a special type of pin protection for an OTP account (when initializing it).</p>
	 *
	 * @param pinProtection value of 0 indicates that the account is protected by the default PIN
	 *                      (OtpManager.PIN_UNPROTECTED), 1 indicates that the account is protected
	 *                      by a password (OtpManager.PIN_PROTECTED)
	 *
	 *                      <p> defaulted to OtpManager.PIN_UNPROTECTED</p>
	 *
	 * @return true if changed, otherwise false
	 */
	public boolean setPinProtection(OtpPinProtection pinProtection);

	/**
	 * Disables the pin wrong notification on next OTP generation.
	 *
	 * @param doDisable true if the wrong pin notification must be disabled, otherwise false
	 *
	 * @return true if pin wrong notification is disabled, otherwise false
	 */
	boolean disableWrongPinNotification(boolean doDisable);

	/**
	 * Gets the disable wrong pin notification.
	 *
	 * @return the disable wrong pin notification
	 */
	boolean getDisableWrongPinNotification();
}
