package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

//
// Inform the operator, that a transaction has failed in some way -- to
// keep things simple, we use the same mail format for transaction status
// errors as well as for exceptions occuring in the normal processing of
// a transaction.
//
public class TransactionErrorOperatorMail extends OperatorMail {


    // c'tor -- sends the mail
    //
    protected TransactionErrorOperatorMail(Partner p, Transaction t) {

        this(p, t, null, false);

    }


    // overloaded constructor with user-defined subjects and special
    // (to prevent limited error handling mode) flag
    //
    protected TransactionErrorOperatorMail(Partner p, Transaction t,
	    String subject, boolean ignoreLimitedErrorHandling) {

	// if this transaction is a "requestdr" mode transaction and its
	// errorhandling mode is "limited" (i.e. "2"), the Operator is not
	// notified -- unless the caller signals with the
	// "ignoreLimitedErrorHandling" parameter, that the mail has to be
	// sent anyway.
	//
	if (   ! ignoreLimitedErrorHandling
	    && t.getErrorHandling() == Transaction.ERROR_HANDLING_LIMITED && t.getRequestdr() != 0 ) {

	    logger.info("suppressing operator mail for this transaction");

	    return;
	}
	
	
	String toAddr = PropertyReader.getMailTo();

	
	boolean endless = false;
	
	
	String pid = null;
	
	
	String custno = null;
	
	
	String direction = "for";
	
	// Directions other than "S" and "R" keep the neutral word "for" and the global recipient.
	if ( t.getDir().equals("S") ) {
	    
	    direction = "to";
	    
	}

	if ( t.getDir().equals("R") ) {
	    
	    direction = "from";
	    
	}
	
	
	if ( p != null ) {
	    
            // Send and receive errors use separate partner contacts; only the one matching the
            // direction overrides the default.
            if (  t.getDir().equals("S") && p.getEmailOSnd() != null ) {
        	toAddr = p.getEmailOSnd();
            }
	    
            if (  t.getDir().equals("R") && p.getEmailORcv() != null ) {
        	toAddr = p.getEmailORcv();
            }

	    // Only send transactions can retry, so the endless note is limited to them.
	    if ( t.isSend() && t.getRetryPattern() != null) {
		endless = t.getRetryPattern().endsWith("*");
	    }
	    
	    pid = p.getPid();
	    
	    custno = p.getCustNo();
	    
	}

	
	
	// A caller subject replaces the default text in both the subject and the first body line.
	String shortInfo = (subject == null) ? "Message transfer "
	    + direction + " partner '" + t.getPid() + "' failed" : subject;
	    
	// No incident id here, so the prefix shows "/I:undef".
	String completeSubject = subjectPrefix(t.getId(), custno) + shortInfo; 

        HashMap<String,String> xHeaders = makeXHeaders(t.getId(), pid, custno);

	String body = shortInfo + ".\nSee details below.\n\n";

	// explicitly mention a stopped transaction
	//
	if ( t.getStatus() == Transaction.ST_STPD ) {

	    body += "*** The transaction is stopped. No further automatic processing"
		+ " of the transaction takes place. ***\n\n";

	} else {
	    
	    if ( endless ) {
		body += "*** Retry pattern is set to ENDLESS - we will keep trying ***\n\n";
	    }

	}


	// print transaction that produced the error ...
	//
	body += t.printMe();
	
	
	// Send failures are ignored so transaction processing goes on.
	try {

	    MailHandler.sendMail(
		toAddr,		// to-field 
		null,		// no explicit sender for the sent mail 
		null,		// cc-field
		null,		// bcc-field
		null,		// reply to 
		null,		// no attachment files
		completeSubject, 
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
