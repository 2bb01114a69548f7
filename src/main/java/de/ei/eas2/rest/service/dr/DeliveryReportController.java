/*
 * Serves delivery reports of a REST receive channel over HTTP. Each endpoint resolves the channel
 * name with RestReceiveChannel.get, calls DeliveryReportService, and, for reads, turns the
 * returned attribute map into a DeliveryReportDocument through a fresh builder. Every endpoint
 * checks whether the server is shutting down. Some check before the service call and some after
 * it. Exceptions from these endpoints go to the handlers at the end of the class. Each handler
 * picks an HTTP status and lets the delivery-report converter factory render the response body.
 */
package de.ei.eas2.rest.service.dr;

import de.ei.eas2.db.TransactionJDBCRepositoryImpl;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.ResponseMessageBuilder;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.rest.service.ServerShuttingDownException;
import de.ei.eas2.rest.service.in.RestReceiveChannel;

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
abstract class DeliveryReportController {

	private static final Logger logger = LoggerFactory.getLogger(DeliveryReportController.class);

	/**
	 * Some paths are shared and only the HTTP method tells the endpoints apart. POST_URI and
	 * GET_DRS_URI are both /transactions/dr/{channel}. DELETE_URI and GET_DR_URI are both
	 * /transactions/dr/{channel}/{transactionId}. For channel x and transaction 42, undeliver is
	 * /transactions/dr/x/undeliver/42.
	 */
	public static final String CHANNEL = "channel";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String URI_PREFIX = "/transactions/dr";
	public static final String POST_URI = URI_PREFIX + "/{" + CHANNEL + "}";
	public static final String DELETE_URI = URI_PREFIX + "/{" + CHANNEL + "}/{" + TRANSACTION_ID + "}";
	public static final String GET_DR_URI = URI_PREFIX + "/{" + CHANNEL + "}/{" + TRANSACTION_ID + "}";
	public static final String GET_DRS_URI = URI_PREFIX + "/{" + CHANNEL + "}";
	public static final String UNDELIVER_URI = URI_PREFIX + "/{" + CHANNEL + "}/undeliver/{" + TRANSACTION_ID + "}";

	private final DeliveryReportService deliveryReportService;
	private final DeliveryReportDocument deliveryReportDocument;
	private final ResponseEntityConverterFactory responseEntityConverterFactory;

	/**
	 * The qualifier selects the converter factory registered for delivery reports, which renders
	 * every error response of this controller.
	 */
	@Autowired
	DeliveryReportController(DeliveryReportService deliveryReportService, final DeliveryReportDocument deliveryReportDocument,
			@ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.DeliveryReport) final ResponseEntityConverterFactory responseEntityConverterFactory) {

		this.deliveryReportDocument = deliveryReportDocument;
		this.deliveryReportService = deliveryReportService;
		this.responseEntityConverterFactory = responseEntityConverterFactory;
	}

	/**
	 * Copies the injected DeliveryReportDocument bean through a new builder, so each call returns
	 * a fresh document built from that bean's values.
	 */
	@RequestMapping(value = URI_PREFIX + "/example", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	DeliveryReportDocument deliveryReportExample() {

		return deliveryReportDocumentBuilder().withDeliveryReportDocument(deliveryReportDocument).build();
	}

	/**
	 * Answers with the document built from whatever attributes deliver returns for the channel.
	 * Error responses come from the handlers below.
	 */
	@RequestMapping(value = POST_URI, method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	DeliveryReportDocument deliveryReport(@PathVariable(CHANNEL) final String channel) {

		try {
			RestReceiveChannel restReceiveChannel = RestReceiveChannel.get(channel);
			// Checked before the service call, which marks the report delivered, so a
			// shutting-down server hands out nothing and the report stays for the next request.
			RestApplication.ensureServerIsNotShuttingDown();
			Map<DeliveryReportAttributes, Object> deliveryReportAttributes = deliveryReportService.deliver(restReceiveChannel);
			return deliveryReportDocumentBuilder().withTransactionReceiveAttributes(deliveryReportAttributes).build();
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Receive delivery report via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * Reads the report of one transaction. The id is set for logging first, so log lines written
	 * during the lookup carry it.
	 */
	@RequestMapping(value = GET_DR_URI, method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	DeliveryReportDocument deliveryReport(@PathVariable(CHANNEL) final String channel, @PathVariable(TRANSACTION_ID) final Long transactionId) {

		try {
			Logging.setTransactionNum(transactionId);
			RestReceiveChannel restReceiveChannel = RestReceiveChannel.get(channel);
			Map<DeliveryReportAttributes, Object> deliveryReportAttributes = deliveryReportService.get(restReceiveChannel, transactionId);
			// Here the check follows the lookup, so the service is queried even while shutting
			// down. The response is still turned into 503 if ServerShuttingDownException is
			// thrown.
			RestApplication.ensureServerIsNotShuttingDown();
			return deliveryReportDocumentBuilder().withTransactionReceiveAttributes(deliveryReportAttributes).build();
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Receive delivery report via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * Returns the transaction ids as {"ids": [...]}. Without the delivered parameter it lists
	 * delivered reports. This endpoint has no 404 branch and sets or resets no logging parameters,
	 * so every failure is logged before the handlers see it.
	 */
	@RequestMapping(value = GET_DRS_URI, method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	Map<String, List<Long>> deliveryReportIds(@PathVariable(CHANNEL) final String channel, @RequestParam(value = "delivered", defaultValue = "true") boolean delivered) {

		try {
			RestReceiveChannel restReceive = RestReceiveChannel.get(channel);
			List<Long> transactionIds = deliveryReportService.get(restReceive, delivered);
			RestApplication.ensureServerIsNotShuttingDown();
			return Map.of("ids", transactionIds);
		} catch (Exception e) {
			logger.error("Receive of delivery report ids via REST API (channel: {}) failed.", channel, e);
			throw e;
		}
	}

	/**
	 * Answers 204 with no body. The shutting-down check comes before clean, so nothing is removed
	 * once shutdown has begun.
	 */
	@RequestMapping(value = DELETE_URI, method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	void deleteFiles(@PathVariable(CHANNEL) final String channel, @PathVariable(TRANSACTION_ID) final Long transactionId) {

		try {
			Logging.setTransactionNum(transactionId);
			RestReceiveChannel restReceiveChannel = RestReceiveChannel.get(channel);
			RestApplication.ensureServerIsNotShuttingDown();
			deliveryReportService.clean(transactionId, restReceiveChannel);
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Delete delivery report via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * Also answers 204. As with delete, the shutdown check precedes the service call that changes
	 * the report.
	 */
	@RequestMapping(value = UNDELIVER_URI, method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	void undeliverDeliveryReport(@PathVariable(CHANNEL) final String channel, @PathVariable(TRANSACTION_ID) final Long transactionId) {

		try {
			Logging.setTransactionNum(transactionId);
			RestReceiveChannel restReceiveChannel = RestReceiveChannel.get(channel);
			RestApplication.ensureServerIsNotShuttingDown();
			deliveryReportService.undeliver(transactionId, restReceiveChannel);
		} catch (TransactionJDBCRepositoryImpl.NoTransactionFoundException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Undeliver delivery report  via REST API (channel: {}) failed.", channel, e);
			throw e;
		} finally {
			Logging.resetTransactionParameter();
		}
	}

	/**
	 * These handlers cover only this controller's endpoints. ServerShuttingDownException maps to
	 * 503, a missing transaction and UnsupportedOperationException to 404, ResourceAccessException
	 * to 410 and IllegalStateException to 412.
	 */
	@ExceptionHandler(ServerShuttingDownException.class)
	ResponseEntity<?> handleServerShuttingDownException(final HttpServletRequest request, final ServerShuttingDownException serverShuttingDownException) {

		return responseEntity(request, serverShuttingDownException, HttpStatus.SERVICE_UNAVAILABLE);
	}

	@ExceptionHandler(TransactionJDBCRepositoryImpl.NoTransactionFoundException.class)
	ResponseEntity<?> noTransaction(final HttpServletRequest request, final TransactionJDBCRepositoryImpl.NoTransactionFoundException noTransactionFoundException) {

		return responseEntity(request, noTransactionFoundException, HttpStatus.NOT_FOUND);
	}

	@ExceptionHandler(UnsupportedOperationException.class)
	ResponseEntity<?> invalidInterface(final HttpServletRequest request, final UnsupportedOperationException unsupportedOperationException) {

		return responseEntity(request, unsupportedOperationException, HttpStatus.NOT_FOUND);
	}

	@ExceptionHandler(ResourceAccessException.class)
	ResponseEntity<?> fileIOException(final HttpServletRequest request, final ResourceAccessException resourceAccessException) {

		return responseEntity(request, resourceAccessException, HttpStatus.GONE);
	}

	@ExceptionHandler(IllegalStateException.class)
	ResponseEntity<?> wrongstate(final HttpServletRequest request, final IllegalStateException illegalStateException) {

		return responseEntity(request, illegalStateException, HttpStatus.PRECONDITION_FAILED);
	}

	/**
	 * Builds the error message from the controller class, exception, request and status, then lets
	 * the delivery-report factory turn it into the response entity.
	 */
	private ResponseEntity<?> responseEntity(final HttpServletRequest request, final Exception exception, final HttpStatus status) {

		ResponseMessageBuilder responseMessageBuilder = responseMessageBuilder();
		return responseEntityConverterFactory.convert(responseMessageBuilder.withControllerClass(DeliveryReportController.class).withException(exception).withRequest(request).withStatus(status).build());
	}

	@Lookup
	abstract DeliveryReportDocumentBuilder deliveryReportDocumentBuilder();

	@Lookup
	abstract ResponseMessageBuilder responseMessageBuilder();
}
