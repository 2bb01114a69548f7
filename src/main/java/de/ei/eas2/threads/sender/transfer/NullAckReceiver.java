/*
 * Completes the acknowledgement step for sends that never get a remote answer.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

public class NullAckReceiver extends AckReceiver {
  public NullAckReceiver(SendPartner part, SendItem item) {
    super(part, item);
  }

  @Override
  public String getRemoteServerIdentification() {
    return null;
  }

  /**
   * Marks an MDN done without error. It marks the transaction fully done only when no MDN timeout
   * is set, so a non-zero timeout leaves it open.
   */
  @Override
  public void receive() throws Exception {
    Transaction t = item.getTransaction();
    if (item instanceof SendMdnItem) {
      t.setMdnerror(0);
      t.setMdndone(1);
    }
    t.setInprocess(0);
    if (t.getMdntimeout() == 0) {
      t.setDone(1);
    }
  }
}
