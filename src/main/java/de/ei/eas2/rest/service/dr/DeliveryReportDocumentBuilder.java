/*
 * Prototype-scoped builder that assembles a DeliveryReportDocument either from an existing
 * document or from a service attribute map. Its fields mirror the document's, and files are held
 * as maps keyed by FileAttributes. The attribute path first lets the superclass map annotated keys
 * onto a document, then copies that document's values in, then adds the FILES and MDN entries.
 * build can be called repeatedly and returns a new document each time.
 */
package de.ei.eas2.rest.service.dr;

import de.ei.eas2.rest.service.in.AbstractTransactionConversionServiceDocumentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DeliveryReportDocumentBuilder extends AbstractTransactionConversionServiceDocumentBuilder<DeliveryReportDocument> {

	private String transactionId;

	private Date created;

	private Date reported;

	private String partnerId;

	private String subject;

	private String documentId;

	private String originalDocumentId;

	private int status = 0;

	private int errorCode = 0;

	private String description;

	private final Collection<Map<DeliveryReportAttributes.FileAttributes, Object>> fileAttributes = new ArrayList<>();

    private String mdnMessage;

    /**
     * Gives the superclass the document type and the annotation that marks which field takes which
     * attribute.
     */
    protected DeliveryReportDocumentBuilder() {

		super(DeliveryReportDocument.class, DeliveryReportAttribute.class);
	}

	/**
	 * Overwrites every held value with the document's own. The file list is replaced rather than
	 * merged, each file becoming an AS2NAME/FILENAME map.
	 */
	DeliveryReportDocumentBuilder withDeliveryReportDocument(final DeliveryReportDocument deliveryReportDocument) {

		transactionId = deliveryReportDocument.getTransactionId();
		created = deliveryReportDocument.getCreated();
		reported = deliveryReportDocument.getReported();
		partnerId = deliveryReportDocument.getPartnerId();
		subject = deliveryReportDocument.getSubject();
		documentId = deliveryReportDocument.getDocumentId();
		originalDocumentId = deliveryReportDocument.getOriginalDocumentId();
		status = deliveryReportDocument.getStatus();
		errorCode = deliveryReportDocument.getErrorCode();
		description = deliveryReportDocument.getDescription();

		fileAttributes.clear();
		fileAttributes.addAll(deliveryReportDocument.getDeliveryReportFileInfo().stream().map(fileInfo -> fileInfoMap(fileInfo))
				.collect(Collectors.toList()));
        mdnMessage = deliveryReportDocument.getMdnMessage();
		return this;
	}

	private Map<DeliveryReportAttributes.FileAttributes, Object> fileInfoMap(final DeliveryReportFileInfo deliveryReportFileInfo) {

		Map<DeliveryReportAttributes.FileAttributes, Object> values = new HashMap<>();
		values.put(DeliveryReportAttributes.FileAttributes.AS2NAME, deliveryReportFileInfo.getAs2Name());
		values.put(DeliveryReportAttributes.FileAttributes.FILENAME, deliveryReportFileInfo.getFileName());
		return values;
	}

	/**
	 * The order matters. Copying the mapped document first resets the held values. Files from
	 * FILES are then appended after any files that document carried, and MDN replaces the copied
	 * MDN text only when the key is present.
	 */
	public DeliveryReportDocumentBuilder withTransactionReceiveAttributes(final Map<DeliveryReportAttributes, Object> attributes) {

		DeliveryReportDocument deliveryReportDocument = mapToDocument(attributes);
		withDeliveryReportDocument(deliveryReportDocument);
		withFileAttributes(attributes);
		withMdn(attributes);
		return this;
	}

	private void withFileAttributes(final Map<DeliveryReportAttributes, Object> attributes) {

		if (!attributes.containsKey(DeliveryReportAttributes.FILES)) {
			return;
		}
		// The FILES value must be a collection of maps keyed by FileAttributes. The cast is
		// unchecked, so wrong element types fail only later, when mapToFileInfo reads them.
		fileAttributes.addAll((Collection<Map<DeliveryReportAttributes.FileAttributes, Object>>)attributes.get(DeliveryReportAttributes.FILES));
	}

	private void withMdn(final Map<DeliveryReportAttributes, Object> attributes) {
	    if (!attributes.containsKey(DeliveryReportAttributes.MDN)) {
	        return;
        }
        // The MDN value must be a String, otherwise the cast throws ClassCastException.
        mdnMessage = (String) attributes.get(DeliveryReportAttributes.MDN);
    }

	/**
	 * Copies the current state into a fresh document and rebuilds file info objects from the held
	 * maps.
	 */
	@Override
	public DeliveryReportDocument build() {

		DeliveryReportDocument deliveryReportDocument = new DeliveryReportDocument();
		deliveryReportDocument.setTransactionId(transactionId);
		deliveryReportDocument.setCreated(created);
		deliveryReportDocument.setReported(reported);
		deliveryReportDocument.setPartnerId(partnerId);
		deliveryReportDocument.setSubject(subject);
		deliveryReportDocument.setDocumentId(documentId);
		deliveryReportDocument.setOriginalDocumentId(originalDocumentId);
		deliveryReportDocument.setStatus(status);
		deliveryReportDocument.setErrorCode(errorCode);
		deliveryReportDocument.setDescription(description);
		deliveryReportDocument.setDeliveryReportFileInfo(mapToFileInfo(fileAttributes));
        deliveryReportDocument.setMdnMessage(mdnMessage);
		return deliveryReportDocument;
	}

	private List<DeliveryReportFileInfo> mapToFileInfo(Collection<Map<DeliveryReportAttributes.FileAttributes, Object>> attributeMap) {

		return attributeMap.stream().map(fileAttributeMap -> {
			DeliveryReportFileInfo deliveryReportFileInfo = new DeliveryReportFileInfo();
			deliveryReportFileInfo.setAs2Name((String)fileAttributeMap.get(DeliveryReportAttributes.FileAttributes.AS2NAME));
			deliveryReportFileInfo.setFileName((String)fileAttributeMap.get(DeliveryReportAttributes.FileAttributes.FILENAME));
			return deliveryReportFileInfo;
		}).collect(Collectors.toList());
	}
}
