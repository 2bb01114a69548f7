/*
 * Sends a certificate to one partner over HTTP or HTTPS on its own thread, reads the partner's
 * acknowledgement and records the outcome in a Transaction. The dispatcher starts this thread,
 * joins it and then reads getTransaction. Traces are written to file only once the acknowledgement
 * phase is reached, with an error flag on failure. A failure while connecting or sending discards
 * the send trace instead.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.ClientConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.SendItem;

import java.util.Optional;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateTransfer extends Eas2Thread {

    private static final Logger     logger = LoggerFactory.getLogger(CertificateTransfer.class);
    private String                  pid;
    private byte []                 cert;
    /**
     * Static name counter shared by all instances; it grows each time a thread name is requested.
     */
    private static int              currentNumber = 0;
    private static Database         db = new Database();
    /**
     * Stays null when register fails, so getTransaction then returns null.
     */
    private Transaction             resultTrans = null;

    @Override
    protected String getThreadName() {

        currentNumber++;
        return "CERTRANS-" + currentNumber;
    }

    protected CertificateTransfer(final String pid, final byte [] cert) {

        this.pid = pid;
        this.cert = cert;
    }

    @Override
    public void run() {

        // If registration fails, nothing is sent and no Transaction is created.
        boolean ok = register();
        if (! ok) return;

        doTransfer();
        // Reached after doTransfer returns, including its early returns for an unknown partner or
        // a failed send.
        unregister();
    }

    private void doTransfer() {

        String msgid = SendItem.generateMessageId(Optional.empty());
        logger.info("sending public key certificat to partner '{}'", pid);
        logger.info("MSGID: {}", msgid);

        Partner p = db.getPartner(pid);
        resultTrans = new Transaction();

        // An unknown partner ends the attempt with error 1 and a description before any connection
        // is opened.
        if (p == null) {
            resultTrans.setError(1);
            resultTrans.setDescr("partner '" + pid + "' not in database");
            logger.error(resultTrans.getDescr());
            return;
        }

        p.setAckmode(0);

        byte [] httpenv = null;
        logger.debug ("coding ...");
        Enveloper env = new Enveloper (Optional.empty());
        env.setPartner(p);
        // The id is wrapped in angle brackets for the envelope, while the log line above shows it
        // bare.
        env.setMsgid("<" + msgid + ">");
        httpenv = env.httpcert(cert);

        IOTrace ioSndTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
        IOHandler h = null;
        try {
            String as2Server = p.getServer();
            int as2Portno = p.getPortno();
            // An SNI host name is passed only when the partner has SNI enabled; otherwise it is
            // null.
            String snihost = p.getUsesni() == 0 ? null : p.getSniServerName();

            logger.info("connecting to {}/{} ...", as2Server, as2Portno);
            // A usessl value above zero selects HTTPS with the partner's own key and cipher
            // manager; zero or less selects plain HTTP.
            h = new IOHandler(p.getUsessl() > 0 ?
                    new ClientConnectionHttps(as2Server, as2Portno, p.getMysslkey(), snihost, new SslCipherManager(p)) :
                    new ClientConnectionHttp (as2Server, as2Portno)
            );
            logger.info("sending data ...");
            h.writeFile(httpenv);
            // The certificate bytes follow the envelope on the same connection, and both go into
            // the send trace.
            if (cert != null) h.writeFile(cert);
            ioSndTrace.prepareTrace(httpenv, cert);
            logger.info("sent data - waiting for ack ...");
        }
        catch (Exception e) {
            // Any connect or send failure sets error 1 with the exception message. The send trace
            // is discarded, so nothing is written for a transfer that never got an answer.
            if (logger.isDebugEnabled()) e.printStackTrace();
            logger.error("data transfer failed");
            resultTrans.setError(1);
            resultTrans.setDescr(e.getMessage());
            logger.error(resultTrans.getDescr());

            ioSndTrace.disposeTrace();

            return;
        }

        IOTrace ioRcvTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        try {
            DeEnveloper denv = new DeEnveloper(h);
            MimeMessage ackmsg = denv.readAcknowledgement();
            ioRcvTrace.prepareTrace(ackmsg);
            logger.info("received ACK");
            logger.debug(ackmsg.getContent().toString());

            resultTrans.setDescr(ackmsg.getContent().toString());
            // Only a body of exactly "200 OK" counts as success. Any other text is kept as the
            // description and flags error 1.
            if (! resultTrans.getDescr().equals("200 OK")) resultTrans.setError(1);

            h.close();

            ioRcvTrace.setErrorState(false);
            ioRcvTrace.attachPartner(p);
            ioRcvTrace.writeTraceToFile();

            ioSndTrace.setErrorState(false);
            ioSndTrace.attachPartner(p);
            ioSndTrace.writeTraceToFile();
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) e.printStackTrace();
            logger.error("acknowledgement receipt or processing failed");
            resultTrans.setError(1);
            resultTrans.setDescr(e.getMessage());
            logger.error(resultTrans.getDescr());

            // On a failed acknowledgement, both traces are still written with the error flag set,
            // so the outgoing data stays available.
            ioRcvTrace.setErrorState(true);
            ioRcvTrace.attachPartner(p);
            ioRcvTrace.writeTraceToFile();

            ioSndTrace.setErrorState(true);
            ioSndTrace.attachPartner(p);
            ioSndTrace.writeTraceToFile();
        }
    }

    public Transaction getTransaction() {
        return resultTrans;
    }
}
