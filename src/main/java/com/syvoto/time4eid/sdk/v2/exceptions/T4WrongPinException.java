/*
 * Checked exception that carries a message, an underlying cause, or both, so callers must declare
 * or catch it.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4WrongPinException extends Exception {

	private static final long serialVersionUID = 2359654203323796757L;

	public T4WrongPinException(String message, Throwable cause) { super(message, cause); }
	public T4WrongPinException(String message) { super(message); }
	public T4WrongPinException(Throwable cause) { super(cause); }
}
