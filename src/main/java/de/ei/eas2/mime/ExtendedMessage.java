package de.ei.eas2.mime;

import com.sun.mail.smtp.SMTPMessage;

import javax.mail.MessagingException;
import javax.mail.Session;

/**
 * Extension of SMTPMessage. <br>
 * Allows to set id of the messages to be sent.
 *
 */
public class ExtendedMessage extends SMTPMessage {

	private String msgId = null;

	public ExtendedMessage(Session s, String msgId, boolean requestDR) {
		super(s);
		this.msgId = msgId;
		if (msgId != null) {
			// Message-ID syntax needs angle brackets, e.g. "abc@host" becomes "<abc@host>".
			if (!msgId.startsWith("<")) {
				this.msgId = "<" + msgId + ">";
			}
		}
		if (requestDR) {
	      // Notify options are used for ESMTP DSN (delivery status notifications)
	      // and only take effect on SMTP servers supporting it.
	      setNotifyOptions(NOTIFY_DELAY | NOTIFY_FAILURE | NOTIFY_SUCCESS);
	      setReturnOption(RETURN_FULL);
		}
	}
	
	/**
	 * Set Message-ID to smtp header. 
	 */
	@Override
	protected void updateMessageID() throws MessagingException {
		// Replaces the generated ID. With a null msgId, no Message-ID header is set here.
		if (msgId != null) {
			setHeader("Message-ID", msgId);
		}
	}
	
}
