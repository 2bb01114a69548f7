package de.ei.eas2.api.v2.error;

import java.util.List;
import java.util.Map;

/**
 * Body of a failed validation: the overall message plus the error messages per field name.
 */
public class ValidationErrorResponse extends ErrorResponse {

    /**
     * Keys are field names, each with its list of messages. The map is stored as passed, not
     * copied.
     */
    private final Map<String, List<String>> errors;

    public ValidationErrorResponse(String message, Map<String, List<String>> errors) {
        super(message);
        this.errors = errors;
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
