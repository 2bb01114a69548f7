/*
 * Turns exceptions thrown by REST controllers into JSON error bodies with a matching HTTP status.
 * Spring picks the handler whose declared exception type is closest to the thrown one, so
 * duplicate keys and validation failures become 400 and a missing partner becomes 404. SQL errors
 * and any other exception become 500, apart from the standard Spring MVC exceptions, which keep
 * the handling inherited from ResponseEntityExceptionHandler. The bare @Order gives this advice
 * the lowest precedence, so other controller advice is consulted first.
 */
package de.ei.eas2.rest.service;

import de.ei.eas2.api.v2.error.ErrorResponse;
import de.ei.eas2.api.v2.error.ValidationErrorResponse;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.rest.service.v2.partner.ValidationException;

import java.sql.SQLException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * The REST exception handler providing global exception handling.
 * Used instead of error pages.
 */

@ControllerAdvice
@Order
public class GlobalRestExceptionHandler extends ResponseEntityExceptionHandler {

    /** Logger. */

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalRestExceptionHandler.class);

    /**
     * Constructor.
     */
    public GlobalRestExceptionHandler() {
    }

    /**
     * Exception handler for key duplications.
     *
     * @param e DuplicateKeyException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = DuplicateKeyException.class)
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final DuplicateKeyException e) {
        // The exception message is quoted into the "Duplicate key" text. Unlike the 500 handlers,
        // nothing is logged for this client error.
        return new ResponseEntity<>(
                new ErrorResponse(String.format("Duplicate key '%s'", e.getMessage())),
                HttpStatus.BAD_REQUEST);
    }

    /**
     * Exception handler for SQL exceptions.
     *
     * @param e Exception
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = SQLException.class)
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final SQLException e) {
        final String error = e.getMessage();
        // The driver's message goes to the log together with the stack trace, and unchanged into
        // the response body.
        LOGGER.error(error, e);
        return new ResponseEntity<>(new ErrorResponse(error), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Exception handler for not existing partners.
     *
     * @param e PartnerDoesNotExistException
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = PartnerJDBCRepositoryImpl.PartnerDoesNotExistException.class)
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final PartnerJDBCRepositoryImpl.PartnerDoesNotExistException e) {
        // The exception message is quoted in the 404 text as the partner that was looked up.
        // Nothing is logged.
        return new ResponseEntity<>(
                new ErrorResponse(String.format("Partner '%s' not found.", e.getMessage())),
                HttpStatus.NOT_FOUND);
    }

    /**
     * Exception handler for internal server errors.
     *
     * @param e Exception
     * @return ResponseEntity<ErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<ErrorResponse> handleException(@Nonnull final Exception e) {
        // This is the catch-all for exceptions that no more specific handler claims. The message
        // may be null here and is passed on as it is.
        final String error = e.getMessage();
        LOGGER.error(error, e);
        return new ResponseEntity<>(new ErrorResponse(error), HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Exception handler for validations.
     *
     * @param e ValidationException
     * @return ResponseEntity<ValidationErrorResponse>
     */
    @ResponseBody
    @ExceptionHandler(value = ValidationException.class)
    public ResponseEntity<ValidationErrorResponse> handleException(@Nonnull final ValidationException e) {
        final String error = e.getMessage();
        // Besides the message, the validation errors collected in the exception are returned, so
        // the client sees every failed check in one response.
        return new ResponseEntity<>(new ValidationErrorResponse(error, e.getValidationErrors()), HttpStatus.BAD_REQUEST);
    }

}
