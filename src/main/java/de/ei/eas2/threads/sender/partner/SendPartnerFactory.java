/*
 * Picks the SendPartner variant per send item: MDN items get SendPartnerForMdn, which tolerates a
 * missing profile, and all other items get the plain SendPartner.
 */
package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.db.Database;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;

public class SendPartnerFactory {
    private final Database db;

    public SendPartnerFactory(Database db) {
        this.db = db;
    }

    public SendPartner createSendPartner(SendItem sendItem) throws SendPartner.UnknownPartnerException {
        if (sendItem instanceof SendMdnItem) {
            return new SendPartnerForMdn(db, sendItem);
        }

        return new SendPartner(db, sendItem);
    }
}
