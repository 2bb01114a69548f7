/*
 * Builds the vertical button column for the partner tab and turns each button click into an
 * operation on the TabPartners it was constructed with. The constructor creates every button,
 * wires it to a listener, sets the initial enabled state, and then adds only the buttons that suit
 * the current mode to the panel; Connect mode leaves out the add, duplicate, copy, change-PID,
 * search and dry-run buttons and adds Fetch instead. The enabled state is recomputed through
 * setButtonsEnabled from the partner, transaction and certificate list selections. The listeners
 * share parentTab, the message factory and the connectVersion flag, and any IOException from the
 * tab ends in GuiMain.closeGuiIOException.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.c2r.partner.DialogCopy2Remote;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxInfo;
import de.ei.eas2.gui.y.YMessageBoxYesNo;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * All buttons are created whatever the mode, so setButtonsEnabled can set every one of them
 * without null checks, even those never added to the panel.
 */
public final class ButtonsPartners {

    /**
     * The vertical Box returned by getContainer; it is filled once at the end of the constructor.
     */
    private Box buttonPanel = null;
    private JButton btnAdd = null;
    private JButton btnAddT = null;
    private JButton btnDup = null;
    private JButton btnCopy2Remote = null;
    private JButton btnDel = null;
    private JButton btnEdit = null;
    private JButton btnChangePid = null;
    private JButton btnRefresh = null;
    private JButton btnFetch = null;
    private JButton btnSendCert = null;
    private JButton btnSendFile = null;
    private JButton btnRecvDryRun = null;
    private JButton btnClose = null;
    private JButton btnSearch = null;
    private JButton btnResetSearch = null;
    /**
     * Target of every action: listeners read the current partner from it and hand inserts,
     * updates, deletes and sends back to it.
     */
    protected TabPartners parentTab = null;
    /**
     * Read once in the constructor, so the layout, the Send File caption and the behaviour of the
     * Send File listener are fixed for the lifetime of this object.
     */
    boolean connectVersion = false;
    /**
     * Every caption and message box text is looked up here by key, in the language returned by
     * PropertyReader.
     */
    MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    /**
     * Kept in a field so that each Search click shows this same DialogSearch again.
     */
    final DialogSearch searchDialog;

    /**
     * The order matters: searchDialog and connectVersion must be set before the buttons are built,
     * and every button must exist before setButtonsEnabled runs, because that method calls
     * setEnabled on each of them.
     */
    public ButtonsPartners(TabPartners parentTab) {
        this.parentTab = parentTab;
        searchDialog = new DialogSearch(parentTab); // single-time creation
        connectVersion = GuiMain.getSrvCss().isConnectVersion();

        // Add Partner
        btnAdd = new JButton(msg.getString("Gui.ButtonsPartners.AddPartner"));
        btnAdd.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnAdd.addActionListener(new AddActionListener());

        // Add Partner from Transaction
        btnAddT = new JButton(msg.getString("Gui.ButtonsPartners.AddPartnerT"));
        btnAddT.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnAddT.addActionListener(new AddTActionListener());

        // Duplicate Partner
        btnDup = new JButton(msg.getString("Gui.ButtonsPartners.DupPartner"));
        btnDup.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnDup.addActionListener(new DupActionListener());

        // Copy Partner to Remote Server
        btnCopy2Remote = new JButton(msg.getString("Gui.ButtonsPartners.Copy2Remote"));
        btnCopy2Remote.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnCopy2Remote.addActionListener(new Copy2RemoteActionListener());

        // Remove Partner
        btnDel = new JButton(msg.getString("Gui.ButtonsPartners.DelPartner"));
        btnDel.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnDel.addActionListener(new DelActionListener());

        // Edit Partner
        btnEdit = new JButton(msg.getString("Gui.ButtonsPartners.ChgPartner"));
        btnEdit.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnEdit.addActionListener(new EditActionListener());

        // Search & Reset search are grouped together so they appear on the same line
        Box searchPanel = Box.createHorizontalBox();
        // Glue is added on both sides of the search button creation; the Search and Reset buttons
        // then sit side by side in this horizontal box, which is only placed in the column outside
        // Connect mode.
        searchPanel.add(Box.createVerticalGlue());
        btnSearch = new JButton(msg.getString("Gui.ButtonsPartners.SearchPartner"));
        searchPanel.add(Box.createVerticalGlue());
        btnSearch.addActionListener(e -> searchDialog.setVisible(true));
        searchPanel.add(btnSearch);
        btnResetSearch = new JButton(msg.getString("Gui.ButtonsPartners.SearchResetPartner"));
        btnResetSearch.addActionListener(e -> resetSearch());
        searchPanel.add(btnResetSearch);

        // Change Partner-Pid
        btnChangePid = new JButton(msg.getString("Gui.ButtonsPartners.ChgPid"));
        btnChangePid.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnChangePid.addActionListener(new ChangePidActionListener());

        // Refresh
        btnRefresh = new JButton(msg.getString("Gui.ButtonsPartners.Refresh"));
        btnRefresh.setToolTipText(msg.getString("Gui.ButtonsPartners.Refresh.ToolTip"));
        btnRefresh.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnRefresh.addActionListener(e -> refreshAll());

        // Fetch
        btnFetch = new JButton(msg.getString("Gui.ButtonsPartners.Fetch"));
        btnFetch.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnFetch.addActionListener(new FetchActionListener());

        // SendCert
        btnSendCert = new JButton(msg.getString("Gui.ButtonsPartners.SendCert"));
        btnSendCert.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnSendCert.addActionListener(new SendCertActionListener());

        // SendFile : the button name depends on the connect-version
        if (!connectVersion) {
            // The same SendFileActionListener serves both captions; it branches on connectVersion
            // to send a real file or only to test the connection.
            btnSendFile = new JButton(msg.getString("Gui.ButtonsPartners.SendFile"));
        } else {
            btnSendFile = new JButton(msg.getString("Gui.ButtonsPartners.TestConnection"));
        }

        btnSendFile.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnSendFile.addActionListener(new SendFileActionListener());

        // Receive files from the partner as a dry run
        btnRecvDryRun = new JButton(msg.getString("Gui.ButtonsPartners.RecvDryRun"));
        btnRecvDryRun.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnRecvDryRun.addActionListener(new RecvDryRunActionListener());

        btnClose = new JButton(msg.getString("Gui.Buttons.CloseApp"));
        btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
        btnClose.addActionListener(new CloseActionListener());

        // enable/disable at startup
        setButtonsEnabled();

        // Struts give a fixed 10-pixel gap between groups, while glue takes up the remaining
        // height, so the groups spread evenly as the panel grows.
        buttonPanel = Box.createVerticalBox();
        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.add(btnAdd);
        // Add Partner is added in both modes, but setButtonsEnabled keeps it disabled whenever
        // connectVersion is true.
        if (!connectVersion) {
            buttonPanel.add(btnAddT);
            buttonPanel.add(btnDup);
            buttonPanel.add(btnCopy2Remote);
        }

        buttonPanel.add(Box.createVerticalStrut(10));
        buttonPanel.add(btnDel);

        buttonPanel.add(Box.createVerticalStrut(10));
        buttonPanel.add(btnEdit);

        if (!connectVersion) {
            buttonPanel.add(btnChangePid);
            buttonPanel.add(Box.createVerticalGlue());
            buttonPanel.add(searchPanel);
            buttonPanel.add(Box.createVerticalGlue());
        }

        // Fetch is shown only in Connect mode, directly above Refresh.
        if (connectVersion) {
            buttonPanel.add(Box.createVerticalGlue());
            buttonPanel.add(btnFetch);
        }

        buttonPanel.add(btnRefresh);

        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.add(btnSendCert);

        buttonPanel.add(Box.createVerticalStrut(10));
        buttonPanel.add(btnSendFile);

        if (!connectVersion) /* no, we don't want this in Connect */ {
            buttonPanel.add(Box.createVerticalStrut(10));
            buttonPanel.add(btnRecvDryRun);
        }

        buttonPanel.add(Box.createVerticalGlue());

        buttonPanel.add(btnClose);

        buttonPanel.add(Box.createVerticalGlue());
    }

    /**
     * Replacing the pattern with an empty map removes every search criterion, and refreshList then
     * reloads the partner list without any filter.
     */
    private void resetSearch() {
        parentTab.getPlistModel().setPattern(new HashMap<>());
        try {
            parentTab.refreshList(null, null, false);
        } catch (IOException | DbObject.LoadObjectException i) {
            GuiMain.closeGuiIOException();
        }
    }

    /**
     * Returns the panel that the partner tab places in its layout.
     */
    public Container getContainer() {
        return buttonPanel;
    }

    // set buttons enable/disable state, based on data (transactions, partners...)
    public void setButtonsEnabled(Partner p) {
        // In the single-provider Connect GUI, only the Connect-CC partner is active.
        boolean isConnectPartnerActive = true;
        // The check runs only with a non-null partner, so the no-argument overload leaves
        // isConnectPartnerActive true. Example: in Connect single-provider mode, selecting a
        // partner whose PID differs from getConnectVersionCcPid disables Edit, Fetch, Send Cert,
        // Send File and Dry Run.
        if (connectVersion && p != null && InterfaceLogic.isGuiSingleProviderMode()) {
            if (!p.getPid().equals(GuiMain.getConnectVersionCcPid())) {
                isConnectPartnerActive = false;
            }
        }

        // user must have selected a partner, ONLY THEN can those Partner-Buttons be enabled!
        boolean isRecordSelected = false;
        // A current index below zero, or a missing tab or list, counts as no selection.
        if (parentTab != null && parentTab.getPlist() != null && parentTab.getPlist().getCurrentIndex() >= 0) {
            isRecordSelected = true;
        }

        // user must also have selected a transaction in order to add partner from transaction!
        boolean isTransactionSelected = false;
        // This reads the transaction list on another tab; Add Partner from Transaction needs that
        // selection because its listener fetches the selected transaction by index.
        if (GuiMain.getQtab() != null && GuiMain.getQtab().getQlist().getCurrentIndex() >= 0) {
            isTransactionSelected = true;
        }

        // user must also have selected a certificate in order to be able to send it!
        boolean isCertificateSelected = false;
        if (GuiMain.getCtab() != null && GuiMain.getCtab().getClist().getCurrentIndex() >= 0) {
            isCertificateSelected = true;
        }

        // The server's permission to create partners gates only Add, Add from Transaction and
        // Duplicate; Copy, Delete and Change PID depend only on the mode and the selection.
        boolean isCreatePartnerEnabled = GuiMain.getSrvCss().isCreatePartnerEnabled();
        btnAdd.setEnabled(isCreatePartnerEnabled && !connectVersion);
        btnAddT.setEnabled(isCreatePartnerEnabled && !connectVersion && isTransactionSelected);
        btnDup.setEnabled(isCreatePartnerEnabled && !connectVersion && isRecordSelected);
        btnCopy2Remote.setEnabled(!connectVersion && isRecordSelected);

        btnDel.setEnabled(!connectVersion && isRecordSelected);
        // In Connect mode this is the only editing button that can be enabled, and only for the
        // active Connect partner.
        btnEdit.setEnabled(isRecordSelected && isConnectPartnerActive);  // works in connect ONLY for the Connect-CC entry!
        btnChangePid.setEnabled(!connectVersion && isRecordSelected);

        // Fetch gets no connectVersion term, but it is only placed on the panel in Connect mode.
        btnFetch.setEnabled(isRecordSelected && isConnectPartnerActive);

        btnSendCert.setEnabled(isRecordSelected && isCertificateSelected && isConnectPartnerActive);
        btnSendFile.setEnabled(isRecordSelected && isConnectPartnerActive);
        btnRecvDryRun.setEnabled(isRecordSelected && isConnectPartnerActive);
    }

    /**
     * Called at startup and wherever no particular partner is known; passing null skips the
     * Connect single-provider PID test.
     */
    public void setButtonsEnabled() {
        setButtonsEnabled(null);
    }

    /**
     * Checks the partner licence, then creates a partner from an empty DialogPartner and inserts
     * it through the tab.
     */
    protected class AddActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String licPartners = GuiMain.getSrvCss().getLicensePartners();
            // A licence value of "0" skips the check entirely and so allows any number of
            // partners. Otherwise, with a licence of "5" and 5 partners an error box is shown and
            // nothing is inserted, while with 4 partners the dialog opens.
            if (!licPartners.equals("0")) {
                int pcount = parentTab.getPlistModel().getTotalPartnerCount();
                int maxpcount = Integer.parseInt(licPartners);
                if (pcount >= maxpcount) {
                    new YMessageBoxError(GuiMain.getMainApp(),
                            msg.getString("Gui.ButtonsPartners.MaxPartner"),
                            msg.getString("Gui.ButtonsPartners.MaxPartnerTxt"));
                    return;
                }
            }
            // without a transaction
            DialogPartner pdialog = new DialogPartner();
            // A DuplicateKeyException from the insert means the chosen ID is already taken; the
            // user gets an error box and the GUI stays open.
            try {
                parentTab.insertNewPartner(pdialog.getPartner());
            } catch (IOException | DbObject.LoadObjectException i) {
                GuiMain.closeGuiIOException();
            } catch (DuplicateKeyException ex) {
                new YMessageBoxError(GuiMain.getMainApp(),
                        msg.getString("Gui.Details.Error"),
                        msg.getString("Gui.DetailsPartners.ErrorDuplicateID"));
            }
        }
    }

    /**
     * Same licence check as AddActionListener, but the new partner is prefilled from the
     * transaction selected on the transaction tab.
     */
    protected class AddTActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String licPartners = GuiMain.getSrvCss().getLicensePartners();
            if (!licPartners.equals("0")) {
                int pcount = parentTab.getPlistModel().getTotalPartnerCount();
                int maxpcount = Integer.parseInt(licPartners);
                if (pcount >= maxpcount) {
                    new YMessageBoxError(GuiMain.getMainApp(),
                            msg.getString("Gui.ButtonsPartners.MaxPartner"),
                            msg.getString("Gui.ButtonsPartners.MaxPartnerTxt"));
                    return;
                }
            }
            // we DO want a transaction here!
            int idx = GuiMain.getQtab().getQlist().getCurrentIndex();
            // idx is the selected row of the transaction list, which setButtonsEnabled requires to
            // be at least zero before this button can be enabled.
            Transaction t = (Transaction) GuiMain.getQtab().getQlistModel().getSyncedElementAt(idx);
            DialogPartner pdialog = new DialogPartner(t);
            try {
                parentTab.insertNewPartner(pdialog.getPartner());
            } catch (IOException | DbObject.LoadObjectException i) {
                GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * Opens DialogPartner on a copy of the selected partner and inserts the result as a new
     * partner, so a clash with an existing ID shows the duplicate-ID error.
     */
    protected class DupActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Partner p = parentTab.getCurrentPartner();
            int detailsTabIndex = parentTab.getPdetails().getCurrentlySelectedDetailsTab();
            // The details tab currently open is passed along so the dialog can open on the same
            // tab; the third argument is true only here, where a duplicate is made, and is false
            // for Edit.
            DialogPartner pdialog = new DialogPartner(p, detailsTabIndex, true, false);
            try {
                parentTab.insertNewPartner(pdialog.getPartner());
            } catch (IOException | DbObject.LoadObjectException i) {
                GuiMain.closeGuiIOException();
            } catch (DuplicateKeyException ex) {
                new YMessageBoxError(GuiMain.getMainApp(),
                        msg.getString("Gui.Details.Error"),
                        msg.getString("Gui.DetailsPartners.ErrorDuplicateID"));
            }
        }
    }

    /**
     * Passes the selected partner to DialogCopy2Remote and does nothing more here.
     */
    protected class Copy2RemoteActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Partner p = parentTab.getCurrentPartner();

            // will open its own dialog
            new DialogCopy2Remote(p);
        }
    }

    /**
     * Asks for confirmation before deleting the selected partner, and refuses to delete it while
     * it is referenced.
     */
    protected class DelActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // A partner that the tab reports as a master or forward profile is not deleted;
                // the user is told that it is still referenced.
                if (parentTab.isCurrentPartnerMasterOrForwardProfile()) {
                    new YMessageBoxError(parentTab.getContainer(),
                            msg.getString("Gui.ButtonsPartners.PartnerReferenced"),
                            msg.getString("Gui.ButtonsPartners.PartnerReferencedTxt"));
                    return;
                }
                YMessageBoxYesNo ask = new YMessageBoxYesNo(parentTab.getContainer(),
                        msg.getString("Gui.Buttons.RUSure"),
                        msg.getString("Gui.Buttons.Really"));
                // Only an explicit Yes deletes; any other answer leaves the partner unchanged.
                if (ask.userChoseYes()) {
                    parentTab.delCurrentPartner();
                }
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * Opens the selected partner in DialogPartner for editing and stores it only when the user
     * saved.
     */
    protected class EditActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // SHIFT-CTRL or SHIFT-Command => display and allow editing of connection parameters.
            boolean ctrlClick = (e.getModifiers() & ActionEvent.CTRL_MASK) > 0;
            boolean shiftClick = (e.getModifiers() & ActionEvent.SHIFT_MASK) > 0;
            boolean metaClick = (e.getModifiers() & ActionEvent.META_MASK) > 0; // cmd-key on Apple keyboards
            boolean ctrlShiftClick = ctrlClick && shiftClick;
            boolean metaShiftClick = metaClick && shiftClick;
            // Example: Ctrl+Shift or Cmd+Shift sets both bits and gives true; Ctrl or Shift alone
            // gives false, and the connection parameters stay hidden.
            boolean allowEditConnectionParamaters = ctrlShiftClick || metaShiftClick;
            Partner p = parentTab.getCurrentPartner();
            int detailsTabIndex = parentTab.getPdetails().getCurrentlySelectedDetailsTab();
            // The last argument decides whether the dialog shows and allows editing of the
            // connection parameters.
            DialogPartner pdialog = new DialogPartner(p, detailsTabIndex, false, allowEditConnectionParamaters);
            if (pdialog.hitSave) { // true only if the user hit 'Save changes'.
                updateCurrentPartner(p, pdialog);
            }
        }

        /**
         * Writes the edited partner through the tab, then runs the optional follow-up steps in
         * order: releasing transactions, then equalizing own IDs in restricted multi-provider
         * mode.
         */
        private void updateCurrentPartner(Partner p, DialogPartner pdialog) {
            try {
                parentTab.updateCurrentPartner(pdialog.getPartner());
                // The release uses the PID of the partner as it was before the edit, taken from p
                // rather than from the dialog.
                if (pdialog.isReleaseTransactionsOnSave()) {
                    releaseTransactions(p);
                }
                if (InterfaceLogic.isGuiRestrictedMultiProviderMode()) {
                    parentTab.equalizeOwnIds();
                }
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
        }

        /**
         * Releases the partner's transactions through the tab and reports the count. Example: a
         * count of 3 gives Msg.1 + " 3 " + Msg.2; a count of 0 uses the separate Msg.0 text.
         */
        private void releaseTransactions(Partner p) throws IOException {
            int count = parentTab.releaseTransactionsForPartner(p.getPid());
            String title = msg.getString("Gui.ButtonsPartners.PidRelease.Result.Title");
            String infoMsg;
            if (count == 0) {
                infoMsg = msg.getString("Gui.ButtonsPartners.PidRelease.Result.Msg.0");
            } else {
                infoMsg = msg.getString("Gui.ButtonsPartners.PidRelease.Result.Msg.1")
                        + " " + count + " "
                        + msg.getString("Gui.ButtonsPartners.PidRelease.Result.Msg.2");
            }
            new YMessageBoxInfo(parentTab.getContainer(), title, infoMsg);
        }
    }

    /**
     * Asks for a new PID in an input dialog, applies it to the current partner and then refreshes
     * every list, since other records may refer to the partner by its PID.
     */
    protected class ChangePidActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String newPid
                    = JOptionPane.showInputDialog(getContainer(),
                            msg.getString("Gui.ButtonsPartners.EnterNewPid"));
            try {
                parentTab.updateCurrentPartnersPid(newPid);
                parentTab.refreshAll();
            } catch (IOException | DbObject.LoadObjectException i) {
                GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * Fetches from the current partner; a null result from the tab is shown as success, and any
     * other string is shown as the error detail in brackets.
     */
    protected class FetchActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Fetching can take some time, so let user know that it's processing.
            String infoMsg = null;
            try {
                // The wait cursor covers the whole fetch and is reset straight after it returns.
                GuiMain.setWaitCursor();
                infoMsg = parentTab.fetchFromCurrentPartner();
                GuiMain.setDefaultCursor();
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
            if (infoMsg == null) {
                new YMessageBoxInfo(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.FetchOK"),
                        msg.getString("Gui.ButtonsPartners.FetchOKtxt"));
            } else {
                new YMessageBoxError(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.FetchNOK"),
                        msg.getString("Gui.ButtonsPartners.FetchNOKtxt")
                        + " [" + infoMsg + "].");
            }
        }
    }

    /**
     * Sends the certificate selected on the certificate tab to the current partner, with the same
     * null-means-success reporting as Fetch.
     */
    protected class SendCertActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The certificate index comes from the certificate list; setButtonsEnabled enables
            // this button only when that index and the partner selection are both at least zero.
            int idx = GuiMain.getCtab().getClist().getCurrentIndex();
            As2Cert c = GuiMain.getCtab().getClistModel().getValueAt(idx);
            String infoMsg = null;
            try {
                GuiMain.setWaitCursor();
                infoMsg = parentTab.sendCertToCurrentPartner(c);
                GuiMain.setDefaultCursor();
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
            if (infoMsg == null) {
                new YMessageBoxInfo(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.SendCertOK"),
                        msg.getString("Gui.ButtonsPartners.SendCertOKtxt"));
            } else {
                new YMessageBoxError(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.SendCertNOK"),
                        msg.getString("Gui.ButtonsPartners.SendCertNOKtxt")
                        + " [" + infoMsg + "].");
            }
        }
    }

    /**
     * Outside Connect mode this collects file parameters in DialogSendFile and shows the detailed
     * results; in Connect mode it only tests the connection and reports the outcome in a message
     * box.
     */
    protected class SendFileActionListener implements ActionListener {

        private DialogSendFile dsf = new DialogSendFile(); // one-time creation

        @Override
        public void actionPerformed(ActionEvent e) {
            SendFileParameters sendFileParameters;

            // The dialog is handed the current partner before each showing, because the single dsf
            // instance is reused across clicks.
            if (!connectVersion) {
                dsf.setCurrentPartner(parentTab.getCurrentPartner());
                dsf.showDialog();
                if (!dsf.sendTheFile()) {
                    return;
                }
                // The dialog itself serves as the SendFileParameters passed to the tab.
                sendFileParameters = dsf;
            } else { // Connect: Just test the connection
                // A fresh SendFileParametersConnect is built for each test, and no dialog is
                // shown.
                sendFileParameters = new SendFileParametersConnect();
            }
            try {
                GuiMain.setWaitCursor();
                TabPartners.SendFileResult sendFileResult = parentTab.sendFileToCurrentPartner(sendFileParameters);
                GuiMain.setDefaultCursor();
                // The results dialog is also told whether the partner is set up for SMTP, which
                // the details panel reports.
                if (!connectVersion) {
                    DialogSendFileResults dsfr = new DialogSendFileResults();
                    dsfr.setTestResult(sendFileResult, parentTab.getPdetails().isPartnerConfiguredForSmtp());
                    dsfr.showDialog();
                } else {
                    if (sendFileResult.success()) {
                        new YMessageBoxInfo(GuiMain.getMainApp(),
                                msg.getString("Gui.ButtonsPartners.TestConnectionOK"),
                                msg.getString("Gui.ButtonsPartners.TestConnectionOKtxt"));
                    } else {
                        new YMessageBoxError(GuiMain.getMainApp(),
                                msg.getString("Gui.ButtonsPartners.TestConnectionNOK"),
                                msg.getString("Gui.ButtonsPartners.TestConnectionNOKtxt")
                                + " [" + sendFileResult.errMsg() + "].");
                    }
                }
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * Runs a dry-run receive from the current partner with options from DialogDryRun, and reports
     * the outcome as success when the tab returns null.
     */
    protected class RecvDryRunActionListener implements ActionListener {

        /**
         * Created once with the listener and reused, so the dialog keeps its state between clicks.
         */
        DialogDryRun ddr = new DialogDryRun();

        @Override
        public void actionPerformed(ActionEvent e) {
            ddr.setCurrentPartner(parentTab.getCurrentPartner());
            ddr.showDialog();
            if (!ddr.receiveTheFile()) { // we had canceled, so return
                return;
            }
            String infoMsg = null;
            try {
                infoMsg = parentTab.recvFileFromCurrentPartner(ddr);
            } catch (IOException i) {
                GuiMain.closeGuiIOException();
            }
            // A non-null infoMsg is the error text from recvFileFromCurrentPartner and is appended
            // in brackets to the error message.
            if (infoMsg == null) {
                new YMessageBoxInfo(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.DryRunOK"),
                        msg.getString("Gui.ButtonsPartners.DryRunOKtxt"));
            } else {
                new YMessageBoxError(GuiMain.getMainApp(),
                        msg.getString("Gui.ButtonsPartners.DryRunNOK"),
                        msg.getString("Gui.ButtonsPartners.DryRunNOKtxt")
                        + " [" + infoMsg + "].");
            }
        }
    }

    /**
     * Closes the whole application through GuiMain rather than only this tab.
     */
    protected class CloseActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            GuiMain.closeGui();
        }
    }

    /**
     * Wraps the tab's refreshAll for the Refresh button; an IOException or a load failure closes
     * the GUI.
     */
    private void refreshAll() {
        try {
            parentTab.refreshAll();
        } catch (IOException | DbObject.LoadObjectException e1) {
            GuiMain.closeGuiIOException();
        }
    }
}
