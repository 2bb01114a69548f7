/*
 * An unchecked exception that carries a summary message plus a map from field name to error texts;
 * the message-only constructor supplies an empty map.
 */
package de.ei.eas2.rest.service.v2.partner;

import java.util.HashMap;
import java.util.List;

public class ValidationException extends RuntimeException {

    private final HashMap<String, List<String>> validationErrors;

    public ValidationException(String message) {
        this(message, new HashMap<>());
    }

    public ValidationException(String message, HashMap<String, List<String>> validationErrors) {
        super(message);
        this.validationErrors = validationErrors;
    }

    /**
     * Returns the map itself rather than a copy.
     */
    public HashMap<String, List<String>> getValidationErrors() {
        return validationErrors;
    }
}
