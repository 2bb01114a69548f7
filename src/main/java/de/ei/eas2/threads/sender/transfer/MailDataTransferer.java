/*
 * Sends a message or an MDN by SMTP instead of AS2, after checking the SMTP license. The recipient
 * is read from the transaction first. The SMTP server settings are then written back into the
 * transaction's server, port and uri fields, and the mail is sent with the encoder's multipart
 * content. On success status becomes 1, or 3 with an MDN description for an MDN. Any failure,
 * including a bad port number, is wrapped and rethrown through the shared failure handling. No
 * remote answer is read, so the acknowledgement step is NullAckReceiver.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.MailHandler;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class MailDataTransferer extends DataTransferer {

  protected MailDataTransferer(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
    super(part, item);
    if (!eas2s.getLicenseManager().isSmtpModeAllowed()) {
      throw new LicenseManager.LicenseViolationException("no SMTP license available");
    }
  }

  @Override
  public void transfer(MimeEncoder mimeEncoder) throws Exception {

    Partner partner = part.getPartner();
    Transaction transaction = item.getTransaction();

    boolean isMdn = item instanceof SendMdnItem;

    try {
      // This must run before updateTransactionWithSmtpParameters. That call overwrites the server
      // and uri fields this lookup reads for an MDN. For a normal message the address is only
      // logged, because sendMessageMail sends to the transaction's hisid.
      String mailTo = getMailAddressForTransfer(transaction, isMdn);
      if (isMdn) {
        logger.info("sending MDN via mail to {}", mailTo);
      } else {
        logger.info("sending message ({} bytes) via mail to {}", transaction.getSize(), mailTo);
      }

      MailSrv smtpServer = item.getMailSrv();
      MailParameterSet smtpPars = new MailParameterSet(smtpServer);
      updateTransactionWithSmtpParameters(transaction, smtpServer, smtpPars);

      if (isMdn) {
        sendMdnMail(transaction, mailTo, mimeEncoder.getMultipartForMail(), smtpPars);
      } else {
        String receiptAddr = getReceiptAddress(partner);
        sendMessageMail(transaction, receiptAddr, mimeEncoder.getMultipartForMail(), smtpPars);
      }

      ioTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
      ioTrace.prepareTrace(mimeEncoder.getMultipartForMail());

      // For an MDN, handleMdnResult then changes this status to 3.
      transaction.setStatus(1);
      if (isMdn) {
        handleMdnResult(transaction);
      }
    } catch (Exception e) {
      logger.error("mail transfer failed");
      logger.error(Helper.getMessageOrName(e));
      e = new ConnectionFailedException(e);
      doFinalExceptionHandling(e, transaction);
    }
  }

  /**
   * smtpServer may be null; then only the sid is skipped, and the host, port and user still come
   * from the parameter set. A port that is not numeric throws NumberFormatException, which
   * transfer catches and reports as a failed transfer.
   */
  private void updateTransactionWithSmtpParameters(Transaction transaction, MailSrv smtpServer,
      MailParameterSet smtpPars) {
    if (smtpServer != null) {
      transaction.setMailsrv(smtpServer.getSid());
    }
    transaction.setServer(smtpPars.getHost());
    if (smtpPars.getPort() != null) {
      transaction.setPortno(Integer.parseInt(smtpPars.getPort()));
    }
    transaction.setUri(smtpPars.getUser());
  }

  private void handleMdnResult(Transaction transaction) {
    MDNFile mdn = ((SendMdnItem) item).getMdn();
    transaction.setStatus(3);
    if (mdn.isDisperror())
      transaction.setError(1);
    transaction.setDescr("MAIL MDN: sent [" + mdn.getDisptype() + "]");
  }

  /**
   * Returns null when the partner wants no acknowledgement. Otherwise it returns the partner's
   * email, falling back to its myid.
   */
  private String getReceiptAddress(Partner partner) {
    String receiptAddr = null;
    if (partner.getAckmode() != Partner.ACK_NONE) {
      receiptAddr = partner.getEmail();
      if (receiptAddr == null)
        receiptAddr = partner.getMyid();
    }
    return receiptAddr;
  }

  @Override
  public AckReceiver createAckReceiver() {
    return new NullAckReceiver(part, item);
  }

  /**
   * A transaction with the smtp flag set goes to hisid. An MDN with no server goes to the uri. Any
   * other case gives null.
   */
  private String getMailAddressForTransfer(Transaction transaction, boolean isMdn) {
    if (transaction.getSmtp() != 0) {
      return transaction.getHisid();
    }
    if (isMdn) {
      String as2Server = transaction.getServer();
      if (as2Server == null) {
        return transaction.getUri();
      }
    }
    return null;
  }

  private void sendMessageMail(Transaction transaction, String receiptAddr, MimeMultipart mm, MailParameterSet pars) throws MessagingException {
    String subject = getMessageSubject(transaction);
    String hisMailAddress = transaction.getHisid();
    String myMailAddress = transaction.getMyid();
    String ccMailAddress = transaction.getM_ccadr();
    String bccMailAddress = transaction.getM_bccadr();
    String replyToAddress = transaction.getM_reply();

    MailHandler.sendMail(hisMailAddress, myMailAddress, ccMailAddress, bccMailAddress, replyToAddress, receiptAddr, transaction.getMsgid(), subject, mm, pars);
  }

  private String getMessageSubject(Transaction transaction) {
    String subject = "message " + transaction.getMsgid();
    if (transaction.getSubject() != null)
      subject = transaction.getSubject();
    return subject;
  }

  /**
   * An MDN mail has no cc, bcc, reply-to, receipt address or message id.
   */
  private void sendMdnMail(Transaction transaction, String toAddr, MimeMultipart mm, MailParameterSet pars) throws MessagingException {
    String subject = getMdnSubject(transaction);
    String myMailAddress = transaction.getMyid();

    MailHandler.sendMail(toAddr, myMailAddress, null, null, null, null, null, subject, mm, pars);
  }

  /**
   * Prefixes "RE: " only to a non-empty subject. For msgid 42 with no subject, the result is
   * "e-AS2: MDN for message 42".
   */
  private String getMdnSubject(Transaction transaction) {
    String subj = "e-AS2: MDN for message " + transaction.getMsgid();
    if (transaction.getSubject() != null && transaction.getSubject().length() > 0)
      subj = "RE: " + transaction.getSubject();
    return subj;
  }

}
