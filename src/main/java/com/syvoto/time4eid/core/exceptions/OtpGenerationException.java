package com.syvoto.time4eid.core.exceptions;

/**
 * Unchecked, so it can leave the generation methods without appearing in their throws clauses,
 * unlike the checked PIN exceptions.
 */
public class OtpGenerationException extends RuntimeException {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 6553871348179783993L;

	/**
	 * Constructs a new {@code OtpGenerationException} that includes the
	 * current stack trace.
	 */
	public OtpGenerationException() {
	}

	/**
	 * Constructs a new {@code OtpGenerationException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public OtpGenerationException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code OtpGenerationException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public OtpGenerationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code OtpGenerationException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public OtpGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
