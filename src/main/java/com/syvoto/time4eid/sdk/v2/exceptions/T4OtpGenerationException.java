/*
 * Unchecked exception that can carry a numeric error code alongside its message and optional
 * cause.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4OtpGenerationException extends RuntimeException {

    private static final long serialVersionUID = 6553871348179783993L;
    /**
     * Stays 0 unless one of the Integer-code constructors sets it; being public, it can also be
     * overwritten after construction.
     */
    public int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public T4OtpGenerationException() {
    }

    public T4OtpGenerationException(String message, Throwable cause) {

        super(message, cause);
    }

    public T4OtpGenerationException(String message) {

        super(message);
    }

    public T4OtpGenerationException(Integer code, String message, Throwable cause) {

        super(message, cause);
        // The Integer is unboxed on assignment, so a null code throws NullPointerException instead
        // of building this exception.
        this.errorCode = code;
    }

    public T4OtpGenerationException(Integer code, String message) {

        super(message);
        this.errorCode = code;
    }

    public T4OtpGenerationException(Throwable cause) {

        super(cause);
    }
}
