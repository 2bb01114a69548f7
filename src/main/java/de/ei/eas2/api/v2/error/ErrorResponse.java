package de.ei.eas2.api.v2.error;

/**
 * Body of an error answer of the REST service.
 */
public class ErrorResponse {

    /**
     * Fixed at construction with no setter, so an error body cannot change after it is built.
     */
    private final String message;

    public ErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
