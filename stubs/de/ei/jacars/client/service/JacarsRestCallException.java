/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * thrown when a call to the archive fails or its answer cannot be used.
 */
package de.ei.jacars.client.service;

public class JacarsRestCallException extends Exception {

    private static final long serialVersionUID = 1L;

    public JacarsRestCallException(String message) {
        super(message);
    }

    public JacarsRestCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
