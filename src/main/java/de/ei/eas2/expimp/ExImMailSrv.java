/*
 * Mail server record for XML export and import. Both XML methods only delegate to the base class;
 * the copy constructor clones the base fields through dumpObject/loadObject.
 */
package de.ei.eas2.expimp;

import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;

import org.w3c.dom.Element;

public class ExImMailSrv extends MailSrv {

    public ExImMailSrv() {
    }

    public ExImMailSrv(MailSrv m) throws DbObject.LoadObjectException {
        loadObject(m.dumpObject());
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {
        return super.asXmlElement(doc);
    }

    @Override
    public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {
        super.loadXmlRecord(n);
    }
}
