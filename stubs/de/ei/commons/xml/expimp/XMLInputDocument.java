/*
 * Stand-in for the de.ei.commons library, which no package registry serves: reads an export file
 * written by XMLOutputDocument (format described there) and hands its records to XMLImportables.
 */
package de.ei.commons.xml.expimp;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLInputDocument {

    /**
     * Thrown when the document or one of its records cannot be read.
     */
    public static class ParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }

        public ParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String application;
    private final List<Element> records = new ArrayList<>();

    /**
     * @param application The application whose export files are accepted
     */
    public XMLInputDocument(String application) {
        this.application = application;
    }

    /**
     * Reads the file; its records replace those of an earlier read.
     */
    public void readFrom(Path file) throws IOException, SAXException, ParserConfigurationException, ParseException {
        Element root;
        try (InputStream in = Files.newInputStream(file)) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        if (!XMLOutputDocument.ROOT.equals(root.getTagName())) {
            throw new ParseException(file + ": not an export document (root element " + root.getTagName() + ")");
        }
        String app = root.getAttribute(XMLOutputDocument.ATTR_APPLICATION);
        if (application != null && !application.equals(app)) {
            throw new ParseException(file + ": export of application '" + app + "', expected '" + application + "'");
        }
        records.clear();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XMLOutputDocument.RECORD.equals(((Element) n).getTagName())) {
                records.add((Element) n);
            }
        }
    }

    /**
     * @param type The importable class; it needs a public no-argument constructor
     * @return A new instance loaded from each record of the class's record type, in document order
     */
    public <T extends XMLImportable> Collection<T> getImportables(Class<T> type) throws ParseException {
        String recordType = newInstance(type).getXmlRecordType();
        List<T> result = new ArrayList<>();
        for (Element record : records) {
            if (recordType.equals(record.getAttribute(XMLOutputDocument.ATTR_TYPE))) {
                T importable = newInstance(type);
                importable.loadXmlRecord(new XMLRecord(record));
                result.add(importable);
            }
        }
        return result;
    }

    private static <T> T newInstance(Class<T> type) throws ParseException {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new ParseException("cannot create " + type.getName(), e);
        }
    }
}
