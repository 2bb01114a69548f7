package de.ei.eas2.mime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.mail.ByteArrayDataSource;

/**
 * Enhances MimeBodyPart by XML data (string) and other information.
 *
 */
public class ExtendedBodyPart extends MimeBodyPart {

	/**
	 * Payload
	 */
	private byte rawData[] = null;
	
	/**
	 * e.g.: "text/xml"
	 */
	private String type = null;

	/**
	 * e.g.: "rechnung.xml"
	 */
	private String filename = null;
	
		
	/**
	 * Creates the body part from raw data, content type and file name.
	 * The file name is ignored for "text/html" content.
	 */
	public ExtendedBodyPart(byte rawData[], String type, String filename) throws IOException, MessagingException {
		super();
		this.rawData = rawData;
		this.type = type;
		
		// type must not be null. HTML parts keep a null filename field, so getRawData returns them
		// as a string.
		if (!type.startsWith("text/html")) {
			this.filename = filename;
		}
				
		DataSource ds = new ByteArrayDataSource(rawData, type);
		setDataHandler(new DataHandler(ds));
		setHeader("Content-Type", type);
		// The header uses the parameter, not the field, so it is set for HTML parts too.
		if (filename != null) {
			setFileName(filename);
		}
	}
	
	/**
	 * Returns content of part: an ISO-8859-1 string if no file name is set,
	 * otherwise the raw bytes.
	 * @return content of part
	 */
	public Object getRawData() {
		if (filename == null) {
			try {
				// ISO-8859-1 maps each byte to one char, so the bytes can be recovered exactly.
				// The charset is always present, so the catch is not expected to run.
				return new String(rawData, "iso-8859-1");
			}
			catch (UnsupportedEncodingException e) {
			}
		}
		return rawData;
	}

	public String getType() {
		return type;
	}

	public String getFilename() {
		return filename;
	}
	
}
