/*
 * Collects subject fields, signature algorithm, key length and validity dates, and on Save
 * validates them, creates an X509CertPlus and stores its key and chain in a new in-memory JKS
 * keystore that callers read through getKeyStore once the dialog is closed. The constructor runs
 * initDialog, setContents and showDialog in that order: components must exist before setContents
 * fills them from an existing certificate, and the window is shown last. The connect-version flag
 * from the server settings changes both the layout and Save: it hides alias, operator mail and
 * comment, and uses a fixed alias instead of validated user input.
 */
package de.ei.eas2.gui.certs;

import com.toedter.calendar.JDateChooser;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.crypt.X509DN;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/**
 *
 * This JDialog enables the user to enter the Certificate details and afterwards
 * it tries to generate the certificate. The result is a new java keystore with a
 * new certificate entry.
 */
public final class DialogGenCert extends LocationAwareDialog {

    //----------------------------------------------------------------------------
    //Class  DialogGenCert
    //----------------------------------------------------------------------------

    // Instances

    protected JDialog thisDialog = null;
    protected X509CertPlus cp = null;     // New key pair and certificate
    protected KeyStore ks = null;         // New java keystore
    /**
     * Shared by all instances and created once when the class loads, with the language from
     * PropertyReader; the constructor needs it before initDialog, for the heading passed to super.
     */
    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    // Visual Components
    protected JLabel lblAlias = null;
    protected JLabel lblCN = null;
    protected JLabel lblO = null;
    protected JLabel lblC = null;
    protected JLabel lblCexpl = null;
    protected JLabel lblEMAIL = null;
    protected JLabel lblAlgorithm = null;
    protected JLabel lblKeyLen = null;
    protected JLabel lblValidFrom = null;
    protected JLabel lblValidTo = null;
    protected JLabel lblComment = null;
    protected JLabel lblOMail = null;

    protected YTextField fldAlias = null;
    protected JTextField fldCN = null;
    protected JTextField fldO = null;
    protected JTextField fldC = null;
    protected JTextField fldEMAIL = null;
    protected JComboBox<String> cmbAlgorithm = null;
    protected JComboBox<String> cmbKeyLen = null;
    protected JDateChooser jdcValidFrom = null;
    protected JDateChooser jdcValidTo = null;
    protected YTextArea fldComment = null;
    protected JTextField fldOMail = null;
    
    /**
     * List model of the certificate tab; Save uses it to reject an alias that already exists.
     */
    protected ModelCerts cmodel = null;
    /**
     * Read once per instance, after the superclass constructor and before initDialog; it decides
     * both the panel layout and which checks Save performs.
     */
    boolean connectVersion = GuiMain.getSrvCss().isConnectVersion();
    /**
     * Set from the server settings in initDialog; consulted only on the non-connect Save path,
     * when the operator mail is empty.
     */
    boolean guiPolicyOperatorMailMandatory = false;
    
    public DialogGenCert(As2Cert currentCert) {
        super(GuiMain.getMainApp(),msg.getString("Gui.DialogGenCert.Heading"), true);
        // Fetched before initDialog, which registers it with the alias field.
        cmodel = GuiMain.getCtab().getClistModel();
        initDialog();
        setContents( currentCert );
        showDialog();

    }


    private void initDialog() {
        // Kept so the inner listener classes can use the dialog as owner of their message boxes
        // and hide it.
        thisDialog = this;
        guiPolicyOperatorMailMandatory = GuiMain.getSrvCss().isGuiPolicyOperatorMailMandatory();
        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        lblAlias = new JLabel(msg.getString("Gui.DialogGenCert.Alias"));
        lblCN = new JLabel(msg.getString("Gui.DialogGenCert.CN"));
        lblO = new JLabel(msg.getString("Gui.DialogGenCert.O"));
        lblC = new JLabel(msg.getString("Gui.DialogGenCert.C"));
        lblCexpl = new JLabel(msg.getString("Gui.DialogGenCert.C.Explanation"));
        lblEMAIL = new JLabel(msg.getString("Gui.DialogGenCert.EMAIL"));
        lblAlgorithm = new JLabel(msg.getString("Gui.DialogGenCert.Algorithm"));
        lblKeyLen = new JLabel(msg.getString("Gui.DialogGenCert.KeyLen"));
        lblValidFrom = new JLabel(msg.getString("Gui.DialogGenCert.Valid.From"));
        lblValidTo = new JLabel(msg.getString("Gui.DialogGenCert.Valid.To"));
        lblComment = new JLabel(msg.getString("Gui.DialogGenCert.Comment"));
        lblOMail = new JLabel(msg.getString("Gui.DialogGenCert.OMail"));
              
        fldAlias = new YTextField(40,true);
        fldAlias.registerValidityChecker(cmodel);
        fldCN = new YTextField(40,true);
        fldO = new YTextField(40,true);
        fldC = new YTextField(4,true);
        fldEMAIL = new YTextField(40,true);
        
        //Fill Algorithms combobox
        List<String> algos = Arrays
        		.asList(SigAlgs.getSignatureAlgorithms())
        		.stream()
        		.filter((algo) -> algo.length() > 0)
        		.collect(Collectors.toList());
        cmbAlgorithm = new JComboBox<>(algos.toArray(new String[algos.size()]));
        //Set the configured signature algorithm as default
        String defaultAlgorithm = PropertyReader.getAs2SignatureAlgorithm();
        // If the configured algorithm is not among the items, a non-editable JComboBox keeps its
        // current selection, which is the first listed algorithm.
        cmbAlgorithm.setSelectedItem(defaultAlgorithm);
        
        
        //Fill Key Length combobox
        String[] lengths = {"1024","2048", "4096"};
        cmbKeyLen = new JComboBox<>(lengths);
        // The key-length choices are fixed numeric strings so Save can parse the selection with
        // Integer.parseInt; 2048 is preselected.
        cmbKeyLen.setSelectedItem("2048");

        jdcValidFrom = new JDateChooser();
        jdcValidTo = new JDateChooser();
        
        fldComment = new YTextArea(3,40,true);
        fldOMail = new YTextField(40,true);
        
        //Set defaults (Now and +10 years for the connect version, +2 years otherwise)
        GregorianCalendar cal = new GregorianCalendar();
        jdcValidFrom.setDate(cal.getTime());
        if(connectVersion){
        	cal.add(Calendar.YEAR, 10);
        } else {
        	cal.add(Calendar.YEAR, 2);
        }
        jdcValidTo.setDate(cal.getTime()); 

        JPanel panelCertDetails = new JPanel(new RiverLayout());
        panelCertDetails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogGenCert.Title")));
        // In the connect version the alias row and its separator are left out and CN starts the
        // panel.
        if (connectVersion){
            panelCertDetails.add("left",lblCN);
        } else{
            panelCertDetails.add("left",lblAlias);
            panelCertDetails.add("tab",fldAlias);
            panelCertDetails.add("br hfill",new JSeparator());
        	
            panelCertDetails.add("br",lblCN);
        }
        panelCertDetails.add("tab",fldCN);
        panelCertDetails.add("br",lblO);
        panelCertDetails.add("tab",fldO);
        panelCertDetails.add("br",lblC);
        panelCertDetails.add("tab",fldC);
        panelCertDetails.add("tab",lblCexpl);
        panelCertDetails.add("br",lblEMAIL);
        panelCertDetails.add("tab",fldEMAIL);


        panelCertDetails.add("br",lblAlgorithm);
        panelCertDetails.add("tab",cmbAlgorithm);
        panelCertDetails.add("br",lblKeyLen);
        panelCertDetails.add("tab",cmbKeyLen);
        panelCertDetails.add("br",lblValidFrom);
        panelCertDetails.add("tab",jdcValidFrom);
        panelCertDetails.add("br",lblValidTo);
        panelCertDetails.add("tab",jdcValidTo);
        // Operator mail and comment appear only outside the connect version, matching the Save
        // path, which validates them only there.
        if (!connectVersion){
        	panelCertDetails.add("br hfill",new JSeparator());
        	panelCertDetails.add("br",lblOMail);
        	panelCertDetails.add("tab",fldOMail);
        	panelCertDetails.add("br",lblComment);
        	panelCertDetails.add("tab",new JScrollPane(fldComment));
        }
                
        boxContent.add(panelCertDetails);
        JButton btnSave = new JButton(msg.getString("Gui.DialogGenCert.Save"));
        btnSave.addActionListener(new SaveActionListener());
        JButton btnCancel = new JButton(msg.getString("Gui.DialogGenCert.Cancel"));
        btnCancel.addActionListener(new CancelActionListener());
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnSave);
        btnPanel.add(btnCancel);
        boxContent.add(btnPanel);
        
    }


    private void setContents(As2Cert cert){

        // With no certificate, or one without a certificate object, the fields stay as initDialog
        // left them. Only CN, O, C and EMAIL are copied from the subject DN; alias, dates,
        // algorithm and key length keep their defaults.
        if ((cert == null) || (cert.getCert() == null)) return;
        X509DN dn = new X509DN(cert.getCert().getSubject());
        fldCN.setText(dn.getDnCN());
        fldO.setText(dn.getDnO());
        fldC.setText(dn.getDnC());
        fldEMAIL.setText(dn.getDnEMAIL());
    }
    


    private void showDialog() {
        pack();
        setResizable(false);
        setVisible(true);
    }

    /**
     * The getters trim the current field text; getOMail returns the lowercased form once Save has
     * written it back.
     */
    public String getAlias (){
        return fldAlias.getText().trim();
    }

    public String getOMail (){
        return fldOMail.getText().trim();
    }
    
    public String getcommentl(){
        return fldComment.getText().trim();
    }
    
    /**
     * Null if Save never got as far as creating the keystore, for example after a plain Cancel.
     */
    public KeyStore getKeyStore(){
        return ks;
    }

    

    //----------------------------------------------------------------------------
    //Class  SaveActionListener          ('Save' Button)
    //----------------------------------------------------------------------------
    protected class SaveActionListener implements ActionListener {
        //------------------------------------------------------------------------
        //Method  actionPerformed  (ActionEvent)
        //------------------------------------------------------------------------
        @Override
        public void actionPerformed(ActionEvent e) {

            // Fixed alias for the connect version, where no alias field is shown; otherwise
            // replaced by the trimmed user input.
            String alias = "_eas2_";
            if ( !connectVersion){
            	alias = fldAlias.getText().trim();
            	// Alias checks run in order: empty, the literal 'null' in any letter case, then an
            	// alias already in the model. Each failure shows an error, puts focus back on the
            	// field and keeps the dialog open.
            	if (alias.equals("")) {
            		new YMessageBoxError(thisDialog, 
            				msg.getString("Gui.Buttons.Error"), 
            				msg.getString("Gui.ButtonsCerts.Error.EmptyField") );
            		fldAlias.requestFocus();
            		return;
            	}
            	if (alias.equalsIgnoreCase("null")) {
            		new YMessageBoxError(thisDialog, 
            				msg.getString("Gui.Buttons.Error"), 
            				msg.getString("Gui.ButtonsCerts.Error.NullValue") );
            		fldAlias.requestFocus();
            		return;
            	}

            	if (cmodel.exists(alias)) {
            		new YMessageBoxError(thisDialog, 
            				msg.getString("Gui.Buttons.Error"), 
            				msg.getString("Gui.ButtonsCerts.Error.Alias") );
            		fldAlias.requestFocus();
            		return;
            	}

            	// Lowercased and trimmed before validation; an empty value is accepted unless the
            	// operator-mail policy is on.
            	String omail = fldOMail.getText().toLowerCase().trim();
            	if (omail.equals("")){
            		if (guiPolicyOperatorMailMandatory){
                        new YMessageBoxError(thisDialog,
                                msg.getString("Gui.ButtonsCerts.Policy.Error"),
                                msg.getString("Gui.ButtonsCerts.Policy.OMailMandatory"));
                        fldOMail.requestFocus();
                        return;
            		}
            	} else{
            	
            		String errMsg = msg.getString("Gui.ButtonsCerts.Error.MailAddress");
            		try{
            			new InternetAddress(omail);
            		} catch (AddressException e1) {
            			errMsg += " [" + e1.getMessage() + " ]";
            			new YMessageBoxError(thisDialog, msg.getString("Gui.Details.Error"), errMsg);
            			fldOMail.requestFocus();
            			return;
            		}
            		// Runs only after InternetAddress parsed the value, so it catches input the
            		// parser accepts without '@'.
            		if (!omail.contains("@")) {
            			errMsg += " [ @ character is missing ]";
            			new YMessageBoxError(thisDialog, msg.getString("Gui.Details.Error"), errMsg);
            			fldOMail.requestFocus();
            			return;
            		}
            		// Writes the normalized address back so getOMail returns the value that was
            		// validated.
            		fldOMail.setText(omail);
            	}
            }
            
            

            // The combo box holds only the three numeric strings, so parseInt gets a valid number
            // here.
            int keyLen = Integer.parseInt(cmbKeyLen.getSelectedItem().toString());
            Date validFrom = jdcValidFrom.getDate();
            Date validTo = jdcValidTo.getDate();

            thisDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
            	String algorithm = (String) cmbAlgorithm.getSelectedItem();
            	// DirectoryStringBuilder combines CN, O, C and EMAIL into the subject name passed
            	// along with alias, algorithm, key length and dates. An IllegalArgumentException
            	// from this block is reported as missing mandatory fields; any other exception is
            	// reported as a key-generation error with its message.
            	cp = new X509CertPlus(alias,
            			algorithm, 
            			new DirectoryStringBuilder()
            			.withName(fldCN.getText())
            			.withOrganization(fldO.getText())
            			.withCountryCode(fldC.getText())
            			.withEMail(fldEMAIL.getText())
            			.build(),
            			keyLen, 
            			validFrom, 
            			validTo);

                //Build a new keystore using new cert and password 
            	String password = "eas2pw";
            	// Loading with a null stream creates an empty JKS keystore in memory; the new
            	// private key and its chain are stored under the chosen alias, protected by the
            	// same fixed password as the store.
            	ks = KeyStore.getInstance("JKS");
            	ks.load(null, "eas2pw".toCharArray());
            	ks.setKeyEntry(alias, cp.getKey(), "eas2pw".toCharArray(), cp.getChain());

            }catch (IllegalArgumentException ia) {
            	new YMessageBoxError(thisDialog, 
            			msg.getString("Gui.Buttons.Error"), 
            			msg.getString("Gui.ButtonsCerts.Error.MandatoryFields"));
            	return;
            }catch (Exception e1){
            	new YMessageBoxError(thisDialog, 
            			msg.getString("Gui.Buttons.Error"), 
            			msg.getString("Gui.ButtonsCerts.Error.KeyGen")+" [" + e1.getMessage() + "]");
            	return;
            }finally {
            	// Runs on every exit from the try, including the early returns after an error box,
            	// so the wait cursor is always reset.
            	thisDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            // Reached only after the keystore was built; every error above returns first and
            // leaves the dialog open for correction.
            thisDialog.setVisible(false);
        }
    }
    
    
    //----------------------------------------------------------------------------
    //Class  CancelActionListener        ('Cancel' Button)
    //----------------------------------------------------------------------------
    protected class CancelActionListener implements ActionListener {
        //------------------------------------------------------------------------
        //Method  actionPerformed  (ActionEvent)
        //------------------------------------------------------------------------
        @Override
        public void actionPerformed(ActionEvent e) {
            // Hides the dialog without touching cp or ks.
            thisDialog.setVisible(false);
        }
    }

}
