/*
 * A modal Swing dialog for editing licence data. It loads licence data from a zip archive or a
 * plain file and saves it as a zip holding one licence entry. Opening goes from OpenActionListener
 * through readLicense and openLicenseFile into a LicenseManager, whose values fill the controls.
 * Saving runs the required-field checks in SaveActionListener and asks for a target file.
 * writeLicense then builds a LicenseManager from the controls, and readLicense reloads the written
 * file into the form. The licence-type combo box switches which controls are active and resets the
 * "unlimited" checkboxes, while change listeners hide the matching inputs and keep the IP, port
 * and partners checkboxes consistent.
 */
package de.ei.eas2.gui.admin;

import com.toedter.calendar.JDateChooser;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YComboBox;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.lang3.StringUtils;

import se.datadosen.component.RiverLayout;

/**
 * Has to be built with a TabAdmin as parent; the constructor lays out the form and makes it
 * visible in one go, so there is no separate show call.
 */
public final class DialogLicMan extends LocationAwareDialog {

  /**
   * Put into the own-alias field when switching to Connect while the CC alias field is blank.
   */
  private static final String DEFAULT_MY_ALIAS = "_eas2_";

  /**
   * Each constant carries the code written to and read from the licence file; Connect has no code
   * (null), so a file without a recognised code maps back to Connect.
   */
  public enum LicenceType {
      Connect,
      Enterprice("CC"),
      Cluster("CE");

      private final String licenceType;

      /**
       * Default constructor
       */
      LicenceType() {
        this.licenceType = null;
      }

      /**
       * Constructor
       *
       * @param licenceType name of the licence
       */
      LicenceType(final String licenceType) {
        this.licenceType = licenceType;
      }

      /**
       * @return the licenceType
       */
      final String getLicenceType() {
        return this.licenceType;
      }

      /**
       * Maps a code from a licence file back to a constant by comparing it case-insensitively with
       * every non-blank code. Connect is skipped because its code is null. Any unmatched or null
       * value falls back to Connect, e.g. "ce" gives Cluster while "XY" gives Connect.
       */
      static final LicenceType licenceType (final String value) {
        final Optional<LicenceType> result = Arrays.asList(values()).stream().filter(lt -> !StringUtils.isBlank(lt.getLicenceType())).filter(lt -> lt.getLicenceType().equalsIgnoreCase(value)).findAny();
        return result.orElse(Connect);
      }
  }

    /**
     * This class accepts licence and zip files.
     *
     */
    protected class LicenseFileFilter implements FilenameFilter {
    	/**
    	 * Only the text after the last dot counts, compared case-insensitively, so "Eas2.LIC" and
    	 * "a.b.zip" are shown while "x.txt" is hidden; a name without a dot is tested as a whole.
    	 */
    	@Override
    	public boolean accept(File dir, String name) {
    		String[] parts = name.split("\\."); //$NON-NLS-1$
    		String ext = parts[parts.length - 1].toLowerCase();
    		if(!ext.equalsIgnoreCase("lic") && //$NON-NLS-1$
           !ext.equalsIgnoreCase("zip")) { //$NON-NLS-1$
    			return false;
    		}
    		return true;
    	}
    }
    /**
     * This class is for the verification of the company`s name.
     *
     */
    protected class CompanyVerifier extends InputVerifier {
    	@Override
    	public boolean verify(JComponent c) {
	    	// Never rejects input; it only trims surrounding blanks so the empty-company check on
	    	// save sees "" for a field of spaces.
	    	String com = fldCompany.getText();
	    	fldCompany.setText(com.trim());
	    	return true;
    	}
    }
    /**
     * This class if for the verification of the IP.
     *
     */
    protected class IPVerifier extends InputVerifier {
		@Override
    	public boolean verify(JComponent c) {
	    	// An empty field passes here; whether an address is required is decided on save from
	    	// the unlimited checkbox.
	    	String ip = fldIPAddress.getText();
	    	if(ip.equals("")) { //$NON-NLS-1$
	    		return true;
	    	}
	    	int intTest;
	    	boolean ipOK = true;

	    	String[] parts = ip.split("\\."); //$NON-NLS-1$
	    	if(parts.length != 4) {
	    		ipOK = false;
	    	}
	    	if(ipOK) {
		    	for(int i = 0; i < parts.length; i++) {
		    		// Once one part has failed, the loop stops at the next pass instead of
		    		// checking the rest.
		    		if(!ipOK) {
		    			break;
		    		}
		    		if(parts[i].equals("*")) { //$NON-NLS-1$
		    			continue;
		    		}
		    		try {
		    			intTest = Integer.parseInt(parts[i]);
		    			if(intTest < 0 || intTest > 255) {
		    				ipOK = false;
		    			}
				    } catch (NumberFormatException e) {
				    	ipOK = false;
		    		}
				}
	    	}
	    	// Returning false makes Swing keep focus in the field, so the message box and the
	    	// blocked focus change go together.
	    	if(!ipOK) {
	    		new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.IPAddress")); //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	return ipOK;
    	}
    }
    /**
     * This class is for the verification of the port number.
     *
     */
    protected class PortVerifier extends InputVerifier {
    	@Override
    	public boolean verify(JComponent c) {
	    	// Accepts 1..65535; empty passes and is handled on save.
	    	String pNo = fldPortNo.getText();
	    	if(pNo.equals("")) { //$NON-NLS-1$
	    		return true;
	    	}
	    	int intTest;
	    	boolean pnOK = true;

	    	try {
	    		intTest = Integer.parseInt(pNo);
	    		if(intTest <= 0) {
	    			pnOK = false;
	    		}
	    		if(intTest >= 65536) {
	    			pnOK = false;
	    		}
		    	// Rewrites the parsed number, so leading zeros vanish ("0080" becomes "80"); this
		    	// runs before the range result is known, so "070000" becomes "70000" and is still
		    	// rejected.
		    	fldPortNo.setText(String.valueOf(intTest));
		    } catch (NumberFormatException e) {
		    	pnOK = false;
    		}
	    	if(!pnOK) {
	    		new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.PortNo")); //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	return pnOK;
    	}
    }
    /**
     * This class is for the verification of the of Partner.
     *
     */
    protected class PartnerVerifier extends InputVerifier {
    	@Override
    	public boolean verify(JComponent c) {
	    	// Accepts any positive integer and normalises the text the same way the port check
	    	// does; empty passes.
	    	String pCount = fldPartners.getText();
	    	if(pCount.equals("")) { //$NON-NLS-1$
	    		return true;
	    	}

	    	int intTest;
	    	boolean pcOK = true;

	    	try {
	    		intTest = Integer.parseInt(pCount);
	    		if(intTest <= 0) {
	    			pcOK = false;
	    		}
		    	fldPartners.setText(String.valueOf(intTest));
		    } catch (NumberFormatException e) {
		    	pcOK = false;
    		}
	    	if(!pcOK) {
	    		new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.Partners")); //$NON-NLS-1$ //$NON-NLS-2$
	    	}
	    	return pcOK;
    	}
    }
    /**
     * This class is for the action after pushing the open button.
     *
     */
    protected class OpenActionListener implements ActionListener {
		@Override
    	public void actionPerformed(ActionEvent e) {
			// FileDialog returns a null file name when the user cancels, which ends the action
			// without touching the form.
			FileDialog d = new FileDialog(GuiMain.getMainApp());
			d.setFilenameFilter(new LicenseFileFilter());
			d.setVisible(true);
			String dir = d.getDirectory();
			String file = d.getFile();
			if (file == null) {
				return;
			}
			readLicense(dir + file);
	    	fldCompany.requestFocus();
		}
    }

    /**
     * This class is for the action after pushing the save button.
     *
     */
    protected class SaveActionListener implements ActionListener {
		@Override
    	public void actionPerformed(ActionEvent e) {
        // The checks below run in order and stop at the first failure, each with its own message.
        // A company is needed except for Connect. An IP and a port are needed unless marked
        // unlimited. Connect additionally needs both aliases and the CC pid.
        final LicenceType licenceType = (LicenceType)cbLicenceType.getSelectedItem();

	    if(fldCompany.getText().length() == 0 &&
           licenceType != LicenceType.Connect) {
	    	new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.CompanyMissing")); //$NON-NLS-1$ //$NON-NLS-2$
	    	return;
	    }
	    if(fldIPAddress.getText().length() == 0 &&
           !chkIPUnlimited.isSelected()) {
	    	new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.IPMissing")); //$NON-NLS-1$ //$NON-NLS-2$
	    	return;
	    }
	    if(fldPortNo.getText().length() == 0 &&
           !chkPortUnlimited.isSelected()) {
	    	new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.PortMissing")); //$NON-NLS-1$ //$NON-NLS-2$
	    	return;
	    }

      if(StringUtils.isBlank(fldMyAlias.getText()) &&
         licenceType == LicenceType.Connect) {
        new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.MyAliasMissing")); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }
      if(StringUtils.isBlank(fldCCAlias.getText()) &&
         licenceType == LicenceType.Connect) {
        new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.CCAliasMissing")); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }
      if(StringUtils.isBlank(fldCCPid.getText()) &&
         licenceType == LicenceType.Connect) {
        new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.CCPidMissing")); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }

      // Same cancel rule as opening: a null file name aborts before anything is written.
      FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE); //$NON-NLS-1$
	    d.setVisible(true);
	    String dir = d.getDirectory();
	    String file = d.getFile();
	    if (file == null) {
	    	return;
	    }
	    String path = dir + file;

      // The ".zip" suffix is appended only when the chosen path does not already end in "zip"
      // (e.g. "lic" becomes "lic.zip"). Only such an extended path is checked for an existing file
      // and confirmed; a path already ending in "zip" is written without a prompt here.
      String suffix = "zip"; //$NON-NLS-1$
      if(!path.endsWith(suffix)) {
        path = path + "." + suffix; //$NON-NLS-1$
        if (Files.exists(Paths.get(path))) {
          YMessageBoxYesNo ask = new YMessageBoxYesNo(thisDialog, msg.getString("Gui.DialogLicMan.Really"), msg.getString("Gui.DialogLicMan.Really.Overwrite")); //$NON-NLS-1$ //$NON-NLS-2$
          if (!ask.userChoseYes()) {
              return;
          }
        }
      }

      // Reading the written file back refills the form from what was actually stored and sets the
      // file name field; on a write failure an error was already shown and the form is left as is.
      if(writeLicense(path)) {
	    	readLicense(path);
	    }
	    fldCompany.requestFocus();
    }
  }

    /**
     * This class is for the action after pushing the exit button.
     *
     */
    protected class  ExitActionListener implements ActionListener {
    	@Override
    	public void actionPerformed(ActionEvent e) {
    		// Only hides the dialog; the components and their values stay in this instance.
    		thisDialog.setVisible(false);
    	}
    }

    /**
     * This class is for the action after selecting the unlimmited IP.
     *
     */
    protected class IPUnlimitedChangeListener implements ChangeListener {
    	/**
    	 * A checkbox ChangeListener also fires for rollover and press, so the last selection is
    	 * remembered to react only to real selection changes. Selecting unlimited IP forces
    	 * unlimited partners.
    	 */
    	private boolean lastSelectionState = false;
    	@Override
    	public void stateChanged(ChangeEvent e) {
    		fldIPAddress.setVisible(!chkIPUnlimited.isSelected());
    		if(chkIPUnlimited.isSelected() != lastSelectionState) {
    			lastSelectionState = chkIPUnlimited.isSelected();
    			if(chkIPUnlimited.isSelected()) {
    				chkPartnersUnlimited.setSelected(true);
    			}
    		}
    	}
    }

    /**
     * This class is for the action after selecting the unlimmited port number.
     *
     */
    protected class PortUnlimitedChangeListener implements ChangeListener {
    	/**
    	 * Same pattern as the IP listener: a real switch to unlimited port also forces unlimited
    	 * partners.
    	 */
    	private boolean lastSelectionState = false;
    	@Override
    	public void stateChanged(ChangeEvent e) {
	    	fldPortNo.setVisible(!chkPortUnlimited.isSelected());
    		if(chkPortUnlimited.isSelected() != lastSelectionState) {
    			lastSelectionState = chkPortUnlimited.isSelected();
    			if(chkPortUnlimited.isSelected()) {
    				chkPartnersUnlimited.setSelected(true);
   				}
   			}
    	}
    }
    /**
     * This class is for the action after selecting the unlimmited time limit.
     *
     */
    protected class TimeUnlimitedChangeListener implements ChangeListener {
    	@Override
    	public void stateChanged(ChangeEvent e) {
	    	// The date chooser is hidden rather than cleared, so its date survives toggling the
	    	// checkbox.
	    	jdcTimeLimit.setVisible(!chkTimeUnlimited.isSelected());
    	}
    }
    /**
     * This class is for the action after selecting the unlimmited number of partners.
     *
     */
    protected class PartnersUnlimitedChangeListener implements ChangeListener {
    	/**
    	 * Counterpart of the IP and port listeners: turning unlimited partners off also turns off
    	 * unlimited IP and port. Together these keep the rule that unlimited IP or port implies
    	 * unlimited partners. No loop arises, because those listeners react only to being
    	 * selected.
    	 */
    	private boolean lastSelectionState = false;
    	@Override
    	public void stateChanged(ChangeEvent e) {
	    	fldPartners.setVisible(!chkPartnersUnlimited.isSelected());
    		if(chkPartnersUnlimited.isSelected() != lastSelectionState) {
    			lastSelectionState = chkPartnersUnlimited.isSelected();
    			if(!chkPartnersUnlimited.isSelected()) {
    				chkPortUnlimited.setSelected(false);
    				chkIPUnlimited.setSelected(false);
    			}
   			}
    	}
    }
    /**
     * Creates the licence manager dialog; only the admin tab may open it.
     *
     */
    public DialogLicMan(Object parent) throws Exception {
        // The parent check can only run after super, which must come first; any parent other than
        // a TabAdmin makes construction fail before any component is built.
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogLicMan.Heading"), true); //$NON-NLS-1$
        
    	final boolean isLogicParent = parent instanceof TabAdmin;
    	if(!isLogicParent) {
    		throw new Exception(""); //$NON-NLS-1$
    	}
    	initDialog();
    }
    
    /**
     * Components of the dialog.
     *
     */
    protected JDialog thisDialog = null;
    /**
     * Shared by all instances and inner classes for every label and message, in the language read
     * from the properties.
     */
    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language()); 
    protected JTextField fldCompany 		= null;
    protected YComboBox<LicenceType> cbLicenceType  = null;
    protected JTextField fldIPAddress 	= null;
    protected JTextField fldPortNo 		= null;
    protected JDateChooser jdcTimeLimit	= null;
    protected JTextField fldPartners 	  = null;
    protected JCheckBox chkIPUnlimited 	= null;
    protected JCheckBox chkPortUnlimited= null;
    protected JCheckBox chkTimeUnlimited= null;
    protected JCheckBox chkPartnersUnlimited = null;
    protected JCheckBox chkHttpAllowed	= null;
    protected JTextField fldMyAlias     = null;
    protected JTextField fldCCAlias     = null;
    protected JTextField fldCCPid       = null;
    protected YComboBox<String> cbProviderMode = null;
    protected JCheckBox chkSmtpAllowed	= null;
    protected JTextField fldFileName			  = null;

   	/**
  	 * This method contains a dialog box to manage the licence.
  	 */
  	private void initDialog() {
		// Kept so the inner listener classes can pass the dialog itself as parent of message
		// boxes.
		thisDialog = this;
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);

		JLabel lblFileName = new JLabel(msg.getString("Gui.DialogLicMan.FileName")); //$NON-NLS-1$
		JLabel lblLicenceType     = new JLabel(msg.getString("Gui.DialogLicMan.LicenceType")); //$NON-NLS-1$
		JLabel lblCompany = new JLabel(msg.getString("Gui.DialogLicMan.Company")); //$NON-NLS-1$
		JLabel lblIPAddress = new JLabel(msg.getString("Gui.DialogLicMan.IPAddress"));		 //$NON-NLS-1$
		JLabel lblPortNo = new JLabel(msg.getString("Gui.DialogLicMan.PortNo")); //$NON-NLS-1$
		JLabel lblTimeLimit = new JLabel(msg.getString("Gui.DialogLicMan.TimeLimit")); //$NON-NLS-1$
		JLabel lblPartners = new JLabel(msg.getString("Gui.DialogLicMan.Partners")); //$NON-NLS-1$
		JLabel lblHttp = new JLabel(msg.getString("Gui.DialogLicMan.Http")); //$NON-NLS-1$
		JLabel lblSmtp = new JLabel(msg.getString("Gui.DialogLicMan.Smtp")); //$NON-NLS-1$
		JLabel lblMyAlias = new JLabel(msg.getString("Gui.DialogLicMan.MyAlias")); //$NON-NLS-1$
		JLabel lblCCAlias = new JLabel(msg.getString("Gui.DialogLicMan.CCAlias")); //$NON-NLS-1$
		JLabel lblCCPid = new JLabel(msg.getString("Gui.DialogLicMan.CCPid")); //$NON-NLS-1$
		JLabel lblProviderMode = new JLabel(msg.getString("Gui.DialogLicMan.ProviderMode")); //$NON-NLS-1$

		fldCompany = new YTextField(40, true);
    cbLicenceType  = new YComboBox<>(LicenceType.values());
    // Shows a localised name for each licence type instead of the enum constant name.
    final ListCellRenderer<Object> renderer = new LicenceTypeRenderer();
    cbLicenceType.setRenderer(renderer);
		fldIPAddress = new YTextField(16, true);
		fldPortNo = new YTextField(16, true);
		jdcTimeLimit = new JDateChooser();
		fldPartners = new YTextField(16, true);
		chkIPUnlimited = new JCheckBox(msg.getString("Gui.DialogLicMan.IPUnlimited")); //$NON-NLS-1$
		chkIPUnlimited.addChangeListener(new IPUnlimitedChangeListener());
		chkPortUnlimited = new JCheckBox(msg.getString("Gui.DialogLicMan.PortUnlimited")); //$NON-NLS-1$
		chkPortUnlimited.addChangeListener(new PortUnlimitedChangeListener());
		chkTimeUnlimited = new JCheckBox(msg.getString("Gui.DialogLicMan.TimeUnlimited")); //$NON-NLS-1$
		chkTimeUnlimited.addChangeListener(new TimeUnlimitedChangeListener());
		chkPartnersUnlimited = new JCheckBox(msg.getString("Gui.DialogLicMan.PartnersUnlimited")); //$NON-NLS-1$
		chkPartnersUnlimited.addChangeListener(new PartnersUnlimitedChangeListener());
		chkHttpAllowed = new JCheckBox(msg.getString("Gui.DialogLicMan.HttpAllowed")); //$NON-NLS-1$
		chkSmtpAllowed = new JCheckBox(msg.getString("Gui.DialogLicMan.SmtpAllowed")); //$NON-NLS-1$
		chkHttpAllowed.setSelected(true);
    fldMyAlias = new YTextField(16, true);
    fldCCAlias = new YTextField(16, true);
    fldCCPid = new YTextField(16, true);
    // The selected string is stored unchanged as provider mode in Connect licences.
    String[] modes={"SINGLE", "MULTI"}; //$NON-NLS-1$ //$NON-NLS-2$
    cbProviderMode = new YComboBox<>(modes);
		fldFileName = new YTextField(40, false);

		// Verifiers run when focus leaves a field; the save checks rely on them for format and
		// only test for emptiness themselves.
		fldCompany.setInputVerifier(new CompanyVerifier());
		fldIPAddress.setInputVerifier(new IPVerifier());
		fldPortNo.setInputVerifier(new PortVerifier());
		fldPartners.setInputVerifier(new PartnerVerifier());

		// RiverLayout constraints: "br" starts a new row and "tab" aligns the component at the
		// next tab stop, giving a label column and input columns.
		JPanel panelLicMan = new JPanel(new RiverLayout());
		panelLicMan.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogLicMan.Title"))); //$NON-NLS-1$
		panelLicMan.add("left", lblCompany); //$NON-NLS-1$
		panelLicMan.add("tab", fldCompany); //$NON-NLS-1$
    panelLicMan.add("br", lblLicenceType); //$NON-NLS-1$
    panelLicMan.add("tab", cbLicenceType); //$NON-NLS-1$
		panelLicMan.add("br", lblIPAddress); //$NON-NLS-1$
		panelLicMan.add("tab", fldIPAddress); //$NON-NLS-1$
		panelLicMan.add("tab", chkIPUnlimited); //$NON-NLS-1$
		panelLicMan.add("br", lblPortNo); //$NON-NLS-1$
		panelLicMan.add("tab", fldPortNo); //$NON-NLS-1$
		panelLicMan.add("tab", chkPortUnlimited); //$NON-NLS-1$
		panelLicMan.add("br", lblTimeLimit); //$NON-NLS-1$
		panelLicMan.add("tab", jdcTimeLimit); //$NON-NLS-1$
		panelLicMan.add("tab", chkTimeUnlimited); //$NON-NLS-1$
		panelLicMan.add("br", lblPartners); //$NON-NLS-1$
		panelLicMan.add("tab", fldPartners); //$NON-NLS-1$
		panelLicMan.add("tab", chkPartnersUnlimited); //$NON-NLS-1$
		panelLicMan.add("br", lblHttp); //$NON-NLS-1$
		panelLicMan.add("tab", new JLabel(" ")); //$NON-NLS-1$ //$NON-NLS-2$
		panelLicMan.add("tab", chkHttpAllowed); //$NON-NLS-1$
		panelLicMan.add("br", lblSmtp); //$NON-NLS-1$
		panelLicMan.add("tab", chkHttpAllowed); //$NON-NLS-1$
		panelLicMan.add("br", lblSmtp); //$NON-NLS-1$
		panelLicMan.add("tab", new JLabel(" ")); //$NON-NLS-1$ //$NON-NLS-2$
		panelLicMan.add("tab", chkSmtpAllowed); //$NON-NLS-1$
		panelLicMan.add("br", lblMyAlias); //$NON-NLS-1$
		panelLicMan.add("tab", fldMyAlias); //$NON-NLS-1$
		panelLicMan.add("br", lblCCAlias); //$NON-NLS-1$
		panelLicMan.add("tab", fldCCAlias); //$NON-NLS-1$
		panelLicMan.add("br", lblCCPid); //$NON-NLS-1$
		panelLicMan.add("tab", fldCCPid); //$NON-NLS-1$
		panelLicMan.add("br", lblProviderMode); //$NON-NLS-1$
		panelLicMan.add("tab", cbProviderMode); //$NON-NLS-1$
		panelLicMan.add("br", new JLabel(" ")); //$NON-NLS-1$ //$NON-NLS-2$
		panelLicMan.add("br", lblFileName); //$NON-NLS-1$
		panelLicMan.add("tab", fldFileName); //$NON-NLS-1$
		boxContent.add(panelLicMan);


		JButton btnOpen = new JButton(msg.getString("Gui.DialogLicMan.Open")); //$NON-NLS-1$

		btnOpen.addActionListener(new OpenActionListener());
		JButton btnSave = new JButton(msg.getString("Gui.DialogLicMan.Save")); //$NON-NLS-1$
		btnSave.addActionListener(new SaveActionListener());

		// Only SELECTED events are handled, since each switch also fires a DESELECTED event for
		// the old item. Connect disables the company, restriction and HTTP/SMTP controls and
		// enables the alias, pid and provider-mode controls; every other type does the reverse.
		cbLicenceType.addItemListener(e -> {
              if(e.getStateChange() == ItemEvent.SELECTED) {
                  final LicenceType licenceType = (LicenceType)e.getItem();

                  lblIPAddress.setEnabled(licenceType != LicenceType.Connect);
                  chkIPUnlimited.setEnabled(licenceType != LicenceType.Connect);
                  lblPortNo .setEnabled(licenceType != LicenceType.Connect);
                  chkPortUnlimited.setEnabled(licenceType != LicenceType.Connect);
                  lblTimeLimit.setEnabled(licenceType != LicenceType.Connect);
                  chkTimeUnlimited.setEnabled(licenceType != LicenceType.Connect);
                  lblPartners .setEnabled(licenceType != LicenceType.Connect);
                  chkPartnersUnlimited.setEnabled(licenceType != LicenceType.Connect);
                  lblCompany  .setEnabled(licenceType != LicenceType.Connect);
                  fldCompany  .setEditable(licenceType != LicenceType.Connect);
                  lblHttp  .setEnabled(licenceType != LicenceType.Connect);
                  chkHttpAllowed .setEnabled(licenceType != LicenceType.Connect);
                  lblSmtp  .setEnabled(licenceType != LicenceType.Connect);
                  chkSmtpAllowed .setEnabled(licenceType != LicenceType.Connect);

                  lblMyAlias.setEnabled(licenceType == LicenceType.Connect);
                  fldMyAlias.setEditable(licenceType == LicenceType.Connect);
                  lblCCAlias.setEnabled(licenceType == LicenceType.Connect);
                  fldCCAlias.setEditable(licenceType == LicenceType.Connect);
                  lblCCPid.setEnabled(licenceType == LicenceType.Connect);
                  fldCCPid.setEditable(licenceType == LicenceType.Connect);
                  lblProviderMode.setEnabled(licenceType == LicenceType.Connect);
                  cbProviderMode.setEnabled(licenceType == LicenceType.Connect);

                  // Connect clears the company and marks everything unlimited, with HTTP and SMTP
                  // off. Selecting unlimited IP or port also forces partners through their
                  // listeners.
                  if(licenceType == LicenceType.Connect) {
                    fldCompany.setText(null);
                    chkIPUnlimited.setSelected(true);
                    chkPortUnlimited.setSelected(true);
                    chkTimeUnlimited.setSelected(true);
                    chkPartnersUnlimited.setSelected(true);
                    chkHttpAllowed.setSelected(false);
                    chkSmtpAllowed.setSelected(false);

                    // The default own alias is filled in only when the CC alias is blank, so
                    // aliases loaded from a Connect licence stay untouched.
                    if(StringUtils.isBlank(fldCCAlias.getText())) {
                        fldMyAlias.setText(DEFAULT_MY_ALIAS);
                    }
                  }
                  else {
                    // Other types clear every unlimited flag, which via the partners listener also
                    // clears IP and port. HTTP is preselected and the Connect-only text fields are
                    // emptied.
                    chkIPUnlimited.setSelected(false);
                    chkPortUnlimited.setSelected(false);
                    chkTimeUnlimited.setSelected(false);
                    chkPartnersUnlimited.setSelected(false);
                    chkHttpAllowed.setSelected(true);

                      fldMyAlias.setText(null);
                      fldCCAlias.setText(null);
                      fldCCPid.setText(null);
                  }
            }
        });

        // Selecting Enterprice runs the item listener above whenever it changes the current
        // selection, so the form opens with the non-Connect layout and defaults.
        cbLicenceType.setSelectedItem(LicenceType.Enterprice);

        JButton btnExit = new JButton(msg.getString("Gui.DialogLicMan.Exit")); //$NON-NLS-1$
		btnExit.addActionListener(new ExitActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnOpen);
		btnPanel.add(btnSave);
		btnPanel.add(btnExit);
		boxContent.add(btnPanel);

		// pack must run after all components are added so the fixed, non-resizable size fits them.
		pack();
		setResizable(false);

		// Fenster anzeigen.
		setVisible(true);
    }

    /**
     * A null string becomes the current moment, so the chooser always gets a date; other strings
     * are converted by LicenseManager.
     */
    protected Date getDateFromString(String d) {
    	if(d == null) {
            return new Date();
        }
    	GregorianCalendar gc = LicenseManager.licStringToDate(d);
    	return gc.getTime();
    }

    /**
     * A chooser without a date yields null, which is then stored as time limit.
     */
    protected String getStringFromDate(Date d) {
    	if(d == null) {
            return null;
        }
    	GregorianCalendar gc = new GregorianCalendar();
    	gc.setTime(d);
    	return LicenseManager.licDateToString(gc);
    }

    /**
     * Any file can be passed; openLicenseFile picks zip or plain reading, and a null reader or
     * unreadable content ends in the error box with the form unchanged.
     */
    protected void readLicense(String filename) {
      LicenseManager lm = new LicenseManager();
        lm.readLicense(openLicenseFile(filename));
        if(!lm.hasLicFileBeenRead()) {
        	new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.ReadLicFile")); //$NON-NLS-1$ //$NON-NLS-2$
          return;
        }
        // For each restriction, a field is filled only when the licence restricts it. Otherwise
        // just the unlimited checkbox is set and the old field text stays, hidden by the checkbox
        // listeners.
        fldCompany.setText(lm.getLicCompanyName());
        if(lm.isIPAddressUnrestricted()) {
    		chkIPUnlimited.setSelected(true);
        }
        else {
        	chkIPUnlimited.setSelected(false);
        	fldIPAddress.setText(lm.getLicIPAddress());
        }
        if(lm.isPortNoUnrestricted()) {
        	chkPortUnlimited.setSelected(true);
        }
        else {
        	chkPortUnlimited.setSelected(false);
        	fldPortNo.setText(lm.getLicPortNo());
        }
        if(lm.isTimeLimitUnrestricted()) {
        	chkTimeUnlimited.setSelected(true);
        }
        else {
        	chkTimeUnlimited.setSelected(false);
        	jdcTimeLimit.setDate(getDateFromString(lm.getLicTimeLimit()));
        }
        if(lm.isPartnersUnrestricted()) {
        	chkPartnersUnlimited.setSelected(true);
        	}
        else {
        	chkPartnersUnlimited.setSelected(false);
        	fldPartners.setText(lm.getLicPartners());
        }
        chkHttpAllowed.setSelected(lm.isHttpModeAllowed());
        chkSmtpAllowed.setSelected(lm.isSmtpModeAllowed());
        fldMyAlias.setText(lm.getLicCertMyAlias());
        fldCCAlias.setText(lm.getLicCertCcAlias());
        fldCCPid.setText(lm.getLicPartnerCcPid());
        cbProviderMode.setSelectedItem(lm.getLicProviderMode());

    	fldFileName.setText(filename);

        // The type is set last. When this changes the selection, the item listener runs and
        // applies its defaults for that type to the checkboxes and alias fields. When the type is
        // already selected, no event fires and the loaded values remain.
        cbLicenceType.setSelectedItem(LicenceType.licenceType(lm.getLicLicenseType()));
    }
    
    /**
     * Writes a zip with one "eas2.lic" entry built from the controls. Returns true only when every
     * step succeeded, which tells the save action whether to reload the file.
     */
    protected boolean writeLicense(String filename) {
        try {
            try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filename))) {
                zip.putNextEntry(new ZipEntry("eas2.lic")); //$NON-NLS-1$
                LicenseManager lm = new LicenseManager();
                lm.setLicCompanyName(fldCompany.getText());
                final LicenceType type = (LicenceType)cbLicenceType.getSelectedItem();
                // Connect licences get no type code, so reading maps them back to Connect; they
                // store alias, pid and provider mode but no HTTP/SMTP flags. Other types store the
                // reverse.
                if(type != LicenceType.Connect) {
                  lm.setLicLicenseType(type.getLicenceType());
                  lm.setLicHttp(chkHttpAllowed.isSelected() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
                  lm.setLicSmtp(chkSmtpAllowed.isSelected() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else {
                  lm.setLicCertMyAlias(fldMyAlias.getText());
                  lm.setLicCertCcAlias(fldCCAlias.getText());
                  lm.setLicPartnerCcPid(fldCCPid.getText());
                  lm.setLicProviderMode(cbProviderMode.getSelectedItem().toString());
                }
                // Each unlimited checkbox writes a fixed value instead of the field: "*.*.*.*" for
                // IP, "0" for port and partners, "99999999" for the time limit.
                if(chkIPUnlimited.isSelected()) {
                  lm.setLicIPAddress("*.*.*.*"); //$NON-NLS-1$
                }
                else {
                  lm.setLicIPAddress(fldIPAddress.getText());
                }
                if(chkPortUnlimited.isSelected()) {
                  lm.setLicPortNo("0"); //$NON-NLS-1$
                }
                else {
                  lm.setLicPortNo(fldPortNo.getText());
                }
                if(chkTimeUnlimited.isSelected()) {
                  lm.setLicTimeLimit("99999999"); //$NON-NLS-1$
                }
                else {
                  lm.setLicTimeLimit(getStringFromDate(jdcTimeLimit.getDate()));
                }
                if(chkPartnersUnlimited.isSelected()) {
                  lm.setLicPartners("0"); //$NON-NLS-1$
                }
                else {
                  lm.setLicPartners(fldPartners.getText());
                }
                lm.writeLicense(zip);
                zip.closeEntry();
            }
            return true;
          }
          catch(Exception e1) {
              new YMessageBoxError(thisDialog, msg.getString("Gui.DialogLicMan.Error"), msg.getString("Gui.DialogLicMan.Error.WriteLicFile")); //$NON-NLS-1$ //$NON-NLS-2$
              return false;
          }
    }
    
    /**
     * First tries the path as a zip archive and returns a reader over its "eas2.lic" entry, as
     * writeLicense produces. If the archive cannot be opened (e.g. a bare .lic file) or lacks that
     * entry, the file itself is read as plain licence text. A missing file yields null. Both
     * readers use the platform default charset.
     */
    private Reader openLicenseFile(String filename) {
        ZipFile zf;
        ZipEntry entry;
        try {
            zf = new ZipFile(filename);
            entry = zf.getEntry("eas2.lic"); //$NON-NLS-1$
            if(entry != null)
                return new InputStreamReader(zf.getInputStream(entry));
        } catch(IOException e) {
        }

        // Not a zip archive (or no licence entry inside): read the file as plain licence
        try {
            return new InputStreamReader(new FileInputStream(filename));
        } catch(FileNotFoundException e) {
            return null;
        }
    }

    /**
     * The label text comes from the message key "Gui.DialogLicMan.LicenceType." plus the constant
     * name, e.g. "Gui.DialogLicMan.LicenceType.Cluster"; a null value keeps the text set by the
     * base renderer.
     */
    class LicenceTypeRenderer extends BasicComboBoxRenderer {
      @Override
      public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
          super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

          if(value != null) {
              setText(msg.getString("Gui.DialogLicMan.LicenceType." + ((LicenceType)value).name()));
          }

          return this;
      }
  }
}
