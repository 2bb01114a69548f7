/*
 * Sends the two low-memory operator mails, with sizes given in MB. The three-argument constructor
 * sends an info-severity warning to the info address without extra headers; the two-argument
 * constructor announces the shutdown to the main operator address with the standard X-headers.
 * Send failures are ignored in both.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class LowMemoryOperatorMail extends OperatorMail {

    /**
     * create and send low memory (warn) e-mail
     */
    protected LowMemoryOperatorMail(long unused, long warning, long shutdown) {
        // for this type of mail, we use the TO_INFO target address
        String toAddr = PropertyReader.getMailToInfo();
        // The warning is tagged with INFO severity, matching the info target address.
        String subject = subjectPrefixWithSeverity(OperatorMail.SEVERITY.INFO) + "low memory warning threshold reached";
        String body = "WARNING! LOW MEMORY DETECTED!\n\n";
        body += "e-AS2 detected only " + unused+ " MB of unused memory. This is less than the warning threshold of " + warning + " MB.\n\n";
        body += "You should think about increasing JVM memory to avoid serious problems.\n\n";
        // The automatic-shutdown sentence is added only for a positive shutdown threshold; zero or
        // less omits it.
        if (shutdown > 0) {
            body += "If the amount of unused memory falls below " + shutdown+ " MB then the e-AS2 server will be shut down automatically.\n\n";
        }
        body += "Please visit the e-AS2 log file, to keep track of the memory consumption.";
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, new HashMap<>());
        } catch (MessagingException e) {
        }
    }

    /**
     * create and send shutdown e-mail
     */
    protected LowMemoryOperatorMail(long unused, long shutdown) {
        // The shutdown mail goes to the main operator address rather than the info address.
        String toAddr = PropertyReader.getMailTo();
        String subject = subjectPrefix() + "low memory - shutting down server";
        HashMap<String, String> xHeaders = makeXHeaders();
        String body = "FATAL LOW MEMORY SITUATION DETECTED!\n\n";
        body += "e-AS2 detected only " + unused+ " MB of unused memory. This is less than the shutdown threshold of " + shutdown + " MB.\n\n";
        body += "The e-AS2 server will now be stopped. Please check the JVM memory settings, before restarting.";
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
