/*
 * Sends a signed fetch request to one partner's AS2 server and keeps the outcome in a Transaction.
 * run registers the thread, calls doTransfer and then unregisters. doTransfer works in stages: it
 * builds a message id, looks up the partner, then signs and wraps the fixed payload. It then sends
 * over HTTP and reads the acknowledgement. Each failing stage sets error 1 and a description on
 * resultTrans and returns early. After run, callers read that result through getTransaction.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.SendItem;

import java.util.Optional;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchRequest extends Eas2Thread {

	private static final Logger logger = LoggerFactory.getLogger(FetchRequest.class);

	private String pid;

	/**
	 * Shared by all instances and only used to number thread names, e.g. FETCH-1, FETCH-2.
	 */
	private static int currentNumber = 0;

	/**
	 * One Database instance serves every fetch request.
	 */
	private static Database db = new Database();

	/**
	 * Stays null until doTransfer reaches the partner lookup.
	 */
	private Transaction resultTrans = null;

	@Override
	protected String getThreadName() {
		currentNumber++;
		return "FETCH-" + currentNumber;
	}

	protected FetchRequest(String pid) {
		this.pid = pid;
	}

	/**
	 * If register returns false, nothing is sent and unregister is not called.
	 */
	public void run() {
		boolean ok = register();
		if (!ok) {
			return;
		}
		doTransfer();
		unregister();
	}

	private void doTransfer() {
		String filename = "_fetch_request_";
		As2Server server = db.createOrGetServer(
				eas2s.getLicenseManager().getMyIPAddress(),
				eas2s.getLicenseManager().getMyPortNoHttp());
		// A server id is required even outside the cluster edition, where it is then not used.
		Long serverId = server.getId().orElseThrow(
				() -> new IllegalArgumentException("Id is required"));
		// Only the cluster edition puts the server id into the generated message id.
		Optional<Long> id = eas2s.isClusterEdition()
				? Optional.ofNullable(serverId)
				: Optional.empty();
		String msgid = SendItem.generateMessageId(id);

		logger.info("fetch request for partner '{}'", pid);

		logger.info("transmitting '{}' to '{}'", filename, this.pid);

		logger.info("MSGID: {}", msgid);

		Partner p = db.getPartner(pid);
		resultTrans = new Transaction();
		if (p == null) {
			resultTrans.setError(1);
			resultTrans.setDescr("partner '" + pid + "' not in database");
			logger.error(resultTrans.getDescr());
			return;
		}

		// The payload is the literal text FETCH, sent as a text/plain part named _fetch_request_.
		byte[] bb = "FETCH".getBytes();
		// These extension headers give the partner this host's HTTP host, port and URI, taken from
		// the properties.
		String[] headerExtension = {"e-i-extension-Fetch: true",
				"e-i-extension-Fetch-Host: " + PropertyReader.getConnHttpHost(),
				"e-i-extension-Fetch-Port: " + PropertyReader.getConnHttpPort(),
				"e-i-extension-Fetch-Uri: " + PropertyReader.getConnHttpUri()};

		byte[] httpenv = null;

		// The body is MIME-wrapped first and then signed. The raw signed bytes replace bb, and the
		// HTTP envelope is built from those signed bytes.
		try {
			Signer s = new Signer(p);
			logger.debug("coding ...");
			Enveloper env = new Enveloper(headerExtension);
			env.setPartner(p);
			env.setMsgid("<" + msgid + ">");
			logger.debug("signing message ...");
			Mimer mim = new Mimer();
			mim.setFileInfo(new FileTypeCombo(filename, "text/plain"));
			mim.process(bb);
			s.process(mim.getMimeBodyPart());
			bb = s.getRawProcessingResult();
			httpenv = env.httpsig(bb);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			logger.error("signature generation failed");
			resultTrans.setError(1);
			resultTrans.setDescr(e.getMessage());
			logger.error(resultTrans.getDescr());
			return;
		}

		IOTrace ioSndTrace = new IOTrace(IOTrace.traceDirection.TRC_SEND);
		IOHandler h = null;
		try {
			String as2Server = p.getServer();
			int as2Portno = p.getPortno();
			logger.info("connecting to {}/{} ...", as2Server, as2Portno);
			h = new IOHandler(new ClientConnectionHttp(as2Server, as2Portno));
			logger.info("sending file ...");
			// The envelope is written first and the signed body second.
			h.writeFile(httpenv);
			if (bb != null)
				h.writeFile(bb);
			ioSndTrace.prepareTrace(httpenv, bb);
			logger.info("sent file - waiting for ack ...");
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			logger.error("file transfer failed");
			resultTrans.setError(1);
			resultTrans.setDescr(e.getMessage());
			logger.error(resultTrans.getDescr());
			// On a send failure the send trace is discarded rather than written.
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
			// The acknowledgement text must be exactly "200 OK". Any other text stays as the
			// description and the transaction gets error 1.
			if (!resultTrans.getDescr().equals("200 OK")) {
				resultTrans.setError(1);
			}
			h.close();
			ioRcvTrace.setErrorState(false);
			ioRcvTrace.attachPartner(p);
			ioRcvTrace.writeTraceToFile();
			ioSndTrace.setErrorState(false);
			ioSndTrace.attachPartner(p);
			ioSndTrace.writeTraceToFile();
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			logger.error("acknowledgement receipt or processing failed");
			resultTrans.setError(1);
			resultTrans.setDescr(e.getMessage());
			logger.error(resultTrans.getDescr());
			// When reading the acknowledgement fails, both traces are written with error state
			// true.
			ioRcvTrace.setErrorState(true);
			ioRcvTrace.attachPartner(p);
			ioRcvTrace.writeTraceToFile();
			ioSndTrace.setErrorState(true);
			ioSndTrace.attachPartner(p);
			ioSndTrace.writeTraceToFile();
		}
	}

	/**
	 * Returns null if run stopped before the partner lookup.
	 */
	public Transaction getTransaction() {
		return resultTrans;
	}

}
