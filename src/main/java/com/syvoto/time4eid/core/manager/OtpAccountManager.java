package com.syvoto.time4eid.core.manager;

import android.content.Context;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.interfaces.OtpServerInterface;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountDescription;
import com.syvoto.time4eid.core.models.OtpAccountId;

import java.util.List;

/**
 * Call one of the init overloads before any other method. The overload that takes an
 * OtpServerInterface is deprecated. InvalidLicenseException is unchecked, so naming it in these
 * throws clauses does not force callers to handle it. setAccountStatus does not declare it at all.
 * The remote flag on the removal methods decides whether removal is also run remotely, not only on
 * the device. The two initAccount overloads differ only by the optional initId.
 */
public interface OtpAccountManager {

	/**
	 * Init OTP Adapter account manager
	 *
	 * @param context
	 *
	 * @throws SecurityException
	 * 		K21 is not present on device 
	 */
	public void init(Context context) throws SecurityException, InvalidLicenseException;

	/**
	 * Init OTP Adapter account manager
	 *
	 * @throws SecurityException
	 * 		K21 is not present on device 
	 */
	public void init() throws SecurityException, InvalidLicenseException;

	/**
	 * Init OTP Adapter account manager.
	 *
	 * @param context
	 * @param serverInterface
	 *
	 * @throws SecurityException
	 * 		K21 is not present on device 
	 */
	@Deprecated
	public void init(Context context, OtpServerInterface serverInterface)
			throws SecurityException, InvalidLicenseException;
	
	/**
	 * Checks whether the specified account exists
	 *
	 * @param id
	 *
	 * @return
	 */
	public boolean exists(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Get a List of OtpAccountId
	 * 
	 * @return List<OtpAccountId>
	 */
	public List<OtpAccountId> getAccountList() throws InvalidLicenseException;

	/**
	 * Get all OtpAccountId by username
	 *
	 * @param username
	 *
	 * @return
	 */
	public List<OtpAccountId> getAccountList(String username) throws InvalidLicenseException;
	
	/**
	 * Create a OtpGeneratorManager
	 * 
	 * @return OtpGeneratorManager
	 */
	public OtpGeneratorManager getOtpGeneratorManager(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * 
	 * Get OtpConfigurationManager
	 *
	 * @param id
	 *
	 * @return OtpConfigurationManager
	 */
	public OtpConfigurationManager getOtpConfigurationManager(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * 
	 * Get PinManager
	 *
	 * @param id
	 *
	 * @return PinManager
	 */
	public OtpPinManager getPinManager(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * 
	 * Get SeedManager
	 *
	 * @param id
	 *
	 * @return SeedManager
	 */
	public OtpSeedManager getSeedManager(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Update otpAccount Description
	 *
	 * @param id
	 * @param description
	 *
	 * @return
	 */
	public boolean updateAccountDescription(OtpAccountId id, OtpAccountDescription description) throws InvalidLicenseException;

	/**
	 * Get the unique token id of the account
	 *
	 * @param id
	 *
	 * @return the unique token id
	 */
	public String getUniqueTokenId(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Remove the entire otp account (K21 seed and configuration) from K21
	 *
	 * @param id
	 *
	 * @result true if remove successful
	 */
	public boolean removeOtpAccount(OtpAccountId id, boolean remote) throws InvalidLicenseException;

	/**
	 * Sync all services associated to a single user
	 *
	 * @param account
	 *
	 * @return boolean
	 */
	public boolean sync(OtpAccount account) throws InvalidLicenseException;

	/**
	 * Initialize the account
	 *
	 * @param id
	 * @param type
	 *
	 * @return boolean
	 */
	public boolean initAccount(OtpAccountId id, int type) throws InvalidLicenseException;

	/**
	 * Initialize the account
	 *
	 * @param id
	 * @param type
	 * @param initId
	 *
	 * @return boolean
	 */
	public boolean initAccount(OtpAccountId id, int type, String initId) throws InvalidLicenseException;

	/**
	 * The setAccount... methods below each move the account to one fixed state. setAccountStatus
	 * accepts any OtpAccountStateEnum, so it can bypass those named transitions.
	 */
	public OtpAccountStateEnum getAccountState(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Sets the otp account status to ACTIVATING_NOT_INITIALIZED
	 *
	 * @param id
	 *
	 * @return
	 *
	 * @throws InvalidLicenseException
	 */
	boolean setAccountNotInitialized(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Sets the otp account status to ACTIVATING_REQUIRED
	 *
	 * @param id
	 *
	 * @return
	 *
	 * @throws InvalidLicenseException
	 */
	boolean setAccountActivationRequired(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Sets the otp account status to ACTIVE_INITIALIZED
	 *
	 * @param id
	 *
	 * @return
	 *
	 * @throws InvalidLicenseException
	 */
	public boolean setAccountInitialized(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Sets the otp account status to BLOCKED
	 *
	 * @param id
	 *
	 * @return
	 *
	 * @throws InvalidLicenseException
	 */
	public boolean setAccountBlocked(OtpAccountId id) throws InvalidLicenseException;

	/**
	 * Removes the OTP accounts associated with the specified username
	 *
	 * @param username
	 * 		The username
	 * @param remote
	 * 		Indicates whether remote removal must be executed
	 *
	 * @return true if accounts are removed successfully, otherwise false
	 */
	public boolean removeOtpAccountByUsername(String username, boolean remote) throws InvalidLicenseException;

	/**
	 * Sets otp account status to specified state.
	 *
	 * @param status The OtpAccountStateEnum
	 *
	 * @return true if status is set successfully, otherwise false
	 */
	public boolean setAccountStatus(OtpAccountId id, OtpAccountStateEnum status);
}
