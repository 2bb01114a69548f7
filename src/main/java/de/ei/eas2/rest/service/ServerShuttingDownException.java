package de.ei.eas2.rest.service;

/**
 * Exception indicating that a request could not be processed because the server is shutting down.
 */
public class ServerShuttingDownException extends RuntimeException {

}
