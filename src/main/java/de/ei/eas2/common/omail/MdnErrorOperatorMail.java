/*
 * Tells the operator that an MDN arrived for a transaction that is already completed and lists the
 * transaction details. The recipient is the partner's operator address for the transaction's
 * direction when one is set, otherwise the default address.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;

import java.util.HashMap;

import javax.mail.MessagingException;

public class MdnErrorOperatorMail extends OperatorMail {

    /**
     * create and send operator e-mail regarding an MDN received for a closed transaction
     */
    protected MdnErrorOperatorMail(Partner partner, Transaction transaction) {
        String toAddr = PropertyReader.getMailTo();
        String pid = null, custno = null;
        if (partner != null) {
            // Direction "S" picks the partner's sending operator address and "R" the receiving
            // one; with no partner the default address stays and pid and customer number remain
            // null.
            if (transaction.getDir().equals("S") && partner.getEmailOSnd() != null) {
                toAddr = partner.getEmailOSnd();
            }
            if (transaction.getDir().equals("R") && partner.getEmailORcv() != null) {
                toAddr = partner.getEmailORcv();
            }
            pid = partner.getPid();
            custno = partner.getCustNo();
        }
        String subject = subjectPrefix(transaction.getId(), custno) + "MDN for closed transaction '" + transaction.getId() + "' received";
        HashMap<String, String> xHeaders = makeXHeaders(transaction.getId(), pid, custno);
        String body = "An MDN was received for transaction '" + transaction.getId() + "' although the transaction was already completed. Accordingly, the MDN cannot be processed automatically. \nSee details below.\n\n";
        body += transaction.printMe();
        try {
            MailHandler.sendMail(toAddr, null, null, null, null, null, subject, body, null, xHeaders);
        } catch (MessagingException e) {
        }
    }
}
