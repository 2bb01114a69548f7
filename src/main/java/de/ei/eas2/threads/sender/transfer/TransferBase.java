/*
 * Holds the partner, the item and the trace that both the sending and acknowledgement steps need.
 * All subclasses log under this one class name.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.IOTrace;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransferBase {
  protected static final Logger logger = LoggerFactory.getLogger(TransferBase.class);

  protected SendPartner part;
  protected SendItem item;
  /**
   * Subclasses assign this only after a successful send, so getIOTrace may return null.
   */
  protected IOTrace ioTrace = null;

  protected TransferBase(SendPartner part, SendItem item) {
    this.part = part;
    this.item = item;
  }

  public IOTrace getIOTrace() {
    return ioTrace;
  }

}
