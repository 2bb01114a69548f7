/*
 * Serves the REST send API. A GET returns the sample document. A POST on POST_URI validates the
 * posted document, flattens it into an attribute map, checks for server shutdown and hands the map
 * to the file service for the channel. Exceptions propagate to handlers that pick an HTTP status
 * and build the body through the Send converter factory. The class is abstract because Spring
 * implements the @Lookup methods, so builders are fetched per call rather than shared between
 * requests.
 */
package de.ei.eas2.rest.service.out;

import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.ResponseMessageBuilder;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.rest.service.ServerShuttingDownException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@Controller
public abstract class TransactionSendController {

	private final static Logger logger = LoggerFactory.getLogger(TransactionSendController.class);
	
	/**
	 * Also the path under which TransactionSendConfiguration registers its formatters, so changing
	 * it here moves both.
	 */
	static final String POST_URI = "/transactions/send/{channel}";

	private final TransactionSendFileService transactionSendFileService;
	
	private final TransactionSendValidationService sendTransactionValidationService;
	
	private final TransactionSendDocument transactionSendDocument;
	
	private final ResponseEntityConverterFactory responseEntityConverterFactory;
	
	@Autowired
	TransactionSendController(final TransactionSendFileService transactionSendFileService, final TransactionSendValidationService sendTransactionValidationService, final TransactionSendDocument transactionSendDocument, @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Send) final ResponseEntityConverterFactory responseEntityConverterFactory) {
		this.transactionSendFileService = transactionSendFileService;
		this.sendTransactionValidationService = sendTransactionValidationService;
		this.transactionSendDocument = transactionSendDocument;
		this.responseEntityConverterFactory = responseEntityConverterFactory;
	}

	@RequestMapping(value = "/transactions/send/example", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	TransactionSendDocument sendTransactionExample() {
		// Loads the shared sample bean into a builder fetched for this call and returns that
		// builder's build result.
		return transactionSendDocumentBuilder().withTransactionSendDocument(transactionSendDocument).build();
	}
	
	@RequestMapping(value = POST_URI, method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	void sendTransaction(@RequestBody final TransactionSendDocument infOutDocument, @RequestParam(value = "checkIfPartnerExists", defaultValue = "true") final boolean checkIfPartnerExists, @PathVariable("channel") String channel) {
		try {
			// Validation comes before mapping and saving, so a document that fails it throws
			// before reaching the file service.
			sendTransactionValidationService.validate(infOutDocument, checkIfPartnerExists);
			final Map<TransactionSendAttribute, Object> infAttributes = transactionSendAttributeMapBuilder().withTransactionSendDocument(infOutDocument).build();
			// Runs after validation and mapping, directly before the save, so it is the last step
			// that can stop the write.
			RestApplication.ensureServerIsNotShuttingDown();
			transactionSendFileService.save(infAttributes, channel);
		} catch (final PartnerJDBCRepositoryImpl.PartnerDoesNotExistException e) {
			logger.warn("Send transaction via REST API (channel: {}) failed. The partner {} does not exist.", channel, e.getMessage());
			throw e;
		} catch (final Exception e) {
			logger.error("Send transaction via REST API (channel: {}) failed.", channel, e);
			throw e;
		}
	}

	@ExceptionHandler({ ServerShuttingDownException.class })
	ResponseEntity<?> handleServerShuttingDownException(final HttpServletRequest request, final ServerShuttingDownException serverShuttingDownException) {
		// 503 Service Unavailable; TransactionSendConfiguration registers no formatter for this
		// exception type.
		return responseEntity(request, serverShuttingDownException, HttpStatus.SERVICE_UNAVAILABLE);
	}

	@ExceptionHandler({ ConstraintViolationException.class })
	ResponseEntity<?> handleValidationException(final HttpServletRequest request, final ConstraintViolationException constraintViolationException) {
		return responseEntity(request, constraintViolationException, HttpStatus.BAD_REQUEST);
	}

	@ExceptionHandler({ ResourceAccessException.class })
	ResponseEntity<?> handleResourceException(final HttpServletRequest request, final ResourceAccessException resourceAccessException) {
		return responseEntity(request, resourceAccessException, HttpStatus.INTERNAL_SERVER_ERROR);
	}

	@ExceptionHandler({ PartnerJDBCRepositoryImpl.PartnerDoesNotExistException.class })
	ResponseEntity<?> handlePartnerNotFound(final HttpServletRequest request, final PartnerJDBCRepositoryImpl.PartnerDoesNotExistException partnerDoesNotExistException) {
		// A missing partner is answered with 416 Requested Range Not Satisfiable.
		return responseEntity(request, partnerDoesNotExistException, HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
	}

	/**
	 * Shared by all four handlers. It builds a response message from this controller class, the
	 * exception, the request and the status, then passes it to the Send converter factory, where
	 * the formatters registered on POST_URI apply.
	 */
	private ResponseEntity<?> responseEntity(final HttpServletRequest request, final Exception exception, final HttpStatus status) {
		final ResponseMessageBuilder responseMessageBuilder = responseMessageBuilder();
		return responseEntityConverterFactory.convert(
				responseMessageBuilder
						.withControllerClass(TransactionSendController.class)
						.withException(exception)
						.withRequest(request)
						.withStatus(status)
						.build());
	}
	
	@Lookup
	abstract ResponseMessageBuilder responseMessageBuilder();
	
	@Lookup
	abstract TransactionSendDocumentBuilder transactionSendDocumentBuilder();
	
	@Lookup
	abstract TransactionSendAttributeMapBuilder transactionSendAttributeMapBuilder();

}
