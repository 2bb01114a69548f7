/*
 * Holds the body of a send request: the receiver is addressed either by partnerId or by the
 * as2From/as2To pair, plus at least one file and optional mail and flag fields. The Bean
 * Validation group passed by the caller selects the addressing mode: each addressing field must be
 * non-blank in its own group and null in the other. Each field carries a SendAttribute tag so that
 * same-package code can fill it by reflection from an attribute map. Setters are package-private,
 * so only code in this package can populate a document, while getters are public.
 */
package de.ei.eas2.rest.service.out;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Null;
import javax.validation.constraints.Size;

/**
 * TransactionSendDocument represents the message body of a send request.
 */
public class TransactionSendDocument {

    static final String TO_NOT_ALLOWED_MESSAGE = "As2To must be empty, when partnerId is given";
    static final String FROM_NOT_ALLOWED_MESSAGE = "As2From must be empty, when partnerId is given";
    static final String PARTNER_ID_NOT_ALLOWED_MESSAGE = "PartnerId must be empty, when as2From/as2To is given";
    static final String NOT_EMPTY_TO_MESSAGE = "The TransactionSendDocument as2To is mandatory";
    static final String NOT_EMPTY_FROM_MESSAGE = "The TransactionSendDocument as2From is mandatory";
    static final String NOT_EMPTY_FILE_COLLECTION_MESSAGE = "At least one file must be given";
    static final String NOT_EMPTY_PARTNER_ID_MESSAGE = "The TransactionSendDocument partnerId is mandatory";

    /**
     * Required in PartnerIdValidationGroup and required to be null in FromToValidationGroup; no
     * constraint here names PayloadIsEackValidationGroup.
     */
    @Null(message = PARTNER_ID_NOT_ALLOWED_MESSAGE, groups = FromToValidationGroup.class)
    @SendAttribute(TransactionSendAttribute.P_INT_ID)
    @NotBlank(message = NOT_EMPTY_PARTNER_ID_MESSAGE, groups = PartnerIdValidationGroup.class)
    private String partnerId;

    /**
     * Mirror of partnerId: required under FromToValidationGroup, and must be null under
     * PartnerIdValidationGroup, so a request with both partnerId and as2From fails in either
     * group.
     */
    @Null(message = FROM_NOT_ALLOWED_MESSAGE, groups = PartnerIdValidationGroup.class)
    @NotBlank(message = NOT_EMPTY_FROM_MESSAGE, groups = FromToValidationGroup.class)
    @SendAttribute(TransactionSendAttribute.AS2FROM)
    private String as2From;

    @Null(message = TO_NOT_ALLOWED_MESSAGE, groups = PartnerIdValidationGroup.class)
    @NotBlank(message = NOT_EMPTY_TO_MESSAGE, groups = FromToValidationGroup.class)
    @SendAttribute(TransactionSendAttribute.AS2TO)
    private String as2To;

    @Valid
    @JsonProperty("files")
    @Size(min = 1, message = NOT_EMPTY_FILE_COLLECTION_MESSAGE)
    private final Collection<FileDocument> fileDocuments = new ArrayList<>();

    @SendAttribute(TransactionSendAttribute.SUBJECT)
    private String subject;
    @SendAttribute(TransactionSendAttribute.DOC_ID)
    private String docId;
    @SendAttribute(TransactionSendAttribute.ORG_DOC_ID)
    private String orgDocId;
    /**
     * The boolean flags default to false when the request does not set them.
     */
    @SendAttribute(TransactionSendAttribute.REQUEST_DR)
    private boolean requestDeliveryReport;
    @SendAttribute(TransactionSendAttribute.DR_ADD_MDN_MESSAGE)
    private boolean deliveryReportAddMdnMessage;
    @SendAttribute(TransactionSendAttribute.PERFORM_ERROR_HANDLING)
    private String performErrorHandling;
    @SendAttribute(TransactionSendAttribute.DRY_RUN)
    private boolean dryRun;
    @SendAttribute(TransactionSendAttribute.PAYLOAD_IS_EACK)
    private boolean payloadIsEack;
    @SendAttribute(TransactionSendAttribute.M_CCADR)
    private String carbonCopy;
    @SendAttribute(TransactionSendAttribute.M_BCCADR)
    private String blindCarbonCopy;
    @SendAttribute(TransactionSendAttribute.M_REPLY)
    private String replyAddress;

    public String getPartnerId() {
        return partnerId;
    }

    /**
     * The parameter name intId reflects that the builder's intId value ends up in partnerId.
     */
    void setPartnerId(String intId) {
        this.partnerId = intId;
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

    public String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDocId() {
        return docId;
    }

    void setDocId(String docId) {
        this.docId = docId;
    }

    public String getOrgDocId() {
        return orgDocId;
    }

    void setOrgDocId(String orgDocId) {
        this.orgDocId = orgDocId;
    }

    public boolean isRequestDeliveryReport() {
        return requestDeliveryReport;
    }

    public boolean isDeliveryReportAddMdnMessage() {
        return deliveryReportAddMdnMessage;
    }

    void setRequestDeliveryReport(boolean requestDeliveryReport) {
        this.requestDeliveryReport = requestDeliveryReport;
    }

    void setDeliveryReportAddMdnMessage(boolean deliveryReportAddMdnMessage) {
        this.deliveryReportAddMdnMessage = deliveryReportAddMdnMessage;
    }

    void setPerformErrorHandling(String performErrorHandling) {
        this.performErrorHandling = performErrorHandling;
    }

    public String getPerformErrorHandling() {
        return performErrorHandling;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isPayloadIsEack() {
        return payloadIsEack;
    }

    void setPayloadIsEack(boolean payloadIsEack) {
        this.payloadIsEack = payloadIsEack;
    }

    public String getCarbonCopy() {
        return carbonCopy;
    }

    public void setCarbonCopy(String carbonCopy) {
        this.carbonCopy = carbonCopy;
    }

    public String getBlindCarbonCopy() {
        return blindCarbonCopy;
    }

    void setBlindCarbonCopy(String blindCarbonCopy) {
        this.blindCarbonCopy = blindCarbonCopy;
    }

    public String getReplyAddress() {
        return replyAddress;
    }

    void setReplyAddress(String replyAddress) {
        this.replyAddress = replyAddress;
    }

    public Collection<FileDocument> getFileDocuments() {
        return fileDocuments;
    }

    /**
     * Empties this document's own collection and then copies the given elements into it, so the
     * caller keeps no link to the stored list; a null argument fails in addAll after the clear.
     */
    void setFileDocuments(final Collection<FileDocument> documents) {
        this.fileDocuments.clear();
        this.fileDocuments.addAll(documents);
    }
}
