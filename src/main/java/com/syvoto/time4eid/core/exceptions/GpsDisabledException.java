/*
 * Checked exception for a disabled GPS; its only constructor takes no arguments and always sets a
 * fixed message.
 */
package com.syvoto.time4eid.core.exceptions;

public class GpsDisabledException extends Exception {
	/* Default serial version uid */
	private static final long serialVersionUID = 5019989516183455448L;

	/**
	 * Constructor
	 */
	public GpsDisabledException() {
		// Callers cannot pass their own message, so every instance reports this same text.
		super("GPS is not enabled");
	}
	

}
