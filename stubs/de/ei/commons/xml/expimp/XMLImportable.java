/*
 * Stand-in for the de.ei.commons library, which no package registry serves: an object that can
 * load itself from one record read by an XMLInputDocument.
 */
package de.ei.commons.xml.expimp;

public interface XMLImportable {

    /**
     * @param record The record whose type equals getXmlRecordType()
     */
    void loadXmlRecord(XMLRecord record) throws XMLInputDocument.ParseException;

    /**
     * @return The record type this class reads
     */
    String getXmlRecordType();
}
