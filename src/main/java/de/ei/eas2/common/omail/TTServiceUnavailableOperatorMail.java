package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// notifies the operator, that the connection to a T&T services fails
//
public class TTServiceUnavailableOperatorMail extends OperatorMail {

    // c'tor -- sends the mail
    //
    protected TTServiceUnavailableOperatorMail() {

	String toAddr = PropertyReader.getMailTo();

	// No ids exist for this event, hence the argument-free prefix and headers.
	String subject = subjectPrefix()
	    + "Connnection to T&T service failed";

	HashMap<String,String> xHeaders = makeXHeaders();

	// The body states that the handler thread still starts and queues events, so the mail is
	// informational rather than a stop signal.
	String body = "Connnection to T&T service failed.\n\n"
	    + "This could be a temporary or a permanent problem. Please check\n"
	    + "EAS2.properties for correct settings.\n\n"
	    + "The e-AS2 T&T handler thread will be started anyway. Events will\n"
	    + "be queued until the service becomes available again. If you currently\n"
	    + "don't need the T&T service, then please turn the T&T handler thread off\n"
	    + "to avoid unnecessary memory consumption.";


	try {

	    // Send failures are ignored so startup continues.
	    MailHandler.sendMail(
		toAddr,		// to-field 
		null, 		// no from-field
		null,		// cc-field
		null,		// bcc-field
		null,		// reply to 
		null,		// no attachment files
		subject, 
		body, 
		null,		// body as file?
		xHeaders
	    );

	} catch (MessagingException e) {

	    // we just can't send the mail in this case ...
	    //

	}

    }

}
