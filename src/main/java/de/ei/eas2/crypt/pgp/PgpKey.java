/*
 * Models stored PGP key metadata (name, email, expiry, serial, secret flag) as a DbObject. It
 * round-trips through two formats: a tab-separated line (dumpObject/loadObject) and an XML record
 * (asXmlElement/loadXmlRecord). All fields are plain strings except the secret flag. The XML
 * record carries a generation number so that import can reject records written by a newer format.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.db.DbObject;

import org.w3c.dom.Element;

public class PgpKey extends DbObject implements XMLExportable, XMLImportable {

    private String name;
    private String email;
    private String validTo;
    private String serial;
    private boolean secret;
    /**
     * Format generation written into every XML record; loadXmlRecord accepts records whose
     * generation is at most this value.
     */
    private final static int generation = 2;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    /**
     * Orders keys by name concatenated with email, so name "Bo" and email "b@x" compare as
     * "Bob@x". A null part is concatenated as the text "null". The cast throws ClassCastException
     * for any other DbObject subtype.
     */
    @Override
    public int compareTo(DbObject o) {
        PgpKey k = (PgpKey) o;
        String thisuid = name + email;
        String thatuid = k.name + k.email;
        return thisuid.compareTo(thatuid);
    }

    /**
     * Writes the five fields in the order loadObject reads them, separated by tabs and ended by
     * "\t.". A null field is written as the text "null".
     */
    @Override
    public String dumpObject() {
        return name + "\t" + email + "\t" + validTo + "\t" + serial + "\t" + secret + "\t.";
    }

    @Override
    public void loadObject(String o) throws LoadObjectException {
        // String.split keeps empty fields between tabs, so the five fields keep their positions.
        // Elements after the fifth, such as the trailing ".", are not read.
        String[] fields = o.split("\t");

        int i = 0;
        try {
            name = nullify(fields[i++]);
            email = nullify(fields[i++]);
            validTo = nullify(fields[i++]);
            serial = nullify(fields[i++]);
            // Boolean.parseBoolean does not throw. Any text other than "true" in any letter case
            // gives false.
            secret = Boolean.parseBoolean(fields[i++]);
        } catch (NumberFormatException e) {
            throw new LoadObjectException(e);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new LoadObjectException(e);
        }
    }

    @Override
    public String toString() {
        return name + "<" + email + ">";
    }

    @Override
    public Element asXmlElement(XMLOutputDocument doc) {
        Element xml = doc.makeRecord(getXmlRecordType(), generation);
        xml.appendChild(doc.makeField("NAME", getName()));
        xml.appendChild(doc.makeField("EMAIL", getEmail()));
        xml.appendChild(doc.makeField("VALID_TO", getValidTo()));
        xml.appendChild(doc.makeField("SERIAL", getSerial()));
        xml.appendChild(doc.makeField("SECRET", isSecret()));
        return xml;
    }

    @Override
    public void loadXmlRecord(XMLRecord record) throws XMLInputDocument.ParseException {
        // Records from older or equal generations are read field by field. A record of generation
        // 3 against the current 2 is rejected with a ParseException naming both numbers.
        int gen = record.getGeneration();
        if (gen > generation) {
            throw new XMLInputDocument.ParseException(getXmlRecordType() + ": export generation too young (" + gen + ">" + generation + ")");
        } else {
            name = record.readFieldAsString("NAME");
            email = record.readFieldAsString("EMAIL");
            validTo = record.readFieldAsString("VALID_TO");
            serial = record.readFieldAsString("SERIAL");
            secret = record.readFieldAsBoolean("SECRET");
        }
    }

    @Override
    public String getXmlRecordType() {
        return "pgp-key";
    }
}
