package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// tell the Operator, that the definition of the given partner has been
// disabled automatically, because its threshold of consecutive failures
// has been exceeded
//
public class PartnerDisabledOperatorMail extends OperatorMail {

    // c'tor -- sends the mail
    //
    protected PartnerDisabledOperatorMail(Partner p, int consecutiveErrors,
	    int limit) {

	// The partner's send contact, if set, replaces the global recipient.
	String toAddr = PropertyReader.getMailTo();

	// ccAddr stays null, so neither cc nor bcc is set.
	String ccAddr = null;

        if (  p.getEmailOSnd() != null ) {
	    toAddr = p.getEmailOSnd();
        }

	// p must not be null here; it is dereferenced without a check.
	String subject = subjectPrefix(p.getCustNo())
	    + "partner profile for partner '" + p.getPid() + "' disabled"; 

        HashMap<String,String> xHeaders = makeXHeaders(p.getPid(),
	    p.getCustNo());

	String body = "There have been "
	    + consecutiveErrors
	    + " consecutive failures while trying to transmit messages to"
	    + " partner '"
	    + p.getPid() 
	    + "'. Currently a maximum of "
	    + limit 
	    + " consecutive failures is allowed.\n\n";
	
	body += "This partner will now be disabled automatically.\n\n";

	body += "Use the e-AS2 GUI client to re-enable this partner"
	    + " after the communication problems are resolved."
	    + "\n\n";

	// Failure to send is swallowed so disabling the partner is never interrupted by mail errors.
	try {

	    MailHandler.sendMail(
		toAddr,			// to-field 
		null,			// no explicit sender for the sent mail 
		ccAddr,			// cc-field
		ccAddr,			// bcc-field
		null,			// reply to 
		null,			// no attachment files
		subject, 
		body, 
		null,			// body as file?
		xHeaders
	    );

	} catch (MessagingException e) {

	    // we just can't send the mail in this case ...
	    //

	}

    }

}
