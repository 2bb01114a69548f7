/*
 * Modal dialog that lets the user pick a remote server, runs a PlausiChecker against it and, once
 * every check passes, copies the local PGP key there and shows the outcome in DialogCopyResults.
 * Selecting a server clears the PGP key decision panel, disables the copy button and starts a
 * fresh checker. The checker reports back through static callbacks registered in the constructor:
 * the three result labels are updated one check at a time, and the layout is rebuilt at the end.
 * The copy reuses the configuration session opened by the latest checker and the check result
 * stored in the PGP key label's state details.
 */
package de.ei.eas2.gui.c2r.pgp;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.PgpKey;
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

public class DialogCopy2Remote extends LocationAwareDialog implements ActionListener 
{
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	/**
	 * Key to be copied; it is passed into each new PlausiChecker, which treats null as nothing to
	 * compare.
	 */
	private PgpKey localPgpKey = null;
	

	private JLabel lblServers = null;
	private JComboBox<EAS2Srv> cmbServers = null;


	private JLabel lblTestConnection = null;
	private YStateHoldingLabel lblTestConnectionResult = null;

	private JLabel lblTestCompatibility = null;
	private YStateHoldingLabel lblTestCompatibilityResult = null;

	private JLabel lblTestPgpKeyExists = null;
	private YStateHoldingLabel lblTestPgpKeyExistsResult = null;
	
	private JPanel panelDetails = null;
	/**
	 * Decision panel for a failed PGP key check; it survives rebuilds and is dropped only when a
	 * new server is selected.
	 */
	private EmptyDecisionPanel pgpKeyDecisionPanel = null;

	private JButton btnDoCopy = null;
	private JButton btnCancel = null;



	public DialogCopy2Remote(PgpKey k)
	{
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopy2Remote.Heading"), true);
		
		localPgpKey = k;
		
		// The checker callbacks are static, so each new dialog replaces those of the previous one.
		// They must be registered before initDialog, because the default server selection there
		// already starts a check run.
		PlausiChecker.registerResetStateAction(() -> {resetStateOfAllChecks();});
		PlausiChecker.registerAllDoneCallback((successflag, exception) -> tellGuiAllChecksDone(successflag, exception));
		PlausiChecker.registerUpdateTestStateCallback((cat, res) -> updateStateOfSingleCheck(cat, res));
		
		initDialog();
	}



	private void initDialog()
	{
		lblServers = new JLabel(msg.getString("Gui.DialogCopy2Remote.RemoteServer"));
		cmbServers = new JComboBox<EAS2Srv>(new ModelCopyTargets());
		// The listener is attached before the last connected server is selected further down, so
		// that selection fires actionPerformed and starts the checks at once.
		cmbServers.addActionListener(this);

		lblTestConnection = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestConnection"));
		lblTestConnectionResult = new YStateHoldingLabel();
		
		lblTestCompatibility = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCompatibility"));
		lblTestCompatibilityResult = new YStateHoldingLabel();
		
		lblTestPgpKeyExists = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestPgpKeyExists"));
		lblTestPgpKeyExistsResult = new YStateHoldingLabel();
		
		btnDoCopy = new JButton(msg.getString("Gui.DialogCopy2Remote.DoCopyPgpKey"));
		btnDoCopy.addActionListener(this);
		btnCancel = new JButton(msg.getString("Gui.DialogCopy2Remote.Cancel"));
		btnCancel.addActionListener(this);
		
		panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createEmptyBorder());
		getContentPane().add(panelDetails);
		
		// All components must exist by now, since rebuildDialog only arranges them. The copy
		// button must also exist before the default selection below, whose handler disables it.
		rebuildDialog();
		

		// connect to last server by default
		if (ConnectionChecker.getLastConnectedServer() != null)
			cmbServers.setSelectedItem(ConnectionChecker.getLastConnectedServer());
		

		pack();
		setResizable(false);
		setVisible(true);
	}
	


	/**
	 * Rebuilds the whole layout from the current label states, putting a decision panel under each
	 * check row whose label holds an error message. It is called once at setup and again after
	 * every finished check run. The copy button is always left disabled here; tellGuiAllChecksDone
	 * re-enables it only after a successful run.
	 */
	private void rebuildDialog()
	{
		panelDetails.removeAll();


		panelDetails.add("left", lblServers);
		panelDetails.add("tab", cmbServers);
		ModelCopyTargets modelCopyTargets = (ModelCopyTargets) cmbServers.getModel();
		// Without a server list the combo box stays disabled, so no check run can be started.
		cmbServers.setEnabled(modelCopyTargets.isServerListPresent());

		JPanel panelPlausiChecks = new JPanel(new RiverLayout());
		panelPlausiChecks.add("left", lblTestConnection);
		panelPlausiChecks.add("tab", lblTestConnectionResult);
		String errMsg = lblTestConnectionResult.getErrorMessage();
		if (errMsg!=null){
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsg);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}

		panelPlausiChecks.add("br", lblTestCompatibility);
		panelPlausiChecks.add("tab", lblTestCompatibilityResult);
		String errMsg1 = lblTestCompatibilityResult.getErrorMessage();
		if (errMsg1!=null){
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsg1);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}

		panelPlausiChecks.add("br", lblTestPgpKeyExists);
		panelPlausiChecks.add("tab", lblTestPgpKeyExistsResult);
		String errMsg2 =lblTestPgpKeyExistsResult.getErrorMessage();
		if (errMsg2!=null){
			pgpKeyDecisionPanel = new EmptyDecisionPanel();
			pgpKeyDecisionPanel.addPanelActionListener(this);
			pgpKeyDecisionPanel.setErrorMessage(errMsg2);
			pgpKeyDecisionPanel.build();
		}
		// The panel is shown even when the label currently has no error, as long as a new server
		// selection has not cleared it.
		if (pgpKeyDecisionPanel != null)
			panelPlausiChecks.add("br", pgpKeyDecisionPanel);
		panelDetails.add("br", panelPlausiChecks);


		JPanel buttonsPanel = new JPanel(new RiverLayout());
		buttonsPanel.add(btnDoCopy);
		buttonsPanel.add(btnCancel);
		panelDetails.add("br center", buttonsPanel);
		
		btnDoCopy.setEnabled(false);
		panelDetails.revalidate();
		pack();
	}



	/**
	 * Runs at the start of each check run, so results from a previously selected server do not
	 * linger.
	 */
	private void resetStateOfAllChecks()
	{
		lblTestConnectionResult.setStateToUnknown();
		lblTestCompatibilityResult.setStateToUnknown();
		lblTestPgpKeyExistsResult.setStateToUnknown();
	}
	
	
	
	private void resetDecisionPanels()
	{
	   pgpKeyDecisionPanel = null; 
	}
	

	
	/**
	 * Called from the checker run and hands the work to the Swing event thread via invokeLater.
	 * There the layout is rebuilt from the updated labels, the wait cursor set on server selection
	 * is cleared and any exception is shown in an error box.
	 */
	private void tellGuiAllChecksDone(Boolean ok, Exception e)
	{
		SwingUtilities.invokeLater(() -> {
			rebuildDialog();
			if (ok) btnDoCopy.setEnabled(true);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
			if (e!=null) new YMessageBoxError(this, "Exception", e.getClass().getName() + ": " + e.getMessage());
		});
	}
	
	
	
	/**
	 * Stores the full result as the label's state details, then marks the label ok or not ok with
	 * the result's message. PgpKeyCopyHandler later reads the PGP key details back from that
	 * label. Any other category is ignored.
	 */
	private void updateStateOfSingleCheck(TestCategory category, TestResult res)
	{
		switch(category)
		{
		case Connection:
			lblTestConnectionResult.addStateDetails(res);
			if (res.isOk()) lblTestConnectionResult.setStateToOk();
			else lblTestConnectionResult.setStateToNotOk(res.getErrorMessage());
			break;
			
		case Compatibility:
			lblTestCompatibilityResult.addStateDetails(res);
			if (res.isOk()) lblTestCompatibilityResult.setStateToOk();
			else lblTestCompatibilityResult.setStateToNotOk(res.getErrorMessage());
			break;
			
		case PgpKey:
			lblTestPgpKeyExistsResult.addStateDetails(res);
			if (res.isOk()) lblTestPgpKeyExistsResult.setStateToOk();
			else lblTestPgpKeyExistsResult.setStateToNotOk(res.getErrorMessage());
			break;
			
    default:
        break;

		}
	}

	
	
	/*
	 * reactions:
	 * 		- new server was selected: check all things
	 * 		- copy button was clicked: start process
	 * 		- cancel: leave.
	 */
	private PlausiChecker pc = null;
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// This also fires when the default server is selected during setup.
		if (e.getSource().equals(cmbServers))
		{
			resetDecisionPanels();
			btnDoCopy.setEnabled(false);
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// A new checker per selection means the session and the remote key maps start empty
			// each time; the field keeps the latest checker for the copy step.
			pc = new PlausiChecker((EAS2Srv) cmbServers.getSelectedItem(), localPgpKey);
			pc.restart();
			return;
		}
		
		if (e.getSource().equals(btnCancel))
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			setVisible(false);
			return;
		}
		
		if (e.getSource().equals(btnDoCopy))
		{
			// Reachable only after a successful run has enabled the copy button, so pc and its
			// session are set.
			CopyResult copyResult = copyPgpKeyToRemote();
			new DialogCopyResults(copyResult);
			setVisible(false);
			return;
		}
		
		
	}
	
	
	/**
	 * Delegates to PgpKeyCopyHandler, passing the session of the latest checker and the label
	 * whose state details hold the PGP key check result.
	 */
	private CopyResult copyPgpKeyToRemote()
	{
		PgpKeyCopyHandler pgpch = new PgpKeyCopyHandler(pc.getConfigurationSession(), lblTestPgpKeyExistsResult);
		return pgpch.copyPgpKeyToRemote();
	}
}
