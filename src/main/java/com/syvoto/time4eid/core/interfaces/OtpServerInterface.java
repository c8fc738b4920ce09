package com.syvoto.time4eid.core.interfaces;

/**
 * Only the deprecated init overload of OtpAccountManager takes this.
 */
public interface OtpServerInterface {

	/**
	 * Removes the OTP account of the specified username.
	 */
	@SuppressWarnings("javadoc")
	public boolean removeOtpAccount(String username);
}
