/*
 * Holds one delivered file's name and as2Name, and keeps only the last path element of the file
 * name.
 */
package de.ei.eas2.rest.service.dr;

import java.nio.file.Paths;

public class DeliveryReportFileInfo {

	private String fileName;

	private String as2Name;

	public String getFileName() {

		return fileName;
	}

	/**
	 * For example, /data/in/a.xml becomes a.xml.
	 */
	void setFileName(String fileName) {

		this.fileName = Paths.get(fileName).getFileName().toString();
	}

	public String getAs2Name() {

		return as2Name;
	}

	void setAs2Name(String as2Name) {

		this.as2Name = as2Name;
	}
}
