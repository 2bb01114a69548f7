/*
 * Builds and sends an informational mail saying that a transfer handler hit its thread limit. The
 * constructor does all the work: it picks the info recipient, builds a severity-tagged subject and
 * a body listing the configured global limits, then sends with no X-headers. A send failure is
 * swallowed, so the caller never sees it.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// this mail is sent, if the thread limit of a certain transfer handler
// has been reached
//
public class TransferThreadLimitOperatorMail extends OperatorMail {


    // c'tor -- sends the mail
    //
    protected TransferThreadLimitOperatorMail(String where, String pid,
    	int limit, boolean directionSend) {

	// The recipient is the info address, not the partner addresses or the general operator
	// address.
	String toAddr = PropertyReader.getMailToInfo();

	// For where "send thread" and pid "P1", the subject is "[info/<instance>] send thread limit
	// reached - pid: P1"; no incident, transaction or customer tags appear.
	String subject = subjectPrefixWithSeverity(OperatorMail.SEVERITY.INFO)
	    + where + " limit reached";
	if ( pid != null ) subject += " - pid: " + pid;

	String body = "INFORMATION! The " + where + " limit has been reached.\n\n";
	
	// True means an outgoing request was postponed; false means an incoming connection was
	// rejected.
	if ( directionSend ) {
	
	    body += "This does mean, that at least one outgoing transfer request"
		+ " has been postponed to avoid exceeding the defined limits.\n\n";
	    
	} else {
	    
	    body += "This does mean, that at least one incoming connection"
	    	+ " had to be rejected to avoid exceeding the defined limits.\n\n";

	}
	    
	body += "The current global settings for the maximum number"
	    + " of parallel threads are:\n"
	    + "\tlimit.incoming.as2         : "
	    + PropertyReader.getLimitIncomingAs2() + "\n"
	    + "\tlimit.incoming.smtp        : "
	    + PropertyReader.getLimitIncomingSmtp() + "\n"
	    + "\tlimit.outgoing.running     : "
	    + PropertyReader.getLimitOutgoingRunning() + "\n"
	    + "\tlimit.outgoing.transferring: "
	    + PropertyReader.getLimitOutgoingTransferring() + "\n"
	    + "\tlimit.outgoing.perpartner  : "
	    + PropertyReader.getLimitOutgoingPerPartner()  + ".\n\n";
	
	// The limit argument is printed only when a pid is given, so callers without a partner can
	// pass 0.
	if ( pid != null ) {
	    
	    body += "Effective send thread limit for partner '"
		+ pid + "': "
		+ limit + ".\n";
	    
	}
	
	    
	body += "\nNormally there is no need to change your configuration,"
	    + " if you receive this mail."
	    + " This only means, that the software is working as intended."
	    + "\n\nIf, however, this happens very often, you should think"
	    + " about adjusting the limits. Please note, that increasing"
	    + " these limits will lead to increased usage of resources"
	    + " (memory, database connections)."
	    + "\n\nAlways read the documentation carefully before changing"
	    + " your configuration.";

	// The map is left empty, so none of the X-ECC headers from makeXHeaders are added.
	HashMap<String,String> xHeaders = new HashMap<String, String>();

	// A MessagingException is dropped, so the constructor still returns normally.
	try {

	    MailHandler.sendMail(
		toAddr,			// to-field 
		null, 			// no from-field
		null,			// cc-field
		null,			// bcc-field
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
