/*
 * Reads an acknowledgement XML file once, at construction, and keeps the text of its
 * /Acknowledgement/OriginalDocumentId element. A read or parse failure is wrapped in
 * EAckProcessingException. A missing element also raises EAckProcessingException. So a constructed
 * instance always holds a non-null id, and the getter only returns that stored value.
 */
package de.ei.eas2.threads.sender.item;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class EAckFile {

    private String originalDocumentId = null;

    public EAckFile(Path eAckFile) throws EAckProcessingException {
        try (InputStream in = Files.newInputStream(eAckFile)) {
            final SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final Document document = reader.read(in);
            // Anything other than a single Element, including no match, leaves originalDocumentId
            // null and leads to the exception below.
            final Object domObject = document.selectObject("/Acknowledgement/OriginalDocumentId");
            if (domObject instanceof Element originalDocumentIdElement) {
                // An empty element yields an empty string, which is not null and so passes the
                // check below.
                originalDocumentId = originalDocumentIdElement.getStringValue();
            }
        } catch (DocumentException | IOException | SAXException e) {
            throw new EAckProcessingException(e);
        }
        // This check runs after the stream is closed, and it also covers a parse that succeeded
        // but found no matching element.
        if( originalDocumentId == null ) {
            throw new EAckProcessingException("original document id was not present in eAck file");
        }
    }

    public String getOriginalDocumentId() {
        return originalDocumentId;
    }

    /**
     * The constructors are package-private, so only code in this package can raise this checked
     * exception.
     */
    public static class EAckProcessingException extends Exception {
        EAckProcessingException(Exception e) {
            super(e);
        }
        EAckProcessingException(String s) {
            super(s);
        }
    }

}
