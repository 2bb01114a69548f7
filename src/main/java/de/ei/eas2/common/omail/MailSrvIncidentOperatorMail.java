/*
 * Sends an operator mail to the main address when a mail server has an incident, with the server
 * status and the triggering transaction in the body.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrvStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class MailSrvIncidentOperatorMail extends OperatorMail {

    protected MailSrvIncidentOperatorMail(MailSrvStatus mss, Transaction t) {
        String toAddr = PropertyReader.getMailTo();
        // The subject prefix carries the incident id and transaction id, linking this mail to the
        // later recovery mail for the same incident.
        String subject = subjectPrefix(mss.getIncidentId(), t.getId(), null) + "message transfer incident for mail server '" + mss.getSid() + "'";
        HashMap<String, String> xHeaders = makeXHeaders(mss.getIncidentId(), "ERROR", t.getId(), null, null);
        String body = "Message transfer incident for mail server '" + mss.getSid() + "'.\nSee details below.\n\n";
        body += mss.printMe();
        body += "\nTransaction causing this incident:\n\n";
        body += t.printMe();
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
