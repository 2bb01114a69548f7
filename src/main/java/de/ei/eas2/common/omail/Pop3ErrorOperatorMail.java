package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// tells the Operator, that e-AS2 cannot contact the configured POP3
// server to fetch mails
//
public class Pop3ErrorOperatorMail extends OperatorMail {

    // c'tor -- sends the mail
    //
    protected Pop3ErrorOperatorMail (MailParameterSet mps) {

	String toAddr = PropertyReader.getMailTo();

	// Uses the bare prefix, so every id and customer field shows as undef.
	String subject = subjectPrefix()
	    + "POP3 connnection to '" + mps.getHost() + "' failed";

	HashMap<String,String> xHeaders = makeXHeaders();

	String body = "POP3 connnection failed.\n\n" + mps.printMe();

	try {

	    // Send failures are ignored so the POP3 polling loop is not broken by a mail error.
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
