/*
 * Modal Swing dialog for administering a cluster of server nodes. It shows the database metadata
 * and the config server's address, lists the cluster nodes in a table, and lets the operator shut
 * down one node or all nodes, shut down the config server, refresh the list, or delete a stopped
 * node. The outer class holds the actions that call TabAdmin, while the inner ContentBox builds
 * the widgets and routes button clicks and table selection back to those actions. The constructor
 * only fills the table, so the metadata and config fields stay empty until showDialog runs. When a
 * backend call fails, most actions close the whole GUI through GuiMain.closeGui instead of showing
 * an error.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YColoredTextField;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.gui.y.YTable;

import java.awt.BorderLayout;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import se.datadosen.component.RiverLayout;

/**
 * Dialog whose outer methods do the backend work and show confirmations, while the ContentBox
 * inner class owns all components.
 */
public class DialogClusterMan extends LocationAwareDialog {

    /**
     * Used as the title of the chooser that asks where the transactions of a deleted node should
     * go.
     */
    private static final String I18N_GUI_DIALOG_CLUSTER_MAN_DELETE_CONFIRM = "Gui.DialogClusterMan.Delete.Confirm";

    private static final String I18N_GUI_DIALOG_CLUSTER_MAN_TRANSACTIONS_MOVE = "Gui.DialogClusterMan.Transactions.Move";

    private static final String I18N_GUI_DIALOG_CLUSTER_MAN_HEADING = "Gui.DialogClusterMan.Heading";

    private static final String I18N_GUI_DETAILS_ERROR = "Gui.Details.Error";

    /**
     * Shown when deleteClusterNode throws IllegalStateException, after which the list is reloaded.
     */
    final static String I18N_GUI_DIALOG_CLUSTER_MAN_ERROR_RUNNING = "Gui.DialogClusterMan.Error.Running";

    /**
     * Shown when a node with transactions is deleted but no other node exists to take them over.
     */
    final static String I18N_GUI_DIALOG_CLUSTER_MAN_ERROR_LASTNODE = "Gui.DialogClusterMan.Error.Lastnode";

    private static final long serialVersionUID = 1L;

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_DELETE_INSTANCE = "Gui.DialogClusterMan.DeleteInstance";

    /**
     * The single-node, all-nodes and config-server confirmations all use REALLY as their title and
     * one of these keys as their body.
     */
    final static String I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_INSTANCE_SHUTDOWN = "Gui.DialogClusterMan.Really.InstanceShutdown";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_SHUTDOWN_ALL = "Gui.DialogClusterMan.Really.ShutdownAll";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_REALLY = "Gui.DialogClusterMan.Really";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_CONFIG_SHUTDOWN = "Gui.DialogClusterMan.Really.ConfigShutdown";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CLOSE = "Gui.DialogClusterMan.Close";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_CONFIG_SHUTDOWN = "Gui.DialogClusterMan.ServerConfigShutdown";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_ALL_SHUTDOWN = "Gui.DialogClusterMan.AllShutdown";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_REFRESH = "Gui.DialogClusterMan.ServerRefresh";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_SHUTDOWN = "Gui.DialogClusterMan.ServerShutdown";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DRIVER_NAME = "Gui.DialogClusterMan.Config.DB.DriverName";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DRIVER_VERSION = "Gui.DialogClusterMan.Config.DB.DriverVersion";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DATABASE_NAME = "Gui.DialogClusterMan.Config.DB.DatabaseName";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DATABASE_VERSION = "Gui.DialogClusterMan.Config.DB.DatabaseVersion";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_MAX_CONCURRENT_CONNECTIONS = "Gui.DialogClusterMan.Config.DB.MaxConcurrentConnections";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_IP = "Gui.DialogClusterMan.Config.Ip";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_PORT = "Gui.DialogClusterMan.Config.Port";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_TITLE = "Gui.DialogClusterMan.Config.Title";

    final static String I18N_GUI_DIALOG_CLUSTER_MAN_SRV_TITLE = "Gui.DialogClusterMan.Srv.Title";

    /**
     * Built once per dialog from the configured language; every label, title and message in the
     * dialog goes through getString.
     */
    private final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    private final TabAdmin parentTab;

    private final ContentBox contentBox;

    /**
     * Building the ContentBox already asks TabAdmin for the server list, so construction can fail
     * with IOException or LoadObjectException.
     */
    public DialogClusterMan(final TabAdmin parentTab) throws IOException, DbObject.LoadObjectException {
        // The title is left empty here and set on the next line, once the message factory field is
        // initialised.
        super(GuiMain.getMainApp(), "", true);
        this.setTitle(getString(I18N_GUI_DIALOG_CLUSTER_MAN_HEADING));
        this.parentTab = parentTab;
        // The box comes from the package-private factory newContentBox, so a subclass in the same
        // package can supply a different box.
        this.contentBox = newContentBox();
        this.getContentPane()
            .add(contentBox);
        // Packing after the content is added sizes the dialog to the preferred size of the box.
        this.pack();
    }

    TabAdmin getTabAdmin() {
        return this.parentTab;
    }

    String getString(final String key) {
        return this.msg.getString(key);
    }

    /**
     * Loads the metadata and config server again every time the dialog is shown, so reopening it
     * shows current values; failures propagate to the caller.
     */
    public void showDialog() throws IOException, DbObject.LoadObjectException {
        this.contentBox.setMetaData(this.parentTab.getMetaDataFromServer());
        this.contentBox.setConfigServer(this.parentTab.getConfigServer());
        setVisible(true);
    }

    /**
     * Swaps in a fresh table model; the overridden YTable.setModel then updates the all-shutdown
     * button and the column widths.
     */
    void refreshServerList() {
        try {
            this.contentBox.setModel(this.parentTab.getModelServers());
        } catch (IOException | DbObject.LoadObjectException e) {
            closeGui();
            return;
        }
    }

    void closeGui() {
        GuiMain.closeGui();
    }

    /**
     * Does nothing unless the user confirms. After the request it reloads the list so the running
     * flags and button states reflect the shutdown. Any Exception, including runtime ones, closes
     * the GUI.
     */
    void shutdownInstance(final Long id) {
        if (!shutdownInstanceDialog().userChoseYes()) {
            return;
        }
        try {
            this.parentTab.sendShutdownRequestToCluster(id);
            this.contentBox.setModel(this.parentTab.getModelServers());
        } catch (Exception ex) {
            closeGui();
            return;
        }
    }

    YMessageBoxYesNo shutdownInstanceDialog() {
        return new YMessageBoxYesNo(this, getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY), getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_INSTANCE_SHUTDOWN));
    }

    /**
     * Same flow as shutdownInstance, but the request is sent to every node of the cluster.
     */
    void shutdownAllInstances() {
        if (!shutdownAllDialog().userChoseYes()) {
            return;
        }
        try {
            this.parentTab.sendShutdownRequestToCluster();
            this.contentBox.setModel(this.parentTab.getModelServers());
        } catch (Exception ex) {
            closeGui();
            return;
        }
    }

    YMessageBoxYesNo shutdownAllDialog() {
        return new YMessageBoxYesNo(this, getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY), getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_SHUTDOWN_ALL));
    }

    /**
     * Unlike the node shutdowns, this hides the dialog before sending the request and does not
     * reload the server list afterwards.
     */
    void shutdownConfigServer() {
        if (!configShutdownDialog().userChoseYes()) {
            return;
        }
        this.setVisible(false);
        try {
            this.parentTab.sendShutdownRequestToServer();
        } catch (IOException ex) {
            closeGui();
            return;
        }
    }

    /**
     * An IOException counts as "has transactions", so doDelete takes the path that asks for a
     * target node instead of deleting without moving anything.
     */
    boolean hasTransactions(final Long selectedServerId) {
        try {
            return this.parentTab.hasTransactions(selectedServerId);
        } catch (IOException e) {
            return true;
        }
    }

    YMessageBoxYesNo configShutdownDialog() {
        return new YMessageBoxYesNo(this, getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY), getString(I18N_GUI_DIALOG_CLUSTER_MAN_REALLY_CONFIG_SHUTDOWN));
    }

    ContentBox newContentBox() throws IOException, DbObject.LoadObjectException {
        return new ContentBox();
    }

    /**
     * Returns empty in two cases: there is no other node, which shows the last-node error, or the
     * user cancels the chooser, which returns null. Otherwise it returns the chosen "ip:port"
     * entry.
     */
    Optional<String> moveTransactionsDialog(final List<String> otherServers) {
        if (otherServers.size() == 0) {
            showErrorMessage(getString(I18N_GUI_DIALOG_CLUSTER_MAN_ERROR_LASTNODE));
            return Optional.empty();
        }
        final String node = showTransactionPane(otherServers);
        if (node == null) {
            return Optional.empty();
        }
        return Optional.of(node);
    }

    /**
     * Shows the entries as a selection list with the first entry preselected. findFirst().get()
     * needs a non-empty list, which moveTransactionsDialog checks before calling this.
     */
    String showTransactionPane(final List<String> otherServers) {
        // The cast holds because every option passed in is a String; cancelling the dialog yields
        // null.
        return (String) JOptionPane.showInputDialog(this,
                                getString(I18N_GUI_DIALOG_CLUSTER_MAN_TRANSACTIONS_MOVE),
                                getString(I18N_GUI_DIALOG_CLUSTER_MAN_DELETE_CONFIRM),
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                otherServers.toArray(new String[otherServers.size()]),
                                otherServers.stream()
                                            .findFirst()
                                            .get());
    }

    /**
     * An empty newServerId4Transactions means no transactions are to be moved.
     */
    void deleteServer(final Long serverIdDeleted,
            final Optional<Long> newServerId4Transactions) {
        // Each failure is handled differently: IOException closes the GUI; SQLException shows the
        // database message without reloading; IllegalStateException shows the still-running error
        // and reloads, so the table shows the node's current state.
        try {
            this.parentTab.deleteClusterNode(serverIdDeleted, newServerId4Transactions);
            refreshServerList();
        } catch (IOException ex) {
            closeGui();
            return;
        } catch (SQLException ex) {
            showErrorMessage(ex.getMessage());
            return;
        } catch (IllegalStateException is) {
            showErrorMessage(getString(I18N_GUI_DIALOG_CLUSTER_MAN_ERROR_RUNNING));
            refreshServerList();
            return;
        }
    }

    /**
     * The error box is created only for its effect; the instance is not kept.
     */
    void showErrorMessage(String message) {
        new YMessageBoxError(this, msg.getString(I18N_GUI_DETAILS_ERROR), message);
    }

    /**
     * Vertical Box that stacks three parts: the config panel with its shutdown button, the server
     * table with its buttons, and a row holding the close button.
     */
    class ContentBox extends Box {

        /**
         * Used in place of a missing node id while filtering. A node without an id therefore stays
         * in the target list unless the deleted id is itself -1.
         */
        private static final long EMPTY_ID = -1;

        private static final long serialVersionUID = 1L;

        private final YColoredTextField fldDriverName;

        private final YColoredTextField fldDriverVersion;

        private final YColoredTextField fldDatabaseName;

        private final YColoredTextField fldDatabaseVersion;

        private final YColoredTextField fldMaxConcurrentConnections;

        private final YColoredTextField fldConfigServerIp;

        private final YColoredTextField fldConfigServerPort;

        private final JButton btnAllShutdown;

        private final JButton btnServerShutdown;

        private final JButton btnConfigShutdown;

        private final JButton btnServerRefresh;

        private final JButton btnClose;

        private final JButton btnDelete;

        private final YTable ctable;

        ContentBox() throws IOException, DbObject.LoadObjectException {
            super(javax.swing.BoxLayout.Y_AXIS);
            final JLabel lblDriverName = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DRIVER_NAME));
            final JLabel lblDriverVersion = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DRIVER_VERSION));
            final JLabel lblDatabaseName = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DATABASE_NAME));
            final JLabel lblDatabaseVersion = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_DATABASE_VERSION));
            final JLabel lblMaxConcurrentConnections = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_DB_MAX_CONCURRENT_CONNECTIONS));
            final JLabel lblConfigServerIp = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_IP));
            final JLabel lblConfigServerPort = new JLabel(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_PORT));

            // All seven info fields are created 50 columns wide and are filled only by setMetaData
            // and setConfigServer.
            fldDriverName = new YColoredTextField(50);
            fldDriverVersion = new YColoredTextField(50);
            fldDatabaseName = new YColoredTextField(50);
            fldDatabaseVersion = new YColoredTextField(50);
            fldMaxConcurrentConnections = new YColoredTextField(50);
            fldConfigServerIp = new YColoredTextField(50);
            fldConfigServerPort = new YColoredTextField(50);

            // DB-Info Panel
            final JPanel configInfos = new JPanel(new BorderLayout());
            final JPanel panelDatabaseInfos = new JPanel(new RiverLayout());
            configInfos.setBorder(BorderFactory.createTitledBorder(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CONFIG_TITLE)));
            configInfos.add(panelDatabaseInfos, BorderLayout.CENTER);

            final JPanel configButtonPanel = new JPanel();
            btnConfigShutdown = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_CONFIG_SHUTDOWN));
            btnConfigShutdown.addActionListener(e -> DialogClusterMan.this.shutdownConfigServer());
            configButtonPanel.add(btnConfigShutdown);

            configInfos.add(configButtonPanel, BorderLayout.SOUTH);

            // Server-Info Panel
            final JPanel panelServerInfos = new JPanel(new RiverLayout());
            panelServerInfos.setBorder(BorderFactory.createTitledBorder(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_SRV_TITLE)));

            // One-element array so the lambdas below can share a mutable reference to the selected
            // node. The selection listener writes it; the delete and single-shutdown buttons read
            // it.
            final As2Server[] selectedServers = { null };

            btnDelete = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_DELETE_INSTANCE));
            // Stays disabled until the selection listener sees a stopped node.
            btnDelete.setEnabled(false);

            btnAllShutdown = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_ALL_SHUTDOWN));
            // Called after every model swap: the all-shutdown button is enabled only while the new
            // model reports running servers.
            final Consumer<ModelServers> tableModelChangeConsumer = model -> btnAllShutdown.setEnabled(model.hasRunningServers());
            btnServerShutdown = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_SHUTDOWN));
            // The button is only enabled while a running node is selected, so the slot is non-null
            // here; the id Optional is assumed to be present.
            btnServerShutdown.addActionListener(e -> DialogClusterMan.this.shutdownInstance(selectedServers[0].getId()
                                                                                                              .get()));
            btnServerShutdown.setEnabled(false);

            // The table starts with the server model from TabAdmin and gets a selection listener
            // that keeps selectedServers and the two per-node buttons in step.
            ctable = new YTable(DialogClusterMan.this.getTabAdmin()
                                                     .getModelServers(),
                                    e -> {
                                        // Ignores intermediate events while a selection is still
                                        // changing and acts only on the final one.
                                        if (e.getValueIsAdjusting()) {
                                            return;
                                        }
                                        final ListSelectionModel listModel = (ListSelectionModel) e.getSource();
                                        // A minimum index below zero means nothing is selected, so
                                        // the reference is cleared and both per-node buttons are
                                        // disabled.
                                        if (listModel.getMinSelectionIndex() < 0) {
                                            selectedServers[0] = null;
                                            btnServerShutdown.setEnabled(false);
                                            btnDelete.setEnabled(false);
                                        } else {
                                            // Only the first selected row counts, and its index is
                                            // passed to the model as is. "this" is the ContentBox,
                                            // whose getModel casts the table model to
                                            // ModelServers.
                                            selectedServers[0] = (As2Server) this.getModel().getValueAt(listModel.getMinSelectionIndex());
                                            // Shutdown and delete are mutually exclusive: a
                                            // running node can only be shut down, and a stopped
                                            // node can only be deleted.
                                            btnServerShutdown.setEnabled(selectedServers[0].isRunning());
                                            btnDelete.setEnabled(!selectedServers[0].isRunning());
                                        }
                                    }) {

                                private static final long serialVersionUID = 1L;

                                // Every model swap (initial load, refresh, after a shutdown or
                                // delete) passes through here, so the button state and column
                                // widths are reapplied for each new model.
                                @Override
                                public void setModel(final TableModel tableModel) {
                                    super.setModel(tableModel);
                                    // The cast requires every model given to this table to be a
                                    // ModelServers.
                                    tableModelChangeConsumer.accept((ModelServers) tableModel);
                                    // the connectable column is only present with more than six columns
                                    if (this.getColumnModel()
                                            .getColumnCount() > ModelServers.CONNECTABLE_COL_INDEX) {
                                        // The check makes sure CONNECTABLE_COL_INDEX is a valid
                                        // column index before the widths are set. A preferred
                                        // width of 0 together with a minimum of 40 keeps the
                                        // connectable column at its minimum width.
                                        this.getColumnModel()
                                            .getColumn(ModelServers.LAST_UPDATE_COL_INDEX)
                                            .setMinWidth(120);
                                        this.getColumnModel()
                                            .getColumn(ModelServers.CONNECTABLE_COL_INDEX)
                                            .setMinWidth(40);
                                        this.getColumnModel()
                                            .getColumn(ModelServers.CONNECTABLE_COL_INDEX)
                                            .setPreferredWidth(0);
                                    }
                                }
                            };
            // Checks for a null selection and an absent id; in either case the click does nothing.
            btnDelete.addActionListener(event -> {
                final Optional<Long> serverIdOptional = selectedServers[0] != null ? selectedServers[0].getId() : Optional.empty();
                serverIdOptional.ifPresent(id -> doDelete(id));
            });
            final JScrollPane scrollServerList = new JScrollPane(ctable);

            // Replaces the RiverLayout given at construction: the list sits in the centre and the
            // button row at the bottom.
            panelServerInfos.setLayout(new BorderLayout());
            panelServerInfos.add(scrollServerList, BorderLayout.CENTER);
            btnAllShutdown.addActionListener(e -> DialogClusterMan.this.shutdownAllInstances());
            final JPanel panelServerButtons = new JPanel();
            panelServerButtons.add(btnDelete);
            panelServerButtons.add(btnAllShutdown);
            panelServerButtons.add(btnServerShutdown);
            btnServerRefresh = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_SERVER_REFRESH));
            panelServerButtons.add(btnServerRefresh);
            btnServerRefresh.addActionListener(e -> DialogClusterMan.this.refreshServerList());

            panelServerInfos.add(panelServerButtons, BorderLayout.SOUTH);

            // Builds label/field rows: "br" starts each new row, and "tab hfill" puts the field in
            // an aligned column that stretches horizontally.
            panelDatabaseInfos.add("left", lblDriverName);
            panelDatabaseInfos.add("tab hfill", fldDriverName);
            panelDatabaseInfos.add("br", lblDriverVersion);
            panelDatabaseInfos.add("tab hfill", fldDriverVersion);
            panelDatabaseInfos.add("br", lblDatabaseName);
            panelDatabaseInfos.add("tab hfill", fldDatabaseName);
            panelDatabaseInfos.add("br", lblDatabaseVersion);
            panelDatabaseInfos.add("tab hfill", fldDatabaseVersion);
            panelDatabaseInfos.add("br", lblMaxConcurrentConnections);
            panelDatabaseInfos.add("tab hfill", fldMaxConcurrentConnections);
            panelDatabaseInfos.add("br", lblConfigServerIp);
            panelDatabaseInfos.add("tab hfill", fldConfigServerIp);
            panelDatabaseInfos.add("br", lblConfigServerPort);
            panelDatabaseInfos.add("tab hfill", fldConfigServerPort);

            add(configInfos);

            add(panelServerInfos);

            btnClose = new JButton(DialogClusterMan.this.getString(I18N_GUI_DIALOG_CLUSTER_MAN_CLOSE));
            // Closing only hides the dialog, so the same instance can be shown again through
            // showDialog.
            btnClose.addActionListener(e -> DialogClusterMan.this.setVisible(false));
            final JPanel btnPanel = new JPanel();
            btnPanel.add(btnClose);
            add(btnPanel);
        }

        /**
         * Example: nodes with ids 1, 2 and 3, and node 1 holds transactions. Deleting 1 builds the
         * "ip:port" entries of nodes 2 and 3. If the user picks node 2, its entry is mapped back
         * through model.server and its id is passed as the target. If the user cancels, nothing is
         * deleted.
         */
        private void doDelete(final Long selectedServerId) {
            if (hasTransactions(selectedServerId)) {
                // select new server
                final ModelServers model = ((ModelServers) ctable.getModel());
                final List<String> otherServers = model.getServers()
                                                       .stream()
                                                       .filter(s -> !s.getId()
                                                                      .orElse(EMPTY_ID)
                                                                      .equals(selectedServerId))
                                                       .map(s -> s.getIp() + ":" + s.getPort())
                                                       .collect(Collectors.toList());
                // The chosen "ip:port" string is looked up in the same model that produced the
                // list, and that server's id Optional becomes the target for the transactions.
                moveTransactionsDialog(otherServers).ifPresent(nodeId -> deleteServer(selectedServerId, model.server(nodeId)
                                                                                                             .getId()));
            } else {
                // Without transactions the node is deleted directly, with no target node.
                deleteServer(selectedServerId, Optional.empty());
            }
        }

        /**
         * The connection limit is turned into text by string concatenation; the other values are
         * set as returned by MetaData.
         */
        void setMetaData(final MetaData metaData) {
            fldDriverName.setText(metaData.getDriverName());
            fldDriverVersion.setText(metaData.getDriverVersion());
            fldDatabaseName.setText(metaData.getDatabaseProductName());
            fldDatabaseVersion.setText(metaData.getDatabaseProductVersion());
            fldMaxConcurrentConnections.setText("" + metaData.getMaxConcurrentConnections());
        }

        /**
         * Fills the address fields of the config server; the port is turned into text the same way
         * as the connection limit.
         */
        void setConfigServer(final As2Server configServer) {
            fldConfigServerIp.setText(configServer.getIp());
            fldConfigServerPort.setText("" + configServer.getPort());
        }

        /**
         * Goes through the table's overridden setModel, so the all-shutdown button and the column
         * widths are updated too.
         */
        void setModel(final TableModel model) {
            this.ctable.setModel(model);
        }

        /**
         * The cast relies on setModel only ever being given ModelServers instances.
         */
        ModelServers getModel() {
            return (ModelServers) this.ctable.getModel();
        }
    }
}
