/*
 * Read-only parameters of a test transfer: AS2 sender and receiver ids, mail addressing and
 * subject, the files to receive with their content types, and the dry-run and receive flags.
 */
package de.ei.eas2.gui.partners;

public interface DryRunParameters {
	public String getAs2From();

	public String getAs2To();

	public String getMailTo();

	public String getMailCc();

	public String getMailReplyTo();

	public String getSubject();

	public String getFile2Receive();

	public String getContentType();

	public String[] getAdditionalFile2Receive();

	public String[] getAdditionalContentType();

	public boolean isDryRun();

	public boolean receiveTheFile();
}
