package com.syvoto.time4eid.core.interfaces;

/**
 * 
 * <p>
 * Use this interface to manage the results of a change of protection
 * </p>
 * 
 * <p>
 * The callback can be also used to manage change of protection errors.
 * </p>
 *
 */
public interface ChangeProtectionCallback {
	
	/**
	 * This callback is used by the library to return to the App the result of the change of protection operation 
	 */
	public void onSuccess();
	
	/**
	 * This callback is used by the library to notify to the host app an error 
	 */

	public void onError(int errorCode, String errorDescription);

}
