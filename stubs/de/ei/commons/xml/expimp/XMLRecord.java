/*
 * Stand-in for the de.ei.commons library, which no package registry serves: one record of an
 * export file read by XMLInputDocument (format described in XMLOutputDocument). A field that is
 * missing, as in records of older generations, reads as null, 0 or false.
 */
package de.ei.commons.xml.expimp;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLRecord {

    private final String type;
    private final int generation;
    private final Map<String, Element> fields = new HashMap<>();
    private final Map<String, Element> related = new HashMap<>();
    private final List<XMLReference> references = new ArrayList<>();
    private int nextReference = 0;

    XMLRecord(Element record) throws XMLInputDocument.ParseException {
        type = record.getAttribute(XMLOutputDocument.ATTR_TYPE);
        try {
            generation = Integer.parseInt(record.getAttribute(XMLOutputDocument.ATTR_GENERATION).trim());
        } catch (NumberFormatException e) {
            throw new XMLInputDocument.ParseException(type + ": bad generation '" + record.getAttribute(XMLOutputDocument.ATTR_GENERATION) + "'", e);
        }
        for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            switch (e.getTagName()) {
                case XMLOutputDocument.FIELD:
                    fields.put(e.getAttribute(XMLOutputDocument.ATTR_NAME), e);
                    break;
                case XMLOutputDocument.RELATED:
                    related.put(e.getAttribute(XMLOutputDocument.ATTR_NAME), e);
                    break;
                case XMLOutputDocument.REFERENCE:
                    references.add(new XMLReference(e.getAttribute(XMLOutputDocument.ATTR_TYPE),
                            e.getAttribute(XMLOutputDocument.ATTR_FIELD), valueOf(e)));
                    break;
                default:
                    throw new XMLInputDocument.ParseException(type + ": unknown element " + e.getTagName());
            }
        }
    }

    public int getGeneration() {
        return generation;
    }

    public String readFieldAsString(String name) throws XMLInputDocument.ParseException {
        return valueOf(fields.get(name));
    }

    public int readFieldAsInteger(String name) throws XMLInputDocument.ParseException {
        String v = readFieldAsString(name);
        if (v == null || v.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new XMLInputDocument.ParseException(type + "." + name + ": not an integer '" + v + "'", e);
        }
    }

    /**
     * Accepts true/false and 1/0.
     */
    public boolean readFieldAsBoolean(String name) throws XMLInputDocument.ParseException {
        String v = readFieldAsString(name);
        if (v == null || v.isEmpty()) {
            return false;
        }
        switch (v.trim()) {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
                return false;
            default:
                throw new XMLInputDocument.ParseException(type + "." + name + ": not a boolean '" + v + "'");
        }
    }

    /**
     * Accepts true (1), false (0) or an integer, which is returned as it is.
     */
    public int readFieldBooleanAsInt(String name) throws XMLInputDocument.ParseException {
        String v = readFieldAsString(name);
        if (v != null) {
            if ("true".equals(v.trim())) {
                return 1;
            }
            if ("false".equals(v.trim())) {
                return 0;
            }
        }
        return readFieldAsInteger(name);
    }

    public Timestamp readFieldAsTimestamp(String name) throws XMLInputDocument.ParseException {
        String v = readFieldAsString(name);
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return Timestamp.from(Instant.parse(v.trim()));
        } catch (DateTimeParseException e) {
            throw new XMLInputDocument.ParseException(type + "." + name + ": not a timestamp '" + v + "'", e);
        }
    }

    /**
     * @return The next reference of this record, or null when all have been read
     */
    public XMLReference readReference() throws XMLInputDocument.ParseException {
        if (nextReference >= references.size()) {
            return null;
        }
        return references.get(nextReference++);
    }

    /**
     * @return The binary data related to this record under the name, or null if there is none
     */
    public byte[] readRelatedAsBinary(String name) throws XMLInputDocument.ParseException {
        Element e = related.get(name);
        String v = valueOf(e);
        if (v == null) {
            return null;
        }
        if (!XMLOutputDocument.BASE64.equals(e.getAttribute(XMLOutputDocument.ATTR_ENCODING))) {
            throw new XMLInputDocument.ParseException(type + ": related " + name + " is not binary");
        }
        try {
            return Base64.getMimeDecoder().decode(v);
        } catch (IllegalArgumentException ex) {
            throw new XMLInputDocument.ParseException(type + ": related " + name + " is not base64", ex);
        }
    }

    /**
     * @return The text related to this record under the name, or null if there is none
     */
    public String readRelatedAsString(String name, String format) throws XMLInputDocument.ParseException {
        Element e = related.get(name);
        String v = valueOf(e);
        if (v == null) {
            return null;
        }
        String f = e.getAttribute(XMLOutputDocument.ATTR_FORMAT);
        if (format != null && !format.equals(f)) {
            throw new XMLInputDocument.ParseException(type + ": related " + name + " has format '" + f + "', expected '" + format + "'");
        }
        return v;
    }

    private static String valueOf(Element e) {
        if (e == null || "true".equals(e.getAttribute(XMLOutputDocument.ATTR_NULL))) {
            return null;
        }
        return e.getTextContent();
    }
}
