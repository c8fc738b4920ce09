/*
 * Checked exception that carries a message, an underlying cause, or both, so callers must declare
 * or catch it.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4CIAGenException extends Exception {

	private static final long serialVersionUID = 4394451765225946279L;

	public T4CIAGenException(String message, Throwable cause) { super(message, cause); }
	public T4CIAGenException(String message) { super(message); }
	public T4CIAGenException(Throwable cause) { super(cause); }
}
