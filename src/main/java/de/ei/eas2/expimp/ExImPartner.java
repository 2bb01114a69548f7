/*
 * Partner record for XML export and import that also tracks references to other records: the
 * forward and master partners, the certificate named by mysslkey, and the mail server. Each
 * reference is stored once in a map keyed by a type prefix plus its value, and is also appended to
 * a per-type list that callers read through the getters. Export fills these from the record's own
 * fields and writes one reference element per map entry. Import fills them from the record's
 * reference elements. The map is never cleared, so repeated calls add no duplicates.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.commons.xml.expimp.XMLReference;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Element;

public class ExImPartner extends Partner {

    /**
     * Keys look like "PARTNER-P1". The prefix keeps a partner "X" and a certificate alias "X"
     * apart.
     */
    private final HashMap<String, XMLReference> references = new HashMap<>();
    private final ArrayList<XMLReference> partnerReferences = new ArrayList<>();
    private final ArrayList<XMLReference> certReferences = new ArrayList<>();
    private final ArrayList<XMLReference> mailSrvReferences = new ArrayList<>();

    /**
     * Record type strings are taken once from fresh instances. They are used both as the emitted
     * reference type and to sort imported references.
     */
    private static final String partnerType = (new Partner()).getXmlRecordType();
    private static final String certType = (new As2Cert()).getXmlRecordType();
    private static final String mailSrvType = (new MailSrv()).getXmlRecordType();

    public ExImPartner() {
    }

    public ExImPartner(Partner p) throws DbObject.LoadObjectException {
        loadObject(p.dumpObject());
    }

    public Collection<XMLReference> getPartnerReferences() {
        return partnerReferences;
    }

    public Collection<XMLReference> getCertReferences() {
        return certReferences;
    }

    public Collection<XMLReference> getMailSrvReferences() {
        return mailSrvReferences;
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {
        Element par = super.asXmlElement(doc);

        // When forward and master are both "P1", only one key, "PARTNER-P1", is stored, so a
        // single reference is written.
        addPartnerReference(getForward());
        addPartnerReference(getMaster());
        addCertReference(getMysslkey());
        addMailSrvReference(getMailsrv());

        // References are written in HashMap iteration order, which is not fixed.
        for (XMLReference ref : references.values()) {
            par.appendChild(doc.makeReference(ref));
        }

        return par;
    }

    /**
     * Null values are skipped, and duplicates return early. This keeps each list entry the same
     * object as its map entry.
     */
    private void addPartnerReference(String value) {
        if (value == null) {
            return;
        }
        final String key = "PARTNER-" + value;
        if (references.containsKey(key)) {
            return;
        }

        references.put(key, new XMLReference(partnerType, "PID", value));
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

    private void addMailSrvReference(String value) {
        if (value == null) {
            return;
        }
        final String key = "MAILSRV-" + value;
        if (references.containsKey(key)) {
            return;
        }

        references.put(key, new XMLReference(mailSrvType, "SID", value));
        mailSrvReferences.add(references.get(key));
    }

    @Override
    public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {
        super.loadXmlRecord(n);

        // Reads until readReference returns null. References whose type matches none of the three
        // are dropped.
        XMLReference ref = n.readReference();
        while (ref != null) {
            // On import each reference goes through the same typed add as on export.
            if (partnerType.equals(ref.getType())) {
                addPartnerReference(ref.getValue());
            } else if (certType.equals(ref.getType())) {
                addCertReference(ref.getValue());
            } else if (mailSrvType.equals(ref.getType())) {
                addMailSrvReference(ref.getValue());
            }
            ref = n.readReference();
        }
    }
}
