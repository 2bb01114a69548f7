/*
 * Sends an operator mail to the main address when a mail server recovers from an incident, with
 * the server status and the first successful transaction in the body.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrvStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class MailSrvRecoveredOperatorMail extends OperatorMail {

    protected MailSrvRecoveredOperatorMail(MailSrvStatus mss, Transaction t) {
        String toAddr = PropertyReader.getMailTo();
        String subject = subjectPrefix(mss.getIncidentId(), t.getId(), null) + "recovered from incident for mail server '" + mss.getSid() + "'";
        // Uses the same incident id as the incident mail but marks the state as RECOVERED in the
        // X-headers.
        HashMap<String, String> xHeaders = makeXHeaders(mss.getIncidentId(), "RECOVERED", t.getId(), null, null);
        String body = "Recovered from incident for mail server '" + mss.getSid() + "'.\nSee details below.\n\n";
        body += mss.printMe();
        body += "\nFirst successful transaction after this incident:\n\n";
        body += t.printMe();
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
