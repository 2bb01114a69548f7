/*
 * Builds a MIME content type and filename for an attachment from a combined "name,type" string or
 * from an explicit content type. The constructor replaces awkward characters in the name, picks
 * the type, and appends an RFC 2047 encoded name parameter. When URL encoding changes the name, it
 * also keeps the URL-encoded form, which getFilename returns in preference. In connect mode the
 * type is always application/octet-stream. For the mail subclass, text types lose their filename
 * and get a default charset.
 */
package de.ei.eas2.common;

import de.ei.eas2.prog.eas2s;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.mail.internet.MimeUtility;

/**
 * FileTypeCombo
 */
public class FileTypeCombo {
	private String filename = null;
	private String filetype = null;
	private String rfc5987EncodedFilename = null;
	private static final String NAME_TYPE_SEP = ","; 

	public String getFilename() {
		if (rfc5987EncodedFilename != null) {
			return rfc5987EncodedFilename;
		}
		return filename; 
	}
	public String getFiletype() { return filetype; } 
	public boolean isBase64EncodingNecessary() { return false; } 
	public boolean isRfc5987Encoded() { 
		return rfc5987EncodedFilename != null; 
	} 
		
	/**
	 * Characters are replaced before the split, so the type part is affected too; for example
	 * "report 1.edi,EDIFACT" becomes filename "report_1.edi" and filetype "application/edifact;
	 * name="report_1.edi"".
	 */
	public FileTypeCombo(String comboName, String contType) {
	// comboname has the format: "filename , filetype"
	// (filetype optional)
		this.filename = comboName
				.replace('[','_')
				.replace(']','_')
				.replace(' ','_')
				.replace(':','_');
		
		if (eas2s.isConnectVersion()) { 
			// in connect version, ignore Content-Type and set
			// application/octet-stream, just use Filename
			this.filetype = mapFileType(null); 
			this.filetype += "; name=\"" + rfc2047EncodeFilename() + "\"";
			rfc5987EncodeFilenameIfNecessary();
			return;
		}
		if (contType != null) {
			// expicit Content-Type: use this
			this.filetype = contType;
		}
		// With an explicit content type the name is not split, so a comma stays in the filename.
		if (this.filetype == null) {
			// no explicit Content-Type: check if passed in Filename
			int idx = this.filename.indexOf(NAME_TYPE_SEP);
			if (idx >= 0) {
				this.filetype = this.filename.substring(idx + 1);
				this.filename = this.filename.substring(0,idx);
			}
			this.filetype = mapFileType(this.filetype);
		}
		// This checks the runtime type inside the superclass constructor, so only
		// FileTypeComboForMail objects take the text branch.
		boolean usedInMailContext = this instanceof FileTypeComboForMail; 
		if (usedInMailContext && this.filetype.startsWith("text/")) {
			// A null filename also makes the later URL encoding return early, so getFilename
			// returns null.
			this.filename = null; // text/plain without filename for mail
			if (!this.filetype.contains("charset=")) {
				this.filetype += "; charset=iso-8859-1";
			}
		} else {
			this.filetype += "; name=\"" + rfc2047EncodeFilename() + "\""; // add filename to filetype
		}
		rfc5987EncodeFilenameIfNecessary();
	}
	
	/**
	 * Matching ignores case; a null or unrecognised type gives application/octet-stream.
	 */
	private static String mapFileType(String type) {
		if (type != null) {
			if (type.toUpperCase().equals("BINARY")) {
				return("application/octet-stream");
			}
			if (type.toUpperCase().equals("EDIFACT")) {
				return("application/edifact");
			}
			if (type.toUpperCase().equals("X12")) {
				return("application/edi-x12");
			}
			if (type.toUpperCase().equals("XML")) {
				return("application/xml");
			}
			if (type.toUpperCase().equals("TEXT")) {
				return("text/plain");
			}
			if (type.toUpperCase().equals("HTML")) {
				return("text/html");
			}
			if (type.toUpperCase().equals("EDICONS")) {
        return("application/edi-consent");
      }			
		}
		return "application/octet-stream";
	}
	
	private void rfc5987EncodeFilenameIfNecessary() {
		try {
			if (filename == null) {
				return;
			}
			this.rfc5987EncodedFilename = URLEncoder.encode(this.filename,"UTF-8");
			// If encoding changed nothing, the field is reset to null, so isRfc5987Encoded is
			// false and getFilename returns the plain name; for example "ä.txt" keeps
			// "%C3%A4.txt", while "a.txt" keeps nothing.
			if (filename.equals(rfc5987EncodedFilename)) {
				this.rfc5987EncodedFilename = null;
			}
		} catch (UnsupportedEncodingException e) {
			// never occurs, because UTF-8 is required by java spec
		}
	}
	
	private String rfc2047EncodeFilename() {
		try {
			if (filename == null) {
				return null;
			}
			return MimeUtility.encodeText(this.filename, "UTF-8", null); 
		} catch (UnsupportedEncodingException e) {
			// never occurs, because UTF-8 is required by java spec
		}
		return filename;
	}
	
}
