/*
 * Base for the ways of sending an item. Implementations call transfer first and then
 * createAckReceiver to get the matching acknowledgement step. All failures share
 * doFinalExceptionHandling.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.Helper;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

public abstract class DataTransferer extends TransferBase {

  protected DataTransferer(SendPartner part, SendItem item) {
    super(part, item);
  }

  /**
   * Set by the AS2 implementation before connecting. It stays empty for mail and dry-run sends.
   */
  protected String hostIp = ""; // IP address of remote host

  public String getHostIp() {
     return hostIp;
  }

  public abstract void transfer(MimeEncoder mimeEncoder) throws Exception;

  public abstract AckReceiver createAckReceiver();

  /**
   * Always rethrows e after marking the transaction. For an MDN the MDN error flag and status 11
   * are set; otherwise the error flag and status 0. Tabs become <tab>, newlines become <br> and
   * CRs are dropped, so "a\r\nb" is stored as "a<br>b".
   */
  protected void doFinalExceptionHandling(Exception e, Transaction t) throws Exception {
    if (logger.isDebugEnabled()) {
      e.printStackTrace();
    }

    t.setInprocess(0);
    if (item instanceof SendMdnItem) {
      t.setMdnerror(1);
      t.setStatus(11);
      t.setDescr("ASYNC MDN: transfer failed - " + Helper
          .getMessageOrName(e).replace("\t", "<tab>").replace("\n", "<br>").replace("\r", ""));
    } else {
      t.setError(1);
      t.setStatus(0);
      t.setDescr("LOCAL: file transfer failed - " + Helper
          .getMessageOrName(e).replace("\t", "<tab>").replace("\n", "<br>").replace("\r", ""));
    }

    if (ioTrace != null)
      ioTrace.disposeTrace();

    throw e;
  }

  public class ConnectionFailedException extends Exception {

    public ConnectionFailedException(Exception e) {
      super(e);
    }

  }

}
