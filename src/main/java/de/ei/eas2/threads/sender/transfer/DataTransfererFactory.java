/*
 * Chooses how an item is sent. Dry-run is checked first and wins over every other setting. Mail is
 * chosen for an MDN whose transaction has no server, or for a message whose smtp flag is set.
 * Everything else goes over AS2, whose constructor, like the mail one, can throw a license
 * exception.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

public class DataTransfererFactory {
  public DataTransferer createTransferer(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
    Transaction transaction = item.getTransaction();
    boolean isMdn = item instanceof SendMdnItem;

    boolean isMail = isMailTransfer(transaction, isMdn);

    boolean isDryRun = transaction.getDryrun() != 0;

    if (isDryRun) {
      return new DryRunDataTransferer(part, item);
    }

    if (isMail) {
      return new MailDataTransferer(part, item);
    }

    return new AS2DataTransferer(part, item);
  }

  private boolean isMailTransfer(Transaction transaction, boolean isMdn) {
    if (isMdn)
      return transaction.getServer() == null;
    else
      return transaction.getSmtp() != 0;
  }
}
