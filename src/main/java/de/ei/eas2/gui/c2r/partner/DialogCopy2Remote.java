/*
 * Shows a modal dialog where the user picks a remote server, runs plausibility checks for copying
 * one Partner there, and then copies its mail server, certificates and profile. The constructor
 * registers five callbacks with PlausiChecker, and each server selection creates a new
 * PlausiChecker and starts it. Those callbacks write results into YStateHoldingLabel fields and
 * create row labels; tellGuiAllChecksDone then rebuilds the layout. The rebuild turns error
 * messages into decision panels. Events from a decision panel adjust the checker and restart it,
 * and the copy step later reads the same panels and labels to decide what to send and which
 * references to rewrite.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.c2r.EmptyDecisionPanel;
import de.ei.eas2.gui.c2r.ModelCopyTargets;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.gui.c2r.cert.GuiCertService;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YStateHoldingLabel;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.datadosen.component.RiverLayout;

/**
 * Dialog for copying a partner configuration to a remote server.
 */
@SuppressWarnings("serial")
public class DialogCopy2Remote extends LocationAwareDialog implements ActionListener {
    /**
     * Shared by all instances; message keys are resolved in the language given by PropertyReader.
     */
    private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    /**
     * The partner being copied; its key aliases and mail server reference are read from it, and
     * copyPartnerProfileToRemote builds the transfer object from it.
     */
    private final Partner localPartner;
    /**
     * Decryption and signature-verification key aliases of the partner, fixed at construction;
     * every per-certificate map below is keyed by these aliases.
     */
    private final List<String> myCertAliases, theirCertAliases;

    private JLabel lblServers = null;
    private JComboBox<EAS2Srv> cmbServers = null;

    // used for the details part - test results
    private JLabel lblTestConnection = null;
    /**
     * Each result label holds a check state, an error message and a details object; rebuildDialog
     * reads the message to decide whether to show a decision panel.
     */
    private YStateHoldingLabel lblTestConnectionResult = null;
    private JLabel lblTestCompatibility = null;
    private YStateHoldingLabel lblTestCompatibilityResult = null;
    private JLabel lblTestPartnerExists = null;
    private YStateHoldingLabel lblTestPartnerExistsResult = null;
    private JLabel lblTestCertificateDependencies = null;
    private YStateHoldingLabel lblTestCertificateDependenciesResult = null;
    private JLabel lblTestMailSrvDependencies = null;
    private YStateHoldingLabel lblTestMailSrvDependenciesResult = null;
    /**
     * Row labels for certificates, filled only by updateStateOfSingleCertificate, so an alias
     * whose check is NotApplicable never gets a row.
     */
    private final Map<String, JLabel> lblMyCerts = new HashMap<>();
    private final Map<String, JLabel> lblTheirCerts = new HashMap<>();
    /**
     * Result labels for every alias, created up front in initDialog so that the callbacks and copy
     * handlers can always look them up by alias.
     */
    private final Map<String, YStateHoldingLabel> lblMyCertResults = new HashMap<>();
    private final Map<String, YStateHoldingLabel> lblTheirCertResults = new HashMap<>();
    /**
     * Stays null until a MySsl result arrives, which keeps the SSL row out of the layout.
     */
    private JLabel lblMySslCert = null;
    private YStateHoldingLabel lblMySslCertResult = null;
    /**
     * Stays null until a mail server result other than NotApplicable arrives.
     */
    private JLabel lblMailSrv = null;
    private YStateHoldingLabel lblMailSrvResult = null;
    private JPanel panelDetails = null;

    /**
     * Decision panels survive rebuilds and are cleared only on a server change, so a choice made
     * after one check run is still available at copy time even if the rerun reports no error.
     */
    private PartnerDecisionPanel partnerDecisionPanel = null;
    private final Map<String, CertRefDecisionPanel> myCertDecisionPanels = new HashMap<>();
    private final Map<String, CertRefDecisionPanel> theirCertDecisionPanels = new HashMap<>();
    private CertRefDecisionPanel mySslCertDecisionPanel = null;
    private MailSrvRefDecisionPanel mailSrvDecisionPanel = null;

    private JButton btnDoCopy = null;
    private JButton btnCancel = null;

    /**
     * Creates a new instance of {@link DialogCopy2Remote}.
     *
     * @param partner The {@link Partner} object to copy to the remote server.
     */
    public DialogCopy2Remote(Partner partner) {
        // Third argument true makes the dialog modal.
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopy2Remote.Heading"), true);

        localPartner = partner;
        // The alias lists must be set before initDialog, which creates one result label per alias.
        myCertAliases = CertService.getDecryptionCertificateAliases(localPartner);
        theirCertAliases = CertService.getVerifySignatureCertificateAliases(localPartner);

        // register callbacks for plausichecker
        PlausiChecker.registerResetStateAction(this::resetStateOfAllChecks);
        // Registration happens before initDialog because initDialog can start a check run through
        // the combo box selection.
        PlausiChecker.registerAllDoneCallback(this::tellGuiAllChecksDone);
        PlausiChecker.registerUpdateTestStateCallback(this::updateStateOfSingleCheck);
        PlausiChecker.registerUpdateCertificateStateCallback(this::updateStateOfSingleCertificate);
        PlausiChecker.registerUpdateMailSrvStateCallback(this::updateStateOfMailSrv);

        initDialog();
    }

    /**
     * Builds all fixed components and lays them out, then preselects a server and shows the
     * dialog.
     */
    private void initDialog() {
        lblServers = new JLabel(msg.getString("Gui.DialogCopy2Remote.RemoteServer"));
        // The action listener on the combo box starts a new check run whenever the selection
        // changes.
        cmbServers = new JComboBox<>(new ModelCopyTargets());
        cmbServers.addActionListener(this);

        // initialize details elements
        lblTestConnection = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestConnection"));
        lblTestConnectionResult = new YStateHoldingLabel();
        lblTestCompatibility = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCompatibility"));
        lblTestCompatibilityResult = new YStateHoldingLabel();
        lblTestPartnerExists = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestPartnerExists"));
        lblTestPartnerExistsResult = new YStateHoldingLabel();
        lblTestCertificateDependencies = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCertificateDependencies"));
        lblTestCertificateDependenciesResult = new YStateHoldingLabel();
        lblTestMailSrvDependencies = new JLabel(msg.getString("Gui.DialogCopy2Remote.TestMailSrvDependencies"));
        lblTestMailSrvDependenciesResult = new YStateHoldingLabel();
        // One result label per alias, so resetStateOfAllChecks and the copy methods never see a
        // missing entry for a known alias.
        myCertAliases.forEach(alias -> lblMyCertResults.put(alias, new YStateHoldingLabel()));
        theirCertAliases.forEach(alias -> lblTheirCertResults.put(alias, new YStateHoldingLabel()));
        lblMySslCertResult = new YStateHoldingLabel();
        lblMailSrvResult = new YStateHoldingLabel();

        btnDoCopy = new JButton(msg.getString("Gui.DialogCopy2Remote.DoCopyPartner"));
        btnDoCopy.addActionListener(this);
        btnCancel = new JButton(msg.getString("Gui.DialogCopy2Remote.Cancel"));
        btnCancel.addActionListener(this);

        panelDetails = new JPanel(new RiverLayout());
        panelDetails.setBorder(BorderFactory.createEmptyBorder());
        // All content lives in panelDetails so that rebuildDialog can clear it and lay it out
        // again.
        getContentPane().add(panelDetails);

        rebuildDialog();

        // JComboBox notifies its ActionListeners when setSelectedItem is called, so selecting the
        // last connected server here starts the checks at once.
        if (ConnectionChecker.getLastConnectedServer() != null)
            cmbServers.setSelectedItem(ConnectionChecker.getLastConnectedServer());

        pack();
        setResizable(false);
        // For a modal dialog this call blocks until the dialog is hidden by Cancel or by the copy,
        // so everything needed for interaction must be set up before it.
        setVisible(true);
    }

    /**
     * Clears and repopulates the whole layout from the current label states and decision panels;
     * called once at startup and again after every finished check run.
     */
    private void rebuildDialog() {
        panelDetails.removeAll();
        panelDetails.add("left", lblServers);
        panelDetails.add("tab", cmbServers);

        ModelCopyTargets modelCopyTargets = (ModelCopyTargets) cmbServers.getModel();
        // Without a server list the combo box is disabled, so no check run can start and the copy
        // button stays disabled.
        cmbServers.setEnabled(modelCopyTargets.isServerListPresent());

        JPanel panelPlausiChecks = new JPanel(new RiverLayout());

        // test connection
        addTestConnectionElements(panelPlausiChecks);

        // test compatibility
        addTestCompatibilityElements(panelPlausiChecks);

        // test partner exists
        addTestPartnerExistsElements(panelPlausiChecks);

        // test certificate dependencies
        addCertificateDependenciesElements(panelPlausiChecks);

        // test mail server dependencies
        panelPlausiChecks.add("br", lblTestMailSrvDependencies);
        panelPlausiChecks.add("tab", lblTestMailSrvDependenciesResult);

        // The mail server row goes after the dependency heading, just as the certificate rows
        // follow their own heading.
        addMailSrvSectionToPlausiChecks(panelPlausiChecks);

        panelDetails.add("br", panelPlausiChecks);

        JPanel buttonsPanel = new JPanel(new RiverLayout());
        buttonsPanel.add(btnDoCopy);
        buttonsPanel.add(btnCancel);
        panelDetails.add("br center", buttonsPanel);

        // Disabled on every rebuild; tellGuiAllChecksDone enables it again after the rebuild only
        // when the run succeeded.
        btnDoCopy.setEnabled(false);

        panelDetails.revalidate();
        pack();
    }

    private void addTestConnectionElements(JPanel panelPlausiChecks) {
        panelPlausiChecks.add("left", lblTestConnection);
        panelPlausiChecks.add("tab", lblTestConnectionResult);

        // A connection or compatibility error offers no choice, so only an EmptyDecisionPanel
        // showing the message is added.
        String errMsg = lblTestConnectionResult.getErrorMessage();
        if (errMsg != null) {
            EmptyDecisionPanel edp = new EmptyDecisionPanel();
            edp.setErrorMessage(errMsg);
            edp.build();
            panelPlausiChecks.add("br", edp);
        }
    }

    private void addTestCompatibilityElements(JPanel panelPlausiChecks) {
        panelPlausiChecks.add("br", lblTestCompatibility);
        panelPlausiChecks.add("tab", lblTestCompatibilityResult);

        String errMsg = lblTestCompatibilityResult.getErrorMessage();
        if (errMsg != null) {
            EmptyDecisionPanel edp = new EmptyDecisionPanel();
            edp.setErrorMessage(errMsg);
            edp.build();
            panelPlausiChecks.add("br", edp);
        }
    }

    private void addTestPartnerExistsElements(JPanel panelPlausiChecks) {
        panelPlausiChecks.add("br", lblTestPartnerExists);
        panelPlausiChecks.add("tab", lblTestPartnerExistsResult);

        // A new panel is created only when the check reports an error; otherwise a panel from an
        // earlier run of the same server is kept and shown again.
        String errMsg = lblTestPartnerExistsResult.getErrorMessage();
        if (errMsg != null) {
            // The panel gets the local partner id so the user can rename it or ignore the
            // conflict.
            partnerDecisionPanel = new PartnerDecisionPanel(localPartner.getPid());
            partnerDecisionPanel.addPanelActionListener(this);
            partnerDecisionPanel.setErrorMessage(errMsg);
            partnerDecisionPanel.build();
        }

        if (partnerDecisionPanel != null)
            panelPlausiChecks.add("br", partnerDecisionPanel);
    }

    private void addCertificateDependenciesElements(JPanel panelPlausiChecks) {
        panelPlausiChecks.add("br", lblTestCertificateDependencies);
        panelPlausiChecks.add("tab", lblTestCertificateDependenciesResult);

        myCertAliases.forEach(alias -> addMyCertSectionToPlausiChecks(panelPlausiChecks, alias));
        theirCertAliases.forEach(alias -> addTheirCertSectionToPlausiChecks(panelPlausiChecks, alias));
        addMySslCertSectionToPlausiChecks(panelPlausiChecks);
    }

    private void addMyCertSectionToPlausiChecks(JPanel panelPlausiChecks, String alias) {
        // Aliases whose check returned NotApplicable have no row label and are skipped completely.
        if (!lblMyCerts.containsKey(alias)) return;

        panelPlausiChecks.add("br", lblMyCerts.get(alias));
        YStateHoldingLabel lblMyCertResult = lblMyCertResults.get(alias);
        panelPlausiChecks.add("tab", lblMyCertResult);

        String errMsg = lblMyCertResult.getErrorMessage();
        if (errMsg != null) {
            // The details object is the CertRefCheckResult stored by
            // updateStateOfSingleCertificate, so its status selects which choices the panel
            // offers.
            CertRefCheckResult details = (CertRefCheckResult) lblMyCertResult.getStateDetails();
            CertRefDecisionPanel certRefDecisionPanel = new CertRefDecisionPanel(details.getCheckStatus());
            certRefDecisionPanel.addPanelActionListener(this);
            certRefDecisionPanel.setErrorMessage(errMsg);
            certRefDecisionPanel.build();
            myCertDecisionPanels.put(alias, certRefDecisionPanel);
        }

        if (myCertDecisionPanels.containsKey(alias))
            panelPlausiChecks.add("br", myCertDecisionPanels.get(alias));
    }

    private void addTheirCertSectionToPlausiChecks(JPanel panelPlausiChecks, String alias) {
        // Same rule as for own certificates: no row label means the alias is left out.
        if (!lblTheirCerts.containsKey(alias)) return;

        panelPlausiChecks.add("br", lblTheirCerts.get(alias));
        YStateHoldingLabel lblTheirCertResult = lblTheirCertResults.get(alias);
        panelPlausiChecks.add("tab", lblTheirCertResult);

        String errMsg = lblTheirCertResult.getErrorMessage();
        if (errMsg != null) {
            CertRefCheckResult details = (CertRefCheckResult) lblTheirCertResult.getStateDetails();
            CertRefDecisionPanel certRefDecisionPanel = new CertRefDecisionPanel(details.getCheckStatus());
            certRefDecisionPanel.addPanelActionListener(this);
            certRefDecisionPanel.setErrorMessage(errMsg);
            certRefDecisionPanel.build();
            theirCertDecisionPanels.put(alias, certRefDecisionPanel);
        }

        if (theirCertDecisionPanels.containsKey(alias))
            panelPlausiChecks.add("br", theirCertDecisionPanels.get(alias));
    }

    private void addMySslCertSectionToPlausiChecks(JPanel panelPlausiChecks) {
        // No MySsl result has arrived yet, so there is no SSL row.
        if (lblMySslCert == null) return;

        panelPlausiChecks.add("br", lblMySslCert);
        panelPlausiChecks.add("tab", lblMySslCertResult);

        String errMsg = lblMySslCertResult.getErrorMessage();
        // The details are read even without an error, because a LocalDuplicate status also needs a
        // decision panel.
        CertRefCheckResult details = (CertRefCheckResult) lblMySslCertResult.getStateDetails();
        if ((errMsg != null) || (details.getCheckStatus() == CertRefCheckResult.CertRefCheckStatus.LocalDuplicate)) {
            // The duplicate panel argument is evaluated before the field is reassigned, so it
            // receives the panel from the previous rebuild, or null.
            mySslCertDecisionPanel = new CertRefDecisionPanel(details.getCheckStatus(),
                    getDecisionPanelForDuplicates(details));
            mySslCertDecisionPanel.addPanelActionListener(this);
            mySslCertDecisionPanel.setErrorMessage(errMsg);
            mySslCertDecisionPanel.build();
        }

        if (mySslCertDecisionPanel != null)
            panelPlausiChecks.add("br", mySslCertDecisionPanel);
    }

    private void addMailSrvSectionToPlausiChecks(JPanel panelPlausiChecks) {
        if (lblMailSrv == null) return;

        panelPlausiChecks.add("br", lblMailSrv);
        panelPlausiChecks.add("tab", lblMailSrvResult);

        String errMsg = lblMailSrvResult.getErrorMessage();
        // Details are present here because lblMailSrv is set only in updateStateOfMailSrv, which
        // also stores the details.
        MailSrvRefCheckResult details = (MailSrvRefCheckResult) lblMailSrvResult.getStateDetails();
        if (errMsg != null) {
            mailSrvDecisionPanel = new MailSrvRefDecisionPanel(details.getCheckStatus());
            mailSrvDecisionPanel.addPanelActionListener(this);
            mailSrvDecisionPanel.setErrorMessage(errMsg);
            mailSrvDecisionPanel.build();
        }

        if (mailSrvDecisionPanel != null)
            panelPlausiChecks.add("br", mailSrvDecisionPanel);
    }

    /**
     * Returns the current SSL decision panel when the result is a duplicate of the MySsl role, and
     * null for every other role.
     */
    private CertRefDecisionPanel getDecisionPanelForDuplicates(CertRefCheckResult checkResult) {
        if (checkResult.isDuplicateOf(CertRefCheckResult.CertificateRole.MySsl)) return mySslCertDecisionPanel;
        return null;
    }

    /**
     * Callback for PlausiChecker; sets every result label back to unknown, including one for each
     * alias, before a new run reports its results.
     */
    private void resetStateOfAllChecks() {
        lblTestConnectionResult.setStateToUnknown();
        lblTestCompatibilityResult.setStateToUnknown();
        lblTestPartnerExistsResult.setStateToUnknown();
        lblTestCertificateDependenciesResult.setStateToUnknown();
        lblMyCertResults.values().forEach(YStateHoldingLabel::setStateToUnknown);
        lblTheirCertResults.values().forEach(YStateHoldingLabel::setStateToUnknown);
        lblMySslCertResult.setStateToUnknown();
        lblTestMailSrvDependenciesResult.setStateToUnknown();
        lblMailSrvResult.setStateToUnknown();
    }

    /**
     * Forgets all user decisions; called when a different server is chosen so decisions for the
     * old server are not applied to the new one.
     */
    private void resetDecisionPanels() {
        partnerDecisionPanel = null;
        myCertDecisionPanels.clear();
        theirCertDecisionPanels.clear();
        mySslCertDecisionPanel = null;
        mailSrvDecisionPanel = null;
    }

    /**
     * Called once a run finishes; ok is unboxed, so it must not be null.
     */
    private void tellGuiAllChecksDone(Boolean ok, Exception e) {
        // invokeLater moves the rebuild onto the Swing event thread whatever thread the callback
        // runs on.
        SwingUtilities.invokeLater(() -> {
            rebuildDialog();
            // Must follow rebuildDialog, which always disables the copy button.
            if (ok) btnDoCopy.setEnabled(true);
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            if (e != null) new YMessageBoxError(this, "Exception",
                    e.getClass().getName() + ": " + e.getMessage());
        });
    }

    /**
     * Records the result as details and marks the label ok or not ok; the error message kept here
     * is what rebuildDialog later turns into a decision panel. Categories not listed are ignored.
     */
    private void updateStateOfSingleCheck(TestCategory category, TestResult res) {
        switch (category) {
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

            case PartnerProfile:
                lblTestPartnerExistsResult.addStateDetails(res);
                if (res.isOk()) lblTestPartnerExistsResult.setStateToOk();
                else lblTestPartnerExistsResult.setStateToNotOk(res.getErrorMessage());
                break;

            case CertificateDependencies:
                lblTestCertificateDependenciesResult.addStateDetails(res);
                if (res.isOk()) lblTestCertificateDependenciesResult.setStateToOk();
                else lblTestCertificateDependenciesResult.setStateToNotOk(res.getErrorMessage());
                break;

            case MailSrvDependencies:
                lblTestMailSrvDependenciesResult.addStateDetails(res);
                if (res.isOk()) lblTestMailSrvDependenciesResult.setStateToOk();
                else lblTestMailSrvDependenciesResult.setStateToNotOk(res.getErrorMessage());
                break;

            default:
                break;
        }
    }

    /**
     * NotApplicable results are dropped, so no row label is created and the certificate is hidden.
     */
    private void updateStateOfSingleCertificate(CertRefCheckResult.CertificateRole role, CertRefCheckResult res) {
        if (res.getCheckStatus() == CertRefCheckResult.CertRefCheckStatus.NotApplicable) return;

        // The message key is the prefix plus the status name, so each CertRefCheckStatus value
        // needs its own key; for example the status LocalDuplicate reads
        // Gui.DialogCopy2Remote.MsgCertLocalDuplicate.
        final String errorMessage = msg.getString("Gui.DialogCopy2Remote.MsgCert" + res.getCheckStatus());
        String alias, labelText;
        switch (role) {
            case MyCert:
                // The local alias must be one of the aliases read in the constructor, because the
                // result label is looked up without a null check.
                alias = res.getLocalAlias();
                labelText = "    " + alias + " (" + msg.getString("Gui.DialogCopy2Remote.MyCert") + ")";
                // The row label is replaced on every callback, so after a restart the text
                // reflects the latest result.
                lblMyCerts.put(alias, new JLabel(labelText));
                lblMyCertResults.get(alias).addStateDetails(res);
                if (res.isOk()) lblMyCertResults.get(alias).setStateToOk();
                else lblMyCertResults.get(alias).setStateToNotOk(errorMessage);
                break;

            case TheirCert:
                alias = res.getLocalAlias();
                labelText = "    " + alias + " (" + msg.getString("Gui.DialogCopy2Remote.TheirCert") + ")";
                lblTheirCerts.put(alias, new JLabel(labelText));
                lblTheirCertResults.get(alias).addStateDetails(res);
                if (res.isOk()) lblTheirCertResults.get(alias).setStateToOk();
                else lblTheirCertResults.get(alias).setStateToNotOk(errorMessage);
                break;

            case MySsl:
                // Creating this label is what makes the SSL row appear in the next rebuild.
                lblMySslCert = new JLabel("    " + res.getLocalAlias()
                        + " (" + msg.getString("Gui.DialogCopy2Remote.MySslCert") + ")");
                lblMySslCertResult.addStateDetails(res);
                if (res.isOk()) lblMySslCertResult.setStateToOk();
                else lblMySslCertResult.setStateToNotOk(errorMessage);
                break;

            default:
                break;
        }
    }

    private void updateStateOfMailSrv(MailSrvRefCheckResult res) {
        if (res.getCheckStatus() == MailSrvRefCheckResult.MailSrvRefCheckStatus.NotApplicable) return;

        // As with certificates, the key is the prefix plus the status name.
        final String errorMessage = msg.getString("Gui.DialogCopy2Remote.MsgMailSrv" + res.getCheckStatus());
        lblMailSrv = new JLabel("    " + res.getLocalServerId());
        lblMailSrvResult.addStateDetails(res);
        if (res.isOk()) lblMailSrvResult.setStateToOk();
        else lblMailSrvResult.setStateToNotOk(errorMessage);
    }

    /**
     * Null until the first server is chosen; decision panels and the copy button only become
     * usable after a run, so the handlers below find it set.
     */
    private PlausiChecker pc = null;

    @Override
    @SuppressWarnings("unqualified-field-access")
    public void actionPerformed(ActionEvent e) {
        // The branches are separate ifs rather than else-ifs; a given source matches at most one
        // of them, and equals on a null panel field is simply false.
        if (e.getSource().equals(cmbServers)) {
            // A new checker is built for each selection, and earlier decisions are dropped first
            // so they do not apply to the new server.
            resetDecisionPanels();
            btnDoCopy.setEnabled(false);
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            pc = new PlausiChecker((EAS2Srv) cmbServers.getSelectedItem(), localPartner);
            pc.restart();
        }

        if (e.getSource().equals(partnerDecisionPanel)) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Renaming restarts the checks with the new partner id; otherwise the partner conflict
            // is ignored on the rerun.
            if (partnerDecisionPanel.shouldRenamePartner())
                pc.overwritePid(partnerDecisionPanel.getNewPid());
            else
                pc.setIgnorePartnerError(true);
            pc.restart();
        }

        // find the decision panel that fired the event by looking it up in the maps
        myCertDecisionPanels.entrySet().stream()
                .filter(entry -> entry.getValue().equals(e.getSource())).findFirst()
                .ifPresent(entry -> {
                    // The map key is the alias whose error the user chose to ignore on the next
                    // run.
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    pc.ignoreMyCertError(entry.getKey());
                    pc.restart();
                });
        theirCertDecisionPanels.entrySet().stream()
                .filter(entry -> entry.getValue().equals(e.getSource())).findFirst()
                .ifPresent(entry -> {
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    pc.ignoreTheirCertError(entry.getKey());
                    pc.restart();
                });
        if (e.getSource().equals(mySslCertDecisionPanel)) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            pc.setIgnoreMySslCertError(true);
            pc.restart();
        }

        if (e.getSource().equals(mailSrvDecisionPanel)) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            pc.setIgnoreMailSrvError(true);
            pc.restart();
        }

        if (e.getSource().equals(btnCancel)) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            // Hiding the modal dialog lets the blocked setVisible call in initDialog return.
            setVisible(false);
        }

        if (e.getSource().equals(btnDoCopy)) {
            // Mail server and certificates are copied first and the partner profile last; all
            // three results go to DialogCopyResults.
            CopyResult mailSrvResult = copyMailSrvToRemote();
            List<CopyCertResult> certResults = copyCertificatesToRemote();
            CopyResult partnerResult = copyPartnerProfileToRemote();
            new DialogCopyResults(partnerResult, certResults, mailSrvResult);
            setVisible(false);
        }
    }

    /**
     * The handler receives the mail server decision panel, which may be null if no decision was
     * needed, and the result label with its details, and decides from these whether to copy.
     */
    private CopyResult copyMailSrvToRemote() {
        MailSrvRefCopyHandler msch = new MailSrvRefCopyHandler(
                pc.getConfigurationSession(),
                mailSrvDecisionPanel,
                lblMailSrvResult);
        return msch.copyMailSrvToRemoteIfNecessary();
    }

    /**
     * Produces one entry per own alias, one per their alias and always one SSL entry; for example
     * two decryption aliases and one verify alias give four entries.
     */
    private List<CopyCertResult> copyCertificatesToRemote() {
        List<CopyCertResult> copyCertResults = new ArrayList<>();
        myCertAliases.forEach(alias -> copyCertResults.add(this.copyMyCert(alias)));
        theirCertAliases.forEach(alias -> copyCertResults.add(this.copyTheirCert(alias)));
        CertRefCopyHandler sslCertCopyHandler = new CertRefCopyHandler(
                pc.getConfigurationSession(),
                mySslCertDecisionPanel,
                lblMySslCertResult);
        // The SSL entry has an empty alias because it is identified by its type alone.
        copyCertResults.add(new CopyCertResult(sslCertCopyHandler.copyCertToRemoteIfNecessary(), CertType.sslCert, ""));
        return copyCertResults;
    }

    /**
     * The decision panel is null for aliases that needed no decision; the label supplies the check
     * details.
     */
    private CopyCertResult copyMyCert(String alias) {
        CopyResult copyResult = new CertRefCopyHandler(
                pc.getConfigurationSession(),
                myCertDecisionPanels.get(alias),
                lblMyCertResults.get(alias)).copyCertToRemoteIfNecessary();
        return new CopyCertResult(copyResult, CertType.myCert, alias);
    }

    private CopyCertResult copyTheirCert(String alias) {
        CopyResult copyResult = new CertRefCopyHandler(
                pc.getConfigurationSession(),
                theirCertDecisionPanels.get(alias),
                lblTheirCertResults.get(alias)).copyCertToRemoteIfNecessary();
        return new CopyCertResult(copyResult, CertType.theirCert, alias);
    }

    /**
     * Tags each certificate copy result with the role it was copied for.
     */
    enum CertType { myCert, theirCert, sslCert };
    /**
     * The alias is empty for the SSL certificate entry.
     */
    record CopyCertResult(CopyResult copyResult, CertType certType, String keyAlias) {}

    private CopyResult copyPartnerProfileToRemote() {
        // create copy of Partner object
        PartnerCopyHandler pch = new PartnerCopyHandler(
                pc.getConfigurationSession(),
                partnerDecisionPanel,
                lblTestPartnerExistsResult);
        // The steps run on partnerCopy in a fixed order: partner id, certificate references and
        // mail server reference are all adjusted before copyPartnerToRemote sends it.
        Partner partnerCopy = pch.createPartnerObjectForTransfer(localPartner);
        pch.handlePartnerId(partnerCopy);
        handleCertificateReferencesInPartnerProfile(partnerCopy);
        handleMailServerReferencesInPartnerProfile(partnerCopy);
        return pch.copyPartnerToRemote(partnerCopy);
    }

    /**
     * Applies each certificate decision to the partner being transferred; the SSL handler gets no
     * session because it only rewrites the reference through the setter.
     */
    private void handleCertificateReferencesInPartnerProfile(Partner partner) {
        myCertAliases.forEach(alias -> updateRemoteReference(
                partner, alias, myCertDecisionPanels.get(alias), lblMyCertResults.get(alias)));
        theirCertAliases.forEach(alias -> this.updateRemoteReference(
                partner, alias, theirCertDecisionPanels.get(alias), lblTheirCertResults.get(alias)));
        CertRefCopyHandler sslCertCopyHandler = new CertRefCopyHandler(mySslCertDecisionPanel, lblMySslCertResult);
        sslCertCopyHandler.handleCertReference(partner::setMysslkey);
    }

    private void updateRemoteReference(Partner partner, String alias,
            CertRefDecisionPanel decisionPanel, YStateHoldingLabel stateLabel) {
        // Without a decision panel the reference stays unchanged.
        if (decisionPanel == null) return;
        if (decisionPanel.shouldRemoveReference()) GuiCertService.removeCert(partner, alias);
        // Remove and rename are checked independently, so both can apply if the panel reports
        // both.
        if (decisionPanel.shouldRenameReference()) {
            // The remote alias comes from the details stored by updateStateOfSingleCertificate
            // during the last check run.
            CertRefCheckResult checkResult = (CertRefCheckResult) stateLabel.getStateDetails();
            GuiCertService.renameKeyAlias(partner, alias, checkResult.getRemoteAlias());
        }
    }

    private void handleMailServerReferencesInPartnerProfile(Partner partner) {
        // The handler sets the partner's mail server reference through the setter, based on the
        // decision panel and the check result.
        MailSrvRefCopyHandler msch = new MailSrvRefCopyHandler(mailSrvDecisionPanel, lblMailSrvResult);
        msch.handleMailSrvReference(partner::setMailsrv);
    }
}
