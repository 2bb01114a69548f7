/*
 * Maps the ErrorState of a received message to an MDN disposition type and a human-readable text,
 * for use by Enveloper.createMDN. The constructor runs all the work, and the getters only return
 * the results. Error flags are tested in a fixed order and the first one set decides the outcome;
 * with none set the result is "processed".
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

public class MDNHelper {
	
	/**
	 * Static, so it is read once when the class loads; it decides whether a duplicate is reported
	 * as failed or as processed with a warning.
	 */
	private static boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive() ;

    private String disptype=null ;
    private String message=null ;
    private boolean disperror=false ;

    public String getDisptype() { return disptype ; }
    public String getMessage() { return message ; }
    public boolean isDisperror() { return disperror ; }

    public MDNHelper (ErrorState err, Partner p){
    	setTextMessage (err, p) ;
    }
    
	/**
	 * The text always starts with the receipt line; each error branch appends its own explanation
	 * and then err.getErrorMessage().
	 */
	private void setTextMessage (ErrorState err, Partner partner)
	{
	    message  = "Message received by e-integration AS2 Server.\r\n" ;
	    if (err.isDecompressErr())
	    {
    	    disptype = "failed/error: decompression-failed"; ;
    	    message += "Error: message could not be decompressed.\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isDecryptErr())
	    {
    	    disptype = "failed/error: decryption-failed" ;
    	    message += "Error: message could not be decrypted.\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isVerifyErr())
	    {
    	    disptype = "failed/error: signature-verification-failed" ;
    	    message += "Error: signature could not be verified.\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isDuplicateErr())
	    {
	    	// With the setting on, a duplicate fails and the file is reported as not stored;
	    	// otherwise the disposition stays "processed" with a warning.
	    	if (treatDuplicateMessageAsError) {	    		
	    	    disptype = "failed/error: duplicate-message" ;
	    	    message += "Error: duplicate message id - file has not been stored or processed.\r\n" ;
	    	} else {
	    	    disptype = "processed/warning: duplicate-message" ;
	    	    message += "Warning: duplicate message id - file was already previously processed.\r\n" ;
	    	}
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isPartnerErr())
	    {
    	    disptype = "failed/error: relation-not-found" ;
    	    message += "Error: relation " + partner.getHisid() + " <-> " + partner.getMyid() + " could not be found.\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isPartnerDisabledErr())
	    {
    	    disptype = "failed/error: relation-not-found" ;
    	    message += "Error: relation " + partner.getHisid() + " <-> " + partner.getMyid() + " is disabled\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
	    } else if (err.isUnknownSMimeType())
	    {
    	    disptype = "failed/error: unknown-smime-type" ;
    	    message += "Error: received SMIME type that cannot be processed.\r\n" ;
	    	message += err.getErrorMessage() + "\r\n" ;
        } else {
    	    disptype = "processed" ;
    	    message += "Further processing will take place outside of e-AS2.\r\n" ;
        }
	    // Taken from err.hasError() rather than from the branch chosen above.
	    disperror = err.hasError() ;
	}
}
