/*
 * Stand-in for the de.ei.commons library, which no package registry serves: an object that can
 * write itself as one record of an XMLOutputDocument.
 */
package de.ei.commons.xml.expimp;

import org.w3c.dom.Element;

public interface XMLExportable {

    /**
     * @param doc The document the record is made for; its make* methods build the elements
     * @return The record element, made with doc.makeRecord
     */
    Element asXmlElement(XMLOutputDocument doc);

    /**
     * @return The record type written into the record and matched on import
     */
    String getXmlRecordType();
}
