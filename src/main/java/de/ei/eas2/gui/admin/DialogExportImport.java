/*
 * Builds a small dialog with an export panel, an import panel holding two mutually exclusive
 * import-mode radio buttons, and a close button, and moves data to and from XML files chosen
 * through an AWT file dialog. Two flags read once when the instance is created decide, through
 * enableControls, which import controls are usable and which mode starts selected. The export and
 * import listeners disable the controls while they work and re-enable them on cancel or in a
 * finally block, so cancel, error and success all end with the controls restored. Outcomes are
 * reported in message boxes whose texts come from the shared static message factory.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.expimp.Export;
import de.ei.eas2.expimp.Import;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxInfo;
import de.ei.eas2.gui.y.YMessageBoxWarning;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import se.datadosen.component.RiverLayout;

/**
 * Config export/import dialog
 * 
 */
public final class DialogExportImport extends LocationAwareDialog {

    // reference to dialog
    protected JDialog thisDialog = null;

    // messagefactory
    protected static MessageFactory msg = new MessageFactory(PropertyReader
            .getEas2Language());

    // controls
    private JButton btnExport = null;
    private JButton btnImport = null;
    private JButton btnClose = null;

    /**
     * Both flags are read once, when the instance is created, so a later change of the underlying
     * values is not seen by an open dialog.
     */
    private boolean configOnly = GuiMain.getSrvCss().isConfigOnly();
    private boolean adminUser = GuiMain.isAdminClient();
    protected JRadioButton rbReplace = null;

    protected JRadioButton rbInsertOnly = null;

    public DialogExportImport(TabAdmin parentTab) throws IOException,
            DbObject.LoadObjectException {
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogExportImport.Heading"), true);
        initDialog();
    }

    public void showDialog() {
        setVisible(true);
    }

    /**
     * Called first by the export and import listeners, so no further button or mode change can be
     * used while a file dialog or a transfer is running.
     */
    protected void disableControls() {

        btnExport.setEnabled(false);
        btnImport.setEnabled(false);
        btnClose.setEnabled(false);
        rbReplace.setEnabled(false);
        rbInsertOnly.setEnabled(false);
    }

    /**
     * Example: an admin client without config-only mode can import, with only insert-only
     * selectable; a non-admin in config-only mode can import, with only replace selectable; a
     * non-admin without config-only mode can only export and close.
     */
    protected void enableControls() {

        // we can always save
        btnExport.setEnabled(true);

        // we can always close
        btnClose.setEnabled(true);

        // we can import if we have config only or if we are admin
        btnImport.setEnabled(adminUser || configOnly);

        // set import options if config only
        rbReplace.setEnabled(configOnly);

        // only admin can select "insert only";
        rbInsertOnly.setEnabled(adminUser);

    }

    /**
     * Builds the controls top to bottom in one vertical box; enableControls must stay after every
     * button and radio button is created, since it dereferences all five fields.
     */
    private void initDialog()
            throws java.io.IOException, DbObject.LoadObjectException {

        // we need this reference because we cannot call "this" from inner
        // classes (e.g. action listeners)
        // (would point to the inner class)
        thisDialog = this;

        JPanel panelExport;
        JPanel panelImport;

        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        // create button and add action listener
        btnExport = new JButton(msg.getString("Gui.DialogExportImport.Export"));
        btnExport.addActionListener(new ExportActionListener());
        // create button and add action listener
        btnImport = new JButton(msg.getString("Gui.DialogExportImport.Import"));
        btnImport.addActionListener(new ImportActionListener());

        rbReplace = new JRadioButton(msg.getString("Gui.DialogExportImport.Import.Replace"));
        rbInsertOnly = new JRadioButton(msg.getString("Gui.DialogExportImport.Import.Insert"));

        ButtonGroup group = new ButtonGroup();
        group.add(rbReplace);
        group.add(rbInsertOnly);

        // default is config = replace
        rbReplace.setSelected(configOnly);
        rbInsertOnly.setSelected(!configOnly);

        // pane for export button
        panelExport = new JPanel(new RiverLayout());
        panelExport.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogExportImport.Export.Title")));

        // pane for import button with radio buttons
        panelImport = new JPanel(new RiverLayout());
        panelImport.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogExportImport.Import.Title")));

        panelExport.add("left", btnExport);

        panelImport.add("left", btnImport);
        panelImport.add("tab", rbReplace);
        // The empty label after the br constraint starts a new row, so the insert-only button sits
        // under the replace button at the same tab stop.
        panelImport.add("br", new JLabel(""));
        panelImport.add("tab", rbInsertOnly);

        // add panels to box
        boxContent.add(panelExport);
        boxContent.add(panelImport);

        // create button and add action listener
        btnClose = new JButton(msg.getString("Gui.DialogExportImport.Close"));
        btnClose.addActionListener(new CloseActionListener());
        // panel for close button
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnClose);

        // add btn panel to main box
        boxContent.add(btnPanel);

        // pack sizes the dialog to the preferred sizes of everything added above, so it has to
        // follow all add calls.
        pack();

        // disable resizing
        setResizable(false);

        enableControls();

    } // initDialog()

    /**
     * Action listener for export button
     */
    protected class ExportActionListener implements ActionListener {

        // file filter
        private XmlFileFilter filter = new XmlFileFilter();

        /**
         * Choose a file and export the data into it
         */
        public void actionPerformed(ActionEvent e) {
            disableControls();
            // Create a file chooser
            FileDialog d = new FileDialog(thisDialog,
                    msg.getString("Gui.DialogExportImport.Export.ChooseFile"), FileDialog.SAVE);
            d.setFilenameFilter(filter);
            d.setVisible(true);
            // getFile returns null when the user cancels the file dialog; then the controls are
            // restored and nothing is written.
            String dir = d.getDirectory();
            String file = d.getFile();
            if (file == null) {
                enableControls();
                return;
            }

            String path = dir + file;
            String suffix = filter.getExtension();
            // append the extension if it is missing

            if (!path.endsWith(suffix)) { // not really exact, but sufficient
                path = path + "." + suffix;
            }
            // Filled from the collection returned by exportData; if it stays empty, the plain
            // success message is shown instead of the warning text.
            Collection<String> skippedCerts = new ArrayList<>();
            try {
                skippedCerts.addAll(Export.exportData(Paths.get(path)));
            } catch (ParserConfigurationException | java.io.IOException | DbObject.LoadObjectException | TransformerException ex) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.DialogExportImport.Export.SaveError.Title"),
                        msg.getString("Gui.DialogExportImport.Export.SaveError.Message")
                                + " " + ex.getMessage());
                return;
            } finally {
                enableControls();
            }

            if (skippedCerts.isEmpty()) {
                new YMessageBoxInfo(thisDialog, msg.getString("Gui.DialogExportImport.Export.SaveOK.Title"),
                        msg.getString("Gui.DialogExportImport.Export.SaveOK.Message"));
            }
            else {
                // Joins the skipped entries with commas, so a and b give a, b, and passes the
                // count and that list as format arguments to the warning text.
                StringBuilder builder = new StringBuilder();
                skippedCerts.forEach(alias -> {
                    if (builder.length() != 0) {
                        builder.append(", ");
                    }
                    builder.append(alias);
                });
                new YMessageBoxInfo(thisDialog, msg.getString("Gui.DialogExportImport.Export.SaveOK.Title"),
                        String.format(msg.getString("Gui.DialogExportImport.Export.SaveWarn.Message"), skippedCerts.size(), builder.toString()));
            }
        } // actionPerformed()

    } // class ExportActionListener

    /**
     * Action listener for import button
     */
    protected class ImportActionListener implements ActionListener {

        // file filter
        private XmlFileFilter filter = new XmlFileFilter();

        /**
         * Choose a file and import the data from it
         */
        public void actionPerformed(ActionEvent e) {
            disableControls();
            // Create a file chooser
            FileDialog d = new FileDialog(thisDialog,
                    msg.getString("Gui.DialogExportImport.Import.ChooseFile"), FileDialog.LOAD);
            d.setFilenameFilter(filter);
            d.setVisible(true);
            String dir = d.getDirectory();
            String file = d.getFile();
            if (file == null) {
                enableControls();
                return;
            }
            String path = dir + file;
            try {
                // REPLACE is the default and INSERTONLY is used only when that radio button is
                // selected; the selection is read after the file dialog has closed.
                Import.ImportMode mode = Import.ImportMode.REPLACE;
                if (rbInsertOnly.isSelected()) {
                    mode = Import.ImportMode.INSERTONLY;
                }
                Import imp = new Import(mode);
                imp.importData(Paths.get(path));
            }
            catch (OptimisticLockingException oe) {
                new YMessageBoxWarning(thisDialog,
                        msg.getString("Gui.Lock"),
                        msg.getString("Gui.Lock.Detail"));
                return;
            }
            catch (DuplicateKeyException dup) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.DialogExportImport.Import.LoadError.Title"),
                        msg.getString("Gui.DialogExportImport.Import.ErrorDuplicateID"));
                return;

            }

            catch (Exception ex) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.DialogExportImport.Import.LoadError.Title"),
                        msg.getString("Gui.DialogExportImport.Import.LoadError.Message")
                                + " " + ex.getMessage());
                return;
            }
            finally {
                enableControls();
            }
            // Reached only when importData returned without throwing.
            new YMessageBoxInfo(thisDialog, msg.getString("Gui.DialogExportImport.Import.LoadOK.Title"),
                    msg.getString("Gui.DialogExportImport.Import.LoadOK.Message"));
        } // actionPerformed()

    } // class ImportActionListener

    /**
     * Action listener for close button
     */
    protected class CloseActionListener implements ActionListener {

        /**
         * Close window and continue
         */
        public void actionPerformed(ActionEvent e) {
            // Only hides the dialog; the instance and its controls remain and can be shown again
            // through showDialog.
            thisDialog.setVisible(false);
        }

    } // class CloseActionListener

    /**
     * File filter for XML files
     */
    private class XmlFileFilter implements FilenameFilter {

        // warning: must be lowercase!
        private String extension = "xml";

        protected XmlFileFilter() {
        }

        public boolean accept(File dir, String name) {
            String ext;
            String[] parts;

            // check extension
            parts = name.split("\\.");
            // Only the text after the last dot counts: Config.XML splits into Config and XML, so
            // ext is xml and the file is accepted, while archive.xml.bak gives bak and is
            // rejected.
            ext = parts[parts.length - 1].toLowerCase();
            if (ext.equalsIgnoreCase(extension)) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * The export listener appends this as the file suffix after its own dot, so the value
         * carries no leading dot.
         */
        public String getExtension() {
            return extension;
        }

    } // class XmlFileFilter

} // class DialogExportImport
