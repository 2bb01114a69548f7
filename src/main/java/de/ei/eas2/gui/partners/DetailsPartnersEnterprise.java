/*
 * Builds the partner details panel with five tabs from one set of Swing fields, either read-only
 * below the partner list or editable for the add, edit, duplicate and from-transaction dialogs.
 * Each constructor sets the mode flags, then initDetails creates the fields and tab layouts, and
 * setValues fills them from a Partner or with defaults. In the editable form, action listeners and
 * the certificate panel's callback call updateEnabledStates to switch dependent fields on and off.
 * getValues parses the numeric fields without checking them and takes the AS2 ids as trimmed by
 * verifyDialog, so verifyDialog must succeed before getValues is called.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.crypt.algo.Ciphers;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.mailsrv.TabMailSrv;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/**
 * Partner details view for the full edition: the connect version's fields plus transport (AS2,
 * S/MIME or PGP mail), status, master and forward profiles, HTTP/SSL options, acknowledgement and
 * crypto options, partner certificates, interfaces, customer number, command on receive and
 * operator mails, spread over tabs. The read-only view below the partner list also shows the
 * partner's connection statistics.
 */
public final class DetailsPartnersEnterprise extends DetailsPartnersBase {

	// Tab indices; the dialogs open the tab last selected in the read-only view.
	private static final int TAB_GENERAL = 0;
	/**
	 * These indices must follow the order of the addTab calls in initDetails, because verifyDialog
	 * and error select tabs by these numbers.
	 */
	private static final int TAB_CONNECTION = 1;
	private static final int TAB_SECURITY = 2;
	private static final int TAB_INTERFACES = 3;
	private static final int TAB_ETC = 4;

	/**
	 * MIC algorithm names as understood by DeEnveloper.getMicAlgFromString, sha1 being its
	 * default.
	 */
	private static final String[] MIC_ALGS = { "sha1", "md5", "sha-224", "sha-256", "sha-384", "sha-512" };

	/**
	 * Shared by all instances; every label, tab title and error text is looked up here, in the
	 * language PropertyReader gives at class load.
	 */
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Server-side settings read while building and checking: interface names and activity,
	 * edition, and the command-on-receive, customer-number and operator-mail policies.
	 */
	private final ClientServerSyncer css = GuiMain.getSrvCss();
	private final boolean editable;
	/**
	 * True for a partner not yet stored (add, duplicate, from transaction): the PID can be entered
	 * and is checked against the partner list.
	 */
	private final boolean newPartner;
	/**
	 * Only applied in initDetails if it is a valid tab index; anything else, such as -1, leaves
	 * the first tab selected.
	 */
	private final int requestedTabIndex;
	/**
	 * In the read-only view this follows the partner last shown by setValues. In editable views it
	 * is the partner the dialog opened with, whose unedited fields getValues carries over, and
	 * null for a fresh new partner.
	 */
	private Partner pIn = null;
	/**
	 * Protocol index of the partner last shown, reset to SMTP_NO by setDefaultValues;
	 * isPartnerConfiguredForSmtp answers from it rather than from the combo the user may have
	 * changed.
	 */
	private int shownSmtp = Partner.SMTP_NO;
	/**
	 * Set only by the certificate panel's callback; with PGP mail chosen, the encrypt box is
	 * enabled whatever its value.
	 */
	private boolean encryptCertAvailable = false;

	private JPanel panel;
	private JTabbedPane tabs;
	private PanelPartnerStatus panelStatus;
	private PartnerCertsPanel partnerCertsPanel;

	// general
	private YTextField fldPID;
	private YTextField fldAs2From;
	private YTextField fldAs2To;
	private JLabel lblAs2From;
	private JComboBox<String> cmbStatus;
	private JCheckBox fldStopReceiving;
	private JComboBox<String> cmbProtocol;
	private JTextArea fldDescr;
	// connection
	private JComboBox<String> cmbMaster;
	private JCheckBox fldSsl;
	private YTextField fldServer;
	private YTextField fldPort;
	private YTextField fldURI;
	private YTextField fldHttpUser;
	private JPasswordField fldHttpPwd;
	private JComboBox<String> cmbClientKey;
	private JCheckBox fldUseSni;
	private YTextField fldSniServerName;
	private YTextField fldSslCiphers;
	private YTextField fldSslProtocols;
	private JCheckBox fldPureHttp;
	private JCheckBox fldFormData;
	private YTextField fldStl;
	private JComboBox<String> cmbMailSrv;
	private JComboBox<String> cmbReceiptMode;
	private YTextField fldReceiptText;
	// security and acknowledgements
	private JComboBox<String> cmbAckMode;
	private YTextField fldMdnTimeout;
	private YTextField fldMdnEmail;
	private JCheckBox fldAutoAck;
	private JCheckBox fldLegacyMdn;
	private JCheckBox fldSign;
	private JCheckBox fldEncrypt;
	private JCheckBox fldCompress;
	private JComboBox<String> cmbCipher;
	private JComboBox<String> cmbSignAlgo;
	private JComboBox<String> cmbMicAlg;
	// interfaces
	private YTextField fldCustNo;
	private JCheckBox fldPrimary;
	private JCheckBox fldSecondary;
	private JCheckBox fldPrimaryRest;
	private JCheckBox fldSecondaryRest;
	private JCheckBox fldTertiaryRest;
	private JCheckBox fldQuaternaryRest;
	private JCheckBox fldCmdOnRecv;
	private JCheckBox fldForceSingleFile;
	// etc
	private YTextField fldRetryPattern;
	private JComboBox<String> cmbForward;
	private YTextField fldEmailOSnd;
	private YTextField fldEmailORcv;
	private YTextField fldEmailOMdnTO;
	private YTextField fldEmailDryRun;
	private JCheckBox fldReleaseOnSave;

	/**
	 * Read-only view below the partner list, with statistics.
	 */
	public DetailsPartnersEnterprise() {
		this.editable = false;
		this.newPartner = false;
		this.requestedTabIndex = TAB_GENERAL;
		// setValues(null) goes through setDefaultValues, so the read-only view starts blank until
		// a partner is selected.
		initDetails();
		setValues(null);
	}

	/**
	 * Editable view; p null means a new partner, dup a copy of p to be stored as a new partner.
	 */
	public DetailsPartnersEnterprise(Partner p, int requestedTabIndex, boolean dup) {
		this.editable = true;
		// pIn is set before initDetails, so the master and forward combos get this partner to
		// build their models, and for a duplicate applyCommandOnReceivePolicy keeps the copied
		// command-on-receive flag, because pIn is not null.
		this.pIn = p;
		// A duplicate is a new partner too: its PID is entered and checked, and getValues drops
		// the certificate record ids.
		this.newPartner = (p == null || dup);
		this.requestedTabIndex = requestedTabIndex;
		initDetails();
		setValues(p);
	}

	/**
	 * Editable view for a new partner prefilled from the ids and connection data of a
	 * transaction.
	 */
	public DetailsPartnersEnterprise(Transaction t) {
		this.editable = true;
		this.newPartner = true;
		this.requestedTabIndex = TAB_GENERAL;
		Partner p = createPartnerFromTransaction(t);
		initDetails();
		setValues(p);
		// pIn is still null while initDetails and setValues run, so the partner combos are built
		// with null and the policy's command-on-receive default replaces the value taken from the
		// transaction, unless a locked policy sets it anyway.
		this.pIn = p;
	}

	/**
	 * Copies only what a transaction records; everything else keeps Partner's defaults, and status
	 * and send limit are set explicitly below.
	 */
	private Partner createPartnerFromTransaction(Transaction t) {
		Partner p = new Partner();
		p.setPid(t.getPid());
		p.setMyid(t.getMyid());
		p.setHisid(t.getHisid());
		p.setForward(t.getForward());
		p.setServer(t.getServer());
		p.setPortno(t.getPortno());
		p.setUri(t.getUri());
		p.setHttpuser(t.getHttpuser());
		p.setHttppasswd(t.getHttppasswd());
		p.setSmtp(t.getSmtp());
		p.setPurehttp(t.getPureHttp());
		p.setMailsrv(t.getMailsrv());
		p.setMdntimeout(t.getMdntimeout());
		p.setMicAlg(t.getMicalg());
		p.setRetryPattern(t.getRetryPattern());
		p.setDescr(t.getDescr());
		p.setInterfaceRoot(t.getInterfaceRoot());
		p.setInterfaceUsage(t);
		p.setEnabled(Partner.ENABLE_BOTH);
		p.setStl(1);
		return p;
	}

	@Override
	public Container getContainer() {
		return panel;
	}

	@Override
	public int getCurrentlySelectedDetailsTab() {
		return tabs.getSelectedIndex();
	}

	@Override
	public boolean isReleaseTransactionsOnSave() {
		return fldReleaseOnSave.isSelected();
	}

	@Override
	public boolean isPartnerConfiguredForSmtp() {
		// Answers for the partner last shown, not for the protocol currently selected in the
		// combo.
		return shownSmtp != Partner.SMTP_NO;
	}

	@Override
	public void setStatistics(PartnerStatus ps) {
		// Only the read-only view creates the statistics panel, so editable views ignore
		// statistics.
		if (panelStatus != null) {
			panelStatus.setValues(ps);
		}
	}

	// ------------------------------------------------------------------ building

	private void initDetails() {
		createFields();
		panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.Title")));
		tabs = new JTabbedPane();
		// Tab titles come from keys ending in the tab index, e.g. "Gui.DetailsPartners.Tab.2" for
		// the security tab.
		tabs.addTab(msg.getString("Gui.DetailsPartners.Tab." + TAB_GENERAL), layoutGeneral());
		tabs.addTab(msg.getString("Gui.DetailsPartners.Tab." + TAB_CONNECTION), layoutConnection());
		tabs.addTab(msg.getString("Gui.DetailsPartners.Tab." + TAB_SECURITY), layoutSecurity());
		tabs.addTab(msg.getString("Gui.DetailsPartners.Tab." + TAB_INTERFACES), layoutInterfaces());
		tabs.addTab(msg.getString("Gui.DetailsPartners.Tab." + TAB_ETC), layoutEtc());
		if (requestedTabIndex >= 0 && requestedTabIndex < tabs.getTabCount()) {
			tabs.setSelectedIndex(requestedTabIndex);
		}
		panel.add(tabs, BorderLayout.CENTER);
		// Statistics belong to the partner selected in the list, i.e. only to the read-only view.
		if (!editable) {
			panelStatus = new PanelPartnerStatus();
			panel.add(panelStatus, BorderLayout.SOUTH);
		}
		if (editable) {
			// These listeners are added before the constructor calls setValues, so filling the
			// fields fires updateEnabledStates several times with half-set values; setValues
			// therefore calls it once more at its end.
			cmbProtocol.addActionListener(e -> updateEnabledStates());
			cmbMaster.addActionListener(e -> updateEnabledStates());
			cmbAckMode.addActionListener(e -> updateEnabledStates());
			fldUseSni.addActionListener(e -> updateEnabledStates());
			fldPureHttp.addActionListener(e -> updateEnabledStates());
		}
	}

	private void createFields() {
		// The PID is typed in only for a new partner, and only then is it checked live against the
		// partner list model; a stored partner keeps its PID.
		fldPID = new YTextField(18, editable && newPartner);
		if (editable && newPartner) {
			fldPID.registerValidityChecker(GuiMain.getPtab().getPlistModel());
		}
		fldAs2From = new YTextField(18, editable);
		fldAs2To = new YTextField(18, editable);
		cmbStatus = createCombo("Gui.DetailsPartners.Status.", 4);
		fldStopReceiving = new YCheckBox(msg.getString("Gui.DetailsPartners.StopReceiving"), editable);
		cmbProtocol = createCombo("Gui.DetailsPartners.Protocol.", 3);
		fldDescr = new YTextArea(3, 30, editable);

		// Editable views list the partner profiles; the read-only view gets a plain model that
		// setComboPid refills with the single PID shown.
		cmbMaster = new JComboBox<>(editable ? new ModelPartnersCombo(pIn) : new DefaultComboBoxModel<String>());
		fldSsl = new YCheckBox(msg.getString("Gui.DetailsPartners.SSL"), editable);
		fldServer = new YTextField(18, editable);
		fldPort = new YTextField(4, editable, "0");
		fldURI = new YTextField(12, editable);
		fldHttpUser = new YTextField(12, editable);
		fldHttpPwd = new JPasswordField(12);
		fldHttpPwd.setEditable(editable);
		// Client key and mail server start empty and are refilled by fillChoice on every setValues
		// and setDefaultValues.
		cmbClientKey = new JComboBox<>(new DefaultComboBoxModel<String>());
		fldUseSni = new YCheckBox(msg.getString("Gui.DetailsPartners.SNI"), editable);
		fldSniServerName = new YTextField(18, editable);
		fldSslCiphers = new YTextField(30, editable);
		fldSslProtocols = new YTextField(18, editable);
		fldPureHttp = new YCheckBox(msg.getString("Gui.DetailsPartners.PureHttp"), editable);
		fldFormData = new YCheckBox(msg.getString("Gui.DetailsPartners.FormData"), editable);
		fldStl = new YTextField(4, editable, "1");
		cmbMailSrv = new JComboBox<>(new DefaultComboBoxModel<String>());
		// The entry index is stored as the receipt mode, so this order must stay never, on
		// request, always; setDefaultValues selects Partner.RM_NEVER by index.
		cmbReceiptMode = new JComboBox<>(new String[] { msg.getString("Gui.ToolTips.Partner.V.Never"),
				msg.getString("Gui.ToolTips.Partner.V.OnRequest"), msg.getString("Gui.ToolTips.Partner.V.Always") });
		fldReceiptText = new YTextField(30, editable);

		// The selected index is stored as the ack mode and compared with Partner.ACK_ASYN and
		// Partner.ACK_MAIL in updateEnabledStates, so this order must match those constants.
		cmbAckMode = new JComboBox<>(new String[] { msg.getString("Gui.ToolTips.Partner.V.NoAck"), msg.getString("Gui.ToolTips.Partner.V.SyncAck"),
				msg.getString("Gui.ToolTips.Partner.V.AsyncAck"), msg.getString("Gui.ToolTips.Partner.V.MailAck") });
		fldMdnTimeout = new YTextField(4, editable, "0");
		fldMdnEmail = new YTextField(24, editable);
		fldAutoAck = new YCheckBox(msg.getString("Gui.ToolTips.Partner.F.AutoAckRecv"), editable);
		fldLegacyMdn = new YCheckBox(msg.getString("Gui.DetailsPartners.LegacyMdn"), editable);
		fldSign = new YCheckBox(msg.getString("Gui.DetailsPartners.Sign"), editable);
		fldEncrypt = new YCheckBox(msg.getString("Gui.DetailsPartners.Encrypt"), editable);
		fldCompress = new YCheckBox(msg.getString("Gui.ToolTips.Partner.F.SendCompress"), editable);
		cmbCipher = new JComboBox<>(Ciphers.getCiphers());
		cmbSignAlgo = new JComboBox<>(SigAlgs.getSignatureAlgorithms());
		cmbMicAlg = new JComboBox<>(MIC_ALGS);
		// The panel reports whether an encryption certificate is available; the flag is stored and
		// the encrypt box re-evaluated at once.
		partnerCertsPanel = new PartnerCertsPanel(editable, available -> {
			encryptCertAvailable = available;
			updateEnabledStates();
		});

		fldCustNo = new YTextField(18, editable);
		fldPrimary = createInterfaceCheckBox(css.getPrimaryInterfaceName(), "Gui.DetailsPartners.Interface.Primary", true);
		fldSecondary = createInterfaceCheckBox(css.getSecondaryInterfaceName(), "Gui.DetailsPartners.Interface.Secondary",
				css.isSecondaryInterfaceActive());
		// REST interfaces are offered as in the partner search: with the cluster edition only.
		boolean rest = css.isClusterEdition();
		// The tertiary and quaternary REST boxes additionally need their interface to be active on
		// the server.
		fldPrimaryRest = createInterfaceCheckBox(css.getPrimaryRestInterfaceName(), "Gui.DetailsPartners.Interface.PrimaryRest", rest);
		fldSecondaryRest = createInterfaceCheckBox(css.getSecondaryRestInterfaceName(), "Gui.DetailsPartners.Interface.SecondaryRest", rest);
		fldTertiaryRest = createInterfaceCheckBox(css.getTertiaryRestInterfaceName(), "Gui.DetailsPartners.Interface.TertiaryRest",
				rest && css.isTertiaryInterfaceActive());
		fldQuaternaryRest = createInterfaceCheckBox(css.getQuaternaryRestInterfaceName(), "Gui.DetailsPartners.Interface.QuaternaryRest",
				rest && css.isQuaternaryInterfaceActive());
		fldCmdOnRecv = new YCheckBox(msg.getString("Gui.ToolTips.Partner.F.CommandOnReceive"), editable);
		// A box that is hidden here still keeps its selection, and getValues stores it.
		fldCmdOnRecv.setVisible(css.isCommandOnReceiveActive());
		fldForceSingleFile = new YCheckBox(msg.getString("Gui.DetailsPartners.ForceSingleFile"), editable);

		fldRetryPattern = new YTextField(18, editable);
		cmbForward = new JComboBox<>(editable ? new ModelPartnersCombo(pIn) : new DefaultComboBoxModel<String>());
		fldEmailOSnd = new YTextField(24, editable);
		fldEmailORcv = new YTextField(24, editable);
		fldEmailOMdnTO = new YTextField(24, editable);
		fldEmailDryRun = new YTextField(24, editable);
		fldReleaseOnSave = new YCheckBox(msg.getString("Gui.DetailsPartners.ReleaseOnSave"), editable);
		// Releasing on save only makes sense for a partner that is already stored.
		fldReleaseOnSave.setVisible(editable && !newPartner);

		if (!editable) {
			// Y fields and boxes take the editable flag in their constructors; plain combos do
			// not, so in the read-only view they are disabled here.
			for (JComboBox<?> c : List.of(cmbStatus, cmbProtocol, cmbMaster, cmbClientKey, cmbMailSrv, cmbReceiptMode,
					cmbAckMode, cmbCipher, cmbSignAlgo, cmbMicAlg, cmbForward)) {
				c.setEnabled(false);
			}
		}
	}

	private JComboBox<String> createCombo(String keyPrefix, int count) {
		// Item i gets the text of keyPrefix + i, e.g. "Gui.DetailsPartners.Protocol.0" to ".2", so
		// an item's index equals the stored value that setComboIndex selects and getValues reads
		// back.
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = msg.getString(keyPrefix + i);
		}
		return new JComboBox<>(items);
	}

	/**
	 * A name configured on the server replaces the localized default; inactive interfaces are not
	 * shown.
	 */
	private JCheckBox createInterfaceCheckBox(String override, String key, boolean active) {
		// Built with the view's editable flag, so it can be toggled only in dialogs; visibility
		// also decides whether InterfaceUsageOfView counts it.
		JCheckBox cb = new YCheckBox(override != null ? override : msg.getString(key), editable);
		cb.setVisible(active);
		return cb;
	}

	private JPanel newTabPanel() {
		JPanel p = new JPanel(new RiverLayout());
		p.setBorder(BorderFactory.createEmptyBorder());
		return p;
	}

	private JPanel layoutGeneral() {
		JPanel p = newTabPanel();
		lblAs2From = new JLabel(msg.getString("Gui.DetailsPartners.AS2From"));
		p.add("left", new JLabel(msg.getString("Gui.DetailsPartners.PartnerID")));
		p.add("tab", fldPID);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.Status")));
		p.add("tab", cmbStatus);
		p.add("tab", fldStopReceiving);
		p.add("br", lblAs2From);
		p.add("tab", fldAs2From);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.Protocol")));
		p.add("tab", cmbProtocol);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.AS2To")));
		p.add("tab", fldAs2To);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.Descr")));
		p.add("tab hfill", new JScrollPane(fldDescr));
		// For a stored partner the PID field cannot be edited, so null is passed in its place in
		// the focus order.
		setFocusTraversalPolicy(p, newPartner ? fldPID : null, fldAs2From, fldAs2To, cmbStatus, fldStopReceiving, cmbProtocol, fldDescr);
		return p;
	}

	private JPanel layoutConnection() {
		JPanel p = newTabPanel();
		p.add("left", new JLabel(msg.getString("Gui.DetailsPartners.Master")));
		p.add("tab hfill", cmbMaster);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.Server")));
		p.add("tab", fldServer);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.Port")));
		p.add("tab", fldPort);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.URI")));
		p.add("tab", fldURI);
		p.add("tab", fldSsl);
		p.add("br", new JLabel(msg.getString("Gui.DetailsQueue.HttpUser")));
		p.add("tab", fldHttpUser);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsQueue.HttpPwd")));
		p.add("tab", fldHttpPwd);
		p.add("tab", fldPureHttp);
		p.add("tab", fldFormData);
		p.add("br", new JLabel(msg.getString("Gui.ToolTips.Partner.F.ClientAuth")));
		p.add("tab", cmbClientKey);
		p.add("tab", fldUseSni);
		p.add("tab", fldSniServerName);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.SslCiphers")));
		p.add("tab", fldSslCiphers);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.SslProtocols")));
		p.add("tab", fldSslProtocols);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.Stl")));
		p.add("tab", fldStl);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.MailSrv")));
		p.add("tab", cmbMailSrv);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.ReceiptMode")));
		p.add("tab", cmbReceiptMode);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.ReceiptText")));
		p.add("tab hfill", fldReceiptText);
		// The order here is the Tab-key order within the connection tab; cmbMaster comes first and
		// updateEnabledStates never disables it.
		setFocusTraversalPolicy(p, cmbMaster, fldServer, fldPort, fldURI, fldSsl, fldHttpUser, fldHttpPwd, fldPureHttp, fldFormData,
				cmbClientKey, fldUseSni, fldSniServerName, fldSslCiphers, fldSslProtocols, fldStl, cmbMailSrv, cmbReceiptMode,
				fldReceiptText);
		return p;
	}

	private JPanel layoutSecurity() {
		JPanel p = newTabPanel();
		p.add("left", new JLabel(msg.getString("Gui.DetailsPartners.AckMode")));
		p.add("tab", cmbAckMode);
		p.add("tab", new JLabel(msg.getString("Gui.ToolTips.Partner.F.Timeout")));
		p.add("tab", fldMdnTimeout);
		p.add("tab", new JLabel(msg.getString("Gui.ToolTips.Partner.F.MailAddress")));
		p.add("tab", fldMdnEmail);
		p.add("br", fldAutoAck);
		p.add("tab", fldLegacyMdn);
		p.add("tab", fldSign);
		p.add("tab", fldEncrypt);
		p.add("tab", fldCompress);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.Cipher")));
		p.add("tab", cmbCipher);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.SignAlgo")));
		p.add("tab", cmbSignAlgo);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsQueue.Algo")));
		p.add("tab", cmbMicAlg);
		// The certificate panel spans the row and is left out of the focus order below.
		p.add("br hfill", partnerCertsPanel.getContainer());
		setFocusTraversalPolicy(p, cmbAckMode, fldMdnTimeout, fldMdnEmail, fldAutoAck, fldLegacyMdn, fldSign, fldEncrypt, fldCompress,
				cmbCipher, cmbSignAlgo, cmbMicAlg);
		return p;
	}

	private JPanel layoutInterfaces() {
		JPanel p = newTabPanel();
		p.add("left", new JLabel(msg.getString("Gui.DialogSearchPartner.CompanyNumber")));
		p.add("tab", fldCustNo);
		p.add("br", fldPrimary);
		p.add("tab", fldSecondary);
		p.add("br", fldPrimaryRest);
		p.add("tab", fldSecondaryRest);
		p.add("tab", fldTertiaryRest);
		p.add("tab", fldQuaternaryRest);
		p.add("br", fldCmdOnRecv);
		p.add("tab", fldForceSingleFile);
		setFocusTraversalPolicy(p, fldCustNo, fldPrimary, fldSecondary, fldPrimaryRest, fldSecondaryRest, fldTertiaryRest,
				fldQuaternaryRest, fldCmdOnRecv, fldForceSingleFile);
		return p;
	}

	private JPanel layoutEtc() {
		JPanel p = newTabPanel();
		p.add("left", new JLabel(msg.getString("Gui.ToolTips.Partner.F.Forward")));
		p.add("tab hfill", cmbForward);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.Retries")));
		p.add("tab", fldRetryPattern);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.EmailOSnd")));
		p.add("tab", fldEmailOSnd);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.EmailORcv")));
		p.add("tab", fldEmailORcv);
		p.add("br", new JLabel(msg.getString("Gui.DetailsPartners.EmailOMdnTO")));
		p.add("tab", fldEmailOMdnTO);
		p.add("tab", new JLabel(msg.getString("Gui.DetailsPartners.EmailDryRun")));
		p.add("tab", fldEmailDryRun);
		p.add("br", fldReleaseOnSave);
		setFocusTraversalPolicy(p, cmbForward, fldRetryPattern, fldEmailOSnd, fldEmailORcv, fldEmailOMdnTO, fldEmailDryRun,
				fldReleaseOnSave);
		return p;
	}

	/**
	 * Each tab is its own focus cycle; the first component must always stay enabled, since the
	 * policy skips disabled components and would otherwise find none. Read-only views get no
	 * policy.
	 */
	private void setFocusTraversalPolicy(JPanel p, Component... components) {
		if (!editable) {
			return;
		}
		// The policy is only used for editable views, so read-only panels keep Swing's default
		// focus handling.
		MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
		for (Component c : components) {
			ftp.addComponent(c);
		}
		// finish is called once, after every component of the tab has been added, and before the
		// policy is installed on the panel.
		ftp.finish();
		p.setFocusTraversalPolicy(ftp);
		p.setFocusCycleRoot(true);
		p.addAncestorListener(new MyAncestorListener(p));
	}

	/**
	 * Fields that do not apply are disabled: with a master profile the connection data and send
	 * limit come from the master, mail transports use no HTTP settings, AS2 uses no mail server,
	 * and encryption needs an encryption certificate unless PGP is used.
	 */
	private void updateEnabledStates() {
		// Returns for the read-only view, where everything stays as created, and while the combos
		// it reads have not yet been created.
		if (!editable || cmbProtocol == null || cmbMaster == null) {
			return;
		}
		int smtp = cmbProtocol.getSelectedIndex();
		boolean http = smtp == Partner.SMTP_NO;
		// An empty PID from the master combo means no master profile is chosen.
		boolean master = !getComboPid(cmbMaster).isEmpty();
		// Example: AS2 with master "X" disables server, port, URI and send limit but keeps SSL and
		// HTTP user enabled; PGP mail without a master disables them as well, because http is
		// false.
		for (JComponent c : List.of(fldServer, fldPort, fldURI, fldStl)) {
			c.setEnabled(http && !master);
		}
		fldRetryPattern.setEnabled(!master);
		for (JComponent c : List.of(fldSsl, fldHttpUser, fldHttpPwd, fldPureHttp, cmbClientKey, fldUseSni, fldSslCiphers,
				fldSslProtocols)) {
			c.setEnabled(http);
		}
		// Form data depends on pure HTTP, and the SNI server name on using SNI; the listeners on
		// those two boxes re-run this method when they change.
		fldFormData.setEnabled(http && fldPureHttp.isSelected());
		fldSniServerName.setEnabled(http && fldUseSni.isSelected());
		// The mail server and receipt settings are the mirror image of the HTTP group: enabled
		// only for the mail protocols.
		cmbMailSrv.setEnabled(!http);
		cmbReceiptMode.setEnabled(!http);
		fldReceiptText.setEnabled(!http);
		// The timeout applies only to asynchronous acks and the MDN address only to mail acks;
		// other modes leave both disabled.
		fldMdnTimeout.setEnabled(cmbAckMode.getSelectedIndex() == Partner.ACK_ASYN);
		fldMdnEmail.setEnabled(cmbAckMode.getSelectedIndex() == Partner.ACK_MAIL);
		// With PGP the encrypt box stays enabled even when the certificate panel reports no
		// encryption certificate.
		fldEncrypt.setEnabled(encryptCertAvailable || smtp == Partner.SMTP_PGP);
	}

	// ------------------------------------------------------------------ values

	@Override
	public void setValues(Partner p) {
		if (p == null) {
			setDefaultValues();
			return;
		}
		// Only the read-only view tracks the shown partner here; an editable view keeps the
		// partner it was opened with.
		if (!editable) {
			pIn = p;
		}
		shownSmtp = p.getSmtp();
		// The title shows the PID in brackets followed by the partner's complete URL.
		panel.setBorder(BorderFactory.createTitledBorder(
				msg.getString("Gui.DetailsPartners.Title") + " [" + p.denullify(p.getPid()) + "] " + p.getCompleteUrl()));
		fldPID.setText(p.getPid());
		fldAs2From.setText(p.getMyid());
		fldAs2To.setText(p.getHisid());
		setComboIndex(cmbStatus, p.getEnabled());
		fldStopReceiving.setSelected(p.getStopReceiving() != 0);
		setComboIndex(cmbProtocol, p.getSmtp());
		fldDescr.setText(p.getDescr());

		setComboPid(cmbMaster, p.getMaster());
		fldSsl.setSelected(p.getUsessl() != 0);
		fldServer.setText(p.getServer());
		fldPort.setText(String.valueOf(p.getPortno()));
		fldURI.setText(p.getUri());
		fldHttpUser.setText(p.getHttpuser());
		fldHttpPwd.setText(p.getHttppasswd());
		// In the read-only view fillChoice adds no aliases, so the combo holds "" and the stored
		// alias only.
		fillChoice(cmbClientKey, privKeyAliases(), p.getMysslkey());
		fldUseSni.setSelected(p.getUsesni() != 0);
		fldSniServerName.setText(p.getSniServerName());
		fldSslCiphers.setText(p.getSslCiphers());
		fldSslProtocols.setText(p.getSslProtocols());
		fldPureHttp.setSelected(p.getPurehttp() != 0);
		fldFormData.setSelected(p.getFormdata() != 0);
		fldStl.setText(String.valueOf(p.getStl()));
		fillChoice(cmbMailSrv, smtpMailServerIds(), p.getMailsrv());
		setComboIndex(cmbReceiptMode, p.getReceiptMode());
		fldReceiptText.setText(p.getReceiptText());

		setComboIndex(cmbAckMode, p.getAckmode());
		fldMdnTimeout.setText(String.valueOf(p.getMdntimeout()));
		fldMdnEmail.setText(p.getEmail());
		fldAutoAck.setSelected(p.getAutoack() != 0);
		fldLegacyMdn.setSelected(p.isLegacyMDN());
		fldSign.setSelected(p.getSign() != 0);
		fldEncrypt.setSelected(p.getEncrypt() != 0);
		fldCompress.setSelected(p.getCompress() != 0);
		selectOrAdd(cmbCipher, p.denullify(p.getCipher()));
		selectOrAdd(cmbSignAlgo, p.denullify(p.getSignAlgo()));
		// A partner without a MIC algorithm is shown with "sha1", the first entry.
		selectOrAdd(cmbMicAlg, p.getMicAlg() == null ? MIC_ALGS[0] : p.getMicAlg());
		// The panel gets copies, so certificates edited in a cancelled dialog leave p unchanged.
		partnerCertsPanel.setPartnerCerts(copyPartnerCerts(p.getPartnerCerts(), true));

		fldCustNo.setText(p.getCustNo());
		fldPrimary.setSelected(p.getPrimaryInterfaceUsed() != 0);
		fldSecondary.setSelected(p.getSecondaryInterfaceUsed() != 0);
		fldPrimaryRest.setSelected(p.getPrimaryRestInterfaceUsed() != 0);
		fldSecondaryRest.setSelected(p.getSecondaryRestInterfaceUsed() != 0);
		fldTertiaryRest.setSelected(p.getTertiaryRestInterfaceUsed() != 0);
		fldQuaternaryRest.setSelected(p.getQuaternaryRestInterfaceUsed() != 0);
		fldCmdOnRecv.setSelected(p.getCmdOnRecv() != 0);
		// Must follow the line above, because a locked policy overwrites the value just loaded.
		applyCommandOnReceivePolicy();
		fldForceSingleFile.setSelected(p.getForceSingleFile() != 0);

		setComboPid(cmbForward, p.getForward());
		fldRetryPattern.setText(p.getRetryPattern());
		fldEmailOSnd.setText(p.getEmailOSnd());
		fldEmailORcv.setText(p.getEmailORcv());
		fldEmailOMdnTO.setText(p.getEmailOMdnTO());
		fldEmailDryRun.setText(p.getEmailDryRun());
		// Never preset: releasing transactions has to be chosen anew in every dialog.
		fldReleaseOnSave.setSelected(false);

		// In restricted multi-provider mode AS2-From can only be edited for a partner not yet
		// saved, as in the connect version.
		if (editable && InterfaceLogic.isGuiRestrictedMultiProviderMode()) {
			lblAs2From.setEnabled(newPartner);
			fldAs2From.setEnabled(newPartner);
		}
		// Final pass after all fields are set, since the listeners fired during filling saw
		// half-set values.
		updateEnabledStates();
	}

	private void setDefaultValues() {
		// Forgets the shown partner, so getValues copies no legacy fields and
		// applyCommandOnReceivePolicy treats a new partner as fresh.
		pIn = null;
		shownSmtp = Partner.SMTP_NO;
		panel.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DetailsPartners.Title")));
		for (JTextField f : List.of(fldPID, fldAs2From, fldAs2To, fldServer, fldURI, fldHttpUser, fldHttpPwd, fldSniServerName,
				fldSslCiphers, fldSslProtocols, fldReceiptText, fldMdnEmail, fldCustNo, fldRetryPattern, fldEmailOSnd, fldEmailORcv,
				fldEmailOMdnTO, fldEmailDryRun)) {
			f.setText("");
		}
		fldDescr.setText("");
		fldPort.setText("0");
		fldStl.setText("1");
		fldMdnTimeout.setText("0");
		setComboIndex(cmbStatus, Partner.ENABLE_BOTH);
		setComboIndex(cmbProtocol, Partner.SMTP_NO);
		setComboIndex(cmbReceiptMode, Partner.RM_NEVER);
		setComboIndex(cmbAckMode, Partner.ACK_NONE);
		setComboPid(cmbMaster, null);
		setComboPid(cmbForward, null);
		fillChoice(cmbClientKey, privKeyAliases(), null);
		fillChoice(cmbMailSrv, smtpMailServerIds(), null);
		cmbCipher.setSelectedItem("");
		cmbSignAlgo.setSelectedItem("");
		cmbMicAlg.setSelectedItem(MIC_ALGS[0]);
		for (JCheckBox c : List.of(fldStopReceiving, fldSsl, fldUseSni, fldPureHttp, fldFormData, fldAutoAck, fldLegacyMdn, fldSign,
				fldEncrypt, fldCompress, fldSecondary, fldPrimaryRest, fldSecondaryRest, fldTertiaryRest, fldQuaternaryRest,
				fldForceSingleFile, fldReleaseOnSave)) {
			c.setSelected(false);
		}
		// A blank partner starts with the primary interface only, which is enough to pass the
		// interface check in verifyDialog.
		fldPrimary.setSelected(true);
		fldCmdOnRecv.setSelected(css.isGuiPolicyCommandOnReceiveChecked());
		applyCommandOnReceivePolicy();
		partnerCertsPanel.setDefaultValues();
		updateEnabledStates();
	}

	/**
	 * A new partner starts with the policy's command on receive setting; a locked policy forces it
	 * and keeps the box from being changed.
	 */
	private void applyCommandOnReceivePolicy() {
		if (!editable) {
			return;
		}
		// Only a fresh new partner gets the policy default; a duplicate or stored partner keeps
		// its own value unless the policy is locked.
		if (newPartner && pIn == null) {
			fldCmdOnRecv.setSelected(css.isGuiPolicyCommandOnReceiveChecked());
		}
		// A locked policy wins over any loaded value and disables the box, so the user cannot
		// change it.
		if (css.isGuiPolicyCommandOnReceiveLocked()) {
			fldCmdOnRecv.setSelected(css.isGuiPolicyCommandOnReceiveChecked());
			fldCmdOnRecv.setEnabled(false);
		}
	}

	/**
	 * Builds a new Partner; fields this view does not edit (legacy key aliases, interface root,
	 * partner down flag) are taken over from the partner the dialog was opened with.
	 */
	@Override
	public Partner getValues() {
		// Always a new object; pIn itself is never modified.
		Partner p = new Partner();
		// Only the PID is trimmed here; AS2 ids were trimmed in their fields by verifyDialog.
		p.setPid(fldPID.getText().trim());
		p.setMyid(fldAs2From.getText());
		p.setHisid(fldAs2To.getText());
		p.setEnabled(cmbStatus.getSelectedIndex());
		p.setStopReceiving(fldStopReceiving.isSelected() ? 1 : 0);
		p.setSmtp(cmbProtocol.getSelectedIndex());
		p.setDescr(fldDescr.getText());

		// An empty master selection becomes null through nullify, meaning no master profile; the
		// forward profile is handled the same way below.
		p.setMaster(p.nullify(getComboPid(cmbMaster)));
		p.setUsessl(fldSsl.isSelected() ? 1 : 0);
		p.setServer(fldServer.getText());
		// Relies on verifyDialog having checked the numbers.
		p.setPortno(Integer.parseInt(fldPort.getText().trim()));
		p.setUri(fldURI.getText());
		p.setHttpuser(fldHttpUser.getText());
		p.setHttppasswd(new String(fldHttpPwd.getPassword()));
		// The empty first entry of the key and cipher combos turns into null when nullified.
		p.setMysslkey(p.nullify((String) cmbClientKey.getSelectedItem()));
		p.setUsesni(fldUseSni.isSelected() ? 1 : 0);
		p.setSniServerName(p.nullify(fldSniServerName.getText()));
		p.setSslCiphers(p.nullify(fldSslCiphers.getText().trim()));
		p.setSslProtocols(p.nullify(fldSslProtocols.getText().trim()));
		p.setPurehttp(fldPureHttp.isSelected() ? 1 : 0);
		p.setFormdata(fldFormData.isSelected() ? 1 : 0);
		p.setStl(Integer.parseInt(fldStl.getText().trim()));
		// Kept as "" rather than null: callers test the mail server with isBlank().
		p.setMailsrv(p.denullify((String) cmbMailSrv.getSelectedItem()));
		p.setReceiptMode(cmbReceiptMode.getSelectedIndex());
		p.setReceiptText(p.nullify(fldReceiptText.getText()));

		p.setAckmode(cmbAckMode.getSelectedIndex());
		p.setMdntimeout(Integer.parseInt(fldMdnTimeout.getText().trim()));
		p.setEmail(fldMdnEmail.getText().trim());
		p.setAutoack(fldAutoAck.isSelected() ? 1 : 0);
		p.setLegacyMDN(fldLegacyMdn.isSelected() ? 1 : 0);
		p.setSign(fldSign.isSelected() ? 1 : 0);
		p.setEncrypt(fldEncrypt.isSelected() ? 1 : 0);
		p.setCompress(fldCompress.isSelected() ? 1 : 0);
		p.setCipher(p.nullify((String) cmbCipher.getSelectedItem()));
		p.setSignAlgo(p.nullify((String) cmbSignAlgo.getSelectedItem()));
		p.setMicAlg((String) cmbMicAlg.getSelectedItem());
		// Certificates of a partner to be stored anew become new certificate records.
		p.setPartnerCerts(copyPartnerCerts(partnerCertsPanel.getPartnerCerts(), !newPartner));

		p.setCustNo(p.nullify(fldCustNo.getText().trim()));
		// Interface flags are read through InterfaceUsageOfView, so boxes hidden for inactive
		// interfaces count as unused even if checked.
		p.setInterfaceUsage(new InterfaceUsageOfView());
		p.setCmdOnRecv(fldCmdOnRecv.isSelected() ? 1 : 0);
		p.setForceSingleFile(fldForceSingleFile.isSelected() ? 1 : 0);

		p.setForward(p.nullify(getComboPid(cmbForward)));
		p.setRetryPattern(fldRetryPattern.getText());
		p.setEmailOSnd(fldEmailOSnd.getText().trim());
		p.setEmailORcv(fldEmailORcv.getText().trim());
		p.setEmailOMdnTO(fldEmailOMdnTO.getText().trim());
		p.setEmailDryRun(fldEmailDryRun.getText().trim());

		// A fresh new partner has no pIn, so these fields keep Partner's defaults; a duplicate
		// takes them from the copied partner.
		if (pIn != null) {
			p.setUseallkeys(pIn.getUseallkeys());
			p.setKeyalias(pIn.getKeyalias());
			p.setKeyalias2(pIn.getKeyalias2());
			p.setMykeyalias(pIn.getMykeyalias());
			p.setMykeyalias2(pIn.getMykeyalias2());
			p.setInterfaceRoot(pIn.getInterfaceRoot());
			p.setDown(pIn.getDown());
		}
		return p;
	}

	/**
	 * Checks the entries tab by tab and stops at the first error with a message box, the tab shown
	 * and the focus on the offending field.
	 */
	@Override
	public boolean verifyDialog(JDialog parent) {
		String pid = fldPID.getText().trim();
		// The PID is only checked for new partners; a stored partner's PID field cannot be
		// changed.
		if (newPartner) {
			if (pid.isEmpty()) {
				return error(parent, TAB_GENERAL, fldPID, msg.getString("Gui.DetailsEAS2Srv.ErrorEmptyField"));
			}
			if (GuiMain.getPtab().getPlistModel().exists(pid)) {
				return error(parent, TAB_GENERAL, fldPID, msg.getString("Gui.DetailsPartners.ErrorDuplicateID"));
			}
		}
		// The text is trimmed before parsing, so " 8080 " passes, while "" or "-1" fail; getValues
		// relies on this check for the port.
		if (!isNonNegativeInt(fldPort.getText())) {
			return error(parent, TAB_CONNECTION, fldPort, msg.getString("Gui.DetailsPartners.ErrorPortNo"));
		}
		// A non-empty URI must start with a slash: "/as2/in" passes, "as2/in" is refused.
		if (!fldURI.getText().isEmpty() && !fldURI.getText().startsWith("/")) {
			return error(parent, TAB_CONNECTION, fldURI, msg.getString("Gui.DetailsPartners.ErrorURI"));
		}
		if (!isNonNegativeInt(fldStl.getText())) {
			return error(parent, TAB_CONNECTION, fldStl, msg.getString("Gui.DetailsPartners.ErrorStl"));
		}
		if (!isNonNegativeInt(fldMdnTimeout.getText())) {
			return error(parent, TAB_SECURITY, fldMdnTimeout, msg.getString("Gui.DetailsPartners.ErrorMdnTimeout"));
		}
		if (!isValidMailAddress(fldMdnEmail.getText())) {
			return error(parent, TAB_SECURITY, fldMdnEmail, msg.getString("Gui.ButtonsCerts.Error.MailAddress"));
		}
		if (css.isGuiPolicyCustomerNumberMandatory() && fldCustNo.getText().isBlank()) {
			return error(parent, TAB_INTERFACES, fldCustNo, msg.getString("Gui.DetailsPartners.PanelInterfaces.Policy.CustNoMandatory"));
		}
		// Each getter returns 1 or 0, so the sum counts visible checked boxes; zero means the
		// partner would use no interface.
		InterfaceUsageOfView iu = new InterfaceUsageOfView();
		if (iu.getPrimaryInterfaceUsed() + iu.getSecondaryInterfaceUsed() + iu.getPrimaryRestInterfaceUsed()
				+ iu.getSecondaryRestInterfaceUsed() + iu.getTertiaryRestInterfaceUsed() + iu.getQuaternaryRestInterfaceUsed() == 0) {
			return error(parent, TAB_INTERFACES, fldPrimary, msg.getString("Rest.Partners.ErrorEmptyInterfaces"));
		}
		// Comma-separated integers, optionally ending in "*". "60,120,*" checks 60 and 120; "*"
		// alone checks nothing and passes; "60,,*" fails on the empty part; "," splits into no
		// parts, so parts[len - 1] throws and the pattern is refused.
		String pattern = fldRetryPattern.getText();
		if (!pattern.isEmpty()) {
			try {
				String[] parts = pattern.split(",");
				int len = parts.length;
				if (parts[len - 1].equals("*"))
					len--;
				for (int i = 0; i < len; i++)
					Integer.parseInt(parts[i]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				return error(parent, TAB_ETC, fldRetryPattern, msg.getString("Gui.DetailsPartners.ErrorRetryPattern"));
			}
		}
		for (YTextField f : List.of(fldEmailOSnd, fldEmailORcv, fldEmailOMdnTO, fldEmailDryRun)) {
			if (!isValidMailAddress(f.getText())) {
				return error(parent, TAB_ETC, f, msg.getString("Gui.ButtonsCerts.Error.MailAddress"));
			}
		}
		// With the operator mail policy the addresses for send and receive problems are required.
		if (css.isGuiPolicyOperatorMailMandatory()) {
			// Unlike the other checks this one shows a policy error title, and it runs only after
			// the addresses have passed the format check.
			for (YTextField f : List.of(fldEmailOSnd, fldEmailORcv)) {
				if (f.getText().isBlank()) {
					new YMessageBoxError(parent, msg.getString("Gui.ButtonsCerts.Policy.Error"),
							msg.getString("Gui.ButtonsCerts.Policy.OMailMandatory"));
					tabs.setSelectedIndex(TAB_ETC);
					f.requestFocus();
					return false;
				}
			}
		}
		// Trimming happens only once all checks pass; getValues stores these texts without
		// trimming them again.
		fldAs2From.setText(fldAs2From.getText().trim());
		fldAs2To.setText(fldAs2To.getText().trim());
		return true;
	}

	/**
	 * Always returns false, so callers can return its result directly to stop verifyDialog at the
	 * first error.
	 */
	private boolean error(JDialog parent, int tab, Component field, String text) {
		new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), text);
		tabs.setSelectedIndex(tab);
		field.requestFocus();
		return false;
	}

	/**
	 * Parse failures, including empty text, count as invalid, like negative numbers.
	 */
	private static boolean isNonNegativeInt(String s) {
		try {
			return Integer.parseInt(s.trim()) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Empty is valid; otherwise the address must parse and contain "@", as for certificate
	 * operator mails.
	 */
	private static boolean isValidMailAddress(String s) {
		// Leading and trailing blanks are ignored, so a field holding only spaces counts as empty
		// and is valid.
		String address = s.trim();
		if (address.isEmpty()) {
			return true;
		}
		try {
			new InternetAddress(address);
		} catch (AddressException e) {
			return false;
		}
		// InternetAddress also accepts a bare local name such as "ops", which this extra test
		// refuses.
		return address.contains("@");
	}

	// ------------------------------------------------------------------ helpers

	private static void setComboIndex(JComboBox<String> c, int index) {
		// An out-of-range stored value falls back to the first entry.
		c.setSelectedIndex(index >= 0 && index < c.getItemCount() ? index : 0);
	}

	private static void selectOrAdd(JComboBox<String> c, String value) {
		// Combos built from arrays hold a DefaultComboBoxModel, as the cast expects; a value not
		// in the list, e.g. a cipher Ciphers does not offer, is appended so it is shown and stored
		// back unchanged.
		if (((DefaultComboBoxModel<String>) c.getModel()).getIndexOf(value) < 0) {
			c.addItem(value);
		}
		c.setSelectedItem(value);
	}

	/**
	 * Refills a choice with an empty entry and the given values; a stored value missing from the
	 * list (e.g. a deleted key) is kept so it is not lost unnoticed.
	 */
	private void fillChoice(JComboBox<String> c, List<String> values, String selected) {
		DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>) c.getModel();
		// The whole list is rebuilt on every call, so values added by an earlier partner do not
		// stay.
		m.removeAllElements();
		m.addElement("");
		// The read-only view lists only "" and the selected value.
		if (editable) {
			for (String v : values) {
				m.addElement(v);
			}
		}
		// A null selection selects the empty first entry.
		selectOrAdd(c, selected == null ? "" : selected);
	}

	private List<String> privKeyAliases() {
		// Without the certificate tab there are no aliases, and the combo offers only the empty
		// entry and the stored value.
		if (!editable || GuiMain.getCtab() == null) {
			return new ArrayList<>();
		}
		return GuiMain.getCtab().getClistModel().getPrivKeyAliases();
	}

	private List<String> smtpMailServerIds() {
		TabMailSrv mtab = GuiMain.getMtab();
		// Without an SMTP licence there is no mail server tab.
		if (!editable || mtab == null) {
			return new ArrayList<>();
		}
		return mtab.getMlistModel().getMailSrvIds(MailSrv.TYPE_SMTP);
	}

	/**
	 * Master and forward choices list the partner profiles in the editable views and just the PID
	 * in the read-only view.
	 */
	private void setComboPid(JComboBox<String> c, String pid) {
		ComboBoxModel<String> m = c.getModel();
		// The selection is first reset to "", then each entry whose PID equals pid is selected,
		// the last match winning; with no match or a null pid, "" stays selected.
		if (m instanceof ModelPartnersCombo) {
			c.setSelectedItem("");
			for (int i = 0; i < m.getSize(); i++) {
				if (pid != null && ModelPartnersCombo.getPidFromComboBoxEntry(m.getElementAt(i)).equals(pid)) {
					c.setSelectedItem(m.getElementAt(i));
				}
			}
			// The partner model fires no event on selection, so the shown entry is repainted.
			c.repaint();
		} else {
			// The read-only model holds exactly one entry, the PID or "", which is then selected.
			DefaultComboBoxModel<String> dm = (DefaultComboBoxModel<String>) m;
			dm.removeAllElements();
			dm.addElement(pid == null ? "" : pid);
			c.setSelectedIndex(0);
		}
	}

	private static String getComboPid(JComboBox<String> c) {
		String entry = (String) c.getSelectedItem();
		// Entries of the partner model are mapped back to their PID; the read-only model already
		// holds the bare PID.
		if (c.getModel() instanceof ModelPartnersCombo) {
			return ModelPartnersCombo.getPidFromComboBoxEntry(entry);
		}
		// A null selection is reported as "", which updateEnabledStates reads as no master.
		return entry == null ? "" : entry;
	}

	private static List<PartnerCert> copyPartnerCerts(List<PartnerCert> certs, boolean keepIds) {
		List<PartnerCert> copies = new ArrayList<>();
		for (PartnerCert orig : certs) {
			PartnerCert pc = new PartnerCert();
			// With keepIds false, id and version stay unset, so the copies are stored as new
			// certificate records, e.g. when duplicating a partner.
			if (keepIds) {
				pc.setId(orig.getId());
				pc.setVersion(orig.getVersion());
			}
			pc.setKeyAlias(orig.getKeyAlias());
			pc.setToUseFrom(orig.getToUseFrom());
			pc.setPrivateKey(orig.isPrivateKey());
			pc.setGlobal(orig.isGlobal());
			pc.setPrimary(orig.isPrimary());
			copies.add(pc);
		}
		return copies;
	}

	/**
	 * The interface flags as currently checked; interfaces not shown count as unused.
	 */
	private class InterfaceUsageOfView implements InterfaceUsage {
		/**
		 * Hidden boxes count as 0 even when checked, so an interface inactive on the server is
		 * never reported as used.
		 */
		private int used(JCheckBox c) {
			return c.isVisible() && c.isSelected() ? 1 : 0;
		}

		public int getPrimaryInterfaceUsed() {
			return used(fldPrimary);
		}

		public int getSecondaryInterfaceUsed() {
			return used(fldSecondary);
		}

		public int getPrimaryRestInterfaceUsed() {
			return used(fldPrimaryRest);
		}

		public int getSecondaryRestInterfaceUsed() {
			return used(fldSecondaryRest);
		}

		public int getTertiaryRestInterfaceUsed() {
			return used(fldTertiaryRest);
		}

		public int getQuaternaryRestInterfaceUsed() {
			return used(fldQuaternaryRest);
		}
	}
}
