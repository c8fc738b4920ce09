/*
 * Checked exception that can only be built from a message, with no cause attached.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4DecipherException extends Exception {

	public T4DecipherException(String message) { super(message); }
}
