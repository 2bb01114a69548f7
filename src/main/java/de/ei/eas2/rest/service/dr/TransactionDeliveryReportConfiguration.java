/*
 * Spring configuration with two beans for the delivery-report REST API. The first is a
 * ResponseEntityConverterFactory that maps each exception type, per endpoint path pattern, to a
 * formatted message built from path variables or the exception message. The second is a sample
 * DeliveryReportDocument built from fixed attribute values through DeliveryReportDocumentBuilder.
 */
package de.ei.eas2.rest.service.dr;

import de.ei.eas2.db.TransactionJDBCRepositoryImpl.NoTransactionFoundException;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.ResourceAccessException;

/**
 * Contains documentation for REST API.
 */
@Configuration
class TransactionDeliveryReportConfiguration {

	static final String PARTNER_ID = "mueller_gmbh";
	static final String DELIVERY_REPORT_FILE_NAME = "DATEN.496";
	static final String AS2NAME = "order4242.txt";

	/**
	 * Format templates filled by the lambdas below, from either a path variable or the exception's
	 * message.
	 */
	static final String NOTHING_TO_DO_MESSAGE = "No new delivery report(s) for %s interface.";
	static final String INVALID_INTERFACE_MESSAGE = "Invalid interface: %s is undefined, permitted values: primary, secondary.";
	static final String ERROR_ACCESSING_FILE_MESSAGE_PREFIX = "Error accessing cached file: %s";
	static final String TRANSACTION_NOT_FOUND_MESSAGE = "Transaction %s doesn't exist.";
	static final String INVALID_STATE_MESSAGE = "Wrong state for Interface %s  transaction %s, reason: %s";

	@Bean
	@ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.DeliveryReport)
	ResponseEntityConverterFactory responseEntityConverterDeliveryReport() {

		final ResponseEntityConverterFactory responseEntityConverterFactory = new ResponseEntityConverterFactory();
		// On the channel-only endpoint, a missing transaction means there are no pending reports,
		// so it reports nothing to do instead of "not found".
		responseEntityConverterFactory.register(NoTransactionFoundException.class,
				"/transactions/dr/{channel}",
				responseMessage -> String.format(
						NOTHING_TO_DO_MESSAGE,
						responseMessage.pathVariable("channel")));

		// UnsupportedOperationException on either endpoint becomes an invalid-interface message
		// naming the channel path variable.
		responseEntityConverterFactory.register(UnsupportedOperationException.class,
				new String[] { "/transactions/dr/{channel}",
						"/transactions/dr/{channel}/{transactionId}" },
				responseMessage -> String.format(
						INVALID_INTERFACE_MESSAGE,
						responseMessage.pathVariable("channel")));

		// File access failures arrive as ResourceAccessException, and their message is placed into
		// the text.
		responseEntityConverterFactory.register(ResourceAccessException.class,
				new String[] { "/transactions/dr/{channel}",
						"/transactions/dr/{channel}/{transactionId}" },
				responseMessage -> String.format(
						ERROR_ACCESSING_FILE_MESSAGE_PREFIX,
						responseMessage.message()));

		// The same exception type is registered again for other paths, each with a message naming
		// the transactionId path variable.
		responseEntityConverterFactory.register(NoTransactionFoundException.class,
				"/transactions/dr/{channel}/undeliver/{transactionId}",
				responseMessage -> String.format(
						TRANSACTION_NOT_FOUND_MESSAGE,
						responseMessage.pathVariable("transactionId")));

		responseEntityConverterFactory.register(NoTransactionFoundException.class,
				"/transactions/dr/{channel}/{transactionId}",
				responseMessage -> String.format(
						TRANSACTION_NOT_FOUND_MESSAGE,
						responseMessage.pathVariable("transactionId")));

		// Combines channel, transactionId and the exception text, e.g. reason "already cleaned -
		// cannot be undelivered" from the service's state checks.
		responseEntityConverterFactory.register(IllegalStateException.class,
				new String[] { "/transactions/dr/{channel}",
						"/transactions/dr/{channel}/{transactionId}" },
				responseMessage -> String.format(INVALID_STATE_MESSAGE,
				responseMessage.pathVariable("channel"),
				responseMessage.pathVariable("transactionId"),
				responseMessage.message()));

		return responseEntityConverterFactory;
	}

	@Bean
	DeliveryReportDocument deliveryReportDocument(final DeliveryReportDocumentBuilder deliveryReportBuilder) {

		// The sample has the shape the service produces: global values as strings, plus FILES as a
		// list of per-file maps.
		final Map<DeliveryReportAttributes, Object> deliveryReportAttributes = new HashMap<>();
		deliveryReportAttributes.put(DeliveryReportAttributes.TRANS_ID, "90");
		deliveryReportAttributes.put(DeliveryReportAttributes.CREATED, "2011-08-04 10:15:45.703");
		deliveryReportAttributes.put(DeliveryReportAttributes.REPORTED, "2011-08-04 10:15:50.866");
		deliveryReportAttributes.put(DeliveryReportAttributes.P_INT_ID, TransactionDeliveryReportConfiguration.PARTNER_ID);
		deliveryReportAttributes.put(DeliveryReportAttributes.SUBJECT, "BESTELLUNG");
		deliveryReportAttributes.put(DeliveryReportAttributes.DOC_ID, "496");
		deliveryReportAttributes.put(DeliveryReportAttributes.ORG_DOC_ID, "4747");
		deliveryReportAttributes.put(DeliveryReportAttributes.STATUS, "3");
		deliveryReportAttributes.put(DeliveryReportAttributes.ERROR, "0");

		final Map<DeliveryReportAttributes.FileAttributes, Object> fileattributes = new HashMap<>();
		fileattributes.put(DeliveryReportAttributes.FileAttributes.FILENAME, TransactionDeliveryReportConfiguration.DELIVERY_REPORT_FILE_NAME);
		fileattributes.put(DeliveryReportAttributes.FileAttributes.AS2NAME, TransactionDeliveryReportConfiguration.AS2NAME);
		// A single-element list holding one file map, the same structure addFileAttributes builds
		// for a report with one file.
		deliveryReportAttributes.put(DeliveryReportAttributes.FILES, Arrays.asList(fileattributes));

		return deliveryReportBuilder.withTransactionReceiveAttributes(deliveryReportAttributes).build();
	}
}
