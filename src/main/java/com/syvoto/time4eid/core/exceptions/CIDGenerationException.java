package com.syvoto.time4eid.core.exceptions;

/**
 * Checked, so callers must catch or declare it. HardeningManager declares it on generateCID and
 * antiTamperingCheck.
 */
public class CIDGenerationException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds; change it only
	 * when the serialized form changes.
	 */
	private static final long serialVersionUID = 8658345947776460264L;

	/**
	 * Constructs a new {@code CIDGenerationException} that includes the
	 * current stack trace.
	 */
	public CIDGenerationException() {
	}

	/**
	 * Constructs a new {@code CIDGenerationException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public CIDGenerationException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code CIDGenerationException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public CIDGenerationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code CIDGenerationException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public CIDGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
