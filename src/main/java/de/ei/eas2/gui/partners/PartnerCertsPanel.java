/*
 * Shows a partner's certificates in a table and, when the panel is editable, adds buttons to add a
 * public or private key, remove an entry or change its start time. The table reads from
 * PartnerCertsModel. Its selection listener stores the chosen row in currentSelection, which the
 * remove and edit actions and the button enabling read. After every change to the model, the
 * setEncryptEnabled callback gets the model's isEncryptCertificateAvailable result. The add and
 * edit dialogs show themselves in their constructors, and the caller reads isCancelled and the
 * entered values right after construction, so this flow relies on setVisible(true) blocking until
 * a button hides the dialog.
 */
package de.ei.eas2.gui.partners;

import com.github.lgooddatepicker.components.DatePickerSettings;
import com.github.lgooddatepicker.components.DateTimePicker;
import com.github.lgooddatepicker.components.TimePickerSettings;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.gui.y.YTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import se.datadosen.component.RiverLayout;

public class PartnerCertsPanel {
    /**
     * Static and shared by the panel, its buttons, both dialogs and every instance, to look up
     * display strings by key in the configured language.
     */
    private static final MessageFactory messageFactory = new MessageFactory(PropertyReader.getEas2Language());
    /**
     * Decides two things: whether getContainer returns the list with buttons or only the list, and
     * whether the list's preferred height is a quarter or a tenth of the main window.
     */
    private final boolean editable;
    /**
     * Told after each load or edit whether the model holds a certificate usable for encryption, so
     * the owner can switch its encryption option on or off.
     */
    private final Consumer<Boolean> setEncryptEnabled;
    private final PartnerCertsModel partnerCertsModel;
    private final JScrollPane partnerCertScrollList;
    private final PartnerCertsButtons partnerCertsButtons;
    private final JSplitPane splitPartnerCertList;
    /**
     * Null while no row is selected. It always points at an object in the model, so edits made
     * through it change the model's data directly.
     */
    private PartnerCert currentSelection;

    /**
     * The model must be created before createPartnerCertScrollList, because the table is built on
     * it. The buttons and split pane are built even when the panel is read-only, but getContainer
     * then never returns them.
     */
    public PartnerCertsPanel(boolean editable, Consumer<Boolean> setEncryptEnabled) {
        this.editable = editable;
        this.setEncryptEnabled = setEncryptEnabled;
        partnerCertsModel = new PartnerCertsModel();
        partnerCertScrollList = createPartnerCertScrollList();
        partnerCertsButtons = new PartnerCertsButtons();
        splitPartnerCertList = new JSplitPane();
        splitPartnerCertList.setContinuousLayout(true);
        splitPartnerCertList.setLeftComponent(partnerCertScrollList);
        splitPartnerCertList.setRightComponent(partnerCertsButtons.getContainer());
    }

    /**
     * Clears the model and refreshes it, then reports the encrypt state, so the owner's encryption
     * option matches the emptied list.
     */
    public void setDefaultValues() {
        partnerCertsModel.clear();
        partnerCertsModel.refreshPartnerCerts();
        setEncryptEnabled.accept(partnerCertsModel.isEncryptCertificateAvailable());
    }

    /**
     * Hands the list to the model and reports the resulting encrypt state to the callback.
     */
    public void setPartnerCerts(List<PartnerCert> partnerCerts) {
        partnerCertsModel.setPartnerCerts(partnerCerts);
        setEncryptEnabled.accept(partnerCertsModel.isEncryptCertificateAvailable());
    }

    public List<PartnerCert> getPartnerCerts() {
        return partnerCertsModel.getPartnerCerts();
    }

    public boolean isEncryptCertificateAvailable() {
        return partnerCertsModel.isEncryptCertificateAvailable();
    }

    /**
     * Selection still matters when enabling: remove and edit come on only if a non-global
     * certificate is selected, as checked in PartnerCertsButtons.setEnabled.
     */
    public void setEnabled(boolean enabled) {
        partnerCertScrollList.setEnabled(enabled);
        partnerCertsButtons.setEnabled(enabled);
    }

    /**
     * In read-only mode only the table's scroll pane is returned, so the button box never appears.
     */
    public Container getContainer() {
        return editable ? splitPartnerCertList : partnerCertScrollList;
    }
    
    /**
     * Builds the certificate table with the selection listener attached and wraps it in a scroll
     * pane sized from the main window.
     */
    private JScrollPane createPartnerCertScrollList() {
        YTable partnerCertScrollTable = new YTable(partnerCertsModel, new PartnerCertSelectionListener());
        partnerCertScrollTable.setPreferredColumnWidth(0, 50);
        partnerCertScrollTable.setPreferredColumnWidth(1, 50);
        partnerCertScrollTable.setPreferredColumnWidth(2, 15);
        partnerCertScrollTable.setPreferredColumnWidth(3, 15);
        partnerCertScrollTable.setPreferredColumnWidth(4, 15);
        partnerCertScrollTable.setPreferredColumnWidth(5, 15);
        partnerCertScrollTable.setPreferredColumnWidth(6, 10);
        
        // Keeps the header's preferred width and doubles its height; for example, a 20-pixel
        // header becomes 40 pixels.
        Dimension preferredHeaderSize = partnerCertScrollTable.getTableHeader().getPreferredSize();
        partnerCertScrollTable.getTableHeader().setPreferredSize(new Dimension((int) preferredHeaderSize.getWidth(), (int)(preferredHeaderSize.getHeight() * 2.0)));

        partnerCertScrollTable.getColumnModel().getColumn(1).setCellRenderer(new TimestampCellRenderer());   // to also display date/time value correctly

        JScrollPane partnerCertScrollPane = new JScrollPane(partnerCertScrollTable);
        // Width is two thirds of the main window. Height is a quarter of it when editable and a
        // tenth otherwise; a 1200×800 window gives 800×200 or 800×80.
        partnerCertScrollPane.setPreferredSize(new Dimension(GuiMain.getMainApp().getWidth() * 2 / 3, GuiMain.getMainApp().getHeight() / (editable ? 4 : 10)));
        
        return partnerCertScrollPane;
    }

    /**
     * Keeps currentSelection in step with the table and switches the edit and remove buttons for
     * the row that was picked.
     */
    private class PartnerCertSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events during a drag are skipped, so the state is updated once, for the
            // final selection.
            if (event.getValueIsAdjusting()) {
                return;
            }
            ListSelectionModel listSelectionModel = (ListSelectionModel) event.getSource();
            // getMinSelectionIndex returns -1 when the selection is empty, which leads to the else
            // branch.
            int currentIndex = listSelectionModel.getMinSelectionIndex();
            if (currentIndex >= 0) {
                // The row index is passed straight to the model's getValueAt, and the result is
                // cast to PartnerCert.
                currentSelection = (PartnerCert) partnerCertsModel.getValueAt(currentIndex);
                // Global certificates can be selected, but edit and remove stay disabled for them.
                setEditAndRemoveEnabled(!currentSelection.isGlobal());
            } else {
                currentSelection = null;
                setEditAndRemoveEnabled(false);
            }
        }

        private void setEditAndRemoveEnabled(boolean enabled) {
            partnerCertsButtons.setEditKeyButtonEnabled(enabled);
            partnerCertsButtons.setRemoveKeyButtonEnabled(enabled);
        }
    }
    
    /**
     * Vertical column of the four action buttons shown beside the table in editable mode. Remove
     * and edit start disabled until a suitable row is selected.
     */
    private class PartnerCertsButtons {
        private final Box buttonPanel;
        private final JButton addPublicKeyButton;
        private final JButton addPrivateKeyButton;
        private final JButton removeKeyButton;
        private final JButton editKeyButton;

        public PartnerCertsButtons() {
            this.buttonPanel = Box.createVerticalBox();
            this.addPublicKeyButton = getAddPublicKeyButton();
            this.addPrivateKeyButton = getAddPrivateKeyButton();
            this.removeKeyButton = getRemoveKeyButton();
            this.editKeyButton = getEditKeyButton();
            this.buttonPanel.add(addPublicKeyButton);
            this.buttonPanel.add(addPrivateKeyButton);
            this.buttonPanel.add(removeKeyButton);
            this.buttonPanel.add(editKeyButton);
        }

        /**
         * Both add buttons simply follow the flag. Remove and edit also need a selected entry that
         * is not global, so re-enabling the panel with a global row selected keeps them off.
         */
        public void setEnabled(boolean enabled) {
            addPublicKeyButton.setEnabled(enabled);
            addPrivateKeyButton.setEnabled(enabled);
            boolean editable = enabled && currentSelection != null && !currentSelection.isGlobal();
            removeKeyButton.setEnabled(editable);
            editKeyButton.setEnabled(editable);
        }

        public void setEditKeyButtonEnabled(boolean enabled) {
            editKeyButton.setEnabled(enabled);
        }

        public void setRemoveKeyButtonEnabled(boolean enabled) {
            removeKeyButton.setEnabled(enabled);
        }

        public Container getContainer() {
            return buttonPanel;
        }

        /**
         * Its listener is created with privateKey false, so entries added this way are public-key
         * entries.
         */
        private JButton getAddPublicKeyButton() {
            JButton button = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.AddPublic"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.addActionListener(new AddKeyActionListener(false));
            button.setToolTipText(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.AddPublic.ToolTip"));
            return button;
        }

        /**
         * Its listener is created with privateKey true, which selects private-key aliases in the
         * dialog and marks the new entry as private.
         */
        private JButton getAddPrivateKeyButton() {
            JButton button = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.AddPrivate"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.addActionListener(new AddKeyActionListener(true));
            button.setToolTipText(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.AddPrivate.ToolTip"));
            return button;
        }

        private JButton getRemoveKeyButton() {
            JButton button = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.Remove"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.addActionListener(new RemoveKeyActionListener());
            button.setToolTipText(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.Remove.ToolTip"));
            // Starts disabled, because nothing is selected when the panel is built.
            button.setEnabled(false);
            return button;
        }

        private JButton getEditKeyButton() {
            JButton button = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.Edit"));
            button.setAlignmentX(Component.CENTER_ALIGNMENT);
            button.addActionListener(new EditKeyActionListener());
            button.setToolTipText(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.Button.Edit.ToolTip"));
            button.setEnabled(false);
            return button;
        }
        
        /**
         * Opens the add dialog for one key kind and, unless it was cancelled, appends a new entry
         * to the model and reports the encrypt state again.
         */
        private class AddKeyActionListener implements ActionListener {
            private final boolean privateKey;

            public AddKeyActionListener(boolean privateKey) {
                this.privateKey = privateKey;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                DialogAddCert dialogAddCert = new DialogAddCert(privateKey);
                if (!dialogAddCert.isCancelled()) {
                    partnerCertsModel.add(createPartnerCert(dialogAddCert));
                    setEncryptEnabled.accept(partnerCertsModel.isEncryptCertificateAvailable());
                }
            }
            
            /**
             * The new entry carries only the chosen alias, the start time and the private flag
             * taken from this listener.
             */
            private PartnerCert createPartnerCert(DialogAddCert dialogAddCert) {
                PartnerCert partnerCert = new PartnerCert();
                partnerCert.setKeyAlias(dialogAddCert.getKeyAlias());
                partnerCert.setToUseFrom(dialogAddCert.getToUseFrom());
                partnerCert.setPrivateKey(privateKey);
                return partnerCert;
            }
        }

        /**
         * Asks for confirmation and then removes the selected entry from the model.
         */
        private class RemoveKeyActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                YMessageBoxYesNo ask = new YMessageBoxYesNo(splitPartnerCertList, messageFactory.getString("Gui.Buttons.RUSure"), messageFactory.getString("Gui.Buttons.Really"));
                if (ask.userChoseYes()) {
                    // Relies on currentSelection being set. The button is enabled only while a
                    // non-global row is selected.
                    partnerCertsModel.remove(currentSelection);
                    setEncryptEnabled.accept(partnerCertsModel.isEncryptCertificateAvailable());
                }
            }
        }

        /**
         * Lets the user change only the start time of the selected entry.
         */
        private class EditKeyActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                DialogEditCert dialogEditCert = new DialogEditCert(currentSelection);
                if (!dialogEditCert.isCancelled()) {
                    // Sets the value on the model's own object, so refreshPartnerCerts is enough
                    // to show it. The value may be null, because the edit dialog allows an empty
                    // date.
                    currentSelection.setToUseFrom(dialogEditCert.getToUseFrom());
                    partnerCertsModel.refreshPartnerCerts();
                    setEncryptEnabled.accept(partnerCertsModel.isEncryptCertificateAvailable());
                }
            }
        }
    }

    /**
     * Modal input for a new entry: the user picks an alias of the requested kind and a start date
     * and time. cancelled becomes false only through the Add button.
     */
    private class DialogAddCert extends LocationAwareDialog {
        JComboBox<String> cmbKeyAlias;
        JButton addButton;
        private DateTimePicker dtpToUseFrom;

        private final boolean privateKey;
        /**
         * Starts as true, so closing the window without pressing Add counts as a cancel.
         */
        private boolean cancelled = true;

        public DialogAddCert(boolean privateKey) {
            super(GuiMain.getMainApp(), messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.Heading"), true);
            this.privateKey = privateKey;
            initDialog();
            showDialog();
        }

        private void initDialog() {
            JPanel inputPanel = createInputPanel();
            JPanel buttonPanel = createButtonPanel();
            Box boxContent = Box.createVerticalBox();
            boxContent.add(inputPanel);
            boxContent.add(buttonPanel);
            getContentPane().add(boxContent);
        }

        private JPanel createInputPanel() {
            JLabel lblKeyAlias = new JLabel(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.KeyAlias"));
            cmbKeyAlias = createKeyAliasComboBox();
            JLabel lblToUseFrom = new JLabel(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.ToUseFrom"));
            dtpToUseFrom = createDatePicker();
            JPanel inputPanel = new JPanel(new RiverLayout());
            inputPanel.setBorder(BorderFactory.createTitledBorder(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.Title")));
            inputPanel.add("left", lblKeyAlias);
            inputPanel.add("tab", cmbKeyAlias);
            inputPanel.add("br", lblToUseFrom);
            inputPanel.add("tab", dtpToUseFrom);
            return inputPanel;
        }

        /**
         * Aliases come from the certificate list model of the main window's certificate tab,
         * filtered by KeyAliasComboBoxModel.
         */
        private JComboBox<String> createKeyAliasComboBox() {
            ModelCerts modelCerts = GuiMain.getCtab().getClistModel();
            JComboBox<String> comboBox = new JComboBox<>(new KeyAliasComboBoxModel(modelCerts, privateKey));
            comboBox.addActionListener(new CertActionListener());
            return comboBox;
        }

        private DateTimePicker createDatePicker() {
            DatePickerSettings dateSettings = new DatePickerSettings();
            TimePickerSettings timeSettings = new TimePickerSettings();
            // Empty dates and times are not allowed, so the picker holds a value for getToUseFrom,
            // which passes it to Timestamp.valueOf without a null check.
            dateSettings.setAllowEmptyDates(false);
            timeSettings.setAllowEmptyTimes(false);
            return new DateTimePicker(dateSettings, timeSettings);
        }

        private JPanel createButtonPanel() {
            addButton = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.Button.Add"));
            addButton.addActionListener(new AddActionListener(this));
            // Stays disabled until CertActionListener sees a non-blank alias chosen in the combo
            // box.
            addButton.setEnabled(false);
            JButton cancelButton = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.Button.Cancel"));
            cancelButton.addActionListener(new CancelActionListener());
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(addButton);
            buttonPanel.add(cancelButton);
            return buttonPanel;
        }

        private void showDialog() {
            pack();
            setResizable(false);
            setVisible(true);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public String getKeyAlias() {
            // The model starts with no selection, so this returns null until the user picks an
            // entry.
            return (String) cmbKeyAlias.getSelectedItem();
        }

        public Timestamp getToUseFrom() {
            return Timestamp.valueOf(dtpToUseFrom.getDateTimePermissive());
        }

        /**
         * Lists only aliases of one kind that the partner does not already use for that kind.
         * Example: private aliases a, b, c, with the partner holding private b and public c, gives
         * a and c.
         */
        private class KeyAliasComboBoxModel extends AbstractListModel<String> implements ComboBoxModel<String> {
            private final List<String> keyAliases;
            private Object selectedItem;

            public KeyAliasComboBoxModel(ModelCerts certModel, boolean privateKeys) {
                if (privateKeys) {
                    // Set of aliases already used by this partner's private entries. They are
                    // dropped from the keystore's private aliases, and the original order of the
                    // rest is kept.
                    Set<String> privateCertAliases = getPartnerCerts().stream()
                            .filter(PartnerCert::isPrivateKey)
                            .map(PartnerCert::getKeyAlias)
                            .collect(Collectors.toSet());
                    keyAliases = certModel.getPrivKeyAliases().stream()
                            .filter(alias -> !privateCertAliases.contains(alias))
                            .collect(Collectors.toCollection(ArrayList::new));
                } else {
                    // Same filtering for public entries, using the keystore's public aliases.
                    Set<String> publicCertAliases = getPartnerCerts().stream()
                            .filter(partnerCert -> !partnerCert.isPrivateKey())
                            .map(PartnerCert::getKeyAlias)
                            .collect(Collectors.toSet());
                    keyAliases = certModel.getPubKeyAliases().stream()
                            .filter(alias -> !publicCertAliases.contains(alias))
                            .collect(Collectors.toCollection(ArrayList::new));
                }
            }

            @Override
            public int getSize() {
                return keyAliases.size();
            }

            @Override
            public void setSelectedItem(Object o) {
                // Stores the selection as given. No list events are fired, and the combo box reads
                // it back through getSelectedItem.
                selectedItem = o;
            }

            @Override
            public Object getSelectedItem() {
                return selectedItem;
            }

            @Override
            public String getElementAt(int index) {
                return keyAliases.get(index);
            }
        }

        /**
         * Enables Add only while the combo box holds a non-null, non-blank alias, and disables it
         * again otherwise.
         */
        private class CertActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only events whose source is the alias combo box are handled. Any other source
                // leaves the button unchanged.
                if (e.getSource().equals(cmbKeyAlias)) {
                    if ((getKeyAlias() != null) && !getKeyAlias().isBlank()) {
                        addButton.setEnabled(true);
                    } else {
                        addButton.setEnabled(false);
                    }
                }
            }
        }

        /**
         * Closes the dialog as accepted unless the alias is already used by the partner.
         */
        private class AddActionListener implements ActionListener {
            private final JDialog parent;

            AddActionListener(JDialog parent) {
                this.parent = parent;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // This check covers entries of both kinds, while the combo box filters only the
                // same kind. So an alias already held as public can be offered for private but is
                // rejected here with an error, and the dialog stays open.
                if (isCertAlreadyAssigned()) {
                    new YMessageBoxError(parent, messageFactory.getString("Gui.Buttons.Error"), messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogAddCert.Error.DuplicateAlias"));
                    return;
                }
                // The flag must be set before hiding, because hiding returns control to the
                // caller, which reads isCancelled straight away.
                cancelled = false;
                setVisible(false);
            }

            private boolean isCertAlreadyAssigned() {
                String alias = getKeyAlias();
                // Compares against every entry in the model, including global ones.
                return getPartnerCerts().stream().anyMatch(partnerCert -> partnerCert.getKeyAlias().equals(alias));
            }
        }

        private class CancelActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                setVisible(false);
            }
        }
    }

    /**
     * Modal dialog for changing an existing entry's start time. It is pre-filled from the entry
     * and allows an empty value.
     */
    private class DialogEditCert extends LocationAwareDialog {
        private final Timestamp toUseFrom;
        private DateTimePicker dtpToUseFrom;
        private boolean cancelled = true;

        public DialogEditCert(PartnerCert partnerCert) {
            super(GuiMain.getMainApp(), messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogEditCert.Heading"), true);
            // Read once here and used only to pre-fill the picker. The entry itself is changed by
            // the caller after Save.
            this.toUseFrom = partnerCert.getToUseFrom();
            initDialog();
            showDialog();
        }

        private void initDialog() {
            JPanel inputPanel = createInputPanel();
            JPanel buttonPanel = createButtonPanel();
            Box boxContent = Box.createVerticalBox();
            boxContent.add(inputPanel);
            boxContent.add(buttonPanel);
            getContentPane().add(boxContent);
        }

        private JPanel createInputPanel() {
            JLabel lblToUseFrom = new JLabel(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogEditCert.ToUseFrom"));
            dtpToUseFrom = createDatePicker();
            // A null start time leaves the picker empty, which this dialog's settings allow.
            dtpToUseFrom.setDateTimePermissive(toUseFrom == null ? null : toUseFrom.toLocalDateTime());
            JPanel inputPanel = new JPanel(new RiverLayout());
            inputPanel.setBorder(BorderFactory.createTitledBorder(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogEditCert.Title")));
            inputPanel.add("left", lblToUseFrom);
            inputPanel.add("tab", dtpToUseFrom);
            return inputPanel;
        }

        private DateTimePicker createDatePicker() {
            DatePickerSettings dateSettings = new DatePickerSettings();
            TimePickerSettings timeSettings = new TimePickerSettings();
            // Empty date and time are allowed here, unlike in the add dialog, so a start time can
            // be removed.
            dateSettings.setAllowEmptyDates(true);
            timeSettings.setAllowEmptyTimes(true);
            return new DateTimePicker(dateSettings, timeSettings);
        }

        private JPanel createButtonPanel() {
            JButton saveButton = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogEditCert.Button.Save"));
            saveButton.addActionListener(new EditActionListener());
            JButton cancelButton = new JButton(messageFactory.getString("Gui.DetailsPartners.PartnerCerts.DialogEditCert.Button.Cancel"));
            cancelButton.addActionListener(new CancelActionListener());
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(saveButton);
            buttonPanel.add(cancelButton);
            return buttonPanel;
        }

        private void showDialog() {
            pack();
            setResizable(false);
            setVisible(true);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Timestamp getToUseFrom() {
            LocalDateTime dateTimePermissive = dtpToUseFrom.getDateTimePermissive();
            // Returns null when the picker is empty, so saving a cleared picker stores no start
            // time on the entry.
            return dateTimePermissive == null ? null : Timestamp.valueOf(dateTimePermissive);
        }

        /**
         * Accepts the dialog. The value is read later by the caller through getToUseFrom.
         */
        private class EditActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before hiding, for the same reason as in the add dialog: the caller reads
                // the flag as soon as setVisible returns.
                cancelled = false;
                setVisible(false);
            }
        }

        private class CancelActionListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                setVisible(false);
            }
        }
    }
    
    /**
     * Renders date and time values in the start-time column as text with minute precision.
     */
    public class TimestampCellRenderer extends DefaultTableCellRenderer {
        /**
         * Seconds and fractions are not shown, so two start times within the same minute look the
         * same.
         */
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        @Override
        public void setValue(Object value) {
            if (formatter == null) {
                formatter = DateFormat.getDateInstance();
            }
            // Null becomes an empty cell. Other values go to DateFormat.format, which accepts a
            // Timestamp because it is a Date.
            setText((value == null) ? "" : formatter.format(value));
        }
    }
}
