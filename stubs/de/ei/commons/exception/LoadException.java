/*
 * Stand-in for the de.ei.commons library, which no package registry serves: thrown when a dumped
 * value cannot be loaded back (see DumpTools).
 */
package de.ei.commons.exception;

public class LoadException extends BaseException {

    private static final long serialVersionUID = 1L;

    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
