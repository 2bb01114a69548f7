/*
 * Notifies the operator that an asynchronous MDN has not arrived for a sent message. Transactions
 * with limited error handling and a nonzero requestdr value get no mail. The partner's MDN-timeout
 * address, when set, becomes the recipient and the otherwise chosen address is put in copy.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class MdnTimeoutOperatorMail extends OperatorMail {

    /**
     * create and send operator e-mail regarding MDN timeout
     */
    protected MdnTimeoutOperatorMail(Partner p, Transaction t) {
        if (t.getErrorHandling() == Transaction.ERROR_HANDLING_LIMITED && t.getRequestdr()!= 0) {
            logger.info("suppressing operator mail for this transaction");
            return;
        }
        String toAddr = PropertyReader.getMailTo();
        String ccAddr = null;
        String pid = null, custno = null;
        if (p != null) {
            // For example, sending address X and MDN-timeout address Y give To Y and Cc X; with
            // only X set the mail goes to X with no copy.
            if (p.getEmailOSnd() != null) {
                toAddr = p.getEmailOSnd();
            }
            if (p.getEmailOMdnTO() != null) {
                ccAddr=toAddr;
                toAddr  = p.getEmailOMdnTO();
            }
            pid = p.getPid();
            custno = p.getCustNo();
        }
        String subject = subjectPrefix(t.getId(), custno) + "timeout while waiting for async MDN from partner '" + t.getPid() + "'";
        HashMap<String, String> xHeaders = makeXHeaders(t.getId(), pid, custno);
        String body = "A message has been transferred from '" + t.getMyid() + "' to '" + t.getPid() + "'. We are still waiting for an asynchronous MDN to arrive.\nSee message details below.\n\n";
        body += t.printMe2();
        body += "\n\nYou may reply to this mail using your mail client's reply button.";
        try {
            MailHandler.sendMail(toAddr, null, ccAddr, ccAddr, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
