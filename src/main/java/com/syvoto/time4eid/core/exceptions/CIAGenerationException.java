package com.syvoto.time4eid.core.exceptions;

/**
 * Checked, so callers must catch or declare it. HardeningManager declares it on generateCIA,
 * antiTamperingCheck and antiTamperingCheckCIA.
 */
public class CIAGenerationException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay readable across builds; change it only
	 * when the serialized form changes.
	 */
	private static final long serialVersionUID = 4394451765225946279L;

	/**
	 * Constructs a new {@code CIAGenerationException} that includes the
	 * current stack trace.
	 */
	public CIAGenerationException() {
	}

	/**
	 * Constructs a new {@code CIAGenerationException} with the current stack
	 * trace and the specified detail message.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 */
	public CIAGenerationException(String message) {
		super(message);
	}

	/**
	 * Constructs a new {@code CIAGenerationException} with the current stack
	 * trace and the specified cause.
	 * 
	 * @param cause
	 *            the cause of this exception.
	 */
	public CIAGenerationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new {@code CIAGenerationException} with the current stack
	 * trace, the specified detail message and the specified
	 * cause.
	 * 
	 * @param message
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public CIAGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
