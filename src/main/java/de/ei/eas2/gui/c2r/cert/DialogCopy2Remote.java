/*
 * Lets the user pick a remote server and copy a local certificate to it after plausibility checks.
 * The constructor registers three callbacks with PlausiChecker, one to reset the check states, one
 * per finished check and one when all checks are done, then builds and shows the dialog. Choosing
 * a server starts a new PlausiChecker for it; per-check results set the state labels, and the done
 * callback rebuilds the panel and enables the copy button on success. Copying uses the checker's
 * configuration session and the certificate check's state details, then shows the results dialog
 * and hides this one.
 */
package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.c2r.EmptyDecisionPanel;
import de.ei.eas2.gui.c2r.ModelCopyTargets;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YStateHoldingLabel;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.datadosen.component.RiverLayout;

@SuppressWarnings("serial")
public class DialogCopy2Remote extends LocationAwareDialog implements ActionListener {
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private As2Cert localCert = null;
	
	private JLabel lblServers = null;
	private JComboBox<EAS2Srv> cmbServers = null;

	private JLabel lblTestConnection = null;
	private YStateHoldingLabel lblTestConnectionResult = null;
	private JLabel lblTestCompatibility = null;
	private YStateHoldingLabel lblTestCompatibilityResult = null;
	private JLabel lblTestCertExists = null;
	private YStateHoldingLabel lblTestCertExistsResult = null;

	private JPanel panelDetails = null;
	private EmptyDecisionPanel certDecisionPanel = null;

	private JButton btnDoCopy = null;
	private JButton btnCancel = null;
	
	/**
	 * shows a dialog to copy given local certificate to selected remote EAS2 machine
	 * @param c local certificate to copy
	 */
	public DialogCopy2Remote(As2Cert c) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopy2Remote.Heading"), true);
		localCert = c;
		
		// Lambdas for PlausiChecker
		PlausiChecker.registerResetStateAction(() -> resetStateOfAllChecks());
		PlausiChecker.registerAllDoneCallback((successflag, exception) -> tellGuiAllChecksDone(successflag, exception));
		PlausiChecker.registerUpdateTestStateCallback((category, result) -> updateStateOfSingleCheck(category, result));
		
		// Registration has to come first: initDialog may preselect the last connected server,
		// which fires the combo box's action event and starts checks that report through these
		// callbacks.
		initDialog();
	}

	private void initDialog() {
		lblServers = new JLabel(msg.getString("Gui.DialogCopy2Remote.RemoteServer"));
		cmbServers = new JComboBox<EAS2Srv>(new ModelCopyTargets());
		cmbServers.addActionListener(this);

		lblTestConnection = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestConnection"));
		lblTestConnectionResult = new YStateHoldingLabel();
		lblTestCompatibility = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCompatibility"));
		lblTestCompatibilityResult = new YStateHoldingLabel();
		lblTestCertExists = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCertExists"));
		lblTestCertExistsResult = new YStateHoldingLabel();
		
		btnDoCopy = new JButton(msg.getString("Gui.DialogCopy2Remote.DoCopyCert"));
		btnDoCopy.addActionListener(this);
		btnCancel = new JButton(msg.getString("Gui.DialogCopy2Remote.Cancel"));
		btnCancel.addActionListener(this);

		// layout dialog
		panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createEmptyBorder());
		getContentPane().add(panelDetails);
		rebuildDialog();
		
		if (ConnectionChecker.getLastConnectedServer() != null)
			cmbServers.setSelectedItem(ConnectionChecker.getLastConnectedServer());
	
		// show Dialog
		pack();
		setResizable(false);
		setVisible(true);
	}
	
	/**
	 * rebuild contents of panel containing check results
	 */
	private void rebuildDialog() {
		panelDetails.removeAll();

		// list box for remote servers
		panelDetails.add("left", lblServers);
		panelDetails.add("tab", cmbServers);
		// check, if list of known servers is present
		ModelCopyTargets modelCopyTargets = (ModelCopyTargets) cmbServers.getModel();
		// Disabled when serverlist.conf gave no usable entry, so the list then holds only the
		// placeholder.
		cmbServers.setEnabled(modelCopyTargets.isServerListPresent());
		
		// plausibility checks for certificate copy
		JPanel panelPlausiChecks = new JPanel(new RiverLayout());
		panelPlausiChecks.add("left", lblTestConnection);
		panelPlausiChecks.add("tab", lblTestConnectionResult);
		// A non-null error message on a result label adds a panel showing it beneath that check.
		String errMsgConnection = lblTestConnectionResult.getErrorMessage();
		if (errMsgConnection != null) {
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsgConnection);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}
		panelPlausiChecks.add("br", lblTestCompatibility);
		panelPlausiChecks.add("tab", lblTestCompatibilityResult);
		String errMsgCompatibility = lblTestCompatibilityResult.getErrorMessage();
		if (errMsgCompatibility != null) {
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsgCompatibility);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}
		panelPlausiChecks.add("br", lblTestCertExists);
		panelPlausiChecks.add("tab", lblTestCertExistsResult);
		String errMsgCertExists = lblTestCertExistsResult.getErrorMessage();
		if (errMsgCertExists != null) {
			// Unlike the other two panels, this one is kept in a field: a later rebuild without an
			// error still shows it until a new server selection clears it through
			// resetDecisionPanels.
			certDecisionPanel = new EmptyDecisionPanel();
			certDecisionPanel.addPanelActionListener(this);
			certDecisionPanel.setErrorMessage(errMsgCertExists);
			certDecisionPanel.build();
		}
		if (certDecisionPanel != null) {
			panelPlausiChecks.add("br", certDecisionPanel);
		}
		
		panelDetails.add("br", panelPlausiChecks);
		
		JPanel buttonsPanel = new JPanel(new RiverLayout());
		buttonsPanel.add(btnDoCopy);
		buttonsPanel.add(btnCancel);
		panelDetails.add("br center", buttonsPanel);
		
		// Every rebuild disables copying; tellGuiAllChecksDone re-enables it only after its own
		// rebuild, so the button stays off until a successful run has finished.
		btnDoCopy.setEnabled(false);
		
		panelDetails.revalidate();
		pack();
	}

	private void resetStateOfAllChecks() {
		lblTestConnectionResult.setStateToUnknown();
		lblTestCompatibilityResult.setStateToUnknown();
		lblTestCertExistsResult.setStateToUnknown();
	}

	private void resetDecisionPanels() {
		certDecisionPanel = null;
	}

	private void tellGuiAllChecksDone(Boolean ok, Exception e) {
		// The work is queued on the Swing event thread, so this callback may be invoked from any
		// thread.
		SwingUtilities.invokeLater(() -> {
			rebuildDialog();
			// ok is unboxed here, so a null flag throws NullPointerException.
			if (ok)
				btnDoCopy.setEnabled(true);
			// set default cursor
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			if (e != null) {
				new YMessageBoxError(this, "Exception", e.getClass().getName() + ": " + e.getMessage());
			}
		});
	}

	
	private void updateStateOfSingleCheck(TestCategory category, TestResult res) {
		switch (category) {
		case Connection:
			lblTestConnectionResult.addStateDetails(res);
			if (res.isOk())
				lblTestConnectionResult.setStateToOk();
			else
				lblTestConnectionResult.setStateToNotOk(res.getErrorMessage());
			break;
		case Compatibility:
			lblTestCompatibilityResult.addStateDetails(res);
			if (res.isOk())
				lblTestCompatibilityResult.setStateToOk();
			else
				lblTestCompatibilityResult.setStateToNotOk(res.getErrorMessage());
			break;
		case Certificate:
			// CertificateCopyHandler later casts the details stored here to
			// CertificateCheckResult, so a result reported under this category must be of that
			// type for copying to work.
			lblTestCertExistsResult.addStateDetails(res);
			if (res.isOk())
				lblTestCertExistsResult.setStateToOk();
			else
				lblTestCertExistsResult.setStateToNotOk(res.getErrorMessage());
			break;
		// Other categories have no label in this dialog and are ignored.
		default:
			break;
		}
	}

	
	
	// =======================================================================
	// interface ActionListener
	// =======================================================================
	private PlausiChecker pc = null;
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(cmbServers)) {
			resetDecisionPanels();
			btnDoCopy.setEnabled(false);
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// A fresh checker is built per selection; its configuration session is the one the
			// copy later uses.
			pc = new PlausiChecker((EAS2Srv)cmbServers.getSelectedItem(), localCert);
			pc.restart();
		}
		if (e.getSource().equals(btnCancel)) {	// don't copy, simply close
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			setVisible(false);
		}
		if (e.getSource().equals(btnDoCopy)) {
			// Runs synchronously on the event thread; the result dialog is shown before this
			// dialog hides.
			CopyResult copyResult = copyCertificateToRemote();
			new DialogCopyResults(copyResult);
			setVisible(false);
		}
	}
	
	private CopyResult copyCertificateToRemote() {
		// pc is set whenever the copy button can be pressed, since only a finished check run
		// enables the button and every run starts by assigning pc.
		CertificateCopyHandler cch = new CertificateCopyHandler(pc.getConfigurationSession(), lblTestCertExistsResult);
		return cch.copyCertToRemote();
	}
}
