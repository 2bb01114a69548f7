/*
 * Base for builders that copy the fields of a TransactionSendDocument into package-visible fields
 * and turn them into a result of type T. A subclass first calls withTransactionSendDocument to
 * load the state, and then build reads those fields. Nothing ever clears the file list, so one
 * instance should serve one document.
 */
package de.ei.eas2.rest.service.out;

import java.util.ArrayList;
import java.util.Collection;

abstract class AbstractTransactionSendDocumentBuilder<T> {

	String intId;
	
	String as2From;

	String as2To;

	/**
	 * Only ever added to, so loading a second document appends its files to the first one's files.
	 */
	final Collection<FileDocument> fileDocuments = new ArrayList<>();

	String subject;
	
	String docId;

	String orgDocId;

	boolean requestDeliveryReport = false;

	boolean deliveryReportAddMdnMessage = false;

	String performErrorHandling;

	boolean dryRun = false;

	boolean payloadIsEack = false;

	String carbonCopy;

	String blindCarbonCopy;

	String replyAddress;

	/**
	 * Copies each value as returned, nulls included, with the partner id stored as intId. It
	 * returns this so that subclasses can narrow the type and chain build.
	 */
	AbstractTransactionSendDocumentBuilder<T> withTransactionSendDocument(final TransactionSendDocument transactionSendDocument) {
		this.intId = transactionSendDocument.getPartnerId();
		this.as2From = transactionSendDocument.getAs2From();
		this.as2To = transactionSendDocument.getAs2To();
		this.subject = transactionSendDocument.getSubject();
		this.docId = transactionSendDocument.getDocId();
		this.orgDocId = transactionSendDocument.getOrgDocId();
		this.requestDeliveryReport = transactionSendDocument.isRequestDeliveryReport();
		this.deliveryReportAddMdnMessage = transactionSendDocument.isDeliveryReportAddMdnMessage();
		this.performErrorHandling = transactionSendDocument.getPerformErrorHandling();
		this.dryRun = transactionSendDocument.isDryRun();
		this.payloadIsEack = transactionSendDocument.isPayloadIsEack();
		this.carbonCopy = transactionSendDocument.getCarbonCopy();
		this.blindCarbonCopy = transactionSendDocument.getBlindCarbonCopy();
		this.replyAddress = transactionSendDocument.getReplyAddress();
		this.fileDocuments.addAll(transactionSendDocument.getFileDocuments());
		return this;
	}

	abstract T build();

}
