/*
 * Collects the fields of a received transaction document and rebuilds a fresh
 * TransactionReceiveDocument from them. Input comes either from an existing document, whose file
 * documents are turned into attribute maps, or from an attribute map. An attribute map is first
 * turned into a document by the inherited mapToDocument and copied, and then its FILES collection
 * is appended unconverted. Both paths fill the same fields and the shared fileAttributes
 * collection, which build turns into one FileDocument per map, using the inherited
 * conversionService. That collection only grows, so a second with-call appends the files again,
 * and the prototype scope gives each Spring lookup its own instance.
 */
package de.ei.eas2.rest.service.in;

import de.ei.eas2.rest.service.in.TransactionReceiveAttributes.FileAttributes;
import de.ei.eas2.rest.service.out.FileDocument;
import de.ei.eas2.rest.service.out.FileDocumentChecksum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TransactionReceiveDocumentBuilder
        extends AbstractTransactionConversionServiceDocumentBuilder<TransactionReceiveDocument> {

    private String instanceName;

    private Date received;

    private Date acknowledged;

    private String as2From;

    private String as2To;

    private String mailTo;

    private String mailCc;

    private String mailReplyTo;

    private String messageId;

    private String subject;

    private String certificateSerial;

    private String certificateAlias;

    private String partnerId;

    private String companyId;

    private String transactionId;

    private String documentId;

    private String originalDocumentId;

    /**
     * The defaults of 0 and false only reach build if no with-method ran, because both
     * with-methods overwrite every scalar field from the source document.
     */
    private int status = 0;

    private int errorCode = 0;

    private String description;

    private boolean mdnRequest = false;

    private boolean commandOnReceive = false;

    private boolean dryRun = false;

    /**
     * Holds one map per file, keyed by FileAttributes; values stay as given (for example Strings
     * or byte[]) and are converted to their target types only in build.
     */
    private final Collection<Map<FileAttributes, Object>> fileAttributes = new ArrayList<>();


    /**
     * The superclass receives the target document type and the ReceiveAttribute type.
     */
    TransactionReceiveDocumentBuilder() {
        super(TransactionReceiveDocument.class, ReceiveAttribute.class);
    }

    /**
     * Copies every scalar field and appends one attribute map per file document, so build can
     * later recreate the files as new FileDocument and FileDocumentChecksum objects.
     */
    TransactionReceiveDocumentBuilder withTransactionReceiveDocument(final
    TransactionReceiveDocument transactionReceiveDocument) {
        this.received = transactionReceiveDocument.getReceived();
        this.acknowledged = transactionReceiveDocument.getAcknowledged();
        this.as2From = transactionReceiveDocument.getAs2From();
        this.as2To = transactionReceiveDocument.getAs2To();
        this.mailTo = transactionReceiveDocument.getMailTo();
        this.mailCc = transactionReceiveDocument.getMailCc();
        this.mailReplyTo = transactionReceiveDocument.getMailReplyTo();
        this.messageId = transactionReceiveDocument.getMessageId();
        this.subject = transactionReceiveDocument.getSubject();
        this.certificateSerial = transactionReceiveDocument.getCertificateSerial();
        this.certificateAlias = transactionReceiveDocument.getCertificateAlias();
        this.partnerId = transactionReceiveDocument.getPartnerId();
        this.companyId = transactionReceiveDocument.getCompanyId();
        this.transactionId = transactionReceiveDocument.getTransactionId();
        this.documentId = transactionReceiveDocument.getDocumentId();
        this.originalDocumentId = transactionReceiveDocument.getOriginalDocumentId();
        this.status = transactionReceiveDocument.getStatus();
        this.errorCode = transactionReceiveDocument.getErrorCode();
        this.description = transactionReceiveDocument.getDescription();
        this.instanceName = transactionReceiveDocument.getInstanceName();
        this.mdnRequest = transactionReceiveDocument.isMdnRequest();
        this.commandOnReceive = transactionReceiveDocument.isCommandOnReceive();
        this.dryRun = transactionReceiveDocument.isDryRun();
        // Stream.toList gives an unmodifiable list, but addAll only reads from it, so the field
        // itself stays mutable.
        this.fileAttributes.addAll(transactionReceiveDocument.getFileDocuments().stream().map(this::createFileAttributes).toList());
        return this;
    }

    /**
     * Null values are left out, so a file without a content type has no CONTENT_TYPE key, and
     * build then reads null for it from the map.
     */
    private Map<FileAttributes, Object> createFileAttributes(final FileDocument fileDocument) {
        Map<FileAttributes, Object> fileAttributeMap = new HashMap<>();
        addToMapIfNotEmpty(fileAttributeMap, FileAttributes.FILENAME, fileDocument.getAs2Name());
        addToMapIfNotEmpty(fileAttributeMap, FileAttributes.CONTENT_TYPE, fileDocument.getContentType());
        addToMapIfNotEmpty(fileAttributeMap, FileAttributes.CONTENT, fileDocument.getData());
        addToMapIfNotEmpty(fileAttributeMap, FileAttributes.CHECKSUM_ALGORITHM, fileDocument.getChecksum().getAlgorithm());
        addToMapIfNotEmpty(fileAttributeMap, FileAttributes.CHECKSUM_DIGEST, fileDocument.getChecksum().getDigest());
        return fileAttributeMap;
    }

    /**
     * Only null is filtered: an empty string or a zero-length byte array is still stored.
     */
    private void addToMapIfNotEmpty(final Map<FileAttributes, Object> fileAttributeMap, final FileAttributes key, final Object value) {
        if (value == null) {
            return;
        }
        fileAttributeMap.put(key, value);
    }

    /**
     * Order matters: scalar fields come from the document built by mapToDocument, and any file
     * documents it holds are appended before the raw FILES maps.
     */
    public TransactionReceiveDocumentBuilder withTransactionReceiveAttributes(final Map<TransactionReceiveAttributes, Object>
                                                                                      attributes) {
        TransactionReceiveDocument transactionReceiveDocument = mapToDocument(attributes);
        withTransactionReceiveDocument(transactionReceiveDocument);
        addFileAttributesMap(attributes);
        return this;
    }

    /**
     * Without a FILES key nothing is added; a FILES key mapped to null reaches ArrayList.addAll
     * and throws a NullPointerException.
     */
    private void addFileAttributesMap(final Map<TransactionReceiveAttributes, Object> attributes) {
        if (!attributes.containsKey(TransactionReceiveAttributes.FILES)) {
            return;
        }
        addFileAttributes(attributes.get(TransactionReceiveAttributes.FILES));
    }

    /**
     * The cast only checks that the value is a Collection, so a non-Collection throws
     * ClassCastException here, while elements of the wrong type fail only when build reads them as
     * maps.
     */
    @SuppressWarnings("unchecked")
    private void addFileAttributes(final Object object) {
        fileAttributes.addAll((Collection<Map<FileAttributes, Object>>) object);
    }

    /**
     * Fields are not reset, so each call returns a new document with the same values.
     */
    @Override
    public TransactionReceiveDocument build() {
        var transactionReceiveDocument = new TransactionReceiveDocument();
        transactionReceiveDocument.setInstanceName(instanceName);
        transactionReceiveDocument.setReceived(received);
        transactionReceiveDocument.setAcknowledged(acknowledged);
        transactionReceiveDocument.setAs2From(as2From);
        transactionReceiveDocument.setAs2To(as2To);
        transactionReceiveDocument.setMailTo(mailTo);
        transactionReceiveDocument.setMailCc(mailCc);
        transactionReceiveDocument.setMailReplyTo(mailReplyTo);
        transactionReceiveDocument.setMessageId(messageId);
        transactionReceiveDocument.setSubject(subject);
        transactionReceiveDocument.setCertificateSerial(certificateSerial);
        transactionReceiveDocument.setCertificateAlias(certificateAlias);
        transactionReceiveDocument.setPartnerId(partnerId);
        transactionReceiveDocument.setCompanyId(companyId);
        transactionReceiveDocument.setTransactionId(transactionId);
        transactionReceiveDocument.setDocumentId(documentId);
        transactionReceiveDocument.setOriginalDocumentId(originalDocumentId);
        transactionReceiveDocument.setStatus(status);
        transactionReceiveDocument.setErrorCode(errorCode);
        transactionReceiveDocument.setDescription(description);
        transactionReceiveDocument.setInstanceName(instanceName);
        transactionReceiveDocument.setMdnRequest(mdnRequest);
        transactionReceiveDocument.setCommandOnReceive(commandOnReceive);
        transactionReceiveDocument.setDryRun(dryRun);
        // Each attribute map becomes one FileDocument, in collection order; CONTENT must be
        // convertible to byte[] and the other four entries to String, and a missing key passes
        // null to the conversion.
        transactionReceiveDocument.setFileDocuments(fileAttributes.stream().map(fileAttributeMap -> createFileDocument(
                conversionService.convert(fileAttributeMap.get(FileAttributes.FILENAME), String.class),
                conversionService.convert(fileAttributeMap.get(FileAttributes.CONTENT_TYPE), String.class),
                conversionService.convert(fileAttributeMap.get(FileAttributes.CONTENT), byte[].class),
                conversionService.convert(fileAttributeMap.get(FileAttributes.CHECKSUM_ALGORITHM), String.class),
                conversionService.convert(fileAttributeMap.get(FileAttributes.CHECKSUM_DIGEST), String.class)
        )).collect(Collectors.toList()));

        return transactionReceiveDocument;
    }

    /**
     * A FileDocumentChecksum is attached in every case, even when both algorithm and digest are
     * null.
     */
    private FileDocument createFileDocument(String name, String contentType, byte[] content, String checksumAlgorithm,
                                            String checksumDigest) {
        FileDocument fileDocument = new FileDocument();
        fileDocument.setAs2Name(name);
        fileDocument.setContentType(contentType);
        fileDocument.setData(content);
        FileDocumentChecksum fileDocumentChecksum = new FileDocumentChecksum();
        fileDocumentChecksum.setAlgorithm(checksumAlgorithm);
        fileDocumentChecksum.setDigest(checksumDigest);
        fileDocument.setChecksum(fileDocumentChecksum);
        return fileDocument;
    }

}
