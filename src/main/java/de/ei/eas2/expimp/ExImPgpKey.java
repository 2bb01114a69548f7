/*
 * PGP key record for XML export and import that carries armored public and secret key bytes.
 * Export turns each non-null array into a String and writes it as a related "public-key" or
 * "secret-key" element labelled "pgp-armored". Import reads those elements back into bytes. A
 * missing element leaves its field unchanged, which is null on a fresh instance.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.DbObject;

import org.w3c.dom.Element;

public class ExImPgpKey extends PgpKey {

    private byte[] pgpPublic;
    private byte[] pgpSecret;

    public ExImPgpKey() {
    }

    public ExImPgpKey(PgpKey key, byte[] pgpPublic, byte[] pgpSecret) throws DbObject.LoadObjectException {
        super();
        loadObject(key.dumpObject());
        this.pgpPublic = pgpPublic;
        this.pgpSecret = pgpSecret;
    }

    public byte[] getPgpPublic() {
        return pgpPublic;
    }

    public byte[] getPgpSecret() {
        return pgpSecret;
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {
        Element key = super.asXmlElement(doc);

        if (pgpPublic != null) {
            // new String and getBytes both use the platform default charset, so the bytes
            // round-trip only when both ends share that charset.
            key.appendChild(doc.makeRelated("public-key", new String(pgpPublic), "pgp-armored"));
        }
        if (pgpSecret != null) {
            key.appendChild(doc.makeRelated("secret-key", new String(pgpSecret), "pgp-armored"));
        }

        return key;
    }

    @Override
    public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {
        super.loadXmlRecord(n);

        String pub = n.readRelatedAsString("public-key", "pgp-armored");
        if (pub != null) {
            this.pgpPublic = pub.getBytes();
        }

        String sec = n.readRelatedAsString("secret-key", "pgp-armored");
        if (sec != null) {
            this.pgpSecret = sec.getBytes();
        }

    }
}
