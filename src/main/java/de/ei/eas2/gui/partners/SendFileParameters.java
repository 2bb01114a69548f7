/*
 * Declares the recipients, subject, attached files with content types, MDN timeout and send switch
 * for sending a file to a partner.
 */
package de.ei.eas2.gui.partners;

public interface SendFileParameters {

	public String getMailTo();

	public String getMailCc();

	public String getMailBcc();

	public String getMailReplyTo();

	public String getSubject();

	public String getFile2Send();

	public String getContentType();

	public String[] getAdditionalFile2Send();

	public String[] getAdditionalContentType();

	public int getMdnTimeout();

	public boolean sendTheFile();

}
