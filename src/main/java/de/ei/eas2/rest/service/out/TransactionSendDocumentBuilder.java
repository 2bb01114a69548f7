/*
 * Fluent builder for TransactionSendDocument: each with* call stores a value in inherited builder
 * state and returns the same builder for chaining, and build copies that state into a new
 * document. It is a prototype-scoped Spring bean, so each injection or lookup gets a fresh builder
 * and accumulated values are not shared between requests. withTransactionSendAttributes takes a
 * different path: it fills a document by reflection from an attribute map and hands it to the
 * inherited withTransactionSendDocument.
 */
package de.ei.eas2.rest.service.out;

import java.util.Arrays;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
@Scope("prototype")
public class TransactionSendDocumentBuilder extends AbstractTransactionSendDocumentBuilder<TransactionSendDocument> {

    public TransactionSendDocumentBuilder withIntId(final String anIntId) {
        this.intId = anIntId;
        return this;
    }

    public TransactionSendDocumentBuilder withAs2From(final String from) {
        this.as2From = from;
        return this;
    }

    public TransactionSendDocumentBuilder withAs2To(final String to) {
        this.as2To = to;
        return this;
    }

    public TransactionSendDocumentBuilder withSubject(final String aSubject) {
        this.subject = aSubject;
        return this;
    }

    public TransactionSendDocumentBuilder withDocId(final String aDocId) {
        this.docId = aDocId;
        return this;
    }

    public TransactionSendDocumentBuilder withDeliveryReport() {
        this.requestDeliveryReport = true;
        return this;
    }

    public TransactionSendDocumentBuilder withDryRun() {
        this.dryRun = true;
        return this;
    }

    public TransactionSendDocumentBuilder withCarbonCopy(final String aCarbonCopy) {
        this.carbonCopy = aCarbonCopy;
        return this;
    }

    public TransactionSendDocumentBuilder withBlindCarbonCopy(final String aBlindCarbonCopy) {
        this.blindCarbonCopy = aBlindCarbonCopy;
        return this;
    }

    public TransactionSendDocumentBuilder withReplyAddress(final String aReplyAddress) {
        this.replyAddress = aReplyAddress;
        return this;
    }

    /**
     * Appends one file per call, so repeated calls add several files in call order.
     */
    public TransactionSendDocumentBuilder withContent(final byte[] content, final String anAs2Name, final String contentType) {
        final FileDocument fileDocument = new FileDocument();
        fileDocument.setData(content);
        fileDocument.setAs2Name(anAs2Name);
        fileDocument.setContentType(contentType);
        this.fileDocuments.add(fileDocument);
        return this;
    }

    /**
     * Sets only the bytes; the AS2 name and content type stay unset on the file.
     */
    public TransactionSendDocumentBuilder withContent(final byte[] content) {
        final FileDocument fileDocument = new FileDocument();
        fileDocument.setData(content);
        this.fileDocuments.add(fileDocument);
        return this;
    }

    public TransactionSendDocumentBuilder withTransactionSendAttributes(final Map<TransactionSendAttribute, Object> attributes) {
        final TransactionSendDocument transactionSendDocument = new TransactionSendDocument();
        // For every declared field carrying a SendAttribute whose key is in the map, the map value
        // is written straight into the field. A value whose type does not fit the field, such as a
        // String for a boolean flag, makes the write throw. fileDocuments has no tag, so files in
        // the map are not set here.
        Arrays.asList(TransactionSendDocument.class.getDeclaredFields()).stream()
                .filter(field -> field.isAnnotationPresent(SendAttribute.class) && attributes.containsKey(field.getAnnotation(SendAttribute.class).value()))
                .forEach(field -> {
                    // The fields are private, so access must be opened before the reflective
                    // write.
                    field.setAccessible(true);
                    ReflectionUtils.setField(
                            field,
                            transactionSendDocument,
                            attributes.get(field.getAnnotation(SendAttribute.class).value()));
                });
        // The filled document goes to the inherited handler, not to the fields used by build.
        this.withTransactionSendDocument(transactionSendDocument);
        return this;
    }

    @Override
    public TransactionSendDocument build() {
        // Copies the builder state field by field; orgDocId, performErrorHandling and
        // payloadIsEack have no line here and keep their defaults.
        final TransactionSendDocument transactionSendDocument = new TransactionSendDocument();
        transactionSendDocument.setPartnerId(this.intId);
        transactionSendDocument.setAs2From(this.as2From);
        transactionSendDocument.setAs2To(this.as2To);
        transactionSendDocument.setSubject(this.subject);
        transactionSendDocument.setDocId(this.docId);
        transactionSendDocument.setRequestDeliveryReport(this.requestDeliveryReport);
        transactionSendDocument.setDeliveryReportAddMdnMessage(this.deliveryReportAddMdnMessage);
        transactionSendDocument.setDryRun(this.dryRun);
        transactionSendDocument.setCarbonCopy(this.carbonCopy);
        transactionSendDocument.setBlindCarbonCopy(this.blindCarbonCopy);
        transactionSendDocument.setReplyAddress(this.replyAddress);
        // The file list is copied into the document's own collection, so later withContent calls
        // do not change a document already built.
        transactionSendDocument.setFileDocuments(this.fileDocuments);
        return transactionSendDocument;
    }

}
