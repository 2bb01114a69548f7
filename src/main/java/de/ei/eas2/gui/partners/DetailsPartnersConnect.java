/*
 * Builds the partner details panel used when the server runs the connect edition. It is a bordered
 * RiverLayout panel holding partner ID, AS2 identifiers, server, port, URI, acknowledgement mode,
 * sign and encrypt flags, retry pattern and description. initDetails first creates the inner
 * panel, which creates labels and fields, lays them out and, when editable, installs the focus
 * ring. setValues then fills the panel from the given partner or from defaults. verifyDialog
 * checks port, URI and retry pattern, showing an error box and focusing the bad field. getValues
 * builds a new Partner from the fields plus values kept from the input. The inner panel assigns
 * the outer fields, so they are null until its constructor has run.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public final class DetailsPartnersConnect extends DetailsPartnersBase {

	/**
	 * Static, so all instances share it, and each construction reassigns it from the message
	 * bundle.
	 */
	static String borderTitle = "";
	protected PanelConnectVersion panelConnectVersion = null;
	protected YTextField fldPID = null;
	protected JTextField fldAs2From = null;
	protected JTextField fldAs2To = null;
	protected JTextField fldServer = null;
	protected JTextField fldPort = null;
	protected JTextField fldURI = null;
	protected JComboBox<String> cmbAckMode = null;
	protected JTextField fldAckMode = null;
	protected JCheckBox fldSign = null;
	protected JCheckBox fldEncrypt = null;
	protected JTextField fldRetryPattern = null;
	protected JTextArea fldDescr = null;
	protected JLabel lblPID = null;

	protected JLabel lblAs2From = null;
	protected JLabel lblAs2To = null;
	protected String lblSign = null;
	protected String lblEncrypt = null;
	protected JLabel lblServer = null;
	protected JLabel lblPort = null;
	protected JLabel lblURI = null;
	protected JLabel lblAckMode = null;
	protected JLabel lblRetryPattern = null;
	protected JLabel lblDescr = null;
	/**
	 * AS2 To value kept from the loaded partner; getValues writes this back instead of reading
	 * fldAs2To.
	 */
	private String hisId = null;
	private String micAlg = null;
	/**
	 * Partner passed at construction. Null together with editable means a new partner is being
	 * created, which adds the PID row and validity checker.
	 */
	Partner pIn;
	private boolean editable = false;
	/**
	 * Read once per instance while the outer fields are initialised, before initDetails builds the
	 * inner panel that depends on them.
	 */
	private final boolean multiProviderModeEnabled = InterfaceLogic.isGuiMultiProviderMode();
	private final boolean restrictedMultiProviderModeEnabled = InterfaceLogic.isGuiRestrictedMultiProviderMode();
	private boolean forceConnectionParametersEditable = false;
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Read-only variant: editable stays false, so no focus ring is installed, and the fields show
	 * defaults.
	 */
	public DetailsPartnersConnect() {
		this.pIn = null;
		initDetails();
	}

	public DetailsPartnersConnect(Partner p, boolean forceConnectionParametersEditable) {
		this.pIn = p;
		this.editable = true;
		this.forceConnectionParametersEditable = forceConnectionParametersEditable;
		initDetails();
	}

	/**
	 * borderTitle must be set before setValues builds titles, and the panel must exist before
	 * setValues writes into its fields.
	 */
	private void initDetails() {
		borderTitle = msg.getString("Gui.DetailsPartners.Title");
		panelConnectVersion = new PanelConnectVersion();
		setValues(pIn);
	}

	@Override
	public Container getContainer() {
		return panelConnectVersion;
	}

	public void setValues(Partner p) {
		if (p == null) {
			setDefaultValues();
			return;
		}

		this.fldPID.setText(p.getPid());
		this.panelConnectVersion.setTitle(createExtendedBorderTitle(p));
		this.fldAs2From.setText(p.getMyid());
		this.fldAs2To.setText(p.getHisid());
		this.fldServer.setText(p.getServer());
		this.fldPort.setText(String.valueOf(p.getPortno()));
		this.fldURI.setText(p.getUri());
		// The combo holds only indexes 0 and 1. A stored value such as 5 makes setSelectedIndex
		// throw, and the selection falls back to 0.
		try {
			this.cmbAckMode.setSelectedIndex(p.getAckmode());
		} catch (IllegalArgumentException e) {
			this.cmbAckMode.setSelectedIndex(0);
		}
		// Text copy of the combo selection, shown instead of the combo in the read-only layout.
		this.fldAckMode.setText((String) this.cmbAckMode.getSelectedItem());
		// Any nonzero stored value counts as selected.
		this.fldSign.setSelected(p.getSign() != 0);
		this.fldEncrypt.setSelected(p.getEncrypt() != 0);
		this.fldRetryPattern.setText(p.getRetryPattern());
		this.fldDescr.setText(p.getDescr());
		this.fldAs2To.setText("");
		this.hisId = p.getHisid();
		this.micAlg = p.getMicAlg();
		// In restricted multi-provider mode, AS2 From stays enabled only for partners whose id is
		// below 1, for example 0.
		if (this.restrictedMultiProviderModeEnabled) {
			this.lblAs2From.setEnabled(p.getId() < 1L);
			this.fldAs2From.setEnabled(p.getId() < 1L);
		}
	}

	/**
	 * hisId and micAlg are not reset here, so they keep any values set earlier on this instance.
	 */
	private void setDefaultValues() {
		this.panelConnectVersion.setTitle(borderTitle);
		this.fldPID.setText("");
		this.fldAs2From.setText("");
		this.fldAs2To.setText("");
		this.fldServer.setText("");
		this.fldPort.setText("0");
		this.fldURI.setText("");
		this.cmbAckMode.setSelectedIndex(0);
		this.fldAckMode.setText((String) this.cmbAckMode.getSelectedItem());
		this.fldSign.setSelected(false);
		this.fldEncrypt.setSelected(false);
		this.fldRetryPattern.setText("");
		this.fldDescr.setText("");
	}

	/**
	 * Produces borderTitle, a space, the PID in square brackets, a space, then the partner's
	 * complete URL.
	 */
	private String createExtendedBorderTitle(Partner p) {
		return borderTitle + " [" + p.getPid() + "] " + p.getCompleteUrl();
	}

	/**
	 * Builds a fresh Partner each call. Because the port is parsed with Integer.parseInt,
	 * non-numeric port text throws unless verifyDialog has passed first. Enabled, stopReceiving
	 * and stl are always set to fixed values here.
	 */
	public Partner getValues() {
		Partner p = new Partner();
		// Only the PID is trimmed here; AS2 From text is trimmed in place by verifyDialog.
		p.setPid(this.fldPID.getText().trim());
		p.setMyid(this.fldAs2From.getText());
		p.setHisid(this.hisId);
		p.setAckmode(this.cmbAckMode.getSelectedIndex());
		p.setSign(this.fldSign.isSelected() ? 1 : 0);
		p.setEncrypt(this.fldEncrypt.isSelected() ? 1 : 0);
		p.setMicAlg(this.micAlg);
		p.setDescr(this.fldDescr.getText());
		p.setEnabled(Partner.ENABLE_BOTH);
		p.setStopReceiving(0);
		p.setStl(1);
		p.setServer(this.fldServer.getText());
		p.setPortno(Integer.parseInt(this.fldPort.getText()));
		p.setUri(this.fldURI.getText());
		p.setRetryPattern(this.fldRetryPattern.getText());
		// Certificates are rebuilt field by field into new PartnerCert objects, so the result
		// holds different PartnerCert instances from pIn.
		if (this.pIn != null && !this.pIn.getPartnerCerts().isEmpty()) {
			for (PartnerCert origPartnerCert : this.pIn.getPartnerCerts()) {
				PartnerCert partnerCert = new PartnerCert();
				partnerCert.setId(origPartnerCert.getId());
				partnerCert.setKeyAlias(origPartnerCert.getKeyAlias());
				partnerCert.setToUseFrom(origPartnerCert.getToUseFrom());
				partnerCert.setPrivateKey(origPartnerCert.isPrivateKey());
				partnerCert.setGlobal(origPartnerCert.isGlobal());
				partnerCert.setPrimary(origPartnerCert.isPrimary());
				partnerCert.setVersion(origPartnerCert.getVersion());
				p.addPartnerCert(partnerCert);
			}
		}
		return p;
	}

	public boolean verifyDialog(JDialog parent) {
		try {
			// A negative port is thrown as NumberFormatException so one handler covers both bad
			// text and negatives; 0 is accepted.
			int i = Integer.parseInt(this.fldPort.getText());
			if (i < 0)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorPortNo"));
			this.fldPort.requestFocus();
			return false;
		}
		// The URI must be empty or start with a slash: "/as2" passes, while "as2" is rejected.
		if (!this.fldURI.getText().equals("") && !this.fldURI.getText().substring(0, 1).equals("/")) {
			new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorURI"));
			this.fldURI.requestFocus();
			return false;
		}
		String pattern = this.fldRetryPattern.getText();
		// The retry pattern is comma-separated integers with an optional trailing "*". For
		// "10,60,*", len drops from 3 to 2 and 10 and 60 are parsed. "10,*,5" fails on "*", " 60"
		// fails on the space, and "*" alone passes with len 0.
		if (!pattern.equals(""))
			try {
				String[] parts = pattern.split(",");
				int len = parts.length;
				if (parts[len - 1].equals("*"))
					len--;
				for (int i = 0; i < len; i++)
					Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				String errormessage = msg.getString("Gui.DetailsPartners.ErrorRetryPattern");
				new YMessageBoxError(parent, msg.getString("Gui.Details.Error"), errormessage);
				this.fldRetryPattern.requestFocus();
				return false;
			}
		// Runs only after every check passed; it trims both AS2 fields in place so getValues later
		// reads trimmed text.
		this.fldAs2From.setText(this.fldAs2From.getText().trim());
		this.fldAs2To.setText(this.fldAs2To.getText().trim());
		return true;
	}

	/**
	 * createLabels must run before createFields, because the checkboxes take the lblSign and
	 * lblEncrypt texts. Layout needs both labels and fields.
	 */
	private class PanelConnectVersion extends JPanel {
		/**
		 * Server, port and URI are editable unless multi-provider mode is on, and
		 * forceConnectionParametersEditable overrides that. The outer flags are already set when
		 * this initialiser runs.
		 */
		private final boolean connectionParametersEditable = (!multiProviderModeEnabled || forceConnectionParametersEditable);

		protected PanelConnectVersion() {
			super();
			createLabels();
			createFields();
			layoutControls();
			if (editable)
				setFocusTraversalPolicy();
		}

		private void createLabels() {
			lblPID = new JLabel(msg.getString("Gui.DetailsPartners.PartnerID"));
			lblAs2From = new JLabel(msg.getString("Gui.DetailsPartners.AS2From"));
			lblAs2To = new JLabel(msg.getString("Gui.DetailsPartners.AS2To"));
			lblAs2To.setEnabled(false);
			lblServer = new JLabel(msg.getString("Gui.DetailsPartners.Server"));
			lblServer.setEnabled(this.connectionParametersEditable);
			lblPort = new JLabel(msg.getString("Gui.DetailsPartners.Port"));
			lblPort.setEnabled(this.connectionParametersEditable);
			lblURI = new JLabel(msg.getString("Gui.DetailsPartners.URI"));
			lblURI.setEnabled(this.connectionParametersEditable);
			lblAckMode = new JLabel(msg.getString("Gui.DetailsPartners.AckMode"));
			lblRetryPattern = new JLabel(msg.getString("Gui.DetailsPartners.Retries"));
			lblSign = msg.getString("Gui.DetailsPartners.Sign");
			lblEncrypt = msg.getString("Gui.DetailsPartners.Encrypt");
			lblDescr = new JLabel(msg.getString("Gui.DetailsPartners.Descr"));
			lblDescr.setEnabled(false);
		}

		private void createFields() {
			fldPID = new YTextField(18, DetailsPartnersConnect.this.editable);
			// The PID validity checker against the partner list model is registered only when
			// creating a new partner.
			if (DetailsPartnersConnect.this.editable && DetailsPartnersConnect.this.pIn == null) {
				ModelPartners pmodel = GuiMain.getPtab().getPlistModel();
				fldPID.registerValidityChecker(pmodel);
			}
			fldAs2From = new YTextField(18, DetailsPartnersConnect.this.editable);
			// The AS2 To field is built without the editable flag, and its label is disabled.
			fldAs2To = new YTextField(18);
			fldServer = new YTextField(18, DetailsPartnersConnect.this.editable);
			fldPort = new YTextField(4, DetailsPartnersConnect.this.editable, "0");
			fldURI = new YTextField(8, DetailsPartnersConnect.this.editable);
			fldServer.setEnabled(this.connectionParametersEditable);
			fldPort.setEnabled(this.connectionParametersEditable);
			fldURI.setEnabled(this.connectionParametersEditable);
			String[] ackModes = new String[] { msg.getString("Gui.DetailsPartners.No"), msg.getString("Gui.DetailsPartners.Sync") };
			cmbAckMode = new JComboBox<String>(ackModes);
			fldAckMode = new YTextField(18, DetailsPartnersConnect.this.editable);
			fldRetryPattern = new YTextField(18, DetailsPartnersConnect.this.editable);
			fldSign = new YCheckBox(lblSign, DetailsPartnersConnect.this.editable);
			fldEncrypt = new YCheckBox(lblEncrypt, DetailsPartnersConnect.this.editable);
			fldDescr = new YTextArea(3, 18, DetailsPartnersConnect.this.editable);
			fldDescr.setEnabled(false);
		}

		private void layoutControls() {
			setLayout(new RiverLayout());
			setBorder(BorderFactory.createTitledBorder(""));
			// The PID row appears only when creating a new partner; otherwise AS2 From opens the
			// first row.
			if (DetailsPartnersConnect.this.editable && DetailsPartnersConnect.this.pIn == null) {
				add("left", DetailsPartnersConnect.this.lblPID);
				add("tab", DetailsPartnersConnect.this.fldPID);
				add("br", DetailsPartnersConnect.this.lblAs2From);
			} else {
				add("left", DetailsPartnersConnect.this.lblAs2From);
			}
			add("tab", DetailsPartnersConnect.this.fldAs2From);
			add("tab", DetailsPartnersConnect.this.lblServer);
			add("tab", DetailsPartnersConnect.this.fldServer);
			add("tab", DetailsPartnersConnect.this.lblAckMode);
			// The editable panel shows the selectable combo, and the read-only panel shows its
			// text copy.
			if (DetailsPartnersConnect.this.editable) {
				add("tab hfill", DetailsPartnersConnect.this.cmbAckMode);
			} else {
				add("tab hfill", DetailsPartnersConnect.this.fldAckMode);
			}
			add("br", DetailsPartnersConnect.this.lblAs2To);
			add("tab", DetailsPartnersConnect.this.fldAs2To);
			add("tab", DetailsPartnersConnect.this.lblPort);
			// Port, URI label and URI share one sub-panel so they occupy a single tab cell.
			JPanel portUriPanel = new YSubPanel();
			portUriPanel.add("left", DetailsPartnersConnect.this.fldPort);
			portUriPanel.add("tab", DetailsPartnersConnect.this.lblURI);
			portUriPanel.add("tab hfill", DetailsPartnersConnect.this.fldURI);
			add("tab", portUriPanel);
			add("tab", DetailsPartnersConnect.this.fldSign);
			add("tab", DetailsPartnersConnect.this.fldEncrypt);
			// The empty labels pad the retry row so its label and field line up with the columns
			// above.
			add("br", new JLabel(""));
			add("tab", new JLabel(""));
			add("tab", DetailsPartnersConnect.this.lblRetryPattern);
			add("tab", DetailsPartnersConnect.this.fldRetryPattern);
			add("br", DetailsPartnersConnect.this.lblDescr);
			add("tab hfill", new JScrollPane(DetailsPartnersConnect.this.fldDescr));
		}

		/**
		 * The ring order is PID (new partner only), AS2 From, AS2 To, server, port, URI, retry
		 * pattern, ack mode, description. This differs from the visual layout, and the policy
		 * skips disabled entries such as the description. The focus cycle root keeps Tab inside
		 * this panel, and the listener focuses the first entry when the panel is shown.
		 */
		private void setFocusTraversalPolicy() {
			MyFocusTraversalPolicy ftp = new MyFocusTraversalPolicy();
			if (DetailsPartnersConnect.this.pIn == null) {
				ftp.addComponent(DetailsPartnersConnect.this.fldPID);
			}
			ftp.addComponent(DetailsPartnersConnect.this.fldAs2From);
			ftp.addComponent(DetailsPartnersConnect.this.fldAs2To);
			ftp.addComponent(DetailsPartnersConnect.this.fldServer);
			ftp.addComponent(DetailsPartnersConnect.this.fldPort);
			ftp.addComponent(DetailsPartnersConnect.this.fldURI);
			ftp.addComponent(DetailsPartnersConnect.this.fldRetryPattern);
			ftp.addComponent(DetailsPartnersConnect.this.cmbAckMode);
			ftp.addComponent(DetailsPartnersConnect.this.fldDescr);
			ftp.finish();
			setFocusTraversalPolicy(ftp);
			setFocusCycleRoot(true);
			addAncestorListener(new MyAncestorListener(this));
		}

		/**
		 * Replaces the whole titled border on each call.
		 */
		protected void setTitle(String title) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
	}
}
