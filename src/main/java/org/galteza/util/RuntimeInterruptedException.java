package org.galteza.util;

/**
 * An unchecked exception standing for an interruption (an InterruptedException,
 * InterruptedIOException or ClosedByInterruptException) that had to be passed
 * through code which cannot throw a checked exception.
 */
public class RuntimeInterruptedException extends RuntimeException {

    public RuntimeInterruptedException(String message) {
        super(message);
    }

    public RuntimeInterruptedException(Throwable cause) {
        super(cause);
    }

    public RuntimeInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
