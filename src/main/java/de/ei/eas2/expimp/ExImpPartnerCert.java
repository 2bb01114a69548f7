/*
 * Partner-certificate link record for XML export and import that references its partner by PID and
 * its certificate by alias. Export stores each reference once in a map keyed "PARTNER-" or "CERT-"
 * plus the value, and in a per-type list read through the getters. Import stores the references
 * read from XML in the map under their bare value only and does not fill the per-type lists, so
 * after loadXmlRecord alone both getters return empty collections.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.commons.xml.expimp.XMLReference;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

public class ExImpPartnerCert extends PartnerCert {

    private static final String partnerType = (new Partner()).getXmlRecordType();
    private static final String certType = (new As2Cert()).getXmlRecordType();
    private final HashMap<String, XMLReference> references = new HashMap<>();
    private final List<XMLReference> partnerReferences = new ArrayList<>();
    private final List<XMLReference> certReferences = new ArrayList<>();

    public ExImpPartnerCert() {
    }

    public ExImpPartnerCert(PartnerCert partnerCert) throws DbObject.LoadObjectException {
        loadObject(partnerCert.dumpObject());
    }

    public Collection<XMLReference> getPartnerReferences() {
        return partnerReferences;
    }

    public Collection<XMLReference> getCertReferences() {
        return certReferences;
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {
        Element xmlElement = super.asXmlElement(doc);

        // Partner "P1" with alias "a" gives the keys "PARTNER-P1" and "CERT-a", so two references
        // are written.
        addPartnerReference(getPartnerId());
        addCertReference(getKeyAlias());

        for (XMLReference reference : references.values()) {
            xmlElement.appendChild(doc.makeReference(reference));
        }

        return xmlElement;
    }

    private void addPartnerReference(String partnerId) {
        if (partnerId == null) {
            return;
        }
        final String key = "PARTNER-" + partnerId;
        if (references.containsKey(key)) {
            return;
        }

        references.put(key, new XMLReference(partnerType, "PID", partnerId));
        partnerReferences.add(references.get(key));
    }

    private void addCertReference(String keyAlias) {
        if (keyAlias == null) {
            return;
        }

        final String key = "CERT-" + keyAlias;
        if (references.containsKey(key)) {
            return;
        }

        references.put(key, new XMLReference(certType, "ALIAS", keyAlias));
        certReferences.add(references.get(key));
    }

    @Override
    public void loadXmlRecord(XMLRecord xmlRecord) throws XMLInputDocument.ParseException {
        super.loadXmlRecord(xmlRecord);

        XMLReference ref = xmlRecord.readReference();
        while (ref != null) {
            // Keys are the bare value. A partner reference and a certificate reference with the
            // same value therefore overwrite each other, and the last one read is kept.
            references.put(ref.getValue(), ref);
            ref = xmlRecord.readReference();
        }
    }
}
