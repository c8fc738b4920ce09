/*
 * Checked exception that offers the four standard Exception constructors, so callers can attach a
 * message, a cause, both or neither.
 */
package com.syvoto.time4eid.t4mconnector.exceptions;

public class T4SException extends Exception {

    private static final long serialVersionUID = -405565683431099594L;

    public T4SException() {
        super();
    }

    public T4SException(String message, Throwable cause) {
        super(message, cause);
    }

    public T4SException(String message) {
        super(message);
    }

    public T4SException(Throwable cause) {
        super(cause);
    }
}
