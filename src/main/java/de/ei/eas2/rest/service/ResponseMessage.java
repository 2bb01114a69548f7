/*
 * Holds one failed request's exception, status, path, matched path template and path variables,
 * stamped with its creation time, and renders them as a fixed error map. identifier() yields the
 * key that ResponseEntityConverterFactory uses to look up a converter, and message() gives the
 * default text when no converter is registered.
 */
package de.ei.eas2.rest.service;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

/**
 * This is the base container for response message.
 */

public class ResponseMessage {
    private final Date creationDate;
    private final HttpStatus httpStatus;
    private final String path;
    private final String pathTemplate;
    private final Exception exception;
    private final Map<String, String> variables = new HashMap<>();

    public ResponseMessage(final Exception exception, final HttpStatus httpStatus, final String path, final String pathTemplate, final Map<String, String> variables) {
        this.path = path;
        this.pathTemplate = pathTemplate;
        this.exception = exception;
        this.httpStatus = httpStatus;
        // The variables are copied, so later changes to the caller's map do not show here.
        this.variables.putAll(variables);
        this.creationDate = new Date();
    }

    public String pathVariable(final String name) {
        return variables.get(name);
    }

    public UUID identifier() {
        return new UUID(exception.getClass().hashCode(), pathTemplate.hashCode());
    }

    public String message() {
        // A null or blank exception message falls back to the fully qualified class name, so the
        // text is never empty.
        return StringUtils.hasText(exception.getMessage()) ? exception.getMessage() : exception.getClass().getName();
    }

    public ResponseEntity<?> responseEntity(final String message) {
        final Map<String, Object> result = new HashMap<>();
        result.put("status", httpStatus.value());
        result.put("error", httpStatus.getReasonPhrase());
        result.put("path", path);
        result.put("exception", exception.getClass().getName());
        result.put("timestamp", creationDate);
        result.put("message", message);
        // The body always has the same six keys. The timestamp is the construction time, not the
        // rendering time.
        return ResponseEntity.status(httpStatus.value()).body(Collections.unmodifiableMap(result));
    }

}
