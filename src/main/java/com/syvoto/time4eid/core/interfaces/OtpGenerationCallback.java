package com.syvoto.time4eid.core.interfaces;

import com.syvoto.time4eid.core.models.OtpResult;

/**
 * 
 * <p>
 * Use this interface to manage OTP generation results
 * </p>
 * 
 * <p>
 * The callback can be also used to manage OTP Generation
 * errors. The error code is taken from the OtpGenerationErrorCode or
 * OtpSynchronizationErrorCode class
 * </p>
 * 
 * 
 *
 */
public interface OtpGenerationCallback {
	
	/**
	 * This callback is used by the library to return to the App the result of the OTP generation 
	 */
	public void onOtpGenerated(OtpResult otpResult, String otpType);
	
	/**
	 * This callback is used by the library to notify to the host app a OTP generation error 
	 */

	public void onError(int errorCode, String errorDescription);

}
