package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// tell the Operator, that message transfers to the given partner have failed
// and an incident has started in conjunction with this partner
//
public class PartnerIncidentOperatorMail extends OperatorMail {

    // c'tor -- sends the mail
    //
    protected PartnerIncidentOperatorMail(Partner p, PartnerStatus ps,
	    Transaction t) {

	String toAddr = PropertyReader.getMailTo();

	boolean endless = false;
	
	String pid = null;
	
	String custno = null;
	
	// A null partner keeps the global recipient and leaves pid, custno and the endless flag unset;
	// ps and t must still be non-null.
	if ( p != null ) {
	
            if (  p.getEmailOSnd() != null ) {
        	toAddr = p.getEmailOSnd();
            }

	    if (  t.getRetryPattern() != null ) {
		// A retry pattern ending in "*" marks endless retries, which the body announces.
		endless = t.getRetryPattern().endsWith("*");
	    }
	    
	    pid = p.getPid();
	    
	    custno = p.getCustNo();
	    
	}

	
	// The subject uses the partner id from ps, while the body takes it from t.
	String subject = subjectPrefix(ps.getIncidentId(), t.getId(),
	    custno)+ "message transfer incident for partner '"
				  + ps.getPid() + "'"; 

        // Status "ERROR" pairs with "RECOVERED" in the recovery mail under the same incident id.
        HashMap<String,String> xHeaders = makeXHeaders(ps.getIncidentId(),
	    "ERROR", t.getId(), pid, custno);

	String body = "Message transfer incident for partner '"
	    + t.getPid() + "'.\nSee details below.\n\n";

	if ( endless ) {
	    body += "*** Retry pattern is set to ENDLESS - we will keep trying ***\n\n";
	}

	// print information about incident ...
	//
	body += ps.printMe(); 
	
	
	// print transaction that caused the incident ...
	//
	body += "\nTransaction causing this incident:\n\n";
	
	body += t.printMe();
	
	
	// Send failures are ignored so incident handling continues.
	try {

	    MailHandler.sendMail(
		toAddr,		// to-field 
		null,		// no explicit sender for the sent mail 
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
