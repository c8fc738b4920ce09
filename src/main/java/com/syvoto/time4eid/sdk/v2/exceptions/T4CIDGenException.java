/*
 * Checked exception that carries a message, an underlying cause, or both, so callers must declare
 * or catch it.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4CIDGenException extends Exception {

	private static final long serialVersionUID = 8658345947776460264L;

	public T4CIDGenException(String message, Throwable cause) { super(message, cause); }
	public T4CIDGenException(String message) { super(message); }
	public T4CIDGenException(Throwable cause) { super(cause); }
}
