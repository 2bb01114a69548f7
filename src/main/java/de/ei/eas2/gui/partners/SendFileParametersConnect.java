/*
 * Supplies fixed parameters for a test transmission in the connect variant: no mail recipients, no
 * extra attachments, a zero MDN timeout and a send switch that is always on.
 */
package de.ei.eas2.gui.partners;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SendFileParametersConnect implements SendFileParameters {

	public String getMailTo() {
		return "";
	}

	public String getMailCc() {
		return "";
	}

	public String getMailBcc() {
		return "";
	}

	public String getMailReplyTo() {
		return "";
	}

	public String getSubject() {
		return "test transmission / e-AS2 Connect";
	}

	/**
	 * The path is resolved against the working directory; when sysprofile.zip is absent there, the
	 * properties file is sent instead, without checking that it exists.
	 */
	public String getFile2Send() {
		Path path = Paths.get("sysprofile.zip");
		if (!Files.exists(path)) {
			path = Paths.get("EAS2.properties");
		}
		return path.toString();
	}

	public String getContentType() {
		return "application/octet-stream";
	}

	public String[] getAdditionalFile2Send() {
		return new String[] {};
	}

	public String[] getAdditionalContentType() {
		return new String[] {};
	}

	public int getMdnTimeout() {
		return 0;
	}

	public boolean sendTheFile() {
		return true;
	}

}
