/*
 * Marks a combo as mail use: text types lose their filename and Base64 encoding is reported as
 * necessary.
 */
package de.ei.eas2.common;

/**
 * FileTypeComboForMail
 */
public class FileTypeComboForMail extends FileTypeCombo {
	@Override
	public boolean isBase64EncodingNecessary() { return true; } 

	public FileTypeComboForMail(String comboName, String contType) {
		super(comboName, contType); 
	}
}
