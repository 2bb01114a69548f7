/*
 * Defines the step that waits for the remote answer after a transfer and reports who answered.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

public abstract class AckReceiver extends TransferBase {
  protected AckReceiver(SendPartner part, SendItem item) {
    super(part, item);
  }

  public abstract void receive() throws Exception;

  public abstract String getRemoteServerIdentification();
}
