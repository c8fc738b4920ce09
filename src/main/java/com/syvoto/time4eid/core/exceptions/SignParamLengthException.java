package com.syvoto.time4eid.core.exceptions;

/**
 * Unchecked, which is why the generateSignedOtp methods that take a signParam do not list it among
 * their declared exceptions.
 */
public class SignParamLengthException extends RuntimeException {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 9191909048240115241L;

	/**
	 * Constructs a new {@code SignParamLengthException} that includes the
	 * current stack trace.
	 */
	public SignParamLengthException() {
	}

	/**
	 * Constructs a new {@code SignParamLengthException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public SignParamLengthException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code SignParamLengthException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public SignParamLengthException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code SignParamLengthException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public SignParamLengthException(String message, Throwable cause) {
		super(message, cause);
	}

}
