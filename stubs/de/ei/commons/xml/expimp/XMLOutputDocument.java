/*
 * Stand-in for the de.ei.commons library, which no package registry serves: builds an export file
 * of records that XMLInputDocument reads back. The file is UTF-8 XML of this form:
 *
 *   <export application="e-AS2" version="..." instance="..." format="0">
 *     <record type="partner" generation="11">
 *       <field name="PID">P1</field>
 *       <field name="MASTER" null="true"/>
 *       <field name="TOUSEFROM">2024-01-02T03:04:05.678Z</field>     (Timestamp as an ISO instant)
 *       <reference type="partner" field="PID">P2</reference>
 *       <related name="keystore-entry" encoding="base64">...</related>
 *       <related name="public-key" format="pgp-armored">...</related>
 *     </record>
 *   </export>
 */
package de.ei.commons.xml.expimp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLOutputDocument {

    static final String ROOT = "export";
    static final String ATTR_APPLICATION = "application";
    static final String ATTR_VERSION = "version";
    static final String ATTR_INSTANCE = "instance";
    static final String ATTR_FORMAT = "format";
    static final String RECORD = "record";
    static final String ATTR_TYPE = "type";
    static final String ATTR_GENERATION = "generation";
    static final String FIELD = "field";
    static final String ATTR_NAME = "name";
    static final String ATTR_NULL = "null";
    static final String REFERENCE = "reference";
    static final String ATTR_FIELD = "field";
    static final String RELATED = "related";
    static final String ATTR_ENCODING = "encoding";
    static final String BASE64 = "base64";

    private final Document document;
    private final Element root;

    /**
     * @param application The writing application, checked by XMLInputDocument on import
     * @param appVersion The version of the writing application
     * @param instanceName The name of the writing instance
     * @param format The version of the document format
     */
    public XMLOutputDocument(String application, String appVersion, String instanceName, String format) throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        root = document.createElement(ROOT);
        setAttribute(root, ATTR_APPLICATION, application);
        setAttribute(root, ATTR_VERSION, appVersion);
        setAttribute(root, ATTR_INSTANCE, instanceName);
        setAttribute(root, ATTR_FORMAT, format);
        document.appendChild(root);
    }

    /**
     * Builds the record of the exportable right away and appends it to the document.
     */
    public void addExportable(XMLExportable exportable) {
        root.appendChild(exportable.asXmlElement(this));
    }

    public Element makeRecord(String type, int generation) {
        Element record = document.createElement(RECORD);
        record.setAttribute(ATTR_TYPE, type);
        record.setAttribute(ATTR_GENERATION, String.valueOf(generation));
        return record;
    }

    public Element makeField(String name, String value) {
        Element field = document.createElement(FIELD);
        field.setAttribute(ATTR_NAME, name);
        if (value == null) {
            field.setAttribute(ATTR_NULL, "true");
        } else {
            field.setTextContent(value);
        }
        return field;
    }

    public Element makeField(String name, int value) {
        return makeField(name, String.valueOf(value));
    }

    public Element makeField(String name, boolean value) {
        return makeField(name, String.valueOf(value));
    }

    public Element makeField(String name, Timestamp value) {
        return makeField(name, value == null ? null : value.toInstant().toString());
    }

    /**
     * The int is written as it is, so values other than 0 and 1 survive the round trip;
     * XMLRecord.readFieldBooleanAsInt also reads "true" and "false".
     */
    public Element makeFieldBoolFromInt(String name, int value) {
        return makeField(name, value);
    }

    public Element makeReference(XMLReference reference) {
        Element ref = document.createElement(REFERENCE);
        ref.setAttribute(ATTR_TYPE, reference.getType());
        ref.setAttribute(ATTR_FIELD, reference.getField());
        if (reference.getValue() == null) {
            ref.setAttribute(ATTR_NULL, "true");
        } else {
            ref.setTextContent(reference.getValue());
        }
        return ref;
    }

    /**
     * Binary data related to a record, written as base64.
     */
    public Element makeRelated(String name, byte[] data) {
        Element related = document.createElement(RELATED);
        related.setAttribute(ATTR_NAME, name);
        related.setAttribute(ATTR_ENCODING, BASE64);
        if (data == null) {
            related.setAttribute(ATTR_NULL, "true");
        } else {
            related.setTextContent(Base64.getEncoder().encodeToString(data));
        }
        return related;
    }

    /**
     * Text related to a record, with the name of its format (e.g. "pgp-armored").
     */
    public Element makeRelated(String name, String text, String format) {
        Element related = document.createElement(RELATED);
        related.setAttribute(ATTR_NAME, name);
        setAttribute(related, ATTR_FORMAT, format);
        if (text == null) {
            related.setAttribute(ATTR_NULL, "true");
        } else {
            related.setTextContent(text);
        }
        return related;
    }

    /**
     * Writes the document as UTF-8, replacing the file.
     */
    public void writeTo(Path file) throws IOException, TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        try (OutputStream out = Files.newOutputStream(file)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }

    private static void setAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }
}
