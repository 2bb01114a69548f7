/*
 * Spring configuration for the send endpoint. It registers message formatters for three exception
 * types on POST_URI and assembles a sample TransactionSendDocument bean from fixed values plus a
 * FileDocument bean. It also supplies a bean validation Validator. The controller injects the
 * converter factory through its Send qualifier and serves the sample document from its example
 * endpoint.
 */
package de.ei.eas2.rest.service.out;

import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.client.ResourceAccessException;

@Configuration
public class TransactionSendConfiguration {
	
	static final String SAMPLE_DOC_ID = "4711";
	
	static final String SAMPLE_ORG_DOC_ID = "4747";
	
	static final String SAMPLE_SUBJECT = "Bestellung Nr. 827364";
	
	static final String SAMPLE_PARTNER_ID = "mueller_gmbh";
	
	/**
	 * Format templates; each %s receives the message text of the response message built for the
	 * failing request.
	 */
	static final String PARTNER_NOT_EXISTS_MESSAGE = "Partner doesn't exist: %s";
	
	static final String CONSTRAINT_VIOLATIONS_MESSAGE = "Constraint violation(s): %s";

	static final String FILE_HANDLING_ERROR_MESSAGE = "Error during filehandling: %s";

	@Bean
	@ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Send)
	ResponseEntityConverterFactory responseEntityConverterSend() {
		final ResponseEntityConverterFactory responseEntityConverterFactory = new ResponseEntityConverterFactory();
		// Each register call ties an exception class and the POST_URI path to a formatter lambda.
		// The lambda receives the response message and wraps its message text in the matching
		// template.
		responseEntityConverterFactory.register(PartnerJDBCRepositoryImpl.PartnerDoesNotExistException.class, TransactionSendController.POST_URI, responseMessage -> {
			return String.format(PARTNER_NOT_EXISTS_MESSAGE, responseMessage.message());
		});
		responseEntityConverterFactory.register(ConstraintViolationException.class, TransactionSendController.POST_URI, responseMessage -> {
			return String.format(CONSTRAINT_VIOLATIONS_MESSAGE, responseMessage.message());
		});
		responseEntityConverterFactory.register(ResourceAccessException.class, TransactionSendController.POST_URI, responseMessage -> {
			return String.format(FILE_HANDLING_ERROR_MESSAGE, responseMessage.message());
		});
		return responseEntityConverterFactory;
	}
	
	@Bean
	TransactionSendDocument transactionSendDocument(final TransactionSendDocumentBuilder transactionSendDocumentBuilder, final FileDocument fileDocument) {
		final Map<TransactionSendAttribute, Object> attributes = new HashMap<>();
		attributes.put(TransactionSendAttribute.P_INT_ID, SAMPLE_PARTNER_ID);
		attributes.put(TransactionSendAttribute.SUBJECT, SAMPLE_SUBJECT);
		attributes.put(TransactionSendAttribute.DOC_ID, SAMPLE_DOC_ID);
		attributes.put(TransactionSendAttribute.ORG_DOC_ID, SAMPLE_ORG_DOC_ID);
		// Unlike the map builder, which stores only TRUE, this sample map puts explicit Boolean
		// values, false ones included.
		attributes.put(TransactionSendAttribute.REQUEST_DR, true);
		attributes.put(TransactionSendAttribute.DR_ADD_MDN_MESSAGE, false);
		attributes.put(TransactionSendAttribute.DRY_RUN, false);
		attributes.put(TransactionSendAttribute.PAYLOAD_IS_EACK, false);
		return transactionSendDocumentBuilder.withTransactionSendAttributes(attributes).withContent(fileDocument.getData(), fileDocument.getAs2Name(), fileDocument.getContentType()).build();
	}
	
	@Bean
    public Validator validator(){
        return new LocalValidatorFactoryBean();
    }
	
}
