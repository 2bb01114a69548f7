/*
 * Sends one item to its partner over a plain or TLS HTTP socket and keeps the open connection for
 * the acknowledgement step. transfer takes host and port from the transaction for an MDN, or from
 * the partner otherwise. It then connects, writes the encoded MIME body, records a send trace and
 * updates the transaction status. On failure it separates connect errors from write errors by
 * whether ioHandler was set, applies the matching retry switch, and hands off to the shared
 * failure handling, which rethrows. createAckReceiver reuses ioHandler, so it only has a live
 * connection after transfer has connected.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.ClientConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class AS2DataTransferer extends DataTransferer {

  /**
   * Each switch is read once per class. When the switch for a failure kind is not true, the
   * transaction's retries are set to -1; otherwise they are left as they are.
   */
  private static final PropertyStore.BooleanProperty errHandlingConnectRefusedRetry = PropertyReader.isErrHandlingConnectRefusedRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectTimeoutRetry = PropertyReader.isErrHandlingConnectTimeoutRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectHostRetry = PropertyReader.isErrHandlingConnectHostRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectSslRetry = PropertyReader.isErrHandlingConnectSslRetry();
  private static final PropertyStore.BooleanProperty errHandlingConnectOtherRetry = PropertyReader.isErrHandlingConnectOtherRetry();
  private static final PropertyStore.BooleanProperty errHandlingTransferBrokenRetry = PropertyReader.isErrHandlingTransferBrokenRetry();

  /**
   * This stays null until both the socket and the handler are built. The catch block relies on
   * that to tell a connect failure from a write failure, and createAckReceiver hands it on to read
   * the reply.
   */
  private IOHandler ioHandler = null;

  /**
   * Throws before any connection is attempted if the license does not allow HTTP mode.
   */
  protected AS2DataTransferer(SendPartner part, SendItem item) throws LicenseManager.LicenseViolationException {
    super(part, item);
    if (!eas2s.getLicenseManager().isHttpModeAllowed()) {
      throw new LicenseManager.LicenseViolationException("no HTTP license available");
    }
  }

  /**
   * Completes normally only when the whole encoded message has been written. Every exception ends
   * in doFinalExceptionHandling, which marks the transaction failed and rethrows.
   */
  @Override
  public void transfer(MimeEncoder mimeEncoder) throws Exception {

    String as2Server;
    int as2Portno;
    boolean useSSL;
    String snihost;
    Socket conn = null;

    Partner p = part.getPartner();
    Transaction t = item.getTransaction();

    // An MDN goes to the server, port and TLS flag stored on the transaction, and a normal message
    // goes to the partner's settings. The SNI name always comes from the partner.
    boolean isMdn = item instanceof SendMdnItem;

    try {
      if (isMdn) {
        as2Server = t.getServer();
        as2Portno = t.getPortno();
        useSSL = t.getMdnssl() != 0;
      } else {
        as2Server = p.getServer();
        as2Portno = p.getPortno();
        useSSL = p.getUsessl() != 0;
      }
      snihost = p.getUsesni() == 0 ? null : p.getSniServerName();

      // The constructor tries to resolve the host. If resolution fails, getAddress is null and the
      // log shows the placeholder IP. A null host or a port outside 0..65535 throws
      // IllegalArgumentException and is handled as a connect failure.
      InetSocketAddress adr = new InetSocketAddress(as2Server, as2Portno);
      hostIp = "?.?.?.?";
      if (adr.getAddress() != null) hostIp = adr.getAddress().getHostAddress();
      logger.info("connecting to {} ({}):{} via {} ...", as2Server, hostIp, as2Portno, (useSSL ? "HTTP/S" + (snihost != null ? " (SNI: " + snihost + ")" : "") : "HTTP"));
      if (useSSL) {
        conn = new ClientConnectionHttps(as2Server, as2Portno, p.getMysslkey(), snihost, new SslCipherManager(p));
      } else {
        conn = new ClientConnectionHttp(as2Server, as2Portno);
      }
      ioHandler = new IOHandler(conn);

      //send the file over the connection
      logger.info("transmitting ...");
      ioHandler.writeFile(mimeEncoder.getEncoded());
      // The trace is only prepared after the write succeeds, so a failed send leaves ioTrace null.
      ioTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
      ioTrace.prepareTrace(mimeEncoder.getEncoded(), null);

      if (isMdn) {
        t.setStatus(3);
        MDNFile mdn = ((SendMdnItem) item).getMdn();
        if (mdn.isDisperror()) t.setError(1);
        t.setDescr("ASYNC MDN: sent [" + mdn.getDisptype() + "]");
        logger.info("sent MDN - waiting for ack ...");
      } else {
        t.setStatus(1);
        logger.info("data sent ({} bytes) - waiting for ack ...", t.getSize());
      }
    } catch (Exception e) {
      // The original exception is classified before it is wrapped. After wrapping, it would always
      // fall into the "other" retry branch. Only connect failures are wrapped in
      // ConnectionFailedException; write failures are rethrown as they are.
      if (ioHandler == null) {
        logger.error("connect failed");
        logger.error(Helper.getMessageOrName(e));
        doExtendedConnectErrorHandling(t, e);
        e = new ConnectionFailedException(e);
      } else {
        logger.error("file transfer failed");
        logger.error(Helper.getMessageOrName(e));
        doExtendedTransferErrorHandling(t);
      }
      doFinalExceptionHandling(e, t);
    }
  }

  @Override
  public AckReceiver createAckReceiver() {
    return new AS2AckReceiver(ioHandler, part, item);
  }

  /**
   * A direct transfer always suppresses retries, whatever the exception. Otherwise the exception
   * type picks the switch. For example, a refused TCP connection raises ConnectException, so
   * errHandlingConnectRefusedRetry decides.
   */
  private void doExtendedConnectErrorHandling(Transaction transaction, Exception e) {
    if (transaction.getDirectTransfer() != 0) {
      handleDirectTransfer(transaction);
      return;
    }

    if (e instanceof ConnectException) {
      handleRetry(errHandlingConnectRefusedRetry, transaction);
    } else if (e instanceof SocketTimeoutException) {
      handleRetry(errHandlingConnectTimeoutRetry, transaction);
    } else if (e instanceof UnknownHostException) {
      handleRetry(errHandlingConnectHostRetry, transaction);
    } else if (e instanceof SSLHandshakeException) {
      handleRetry(errHandlingConnectSslRetry, transaction);
    } else {
      handleRetry(errHandlingConnectOtherRetry, transaction);
    }
  }

  private static void handleDirectTransfer(Transaction t) {
    logger.warn("direct transfer - retries and forwarding suppressed");
    t.setRetries(-1);
    t.setDone(1);
  }

  /**
   * Suppresses retries only when the property is not true; it never turns retries back on.
   */
  private static void handleRetry(PropertyStore.BooleanProperty retryProperty, Transaction transaction) {
    logger.debug("checking '{}' - default: retries are on", retryProperty.getProperty());
    if (!retryProperty.isTrue()) {
      logger.warn("retry suppressed by property setting '{} = 0'", retryProperty.getProperty());
      transaction.setRetries(-1);
    }
  }

  /**
   * Uses one switch for all write failures, apart from direct transfers.
   */
  private void doExtendedTransferErrorHandling(Transaction t) {
    if (t.getDirectTransfer() != 0) {
      handleDirectTransfer(t);
      return;
    }

    handleRetry(errHandlingTransferBrokenRetry, t);
  }

}
