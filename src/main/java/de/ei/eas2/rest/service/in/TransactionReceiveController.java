/*
 * Serves the REST endpoints under /transactions/receive, through which a client takes the next
 * transaction of a channel, reads one by id, lists ids, deletes one or marks it undelivered. Each
 * handler resolves the path segment with RestReceiveChannel.get, checks
 * RestApplication.ensureServerIsNotShuttingDown and hands off to TransactionReceiveService.
 * Attribute maps from the service go into a TransactionReceiveDocument through a builder taken
 * from the container. Exceptions are rethrown, and the handlers near the end map them to HTTP
 * statuses through the injected converter factory. Handlers taking a transaction id put it into
 * the logging context and clear it in finally.
 */
package de.ei.eas2.rest.service.in;

import de.ei.eas2.db.TransactionJDBCRepositoryImpl;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.ResponseMessageBuilder;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.rest.service.ServerShuttingDownException;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Lookup;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.ResourceAccessException;

@Controller
public abstract class TransactionReceiveController {
	private static final Logger logger = LoggerFactory.getLogger(TransactionReceiveController.class);
	public static final String CHANNEL = "channel";
	public static final String TRANSACTION_ID = "transactionId";
	/**
	 * The mappings below write their paths as literals, so editing one of these path constants
	 * does not move an endpoint.
	 */
	public static final String URI_PREFIX = "/transactions/receive";
	public static final String POST_URI = "/transactions/receive/{channel}";
	public static final String DELETE_URI = "/transactions/receive/{channel}/{transactionId}";
	public static final String GET_TRANSACTION_URI = "/transactions/receive/{channel}/{transactionId}";
	public static final String GET_TRANSACTIONS_URI = "/transactions/receive/{channel}";
	public static final String UNDELIVER_URI = "/transactions/receive/{channel}/undeliver/{transactionId}";

	/**
	 * Template returned, through a fresh builder, only by the example endpoint.
	 */
	private final TransactionReceiveDocument transactionReceiveDocument;
	private final TransactionReceiveService transactionReceiveService;
	/**
	 * Selected by the Receive qualifier; turns the error messages built in responseEntity into
	 * HTTP responses.
	 */
	private final ResponseEntityConverterFactory responseEntityConverterFactory;

	@Autowired
	public TransactionReceiveController(final TransactionReceiveService inService,
	                                    final TransactionReceiveDocument receiveDocument,
	                                    @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Receive)
	                                    final ResponseEntityConverterFactory converterFactory) {
		this.transactionReceiveDocument = receiveDocument;
		this.transactionReceiveService = inService;
		this.responseEntityConverterFactory = converterFactory;
	}

	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	@RequestMapping(value = "/transactions/receive/example", method = RequestMethod.GET)
	TransactionReceiveDocument receiveTransactionExample() {
		return transactionReceiveDocumentBuilder()
				.withTransactionReceiveDocument(transactionReceiveDocument)
				.build();
	}

	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	@RequestMapping(value = "/transactions/receive/{channel}", method = RequestMethod.POST)
	TransactionReceiveDocument receiveTransaction(@PathVariable(CHANNEL) final String channel) {
		try {
			final RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			// Checked before deliver(), which marks the transaction delivered, so a shutting-down
			// server hands out nothing and the transaction stays for the next request.
			RestApplication.ensureServerIsNotShuttingDown();
			final Map<TransactionReceiveAttributes, Object> transactionReceiveAttributes = transactionReceiveService.deliver(restReceive);
			return transactionReceiveDocumentBuilder()
					.withTransactionReceiveAttributes(transactionReceiveAttributes)
					.build();
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Receive transaction via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			// Clears any transaction parameter left in the logging context, whether the request
			// succeeded or failed.
			Logging.resetTransactionParameter();
		}
	}

	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	@RequestMapping(value = "/transactions/receive/{channel}/{transactionId}", method = RequestMethod.GET)
	TransactionReceiveDocument receiveTransaction(@PathVariable(CHANNEL) final String channel,
	                                              @PathVariable(TRANSACTION_ID) final Long transactionId) {
		try {
			Logging.setTransactionNum(transactionId);
			final RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			final Map<TransactionReceiveAttributes, Object> transactionReceiveAttributes = transactionReceiveService.get(restReceive, transactionId);
			// The shutdown check follows the read here, so during shutdown the lookup still runs
			// but the client gets 503 instead of the document.
			RestApplication.ensureServerIsNotShuttingDown();
			return transactionReceiveDocumentBuilder()
					.withTransactionReceiveAttributes(transactionReceiveAttributes)
					.build();
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Receive transaction via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	@RequestMapping(value = "/transactions/receive/{channel}", method = RequestMethod.GET)
	Map<String, List<Long>> receiveTransactionIds(@PathVariable(CHANNEL) final String channel,
	                                              @RequestParam(value = "delivered", defaultValue = "true") boolean delivered) {
		// This handler has no separate catch for NoTransactionFoundException and no logging reset,
		// so any exception, that one included, is logged before being mapped.
		try {
			final RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			final List<Long> transactionIds = transactionReceiveService.get(restReceive, delivered);
			RestApplication.ensureServerIsNotShuttingDown();
			// Response body is a single-key object, for example {"ids":[17,23]}.
			return Map.of("ids", transactionIds);
		} catch (Exception e) {
			logger.error("Receive of transaction ids via REST API (channel: {}) failed.", channel, e);
			throw e;
		}
	}

	@ResponseStatus(HttpStatus.NO_CONTENT)
	@RequestMapping(value = "/transactions/receive/{channel}/{transactionId}", method = RequestMethod.DELETE)
	void deleteFiles(@PathVariable(CHANNEL) final String channel,
	                 @PathVariable(TRANSACTION_ID) final Long transactionId) {
		try {
			Logging.setTransactionNum(transactionId);
			final RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			// Checked before clean, so a shutting-down server removes nothing and answers 503.
			RestApplication.ensureServerIsNotShuttingDown();
			transactionReceiveService.clean(transactionId, restReceive);
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Delete transaction via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	@ResponseStatus(HttpStatus.NO_CONTENT)
	@RequestMapping(value = "/transactions/receive/{channel}/undeliver/{transactionId}", method = RequestMethod.POST)
	void undeliverTransaction(@PathVariable(CHANNEL) final String channel,
	                          @PathVariable(TRANSACTION_ID) final Long transactionId) {
		try {
			Logging.setTransactionNum(transactionId);
			final RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			RestApplication.ensureServerIsNotShuttingDown();
			transactionReceiveService.undeliver(transactionId, restReceive);
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Undeliver transaction via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * Exception handlers declared in this controller cover only its own request handlers; this one
	 * answers 503.
	 */
	@ExceptionHandler(ServerShuttingDownException.class)
	ResponseEntity<?> handleServerShuttingDownException(final HttpServletRequest request, final ServerShuttingDownException serverShuttingDownException) {
		return responseEntity(request, serverShuttingDownException, HttpStatus.SERVICE_UNAVAILABLE);
	}

	@ExceptionHandler(TransactionJDBCRepositoryImpl.NoTransactionFoundException.class)
	ResponseEntity<?> noTransaction(final HttpServletRequest request, final TransactionJDBCRepositoryImpl.NoTransactionFoundException noTransactionFoundException) {
		return responseEntity(request, noTransactionFoundException, HttpStatus.NOT_FOUND);
	}

	/**
	 * An IllegalStateException from the service, such as one raised for a transaction in an
	 * unexpected state, becomes 412 Precondition Failed.
	 */
	@ExceptionHandler(IllegalStateException.class)
	ResponseEntity<?> wrongStatus(final HttpServletRequest request, final IllegalStateException illegalStateException) {
		return responseEntity(request, illegalStateException, HttpStatus.PRECONDITION_FAILED);
	}

	/**
	 * UnsupportedOperationException is answered like a missing transaction, with 404.
	 */
	@ExceptionHandler(UnsupportedOperationException.class)
	ResponseEntity<?> invalidInterface(final HttpServletRequest request, final UnsupportedOperationException unsupportedOperationException) {
		return responseEntity(request, unsupportedOperationException, HttpStatus.NOT_FOUND);
	}

	/**
	 * ResourceAccessException becomes 410 Gone.
	 */
	@ExceptionHandler(ResourceAccessException.class)
	ResponseEntity<?> fileIOException(final HttpServletRequest request, final ResourceAccessException resourceAccessException) {
		return responseEntity(request, resourceAccessException, HttpStatus.GONE);
	}

	/**
	 * Every error handler funnels through here so all error bodies carry the controller class,
	 * exception, request and status in the same shape.
	 */
	private ResponseEntity<?> responseEntity(final HttpServletRequest request, final Exception exception, final HttpStatus status) {
		// Taken through the lookup method on each call instead of a shared field.
		final ResponseMessageBuilder responseMessageBuilder = responseMessageBuilder();
		return responseEntityConverterFactory.convert(
				responseMessageBuilder
						.withControllerClass(TransactionReceiveController.class)
						.withException(exception)
						.withRequest(request)
						.withStatus(status)
						.build()
		);
	}

	/**
	 * Spring overrides this to return a TransactionReceiveDocumentBuilder bean each time it is
	 * called.
	 */
	@Lookup
	abstract TransactionReceiveDocumentBuilder transactionReceiveDocumentBuilder();

	/**
	 * Overridden by Spring like the method above, returning a ResponseMessageBuilder bean.
	 */
	@Lookup
	abstract ResponseMessageBuilder responseMessageBuilder();
}
