/*
 * Resolves partner settings for outgoing MDNs. It overrides the second resolution step so that a
 * missing profile is built from the transaction instead, which means the base constructor's
 * UnknownPartnerException is not raised.
 */
package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

public class SendPartnerForMdn extends SendPartner {
    public SendPartnerForMdn(Database db, SendItem item) throws UnknownPartnerException {
        super(db, item);
    }

    @Override
    protected void completePartnerAndTransactionSettings(SendItem item) {
        final Transaction t = item.getTransaction();

        if (partner == null) {
            // no profile found - build a minimal one from the transaction
            partner = new Partner();
            partner.setMyid(t.getMyid());
            partner.setHisid(t.getHisid());
            partner.setUri(t.getUri());
            partner.setSmtp(t.getSmtp());
            partner.setEnabled(Partner.ENABLE_BOTH);
            // The minimal profile gets no retry pattern, and the transaction's pattern stays
            // untouched.
            return;
        }
        // Data flows the other way here: the transaction's URI and SMTP mode overwrite the
        // profile, and only the retry pattern goes to the transaction.
        partner.setUri(t.getUri());
        partner.setSmtp(t.getSmtp());
        t.setRetryPattern(partner.getRetryPattern());
    }
}
