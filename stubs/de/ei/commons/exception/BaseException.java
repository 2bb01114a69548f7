/*
 * Stand-in for the de.ei.commons library, which no package registry serves: the checked base
 * exception of the library.
 */
package de.ei.commons.exception;

public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
