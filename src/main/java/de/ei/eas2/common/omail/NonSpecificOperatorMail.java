/*
 * Sends a free-text operator mail whose routing depends on severity: INFO goes to the info address
 * with a generic subject and no X-headers, and any other severity goes to the main address with a
 * severity-tagged subject and the standard X-headers.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class NonSpecificOperatorMail extends OperatorMail {

    /**
     * create and send operator e-mail regarding non-specific events
     */
    protected NonSpecificOperatorMail(OperatorMail.SEVERITY severity, String body) {
        // for info-messages a different address can be specified in
        // propertyfile
        String toAddr = PropertyReader.getMailToInfo();
        // These INFO defaults are replaced below for every other severity.
        String subject = subjectPrefixWithSeverity(OperatorMail.SEVERITY.INFO) + "general server information message";
        HashMap<String, String> xHeaders = new HashMap<>();
        if (severity != OperatorMail.SEVERITY.INFO) {
            toAddr = PropertyReader.getMailTo();
            subject = subjectPrefixWithSeverity(severity) + "operator attention required";
            xHeaders = makeXHeaders();
        }
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
