package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// inform the Operator, that the "incident" for the given partner has been closed
//
public class PartnerRecoveredOperatorMail extends OperatorMail {


    // c'tor -- sends the mail
    //
    protected PartnerRecoveredOperatorMail(Partner p, PartnerStatus ps,
	    Transaction t) {

	String toAddr = PropertyReader.getMailTo();

	String pid = null;
	
	String custno = null;
	
	// Null partner means global recipient and no partner or customer headers.
	if ( p != null ) {
	
            if ( p.getEmailOSnd() != null ) {
        	toAddr = p.getEmailOSnd();
            }

	    pid = p.getPid();
	    
	    custno = p.getCustNo();
	    
	}


	String subject = subjectPrefix(ps.getIncidentId(), t.getId(),
	    custno) + "recovered from incident for partner '"
				  + ps.getPid() + "'"; 

        // Same incident id as the matching incident mail, so both can be correlated by header.
        HashMap<String,String> xHeaders = makeXHeaders(ps.getIncidentId(),
	    "RECOVERED", t.getId(), pid, custno);

	String body = "Recovered from incident for partner '"
	    + t.getPid() + "'.\nSee details below.\n\n";

	// print information about incident ...
	//
	body += ps.printMe(); 
	
	
	// print transaction that closed the incident 
	// by successfully finishing
	//
	body += "\nFirst successful transaction after this incident:\n\n";
	
	body += t.printMe();
	
	
	try {

	    // Send failures are ignored so recovery processing continues.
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
