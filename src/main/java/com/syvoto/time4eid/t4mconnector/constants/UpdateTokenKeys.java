/*
 * Holds key strings for a token's status, serial and telephone numbers, label, and old and new
 * PIN, as public constants.
 */
package com.syvoto.time4eid.t4mconnector.constants;

public class UpdateTokenKeys {

	public static final String KEY_STATUS = "status";
	
	public static final String KEY_SERIAL_NUMBER = "serialNumber";
	public static final String KEY_TELEPHONE_NUMBER = "telephoneNumber";
	public static final String KEY_LABEL = "label";
	
	public static final String KEY_OLD_PIN = "oldPIN";
	public static final String KEY_NEW_PIN = "newPIN";	
}
