/*
 * Unchecked exception, so callers need not declare it; the no-argument form uses the fixed message
 * "license is invalid".
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4InvalidLicenseException extends RuntimeException {

	private static final long serialVersionUID = 5872901581811040231L;

	public T4InvalidLicenseException() { super("license is invalid"); }
	public T4InvalidLicenseException(String msg) { super(msg); }
}
