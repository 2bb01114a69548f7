/*
 * A non-modal Swing dialog for filtering the partner list of a TabPartners tab by four text
 * criteria and by interface usage. The inner ContentBox collects the non-blank text inputs into a
 * map keyed by the *_FIELD_NAME constants. It passes that map and the interface flags to the tab's
 * ModelPartners, then asks the tab to refresh its list. Showing the dialog refills the text fields
 * from the model's stored pattern, so the last applied filter reappears; hiding it clears them.
 * IOException or LoadObjectException thrown during a search is routed to
 * GuiMain.closeGuiIOException.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YTextField;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;

import se.datadosen.component.RiverLayout;

/**
 * Search dialog for partners; all visible state lives in one ContentBox, and the filter itself is
 * kept in the parent tab's ModelPartners, not in the dialog.
 */
public class DialogSearch extends LocationAwareDialog {

    private static final String I18N_HEADING = "Gui.DialogSearchPartner.Heading";
    final static String I18N_BTN_CLOSE = "Gui.DialogSearchPartner.Button.Close";
    final static String I18N_BTN_RESET = "Gui.DialogSearchPartner.Button.Reset";
    final static String I18N_BTN_SEARCH = "Gui.DialogSearchPartner.Button.Search";
    final static String I18N_TITLE = "Gui.DialogSearchPartner.Title";
    final static String I18N_LB_TO = "Gui.DialogSearchPartner.AS2To";
    final static String I18N_LB_FROM = "Gui.DialogSearchPartner.AS2From";
    final static String I18N_LB_COMPANY_NUMBER = "Gui.DialogSearchPartner.CompanyNumber";
    final static String I18N_LB_PID = "Gui.DialogSearchPartner.Pid";
    final static String I18N_LB_INTERFACE = "Gui.DialogSearchPartner.Interface";
    final static String I18N_LB_INTERFACE_ALL = "Gui.DialogSearchPartner.Interface.All";
    final static String I18N_LB_INTERFACE_ONE = "Gui.DialogSearchPartner.Interface.One";
    final static String I18N_LB_ACTIVATE_INTERFACE_SEARCH = "Gui.DialogSearchPartner.Interface.Activate";
    final static String I18N_LB_OR = "Gui.DialogSearch.Or";

    static final long serialVersionUID = 1;

    /**
     * Map keys shared by search() and ContentBox.setVisible; a key written in one and read in the
     * other must stay identical, or a stored criterion will not be shown again.
     */
    final static String HISID_FIELD_NAME = "HISID";
    final static String MYID_FIELD_NAME = "MYID";
    final static String COMPANY_NUMBER_FIELD_NAME = "CUST_NO";
    final static String PID_FIELD_NAME = "PID";
    private final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    private final ContentBox contentBox;

    /**
     * The window frame's close button is redirected to MyWindowListener, so closing only hides the
     * dialog and goes through the same reset path as the Close button; contentBox must exist
     * before pack() so the size fits its rows.
     */
    public DialogSearch(final TabPartners parentTab) {
        super(GuiMain.getMainApp(), "", false);
        this.setTitle(getString(I18N_HEADING));
        this.addWindowListener(newWindowListener());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        contentBox = newContentBox(parentTab);
        this.getContentPane().add(contentBox);
        this.pack();
        this.setResizable(false);
    }

    MyWindowListener newWindowListener() {
        return new MyWindowListener();
    }

    ContentBox newContentBox(TabPartners parentTab) {
        return new ContentBox(parentTab);
    }

    String getString(final String key) {
        return msg.getString(key);
    }

    /**
     * The content box is updated before the dialog itself becomes visible, so the fields already
     * show the model's pattern when the window appears.
     */
    @Override
    public void setVisible(boolean visible) {
        contentBox.setVisible(visible);
        super.setVisible(visible);
    }

    protected class MyWindowListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            setVisible(false);
        }
    }

    /**
     * Only the two checked exceptions are caught here; any runtime exception from the model or the
     * tab still propagates to the Swing event thread.
     */
    final void search() {
        try {
            contentBox.search();
        } catch (IOException | DbObject.LoadObjectException ex) {
            closeGui();
        }
    }

    void closeGui() {
        GuiMain.closeGuiIOException();
    }

    class ContentBox extends Box {

        private static final long serialVersionUID = 1L;
        private final JLabel lblPid = new JLabel(getString(I18N_LB_PID));
        private final JLabel lblCompanyNumber = new JLabel(getString(I18N_LB_COMPANY_NUMBER));
        private final JLabel lblMyId = new JLabel(getString(I18N_LB_FROM));
        private final JLabel lblHisId = new JLabel(getString(I18N_LB_TO));
        private final JLabel lblInterface = new JLabel(getString(I18N_LB_INTERFACE));
        private final YTextField fldPid;
        private final YTextField fldMyId;
        private final YTextField fldHisId;
        private final YTextField fldCompanyNumber;
        private final SimpleInterfaceChooser cmbInterface;
        private final JComboBox<String> cmbInterfaceQueryLogic;
        private final JCheckBox fldActivate;
        private final JButton btnClose;
        private final JButton btnSearch;
        private final JButton btnReset;
        private final JPanel panelSearch;
        private final TabPartners parentTab;
        private final ModelPartners pmodel;

        public ContentBox(TabPartners tabPartners) {
            super(BoxLayout.Y_AXIS);
            this.parentTab = tabPartners;
            this.pmodel = tabPartners.getPlistModel();
            fldPid = new YTextField(15, true);
            fldCompanyNumber = new YTextField(15, true);
            fldMyId = new YTextField(15, true);
            fldHisId = new YTextField(15, true);
            cmbInterface = new SimpleInterfaceChooser(GuiMain.getSrvCss().isClusterEdition());
            String[] queryLogicOptions = new String[]{getString(I18N_LB_INTERFACE_ALL), getString(I18N_LB_INTERFACE_ONE)};
            cmbInterfaceQueryLogic = new JComboBox<>(queryLogicOptions);
            // The enabled state is synced once right after creation, so the interface controls
            // match the check box before the user ever clicks it.
            fldActivate = new YCheckBox(getString(I18N_LB_ACTIVATE_INTERFACE_SEARCH), true);
            fldActivate.addActionListener(e -> updateStateOfInterfaceQueryControls());
            updateStateOfInterfaceQueryControls();

            panelSearch = new JPanel(new RiverLayout());
            panelSearch.setBorder(BorderFactory.createTitledBorder(getString(I18N_TITLE)));
            // RiverLayout constraints: "br" starts a new row, "tab" aligns to the next tab stop
            // and "hfill" stretches the last field; this gives three rows of label/field pairs.
            panelSearch.add("br", lblPid);
            panelSearch.add("tab", fldPid);
            panelSearch.add("tab", lblCompanyNumber);
            panelSearch.add("tab hfill", fldCompanyNumber);
            panelSearch.add("br", lblMyId);
            panelSearch.add("tab", fldMyId);
            panelSearch.add("tab", lblHisId);
            panelSearch.add("tab hfill", fldHisId);
            panelSearch.add("br", lblInterface);
            panelSearch.add("tab", cmbInterface);
            panelSearch.add("tab", cmbInterfaceQueryLogic);
            panelSearch.add("tab", fldActivate);
            this.add(panelSearch);
            this.btnSearch = new JButton(getString(I18N_BTN_SEARCH));
            btnSearch.addActionListener((ActionEvent e) -> {
                DialogSearch.this.search();
            });
            this.btnReset = new JButton(getString(I18N_BTN_RESET));
            btnReset.addActionListener((ActionEvent e) -> {
                resetFields();
            });
            this.btnClose = new JButton(getString(I18N_BTN_CLOSE));
            btnClose.addActionListener((ActionEvent e) -> {
                DialogSearch.this.setVisible(false);
            });
            JPanel btnPanel = new JPanel();
            btnPanel.add(btnSearch);
            btnPanel.add(btnReset);
            btnPanel.add(btnClose);
            this.add(btnPanel);
        }

        /**
         * Only the enabled state follows the check box; the chooser's values are kept, and
         * search() still reads them and passes the check box state as a separate flag.
         */
        private void updateStateOfInterfaceQueryControls() {
            lblInterface.setEnabled(fldActivate.isSelected());
            cmbInterface.setEnabled(fldActivate.isSelected());
            cmbInterfaceQueryLogic.setEnabled(fldActivate.isSelected());
        }

        /**
         * Clears only the four text fields; the interface chooser, the query logic choice and the
         * check box keep their values.
         */
        private void resetFields() {
            fldPid.setText(null);
            fldCompanyNumber.setText(null);
            fldMyId.setText(null);
            fldHisId.setText(null);
        }

        /**
         * Builds a fresh map on every call, so criteria from earlier searches are dropped. A field
         * is added only when it is not null, empty or whitespace, and its value is trimmed: "
         * 4711 " is stored as "4711" under PID, while a field of spaces is left out. If all four
         * are blank, the model gets an empty map.
         */
        void search() throws IOException, DbObject.LoadObjectException {
            Map<String, String> pattern = new HashMap<>();
            if (StringUtils.isNoneBlank(fldPid.getText())) {
                pattern.put(PID_FIELD_NAME, fldPid.getText().trim());
            }
            if (StringUtils.isNoneBlank(fldCompanyNumber.getText())) {
                pattern.put(COMPANY_NUMBER_FIELD_NAME, fldCompanyNumber.getText().trim());
            }
            if (StringUtils.isNoneBlank(fldMyId.getText())) {
                pattern.put(MYID_FIELD_NAME, fldMyId.getText().trim());
            }
            if (StringUtils.isNoneBlank(fldHisId.getText())) {
                pattern.put(HISID_FIELD_NAME, fldHisId.getText().trim());
            }
            pmodel.setPattern(pattern);
            // Each interface getter counts as used when it returns any non-zero value; query logic
            // index 1 is the "One" option, so index 0 ("All") passes false.
            pmodel.setInterfaceSelection(
                    cmbInterface.getPrimaryInterfaceUsed() != 0,
                    cmbInterface.getSecondaryInterfaceUsed() != 0,
                    cmbInterface.getPrimaryRestInterfaceUsed() != 0,
                    cmbInterface.getSecondaryRestInterfaceUsed() != 0,
                    cmbInterfaceQueryLogic.getSelectedIndex() == 1,
                    fldActivate.isSelected());
            // The list is reloaded only after the pattern and the interface selection are both
            // set, so the refresh sees the complete new filter.
            parentTab.refreshList(null, null, false);
        }

        /**
         * Fields are cleared first, so hiding leaves them empty; on showing, any key missing from
         * the stored pattern yields null and leaves that field empty rather than keeping stale
         * text.
         */
        @Override
        public void setVisible(boolean visible) {
            resetFields();
            if (visible) {
                Map<String, String> pattern = pmodel.getPattern();
                fldPid.setText(pattern.get(PID_FIELD_NAME));
                fldCompanyNumber.setText(pattern.get(COMPANY_NUMBER_FIELD_NAME));
                fldMyId.setText(pattern.get(MYID_FIELD_NAME));
                fldHisId.setText(pattern.get(HISID_FIELD_NAME));
            }
            super.setVisible(visible);
        }
    }
}
