package com.syvoto.time4eid.core.interfaces;

import com.syvoto.time4eid.core.models.OtpResult;

/**
 * 
 * <p>
 * Use this interface to manage OTP Synchronization results
 * </p>
 * 
 * <p>
 * The callback can be also used to manage OTP Synchronization
 * errors. The error code is taken from the OtpSynchronizationErrorCode class
 * </p>
 * 
 * <p>
 * The OTP generation result is a OtpResult[] with two parameter.
 * </p>
 * 
 * 
 */
public interface OtpSynchronizationCallback {
	
	/**
	 * This callback is used by the library to return to the App the result of the OTP generation during synchronization
	 */
	public void onOtpGenerated(OtpResult[] otpResults,String activationType);
	
	/**
	 * This callback is used by the library to notify to the host app an OTP generation error 
	 */

	public void onError(int errorCode, String errorDescription);

}
