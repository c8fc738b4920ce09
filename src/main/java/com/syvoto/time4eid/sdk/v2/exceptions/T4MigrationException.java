/*
 * Checked exception that carries a message, an underlying cause, or both, keeping the cause chain
 * available to whoever catches it.
 */
package com.syvoto.time4eid.sdk.v2.exceptions;

public class T4MigrationException extends Exception {

    private static final long serialVersionUID = 8658345949996460264L;

    public T4MigrationException(String message, Throwable cause) { super(message, cause); }
    public T4MigrationException(String message) { super(message); }
    public T4MigrationException(Throwable cause) { super(cause); }
}
