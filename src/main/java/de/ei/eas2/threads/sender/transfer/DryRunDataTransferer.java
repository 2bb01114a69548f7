/*
 * Replaces a real send for a dry-run transaction: the MIME content is mailed to a fallback
 * address, together with a text body that lists the partner endpoint the message would have gone
 * to. No license check is made, no trace is recorded and no remote answer is expected, so it pairs
 * with NullAckReceiver. Any send failure is wrapped as ConnectionFailedException and passed to the
 * shared failure handling.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.MailHandler;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

public class DryRunDataTransferer extends DataTransferer {

  protected DryRunDataTransferer(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
    super(part, item);
  }

  @Override
  public void transfer(MimeEncoder mimeEncoder) throws Exception {
    Partner p = part.getPartner();
    Transaction t = item.getTransaction();

    String mailTo = getMailAddressForTransfer(p);

    try {
      logger.info("DRYRUN: sending message ({} bytes) via mail to {}", t.getSize(), mailTo);
      // The subject falls back to "message <msgid>" only when the transaction subject is null; an
      // empty subject is kept.
      String subject = "message " + t.getMsgid();
      if (t.getSubject() != null)
        subject = t.getSubject();
      String body = "\n\nThis message was sent to you via mail, because the transaction has been marked as dry-run."
          + "\n\nA non-dry-run transaction would have been sent to:\n\n" +
          " PID:    " + p.getPid() + "\n" +
          " From:   " + p.getMyid() + "\n" +
          " To:     " + p.getHisid() + "\n" +
          " Server: " + p.getServer() + "\n" +
          " Port:   " + p.getPortno() + "\n" +
          " URI:    " + p.getUri() + "\n";
      MailHandler.sendMail(mailTo, t.getMsgid(), subject, body, mimeEncoder.getMultipartForMail());
      // Status 1 is only reached when sendMail returns without throwing.
      t.setStatus(1);

    } catch (Exception e) {
      logger.error("mail transfer failed");
      logger.error(Helper.getMessageOrName(e));
      e = new ConnectionFailedException(e);
      doFinalExceptionHandling(e, t);
    }
  }

  @Override
  public AckReceiver createAckReceiver() {
    return new NullAckReceiver(part, item);
  }

  /**
   * Tries the partner's dry-run address first, then the global dry-run setting, then the global
   * mail-to setting. The result is null only if all three are null.
   */
  private String getMailAddressForTransfer(Partner p) {
    String address = p.getEmailDryRun();
    if (address == null)
      address = PropertyReader.getMailToDryRun();
    if (address == null)
      address = PropertyReader.getMailTo();
    return address;
  }
}
