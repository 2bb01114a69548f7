/*
 * Holds the JSON body of the receive endpoints: the metadata of one received transaction plus the
 * files that belong to it. Each field carries @ReceiveAttribute naming the
 * TransactionReceiveAttributes key it pairs with, so a field lines up with an entry of the
 * attribute map the service returns. Getters are public and are what Jackson reads when writing
 * the response, while setters are package-private, so only code in this package can fill an
 * instance.
 */
package de.ei.eas2.rest.service.in;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.ei.eas2.rest.service.out.FileDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Has no constructor of its own; a new instance starts with null objects, zero numbers, false
 * flags and an empty file collection.
 */
public class TransactionReceiveDocument {

	@ReceiveAttribute(TransactionReceiveAttributes.INST_NAME)
	private String instanceName;
	@ReceiveAttribute(TransactionReceiveAttributes.RECEIVED)
	private Date received;
	@ReceiveAttribute(TransactionReceiveAttributes.ACKNOWLEDGED)
	private Date acknowledged;
	@ReceiveAttribute(TransactionReceiveAttributes.AS2FROM)
	private String as2From;
	@ReceiveAttribute(TransactionReceiveAttributes.AS2TO)
	private String as2To;
	@ReceiveAttribute(TransactionReceiveAttributes.MAIL_TO)
	private String mailTo;
	@ReceiveAttribute(TransactionReceiveAttributes.MAIL_CC)
	private String mailCc;
	@ReceiveAttribute(TransactionReceiveAttributes.MAIL_REPLY_TO)
	private String mailReplyTo;
	@ReceiveAttribute(TransactionReceiveAttributes.MESSAGE_ID)
	private String messageId;
	@ReceiveAttribute(TransactionReceiveAttributes.SUBJECT)
	private String subject;
	@ReceiveAttribute(TransactionReceiveAttributes.CERT_SERIAL)
	private String certificateSerial;
	@ReceiveAttribute(TransactionReceiveAttributes.CERT_ALIAS)
	private String certificateAlias;
	@ReceiveAttribute(TransactionReceiveAttributes.P_INT_ID)
	private String partnerId;
	@ReceiveAttribute(TransactionReceiveAttributes.CUST_NO)
	private String companyId;
	/**
	 * Kept as a String here even though the controller takes transaction ids in the path as Long.
	 */
	@ReceiveAttribute(TransactionReceiveAttributes.TRANS_ID)
	private String transactionId;
	@ReceiveAttribute(TransactionReceiveAttributes.DOC_ID)
	private String documentId;
	@ReceiveAttribute(TransactionReceiveAttributes.ORG_DOC_ID)
	private String originalDocumentId;
	/**
	 * Primitive fields cannot be null, so when the map has no entry for them the JSON still shows
	 * their defaults, 0 and false.
	 */
	@ReceiveAttribute(TransactionReceiveAttributes.STATUS)
	private int status = 0;
	@ReceiveAttribute(TransactionReceiveAttributes.ERRORCODE)
	private int errorCode = 0;
	@ReceiveAttribute(TransactionReceiveAttributes.DESCRIPTION)
	private String description;
	@ReceiveAttribute(TransactionReceiveAttributes.MDN_REQUEST)
	private boolean mdnRequest = false;
	@ReceiveAttribute(TransactionReceiveAttributes.CMD_ON_REC)
	private boolean commandOnReceive = false;
	@ReceiveAttribute(TransactionReceiveAttributes.DRY_RUN)
	private boolean dryRun = false;
	/**
	 * Jackson treats this field and getFileDocuments as one property, so the renaming applies and
	 * the list is written under "files". The field is final, so its contents can change but the
	 * collection object is never replaced.
	 */
	@JsonProperty("files")
	private final Collection<FileDocument> fileDocuments = new ArrayList<>();

	/**
	 * Each public getter and package-private setter pair below reads and writes its field directly
	 * with no checks, so null is accepted for every object field.
	 */
	public String getInstanceName() {
		return instanceName;
	}

	void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public Date getReceived() {
		return received;
	}

	void setReceived(Date received) {
		this.received = received;
	}

	public Date getAcknowledged() {
		return acknowledged;
	}

	void setAcknowledged(Date acknowledged) {
		this.acknowledged = acknowledged;
	}

	public String getAs2From() {
		return as2From;
	}

	void setAs2From(String as2From) {
		this.as2From = as2From;
	}

	public String getAs2To() {
		return as2To;
	}

	void setAs2To(String as2To) {
		this.as2To = as2To;
	}

	public String getMailTo() {
		return mailTo;
	}

	void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCc() {
		return mailCc;
	}

	void setMailCc(String mailCc) {
		this.mailCc = mailCc;
	}

	public String getMailReplyTo() {
		return mailReplyTo;
	}

	void setMailReplyTo(String mailReplyTo) {
		this.mailReplyTo = mailReplyTo;
	}

	public String getMessageId() {
		return messageId;
	}

	void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSubject() {
		return subject;
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCertificateSerial() {
		return certificateSerial;
	}

	void setCertificateSerial(String certificateSerial) {
		this.certificateSerial = certificateSerial;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

	public String getPartnerId() {
		return partnerId;
	}

	void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getCompanyId() {
		return companyId;
	}

	void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getDocumentId() {
		return documentId;
	}

	void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getOriginalDocumentId() {
		return originalDocumentId;
	}

	void setOriginalDocumentId(String originalDocumentId) {
		this.originalDocumentId = originalDocumentId;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}

	public int getErrorCode() {
		return errorCode;
	}

	void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public boolean isMdnRequest() {
		return mdnRequest;
	}

	void setMdnRequest(boolean mdnRequest) {
		this.mdnRequest = mdnRequest;
	}

	public boolean isCommandOnReceive() {
		return commandOnReceive;
	}

	void setCommandOnReceive(boolean commandOnReceive) {
		this.commandOnReceive = commandOnReceive;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}

	/**
	 * Returns the internal collection itself, not a copy, so a caller that adds or removes entries
	 * changes this document.
	 */
	public Collection<FileDocument> getFileDocuments() {
		return fileDocuments;
	}

	/**
	 * Replaces the contents while keeping the same collection object: clear, then copy. Passing
	 * null makes addAll throw NullPointerException after the clear has already run. Passing this
	 * document's own collection empties it, because by the time addAll runs, the source has been
	 * cleared too.
	 */
	void setFileDocuments(final Collection<FileDocument> documents) {
		fileDocuments.clear();
		fileDocuments.addAll(documents);
	}
}
