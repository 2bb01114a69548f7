/*
 * Response body of the delivery report endpoints. Most fields carry a DeliveryReportAttribute
 * naming the attribute map key that fills them. The file list and the MDN text are set separately.
 * Setters for annotated fields are package-private, so outside the package the document is
 * read-only apart from the files and the MDN.
 */
package de.ei.eas2.rest.service.dr;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeliveryReportDocument {

	/**
	 * The annotation type is handed to the builder's superclass, which maps attribute keys onto
	 * fields. Each annotated field is paired with one key of DeliveryReportAttributes.
	 */
	@DeliveryReportAttribute(DeliveryReportAttributes.TRANS_ID)
	private String transactionId;

	@DeliveryReportAttribute(DeliveryReportAttributes.CREATED)
	private Date created;

	@DeliveryReportAttribute(DeliveryReportAttributes.REPORTED)
	private Date reported;

	@DeliveryReportAttribute(DeliveryReportAttributes.P_INT_ID)
	private String partnerId;

	@DeliveryReportAttribute(DeliveryReportAttributes.SUBJECT)
	private String subject;

	@DeliveryReportAttribute(DeliveryReportAttributes.DOC_ID)
	private String documentId;

	@DeliveryReportAttribute(DeliveryReportAttributes.ORG_DOC_ID)
	private String originalDocumentId;

	/**
	 * Status and error code are primitives and stay 0 when no value is set.
	 */
	@DeliveryReportAttribute(DeliveryReportAttributes.STATUS)
	private int status = 0;

	@DeliveryReportAttribute(DeliveryReportAttributes.ERROR)
	private int errorCode = 0;

	@DeliveryReportAttribute(DeliveryReportAttributes.DESCRIPTION)
	private String description;

	/**
	 * Not annotated, so the attribute mapping leaves it alone. It is serialized as "files", and
	 * the final list is refilled in place rather than replaced.
	 */
	@JsonProperty("files")
	private final List<DeliveryReportFileInfo> deliveryReportFileInfo = new ArrayList<>();

	@JsonProperty("mdn")
	private String mdnMessage;

	public String getTransactionId() {

		return transactionId;
	}

	void setTransactionId(String transactionId) {

		this.transactionId = transactionId;
	}

	public Date getCreated() {

		return created;
	}

	void setCreated(Date created) {

		this.created = created;
	}

	public Date getReported() {

		return reported;
	}

	void setReported(Date reported) {

		this.reported = reported;
	}

	public String getPartnerId() {

		return partnerId;
	}

	void setPartnerId(String partnerId) {

		this.partnerId = partnerId;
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

	public String getSubject() {

		return subject;
	}

	void setSubject(String subject) {

		this.subject = subject;
	}

	/**
	 * Clears and refills the document's own list, so later changes to the caller's list do not
	 * reach the document.
	 */
	public void setDeliveryReportFileInfo(final List<DeliveryReportFileInfo> deliveryReportFileInfo) {

		this.deliveryReportFileInfo.clear();
		this.deliveryReportFileInfo.addAll(deliveryReportFileInfo);
	}

	/**
	 * Returns the live list; changes made through it change the document.
	 */
	public List<DeliveryReportFileInfo> getDeliveryReportFileInfo() {

		return deliveryReportFileInfo;
	}

    public String getMdnMessage() {
        return mdnMessage;
    }

    public void setMdnMessage(String mdnMessage) {
        this.mdnMessage = mdnMessage;
    }
}
