package com.syvoto.time4eid.core.exceptions;

/**
 * Checked, and a direct subclass of Exception rather than of WrongPinException, so a catch for one
 * never catches the other.
 */
public class MaxWrongPinException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -5406989390949439821L;

	/**
	 * Constructs a new {@code MaxWrongPinException} that includes the
	 * current stack trace.
	 */
	public MaxWrongPinException() {
	}

	/**
	 * Constructs a new {@code MaxWrongPinException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public MaxWrongPinException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code MaxWrongPinException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public MaxWrongPinException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code MaxWrongPinException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public MaxWrongPinException(String message, Throwable cause) {
		super(message, cause);
	}

}
