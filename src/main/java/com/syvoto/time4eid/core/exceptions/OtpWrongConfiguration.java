package com.syvoto.time4eid.core.exceptions;

/**
 * Unchecked, so a configuration error surfaces at runtime without any throws declaration along the
 * call path.
 */
public class OtpWrongConfiguration extends RuntimeException {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 6667914740251402322L;

	/**
	 * Constructs a new {@code OtpWrongConfiguration} that includes the
	 * current stack trace.
	 */
	public OtpWrongConfiguration() {
	}

	/**
	 * Constructs a new {@code OtpWrongConfiguration} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public OtpWrongConfiguration(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code OtpWrongConfiguration} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public OtpWrongConfiguration(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code OtpWrongConfiguration} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public OtpWrongConfiguration(String message, Throwable cause) {
		super(message, cause);
	}

}
