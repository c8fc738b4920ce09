package com.syvoto.time4eid.core.exceptions;

/**
 * Checked and declared by the PIN-taking generation methods and getDecipheredSeed, so callers must
 * handle it separately from MaxWrongPinException.
 */
public class WrongPinException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 2359654203323796757L;

	/**
	 * Constructs a new {@code WrongPinException} that includes the
	 * current stack trace.
	 */
	public WrongPinException() {
	}

	/**
	 * Constructs a new {@code WrongPinException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public WrongPinException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code WrongPinException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public WrongPinException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code WrongPinException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public WrongPinException(String message, Throwable cause) {
		super(message, cause);
	}

}
