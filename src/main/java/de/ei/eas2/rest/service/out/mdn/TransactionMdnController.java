/*
 * Exposes the REST endpoints for MDNs: a GET that returns a demo document, and a POST that
 * validates a document, checks that the server is not shutting down, and passes it to the file
 * service for the named channel. Three exception types raised in this controller are caught by
 * local handlers. Each handler pairs its exception with an HTTP status and sends it, with the
 * request and the controller class, through a response message builder to the MDN converter
 * factory. The class is abstract because Spring supplies the builder lookup method at runtime.
 */
package de.ei.eas2.rest.service.out.mdn;

import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.ResponseMessageBuilder;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.rest.service.ServerShuttingDownException;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@Controller
public abstract class TransactionMdnController {

    /**
     * Shared with the configuration, which registers its error texts under this same URI, so
     * changing it here affects both.
     */
    static final String POST_URI = "/transactions/mdn/{channel}";

    private final TransactionMdnFileService transactionMdnFileService;
    private final TransactionMdnValidationService transactionMdnValidationService;
    private final ResponseEntityConverterFactory responseEntityConverterFactory;

    @Autowired
    TransactionMdnController(
            final TransactionMdnFileService transactionMdnFileService,
            final TransactionMdnValidationService transactionMdnValidationService,
            @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.MDN)
            final ResponseEntityConverterFactory responseEntityConverterFactory
    ) {
        this.transactionMdnFileService = transactionMdnFileService;
        this.transactionMdnValidationService = transactionMdnValidationService;
        this.responseEntityConverterFactory = responseEntityConverterFactory;
    }

    /**
     * Provides a document example filled with demo data.
     */
    @RequestMapping(value = "/transactions/mdn/example", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    TransactionMdnDocument transactionMdnExample() {
        // Builds a new document on each call, so every response carries only the fixed sample
        // values.
        return new TransactionMdnDocument().withDemoData();
    }

    /**
     * Provides the posting of an MDN (parameter: document) to a downstream interface (parameter: interface name).
     * @param mdnDocument the MDN document
     * @param channel downstream connection, to which the response message shall be sent.
     */
    @RequestMapping(value = POST_URI, method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    void sendMdnForMessage(@RequestBody TransactionMdnDocument mdnDocument, @PathVariable("channel") String channel) {
        // Validation runs before the shutdown check, so a blank field ends the request with 400
        // before the shutdown check is reached. Both checks come before the save, so a rejected
        // request writes no file and queues no event.
        transactionMdnValidationService.validate(mdnDocument);
        RestApplication.ensureServerIsNotShuttingDown();
        transactionMdnFileService.save(mdnDocument, channel);
    }

    @ExceptionHandler(ServerShuttingDownException.class)
    ResponseEntity<?> handleServerShuttingDownException (final HttpServletRequest request, final ServerShuttingDownException serverShuttingDownException) {
        return responseEntity(request, serverShuttingDownException, HttpStatus.SERVICE_UNAVAILABLE);
    }

    @ExceptionHandler(ConstraintViolationException.class)
    ResponseEntity<?> handleValidationException(final HttpServletRequest request, final ConstraintViolationException constraintViolationException) {
        return responseEntity(request, constraintViolationException, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(ResourceAccessException.class)
    ResponseEntity<?> handleResourceException(final HttpServletRequest request, final ResourceAccessException resourceAccessException) {
        return responseEntity(request, resourceAccessException, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Shared by all three handlers, which differ only in the status they pass. Each call obtains
     * its builder through the lookup method rather than from a stored field.
     */
    private ResponseEntity<?> responseEntity(final HttpServletRequest request, final Exception exception, final HttpStatus status) {
        ResponseMessageBuilder responseMessageBuilder = responseMessageBuilder();
        return responseEntityConverterFactory.convert(
                responseMessageBuilder
                        .withControllerClass(TransactionMdnController.class)
                        .withException(exception)
                        .withRequest(request)
                        .withStatus(status)
                        .build());
    }

    /**
     * Spring overrides this method in a generated subclass so that each call returns the
     * ResponseMessageBuilder bean from the application context.
     */
    @Lookup
    abstract ResponseMessageBuilder responseMessageBuilder();
}
