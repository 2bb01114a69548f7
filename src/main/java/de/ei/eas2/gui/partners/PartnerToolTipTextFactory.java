/*
 * Builds the HTML tooltip shown for a partner entry in the partner list. It picks one of two
 * layouts from the partner's SMTP setting: an AS2 layout with URL, acknowledgement, crypto and
 * compression details, or a mail layout with S/MIME or PGP/MIME key rows. Each layout fills a
 * single StringBuilder through the inherited append helpers, which must run between
 * appendHtmlBegin and appendHtmlEnd, and table rows between appendTableBegin and appendTableEnd.
 * Certificate aliases come from CertService and the certificate tab model, PGP key UIDs from the
 * PGP tab, and master partners from the partner tab model, all reached through GuiMain.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.c2r.cert.GuiCertService;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.pgp.ModelPgpKeys;
import de.ei.eas2.gui.pgp.TabPgpKeys;
import de.ei.eas2.gui.y.YToolTipTextFactory;

import java.util.HashSet;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class PartnerToolTipTextFactory extends YToolTipTextFactory {

	/**
	 * Lazily created singleton; getInstance does no locking, so creation assumes calls from a
	 * single thread such as the GUI thread.
	 */
	private static PartnerToolTipTextFactory instance = null;
	/**
	 * Both server flags are read once, when the single instance is constructed, so later
	 * server-side changes are not reflected in tooltips.
	 */
	private boolean connectVersion = GuiMain.getSrvCss().isConnectVersion();
	private boolean commandOnReceiveActive = GuiMain.getSrvCss().isCommandOnReceiveActive();

	public static PartnerToolTipTextFactory getInstance() {
		if (instance == null) {
			instance = new PartnerToolTipTextFactory();
		}
		return instance;
	}

	private PartnerToolTipTextFactory() {
	}

	/**
	 * The argument must be a Partner, otherwise the cast throws ClassCastException; only SMTP_NO
	 * selects the AS2 layout, and every other SMTP value selects the mail layout.
	 */
	@Override
	public String createToolTipText(Object o) {

		Partner p = (Partner) o;
		if (p.getSmtp() == Partner.SMTP_NO) {
			return createToolTipTextForAS2Profile(p);
		} else {
			return createToolTipTextForMailProfile(p);
		}
	}

	private String createToolTipTextForAS2Profile(Partner p) {

		StringBuilder tooltip = new StringBuilder();
		appendHtmlBegin(tooltip);

		appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.General"));
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.PID"), p.getPid());
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.MyID"), p.getMyid());
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.HisID"), p.getHisid());
		appendNewLine(tooltip);
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.URL"), buildUrl(p));
		if (p.getMysslkey() != null) {
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.ClientAuth"), p.getMysslkey());
		}

		// A non-zero purehttp value skips the whole acknowledgement and crypto section and shows
		// only an explanatory note in its place.
		if (p.getPurehttp() == 0) {
			appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.Acks"));
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.AckModeSend"), buildAckmode(p));
			// Key and value are both null unless the ack mode is asynchronous (timeout) or mail
			// (address).
			appendKeyValuePair(tooltip, ackmodeOptionKey(p), ackmodeOptionValue(p));
			appendNewLine(tooltip);
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.AutoAckRecv"), buildAutoAck(p));

			appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.CryptAndCompress"));
			appendTableBegin(tooltip);
			appendTableHeading(tooltip, "", //
					msg.getString("Gui.ToolTips.Partner.F.DirSend"), //
					msg.getString("Gui.ToolTips.Partner.F.DirRecv"));
			appendEncryptionRow(tooltip, p);
			appendSignatureRow(tooltip, p);
			appendTableEnd(tooltip);
			appendNewLine(tooltip);
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.SendCompress"), buildCompressionFlag(p));
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.RecvCompress"),
					msg.getString("Gui.ToolTips.Partner.V.Supported"));
		} else {
			appendNewLine(tooltip);
			appendNewLine(tooltip);
			appendPlainText(tooltip, msg.getString("Gui.ToolTips.Partner.T.PureHTTP"));
		}

		appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.Etc"));
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.RetryPattern"), p.getRetryPattern());
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.Forward"), p.getForward());
		// The command-on-receive line appears only when the server has that feature switched on.
		if (commandOnReceiveActive) {
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.CommandOnReceive"),
					p.getCmdOnRecv() != 0 ? "ja" : null);
		}

		appendNewLine(tooltip);
		appendNewLine(tooltip);
		appendHelpText(tooltip);

		appendHtmlEnd(tooltip);
		return tooltip.toString();
	}

	private String createToolTipTextForMailProfile(Partner p) {

		StringBuilder tooltip = new StringBuilder();
		appendHtmlBegin(tooltip);

		appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.General"));
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.PID"), p.getPid());
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.MailMyID"), p.getMyid());
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.MailHisID"), p.getHisid());

		appendNewLine(tooltip);
		appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.Acks"));
		// With acknowledgements enabled, the target address is the partner's email, or the
		// partner's own ID when no email is set.
		if (p.getAckmode() == Partner.ACK_NONE) {
			appendPlainText(tooltip, msg.getString("Gui.ToolTips.Partner.T.MailNoAcks"));
		} else {
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.MailAckTo"),
					p.getEmail() == null ? p.getMyid() : p.getEmail());
		}
		appendNewLine(tooltip);
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.MailAutoAckRecv"), buildMailAck(p));

		// S/MIME reuses the certificate-based rows of the AS2 layout; any other mail mode is
		// treated as PGP/MIME, and only that branch lists compression.
		if (p.getSmtp() == Partner.SMTP_SMIME) {
			appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.CryptSMIME"));
			appendTableBegin(tooltip);
			appendTableHeading(tooltip, "", //
					msg.getString("Gui.ToolTips.Partner.F.DirSend"), //
					msg.getString("Gui.ToolTips.Partner.F.DirRecv"));
			appendEncryptionRow(tooltip, p);
			appendSignatureRow(tooltip, p);
			appendTableEnd(tooltip);
			appendNewLine(tooltip);
		} else {
			appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.CryptPGPMIME"));
			appendTableBegin(tooltip);
			appendTableHeading(tooltip, "", //
					msg.getString("Gui.ToolTips.Partner.F.DirSend"), //
					msg.getString("Gui.ToolTips.Partner.F.DirRecv"));
			appendPGPEncryptionRow(tooltip, p);
			appendPGPSignatureRow(tooltip, p);
			appendTableEnd(tooltip);
			appendNewLine(tooltip);
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.SendCompress"), buildCompressionFlag(p));
			appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.RecvCompress"),
					msg.getString("Gui.ToolTips.Partner.V.Supported"));
		}

		appendTextHeading(tooltip, msg.getString("Gui.ToolTips.Partner.H.Etc"));
		appendKeyValuePair(tooltip, msg.getString("Gui.ToolTips.Partner.F.RetryPattern"), p.getRetryPattern());

		appendNewLine(tooltip);
		appendNewLine(tooltip);
		appendHelpText(tooltip);

		appendHtmlEnd(tooltip);
		return tooltip.toString();
	}

	/**
	 * Sending uses the partner's single encryption certificate, or "-" if none; receiving lists
	 * the partner's decryption aliases followed by the default aliases from the certificate model.
	 * Example: aliases a and b with defaults d1 and d2 give "a, b, d1" plus the default marker,
	 * then ", d2" plus the marker.
	 */
	private void appendEncryptionRow(StringBuilder sb, Partner p) {

		ModelCerts cmodel = GuiMain.getCtab().getClistModel();

		String sendKey = CertService.getEncryptionCertificateAlias(p);
		if (sendKey == null) {
			sendKey = "-";
		}
		String recvKey = String.join(", ", CertService.getDecryptionCertificateAliases(p));
		if (recvKey.isBlank()) {
			recvKey = cmodel.get1stDefaultAlias();
		} else {
			recvKey = recvKey + ", " + cmodel.get1stDefaultAlias();
		}
		recvKey = recvKey + msg.getString("Gui.ToolTips.Partner.T.Default");
		// The second default is appended only when it differs from the first, so the same alias is
		// not listed twice.
		if (!cmodel.get2ndDefaultAlias().equals(cmodel.get1stDefaultAlias())) {
			recvKey = recvKey + ", " + cmodel.get2ndDefaultAlias() + msg.getString("Gui.ToolTips.Partner.T.Default");
		}

		appendTableRow(sb, msg.getString("Gui.ToolTips.Partner.F.Encryption"), sendKey, recvKey);
	}

	private void appendSignatureRow(StringBuilder sb, Partner p) {

		String sendKey = "-";
		// The send column shows a signing certificate only when the partner's sign flag is set.
		if (p.getSign() != 0) {
			sendKey = GuiCertService.getSignatureCertificateAlias(p);
		}
		String recvKey = String.join(", ", CertService.getVerifySignatureCertificateAliases(p));
		if (recvKey.isEmpty()) {
			recvKey = "-";
		}

		appendTableRow(sb, msg.getString("Gui.ToolTips.Partner.F.Signature"), sendKey, recvKey);
	}

	private void appendPGPEncryptionRow(StringBuilder sb, Partner p) {

		// Without a PGP tab no row is appended, so the table holds only its heading row.
		TabPgpKeys pgpTab = GuiMain.getPgptab();
		if (pgpTab == null) {
			return;
		}
		ModelPgpKeys kmodel = pgpTab.getKlistModel();
		HashSet<String> uids = kmodel.getKeyUIDs();

		String sendKey = "-";
		// Sending encrypts with the partner's key, so the partner's ID must be a known key UID and
		// encryption must be enabled; receiving needs a key for our own ID.
		if (p.getEncrypt() != 0) {
			if (uids.contains(p.getHisid())) {
				sendKey = p.getHisid();
			}
		}
		String recvKey = "-";
		if (uids.contains(p.getMyid())) {
			recvKey = p.getMyid();
		}
		appendTableRow(sb, msg.getString("Gui.ToolTips.Partner.F.Encryption"), sendKey, recvKey);
	}

	private void appendPGPSignatureRow(StringBuilder sb, Partner p) {

		TabPgpKeys pgpTab = GuiMain.getPgptab();
		if (pgpTab == null) {
			return;
		}
		ModelPgpKeys kmodel = pgpTab.getKlistModel();
		HashSet<String> uids = kmodel.getKeyUIDs();

		String sendKey = "-";
		// The direction is reversed from encryption: we sign with our own ID's key and verify with
		// the partner's.
		if (p.getSign() != 0) {
			if (uids.contains(p.getMyid())) {
				sendKey = p.getMyid();
			}
		}
		String recvKey = "-";
		if (uids.contains(p.getHisid())) {
			recvKey = p.getHisid();
		}

		appendTableRow(sb, msg.getString("Gui.ToolTips.Partner.F.Signature"), sendKey, recvKey);
	}

	private StringBuilder buildUrl(Partner p) {

		StringBuilder url = new StringBuilder();
		// The scheme always comes from this partner's SSL flag, even when the address data comes
		// from a master partner.
		if (p.getUsessl() == 0) {
			url.append("http://");
		} else {
			url.append("https://");
		}

		if (p.getMaster() == null) {

			if (p.getHttpuser() != null) {
				url.append(p.getHttpuser());
				if (p.getHttppasswd() != null) {
					url.append(":");
					url.append(p.getHttppasswd());
				}
				url.append("@");
			}
			url.append(p.getServer());
			url.append(":");
			url.append(p.getPortno());
			url.append(p.getUri());

		} else { // Model holen

			ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
			// When the master is not found in the model, the result is only the scheme.
			Partner m = pmodel.getGlobalPartner(p.getMaster());

			if (m != null) {
				if (m.getHttpuser() != null) {
					url.append(m.getHttpuser());
					if (m.getHttppasswd() != null) {
						url.append(":");
						url.append(m.getHttppasswd());
					}
					url.append("@");
				}
				url.append(m.getServer());
				url.append(":");
				url.append(m.getPortno());
				url.append(m.getUri());

				// A marker text shows that the address is inherited from the master partner.
				url.append(" ");
				url.append(msg.getString("Gui.ToolTips.Partner.T.Master"));
			}
		}
		return url;
	}

	private String buildAckmode(Partner p) {

		if (p.getAckmode() == Partner.ACK_NONE) {
			return msg.getString("Gui.ToolTips.Partner.V.NoAck");
		}
		if (p.getAckmode() == Partner.ACK_SYNC) {
			return msg.getString("Gui.ToolTips.Partner.V.SyncAck");
		}
		if (p.getAckmode() == Partner.ACK_ASYN) {
			return msg.getString("Gui.ToolTips.Partner.V.AsyncAck");
		}
		if (p.getAckmode() == Partner.ACK_MAIL) {
			return msg.getString("Gui.ToolTips.Partner.V.MailAck");
		}
		// Any ack mode outside the four known constants yields null.
		return null;
	}

	private String ackmodeOptionKey(Partner p) {

		if (p.getAckmode() == Partner.ACK_ASYN) {
			return msg.getString("Gui.ToolTips.Partner.F.Timeout");
		}
		if (p.getAckmode() == Partner.ACK_MAIL) {
			return msg.getString("Gui.ToolTips.Partner.F.MailAddress");
		}
		return null;
	}

	private String ackmodeOptionValue(Partner p) {

		if (p.getAckmode() == Partner.ACK_ASYN) {
			// For example an MDN timeout of 30 gives "30" followed by the localized minutes text.
			return String.valueOf(p.getMdntimeout()) + " " + msg.getString("Gui.ToolTips.Partner.T.Minutes");
		}

		if (p.getAckmode() == Partner.ACK_MAIL) {

			if (p.getEmail() != null) {
				String mail = p.getEmail();
				try {
					return new InternetAddress(mail).getAddress();
				} catch (AddressException e) {
					return "server's operator mail address";
				}
			} else {
				return "server's operator mail address";
			}
		}
		return null;
	}

	private String buildAutoAck(Partner p) {

		// The connect variant always reports automatic acknowledgement, whatever the partner's
		// autoack setting.
		if (connectVersion) {
			return msg.getString("Gui.ToolTips.Partner.V.Auto");
		}
		if (p.getAutoack() == 0) {
			return msg.getString("Gui.ToolTips.Partner.V.Manual");
		} else {
			return msg.getString("Gui.ToolTips.Partner.V.Auto");
		}
	}

	private String buildCompressionFlag(Partner p) {

		if (p.getCompress() == 0) {
			return msg.getString("Gui.ToolTips.Partner.V.No");
		} else {
			return msg.getString("Gui.ToolTips.Partner.V.Yes");
		}
	}

	private String buildMailAck(Partner p) {

		if (p.getReceiptMode() == Partner.RM_NEVER) {
			return msg.getString("Gui.ToolTips.Partner.V.Never");
		}
		if (p.getReceiptMode() == Partner.RM_ONREQ) {
			return msg.getString("Gui.ToolTips.Partner.V.OnRequest");
		}
		if (p.getReceiptMode() == Partner.RM_ALLWS) {
			return msg.getString("Gui.ToolTips.Partner.V.Always");
		}
		// An unknown receipt mode yields null.
		return null;
	}
}
