/*
 * Turns a TransactionSendDocument into a map keyed by TransactionSendAttribute, leaving out blank
 * strings, false flags and null file data. Inherited fields hold the loaded state, so the
 * prototype scope gives each lookup its own instance. The controller calls
 * withTransactionSendDocument and then build. Each file becomes a nested map, and these maps are
 * collected in a list under FILES.
 */
package de.ei.eas2.rest.service.out;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Scope(scopeName = SCOPE_PROTOTYPE)
public class TransactionSendAttributeMapBuilder extends AbstractTransactionSendDocumentBuilder<Map<TransactionSendAttribute, Object>> {

	/**
	 * Overrides only to narrow the return type; the cast holds because the super method returns
	 * this.
	 */
	@Override
	public TransactionSendAttributeMapBuilder withTransactionSendDocument(final TransactionSendDocument transactionSendDocument) {
		return (TransactionSendAttributeMapBuilder) super.withTransactionSendDocument(transactionSendDocument);
	}

	@Override
	public Map<TransactionSendAttribute, Object> build() {
		// Example: a document with subject "Order 1", an empty docId, requestDeliveryReport true
		// and dryRun false yields SUBJECT="Order 1" and REQUEST_DR=TRUE, with no DOC_ID or DRY_RUN
		// key.
		final Map<TransactionSendAttribute, Object> transactionSendAttributes = new HashMap<>();
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.P_INT_ID, intId);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.AS2FROM, as2From);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.AS2TO, as2To);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.SUBJECT, subject);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.DOC_ID, docId);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.ORG_DOC_ID, orgDocId);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.REQUEST_DR, requestDeliveryReport);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.DR_ADD_MDN_MESSAGE, deliveryReportAddMdnMessage);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.PERFORM_ERROR_HANDLING, performErrorHandling);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.DRY_RUN, dryRun);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.PAYLOAD_IS_EACK, payloadIsEack);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.M_CCADR, carbonCopy);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.M_BCCADR, blindCarbonCopy);
		addAttributeToResults(transactionSendAttributes, TransactionSendAttribute.M_REPLY, replyAddress);
		// FILES is always put, so with no files it maps to an empty list; list order follows the
		// fileDocuments collection.
		final Collection<Map<TransactionSendAttribute, Object>> filesMap = fileDocuments.stream().map(fileDocument -> fileDocumentToMap(fileDocument)).collect(Collectors.toList());
		transactionSendAttributes.put(TransactionSendAttribute.FILES, filesMap);
		return transactionSendAttributes;
	}

	private Map<TransactionSendAttribute, Object> fileDocumentToMap(final FileDocument fileDocument) {
		final Map<TransactionSendAttribute, Object> fileAttributeMap = new HashMap<>();
		// Per-file keys follow the same omission rules as global keys, so a file with no name or
		// content type yields a map holding only CONTENT, or an empty map.
		addAttributeToResults(fileAttributeMap, TransactionSendAttribute.AS2NAME, fileDocument.getAs2Name());
		addAttributeToResults(fileAttributeMap, TransactionSendAttribute.CONTENT_TYPE, fileDocument.getContentType());
		addContentToResults(fileAttributeMap, fileDocument.getData());
		return fileAttributeMap;
	}

	/**
	 * StringUtils.hasText is false for null, empty and whitespace-only strings, so a value like "
	 * " is dropped just as null is.
	 */
	private void addAttributeToResults(final Map<TransactionSendAttribute, Object> transactionSendAttributes, final TransactionSendAttribute key, final String value) {
		if (!StringUtils.hasText(value)) {
			return;
		}
		transactionSendAttributes.put(key, value);
	}

	/**
	 * A false flag is left out rather than stored as FALSE, so readers must treat a missing key as
	 * false.
	 */
	private void addAttributeToResults(final Map<TransactionSendAttribute, Object> transactionSendAttributes, final TransactionSendAttribute key, final boolean value) {
		if (!value) {
			return;
		}
		transactionSendAttributes.put(key, Boolean.TRUE);
	}

	/**
	 * Only null is skipped; an empty array would still be stored under CONTENT.
	 */
	private void addContentToResults(final Map<TransactionSendAttribute, Object> transactionSendAttributes, final byte[] data) {
		if (data == null) {
			return;
		}
		transactionSendAttributes.put(TransactionSendAttribute.CONTENT, data);
	}

}
