package de.ei.eas2.gui.c2r.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.CopyResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

/**
 * The modal dialog showing the results of copying a MailSrv object to a remote EAS2 server. This dialog is called
 * after the DialogCopy2Remote to show the results of the copy process to the user.<br>
 * Simply pass in a {@link CopyResult} object and you see all results.
 */
public class DialogCopyResults extends LocationAwareDialog implements ActionListener {
	
// ///////////////////////////////////////////////////////////////////////////
// Selected attributes
	
	private static final MessageFactory 	msg 						= new MessageFactory( PropertyReader.getEas2Language() );
	
	private JLabel 							lblCopyMailSrv		 		= null;
	private JLabel							lblCopyMailSrvResult		= null;
	
	private JButton 						btnOk 						= null;
	
	private CopyResult						mailSrvResult				= null;
	
// ///////////////////////////////////////////////////////////////////////////
	
	/** The constructor of {@link DialogCopyResults} dialog, called from {@link DialogCopy2Remote} after all copy steps are finished. */
	public DialogCopyResults(CopyResult mailSrvResult) {
		// Modal, so the constructor returns only after the user closes the dialog with OK.
		super(GuiMain.getMainApp()	, msg.getString("Gui.DialogCopyResults.Heading")	, true);
		this.mailSrvResult = mailSrvResult;
		
		initDialog();
		
		pack();
		setResizable(false);
		setVisible(true);
	}

// ///////////////////////////////////////////////////////////////////////////

	/** Initialisation of dialog. */
	private void initDialog() {
		lblCopyMailSrv		 	= new JLabel(msg.getString("Gui.DialogCopyResults.CopyMailSrv") );
		// The result object builds its own label, so a success or an error is shown in whatever
		// form CopyResult chooses.
		lblCopyMailSrvResult	= mailSrvResult.makeIntoLabel();
		
		// Reuses the OK text key of the copy dialog rather than a key of its own.
		btnOk = new JButton(msg.getString("Gui.DialogCopy2Remote.OK") );
		btnOk.addActionListener(this);
		
		JPanel panelDetails = new JPanel(new RiverLayout() );
		panelDetails.setBorder(BorderFactory.createEmptyBorder() );
		
		panelDetails.add("left"	, lblCopyMailSrv);
		panelDetails.add("tab"	, lblCopyMailSrvResult);
		
		// OK only hides the dialog; the caller has already taken what it needs from the result.
		panelDetails.add("br center", btnOk);
		
		getContentPane().add(panelDetails);
	}
	
// ///////////////////////////////////////////////////////////////////////////
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnOk) ) {
			setVisible(false);
		}
	}
	
}
