/*
 * A dialog that asks the configuration server to test a connection to one partner's endpoint, then
 * shows the addresses used, the result or exception with its stack trace, and advice chosen by
 * exception type. The dialog starts a worker thread as soon as it is built; that thread talks to
 * the server through IOHandler and passes every UI change through SwingUtilities.invokeLater. On
 * failure the server also sends the exception and, optionally, the certificate chain.
 * getOptionalCertificateInformation must read that chain before setAdviceText runs, because the
 * advice embeds one import button per certificate. An exception with no matching advice gets a
 * mail link that opens a prefilled support mail with the partner's connection settings.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.Constants;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.certs.DialogImportCert;
import de.ei.eas2.gui.y.YLabelWithPulsatingDots;
import de.ei.eas2.tcpip.IOHandler;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import se.datadosen.component.RiverLayout;

public class DialogTryConnection extends LocationAwareDialog implements ActionListener, MouseListener {
	/**
	 * Partner under test; it is sent to the server as its dumpObject text and read again for
	 * messages and mail settings.
	 */
	private Partner p = null;
	/**
	 * Set only by setAdviceText when no case matches. The mail label is inserted only in that same
	 * branch, so mouseClicked finds it set.
	 */
	private Exception uncoveredException = null;
	/**
	 * Parallel to certificateImportButtons: button i imports certificate i. Both arrays are filled
	 * only on the failure path by getOptionalCertificateInformation and are empty when the server
	 * announces no chain.
	 */
	private X509Certificate[] serverCertificateChain = null;
	private JButton[] certificateImportButtons = null;

	private YLabelWithPulsatingDots lblTrying = null;
	private JLabel lblResult = null;
	private JTextPane txtResult = null;
	private JLabel lblAdvice = null;
	private JTextPane txtAdvice = null;
	private JButton btnDismiss = null;

	private JLabel lblMail = null;

	private Thread connectThread = null;

	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Wrappers put around each localized advice text before it goes into the HTML advice pane.
	 */
	private final static String START_HTML = "<html>";
	private final static String END_HTML = "<html>";

	/**
	 * Builds and shows the dialog at once, so callers need nothing beyond the constructor.
	 */
	public DialogTryConnection(Partner p) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogTryConnection.Heading"), true);
		this.p = p;
		initDialog();
	}

	private void initDialog() {
		lblTrying = new YLabelWithPulsatingDots(msg.getString("Gui.DialogTryConnection.TryConnect"));
		lblResult = new JLabel(msg.getString("Gui.DialogTryConnection.Result"));
		txtResult = new JTextPane();
		lblAdvice = new JLabel(msg.getString("Gui.DialogTryConnection.Advice"));
		txtAdvice = new JTextPane();
		txtAdvice.setContentType("text/html");
		// Makes the HTML pane use the component's own font and colors instead of the HTML
		// defaults.
		txtAdvice.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

		JScrollPane scrlTextResult = new JScrollPane(txtResult);
		scrlTextResult.setPreferredSize(new Dimension(800, 200));
		JScrollPane scrlTextAdvice = new JScrollPane(txtAdvice);
		scrlTextAdvice.setPreferredSize(new Dimension(800, 200));

		btnDismiss = new JButton(msg.getString("Gui.DialogTryConnection.Dismiss"));
		btnDismiss.addActionListener(this);

		// Only looks like a link; clicks are handled by mouseClicked, so the href is never
		// followed. It appears only inside the advice text for uncovered exceptions.
		lblMail = new JLabel("<html><a href=dummy>mailto:support@vendor.example</a></html>");
		lblMail.addMouseListener(this);

		JPanel panelDetails = new JPanel(new RiverLayout());
		panelDetails.add("left", lblTrying);
		panelDetails.add("br", lblResult);
		panelDetails.add("br", scrlTextResult);
		panelDetails.add("br", lblAdvice);
		panelDetails.add("br", scrlTextAdvice);
		panelDetails.add("br center", btnDismiss);

		getContentPane().add(panelDetails);

		// The network test runs off the event thread so the pulsating label keeps painting while
		// the server answers.
		connectThread = new Thread(() -> connect());
		connectThread.start();

		pack();
		setResizable(false);
		setVisible(true);
	}

	private void closeDialog() {
		setVisible(false);
	}

	/**
	 * invokeLater runs tasks in FIFO order, so the connect message appears first and the cursor
	 * reset runs after the result text posted by tellServerToConnect.
	 */
	private void connect() {
		SwingUtilities.invokeLater(() -> {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			displayConnectToMessage();
		});
		tellServerToConnect();
		SwingUtilities.invokeLater(() -> {
			lblTrying.stopPulsating();
			repaint();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		});
	}

	/**
	 * With TLS enabled, host h and port 443 give "connecting to h:443 via HTTP/S ...". For an SMTP
	 * partner the whole text is replaced and only " ..." is kept.
	 */
	private void displayConnectToMessage() {
		String as2Server = p.getServer();
		int as2Portno = p.getPortno();
		String connectMsg = "connecting to " + as2Server + ":" + as2Portno + " via ";
		String protocol = "HTTP";
		if (p.getUsessl() != 0) {
			protocol = "HTTP/S";
		}
		connectMsg += protocol;

		// consider SMTP!
		if (p.getSmtp() != Partner.SMTP_NO) {
			// getMailsrv must not be null here; a blank value means the globally configured MTA is
			// used.
			if (p.getMailsrv().isBlank()) {
				connectMsg = "connecting to globally configured SMTP MTA";
			} else {
				connectMsg = "connecting to SMTP MTA '" + p.getMailsrv() + "' as configured in partner profile";
			}
		}

		connectMsg += " ...";
		txtResult.setText(connectMsg);
	}

	/**
	 * Request is "PARTNERS-TEST_CONNECTION", user and partner dump, separated by tabs. The answer
	 * line holds result, local, remote and NAT address, in that order. On a non-OK result the
	 * server then sends the serialized exception and the certificate announcement, which must be
	 * read in that order.
	 */
	private void tellServerToConnect() {
		String user = PropertyReader.getEas2GuiClientName();
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(15)) {
			ioH.writeString("PARTNERS-TEST_CONNECTION" + "\t" + user + "\t" + p.dumpObject());
			String answer = ioH.readString();
			String parts[] = answer.split("\t");
			String result = parts[0];
			String localAddress = nullify(parts[1]);
			String remoteAddress = nullify(parts[2]);
			String natAddress = nullify(parts[3]);
			if (result.equals("OK")) {
				SwingUtilities.invokeLater(() -> {
					txtResult.setText(txtResult.getText() + "\n\n"
							+ makeLocalAndRemoteAddressText(localAddress, remoteAddress, natAddress)
							+ msg.getString("Gui.DialogTryConnection.ConnectionSuccessful") + "\n");
					setAdviceText(null);
				});
			} else {
				// The certificates are read here on the worker thread, before the UI task is
				// queued, so setAdviceText sees the filled arrays.
				Exception e = (Exception) ioH.readSerializedObject();
				getOptionalCertificateInformation(ioH);
				SwingUtilities.invokeLater(() -> {
					txtResult.setText(txtResult.getText() + "\n\n"
							+ makeLocalAndRemoteAddressText(localAddress, remoteAddress, natAddress) + e + "\n"
							+ getStackTrace(e));
					setAdviceText(e);
				});
			}
		} catch (Exception e) {
			// Covers failures to reach the config server or to read its answer. Only the raw
			// exception is shown; the advice pane stays empty.
			e.printStackTrace();
			SwingUtilities.invokeLater(() -> txtResult.setText(txtResult.getText() + "\n\n" + e + "\n" + getStackTrace(e)));
		}
	}

	private String makeLocalAndRemoteAddressText(String localAddress, String remoteAddress, String natAddress) {
		// Addresses that nullify turned into null are printed as the text "null".
		return "my local inet address: " + localAddress + "\n" + "my external inet address: " + natAddress + "\n"
				+ "remote peer's inet address: " + remoteAddress + "\n\n";
	}

	/**
	 * One tab-indented line per frame of e itself; causes are not included.
	 */
	private String getStackTrace(Exception e) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : e.getStackTrace()) {
			sb.append("\t").append(ste.toString()).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Runs on the event thread. The checks run in order and the first match wins; null means
	 * success. ConnectException and BindException are SocketException subclasses, so they never
	 * reach the "Connection reset" case. SSL handshake or IllegalArgumentException messages that
	 * match no pattern fall through to the uncovered branch.
	 */
	private void setAdviceText(Exception e) {
		try {
			if (e == null) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.NoExceptionThrown") + END_HTML);
				return;
			}

			if (e instanceof UnknownHostException) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.UnknownHostException") + END_HTML);
				return;
			}

			if (e instanceof ConnectException) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.ConnectException") + END_HTML);
				return;
			}

			if (e instanceof SocketTimeoutException) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.SocketTimeoutException") + END_HTML);
				return;
			}

			if (e instanceof SocketException && e.getMessage().equals("Connection reset")&&p.getUsessl()!=0) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.SocketExceptionSSL") + END_HTML);
				return;
			}

			if (e instanceof SSLHandshakeException) {
				// One list item per certificate gets the plain text "button<i>ph", for example
				// button0ph and button1ph for a chain of two.
				// replaceButtonPlaceholdersWithImportButtons then swaps each item for its import
				// button.
				if (e.getMessage().startsWith("PKIX path building failed")) {
					String adviceText = START_HTML
							+ msg.getString("Gui.DialogTryConnection.SSLHandshakeException.Auth") + "<ul>";
					for (int i = 0; i < serverCertificateChain.length; i++) {
						adviceText += "<li> button" + i + "ph" + "</li>";
					}
					adviceText += "</ul>" + END_HTML;
					txtAdvice.setText(adviceText);
					replaceButtonPlaceholdersWithImportButtons();
					return;
				}
				if (e.getMessage().contains("unrecognized_name")) {
					txtAdvice
							.setText(START_HTML + msg.getString("Gui.DialogTryConnection.SSLHandshakeException.SNI") + END_HTML);
					return;
				}
			}
			if (e instanceof IllegalArgumentException) {
				if (e.getMessage().startsWith("hostname")) {
					txtAdvice.setText(
							START_HTML + msg.getString("Gui.DialogTryConnection.IllegalArgumentException.Hostname") + END_HTML);
					return;
				}

				if (e.getMessage().startsWith("port")) {
					txtAdvice.setText(
							START_HTML + msg.getString("Gui.DialogTryConnection.IllegalArgumentException.Port") + END_HTML);
					return;
				}
			}

			if (e instanceof BindException) {
				txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.BindException") + END_HTML);
				return;
			}

			uncoveredException = e;

			txtAdvice.setText(START_HTML + msg.getString("Gui.DialogTryConnection.ExceptionNotCovered") + END_HTML);
			// Moves the caret just before the end, so insertComponent places the mail label at the
			// end of the advice text.
			txtAdvice.setCaretPosition(txtAdvice.getDocument().getLength() - 1);
			txtAdvice.insertComponent(lblMail);
		} finally {
			// Runs after every early return as well, so the pane always opens scrolled to its
			// first line.
			txtAdvice.setCaretPosition(0);
		}
	}

	private void replaceButtonPlaceholdersWithImportButtons() {
		for (int i = 0; i < serverCertificateChain.length; i++) {
			replaceButtonPlaceholderWithImportButton(i);
		}
	}

	/**
	 * Finds the placeholder in the document's plain text, not in the HTML source, selects it, and
	 * lets insertComponent replace the selection with the button. "button1ph" cannot match inside
	 * "button10ph" because the character after "button1" differs.
	 */
	private void replaceButtonPlaceholderWithImportButton(int certIdx) {
		try {
			String placeholder = "button" + certIdx + "ph";
			int docLen = txtAdvice.getDocument().getLength();

			String docText = txtAdvice.getDocument().getText(0, docLen);

			int phIdx = docText.indexOf(placeholder);

			// select the placeholder so that the button replaces it
			txtAdvice.setSelectionStart(phIdx);
			txtAdvice.setSelectionEnd(phIdx + placeholder.length());
			txtAdvice.insertComponent(certificateImportButtons[certIdx]);

		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Any announcement other than "CERTCHAIN FOLLOWS" leaves the count at 0, so both arrays are
	 * empty. Each button shows the certificate subject and stores its index as its name, which
	 * actionPerformed parses back.
	 */
	private void getOptionalCertificateInformation(IOHandler ioH) throws IOException, ClassNotFoundException {
		int certCount = 0;

		String certChainAnnouncement = ioH.readString();
		if (certChainAnnouncement.equals("CERTCHAIN FOLLOWS")) {
			certCount = ioH.readInteger();
		}
		serverCertificateChain = new X509Certificate[certCount];
		certificateImportButtons = new JButton[certCount];
		for (int i = 0; i < certCount; i++) {
			X509Certificate c = (X509Certificate) ioH.readSerializedObject();
			serverCertificateChain[i] = c;
			certificateImportButtons[i] = new JButton(c.getSubjectX500Principal().toString());
			certificateImportButtons[i].setName(String.valueOf(i));
			certificateImportButtons[i].addActionListener(this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only btnDismiss and the certificate import buttons register this listener, so every
		// other source is treated as an import button.
		if (e.getSource().equals(btnDismiss)) {
			closeDialog();
			return;
		}

		JButton certImportButton = (JButton) e.getSource();

		int certIdx = Integer.parseInt(certImportButton.getName());
		X509Certificate cert = serverCertificateChain[certIdx];

		DialogImportCert dic = new DialogImportCert(cert);
		// A cancelled import dialog sends nothing to the server.
		if (dic.isCancelled()) {
			return;
		}

		importSslCertificate(cert, dic.getAlias(), dic.getOMail(), dic.getComment());
	}

	private void importSslCertificate(X509Certificate cert, String alias, String omail, String comment) {
		String user = PropertyReader.getEas2GuiClientName();
		// The exchange is: request line with alias, mail and comment separated by tabs; server
		// reply; serialized certificate; final reply. Neither reply is checked, and failures are
		// only printed.
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(15)) {
			ioH.writeString(
					"PARTNERS-IMPORT_SSL_CERT" + "\t" + user + "\t" + alias + "\t" + omail + "\t" + comment);
			ioH.readString(); // OK - I'm waiting for the certificate
			ioH.writeSerializedObject(cert);
			ioH.readString(); // the certificate was successfully imported
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Response to clicking on the mailto link.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		String recipient = "support@vendor.example";
		// The body names only the exception class and appends the text from getConnectionSettings.
		String subject = "e-AS2 " + Constants.APP_VERSION + ": exception not covered";
		String body = "GUI client " + PropertyReader.getEas2GuiClientName() + " licensed to "
				+ GuiMain.getSrvCss().getLicenseHolder()
				+ " tried to connect to a remote endpoint and got an exception:\n\n" + uncoveredException.getClass().getName()
				+ "\n\nThis situation is currently not covered in e-AS2. So, there is no advice available on how to "
				+ "handle this kind of connection problem. The test was done with the following connection settings:\n\n"
				+ getConnectionSettings();

		openMailClient(recipient, subject, body);
	}

	private void openMailClient(String recipient, String subject, String body) {
		try {
			// Gives recipient?subject=...&body=...; makeURI adds the scheme and escapes the
			// characters a mailto URI cannot hold raw.
			String mailToLink = recipient + "?subject=" + subject + "&body=" + body;
			Desktop.getDesktop().mail(makeURI(mailToLink));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private URI makeURI(String link) {
		try {
			// Only space, newline, tab, < and > are escaped; "a b\n" becomes "a%20b%0A". On a
			// syntax error the stack trace is printed and null is returned.
			String filteredLink = link //
					.replace(" ", "%20") //
					.replace("\n", "%0A") //
					.replace("\t", "%09") //
					.replace("<", "%3C") //
					.replace(">", "%3E");
			return new URI("mailto:" + filteredLink);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getConnectionSettings() {
		String settings = "";
		settings += "SERVER:\n\t" + p.getServer() + "\n";
		settings += "PORT:\n\t" + p.getPortno() + "\n";
		settings += "URI:\n\t" + p.getUri() + "\n";
		// The SSL section, including the client key setting, is added only when usessl is
		// positive.
		if (p.getUsessl() > 0) {
			settings += "SSL SETTINGS\n";
			settings += "   CIPHERS:\n\t" + p.getSslCiphers() + "\n";
			settings += "   PROTOCOLS:\n\t" + p.getSslProtocols() + "\n";
			settings += "   CLIENT KEY:\n\t" + p.getMysslkey() + "\n";
		}
		return settings;
	}

	/**
	 * Server fields may arrive as empty or as the word null in any case, so "", "NULL" and null
	 * all become null. Text such as " " is returned unchanged.
	 */
	private String nullify(String s) {
		if (s == null) {
			return null;
		}
		if (s.equals("")) {
			return null;
		}
		if (s.toLowerCase().equals("null")) {
			return null;
		}
		return s;
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// The hand cursor over the mail label makes it behave like a link.
		lblMail.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		lblMail.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

}
