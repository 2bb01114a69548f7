/*
 * Holds one file of a send request: its raw bytes, an AS2 name, a content type and a checksum
 * object. Bean validation rejects data that is null or empty, and both cases give the same
 * message.
 */
package de.ei.eas2.rest.service.out;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class FileDocument {

	static final String NOT_EMPTY_MESSAGE = "The FileDocument data is mandatory";

	@NotNull(message = NOT_EMPTY_MESSAGE)
	@NotEmpty(message = NOT_EMPTY_MESSAGE)
	private byte[] data;

	private String as2Name;

	private String contentType;

	/**
	 * Created eagerly, so getChecksum returns null only if a caller sets null.
	 */
	private FileDocumentChecksum checksum = new FileDocumentChecksum();

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getAs2Name() {
		return as2Name;
	}

	public void setAs2Name(String as2Name) {
		this.as2Name = as2Name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public FileDocumentChecksum getChecksum() {
		return checksum;
	}

	public void setChecksum(FileDocumentChecksum checksum) {
		this.checksum = checksum;
	}
	
}
