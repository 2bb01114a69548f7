/*
 * Adds the raw keystore entry bytes to a certificate record for XML export and import. Export
 * appends them as a related "keystore-entry" element only when they are present, and import reads
 * that element back.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;

import org.w3c.dom.Element;

public class ExImAs2Cert extends As2Cert {

    private byte[] certBinary;

    public ExImAs2Cert() {
    }

    /**
     * Copies every base field through a dumpObject/loadObject round trip, then attaches the bytes.
     */
    public ExImAs2Cert(As2Cert cert, byte[] certBinary) throws DbObject.LoadObjectException {
        loadObject(cert.dumpObject());
        this.certBinary = certBinary;
    }

    public byte[] getCertBinary() {
        return this.certBinary;
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {

        Element cert = super.asXmlElement(doc);

        if (certBinary != null) {
            cert.appendChild(doc.makeRelated("keystore-entry", certBinary));
        }
        return cert;
    }

    @Override
    public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {

        super.loadXmlRecord(n);
        // Overwrites certBinary with whatever the record yields for "keystore-entry".
        certBinary = n.readRelatedAsBinary("keystore-entry");
    }
}
