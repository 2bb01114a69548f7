/*
 * Modal, read-only list of POP3 mails. The constructor wraps the given Pop3Mail array in a
 * ModelPop3Mails table model and shows it in a scrolling YTable sized relative to the main window,
 * with a single OK button that hides the dialog. Construction only builds and packs the window; a
 * separate showDialog call makes it visible and blocks until it is hidden. If building the table
 * throws, the stack trace is printed and the titled panel is shown without the list.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YTable;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.datadosen.component.RiverLayout;

public class DialogPop3Mails extends LocationAwareDialog {
	//-----------------------------------------------------------------------------------------------------------------
	protected JDialog thisDialog = null;
	/**
	 * Static, so every instance shares one message source created with the language read when the
	 * class loads.
	 */
	protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	//----------------------------------------------------------------------------------------
	private YTable mailtable = null;
	/**
	 * Stays null when building the table fails; the panel code below checks for that before adding
	 * it.
	 */
	private JScrollPane scrollMailList = null;
	//-----------------------------------------------------------------------------------------------------------------
	// Create a dialog
	public DialogPop3Mails(Pop3MailRetriever.Pop3Mail mails[]) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogPop3Mails.Heading"), true);
		initDialog(mails);
	}
	//-----------------------------------------------------------------------------------------------------------------
	private void initDialog(Pop3MailRetriever.Pop3Mail mails[]) {
		thisDialog = this; 
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);
		
		//-------------------------------------------------------------------------------------------
		// Mail list
		//-------------------------------------------------------------------------------------------
		try {
			ModelPop3Mails mmodel = new ModelPop3Mails(mails);	
			mailtable = new YTable(mmodel, null);
			// Column widths are fractions of the main window width, 40, 30 and 30 percent; for a
			// 1000-pixel window that gives 400, 300 and 300 pixels.
			mailtable.setPreferredColumnWidth(0, GuiMain.getMainApp().getWidth()*4/10);
			mailtable.setPreferredColumnWidth(1, GuiMain.getMainApp().getWidth()*3/10);
			mailtable.setPreferredColumnWidth(2, GuiMain.getMainApp().getWidth()*3/10);
			scrollMailList = new JScrollPane(mailtable);
			// The viewport is two thirds of the main window wide and a quarter as tall, with
			// integer division truncating, e.g. 666 by 200 for a 1000 by 800 window.
			scrollMailList.setPreferredSize(new Dimension(
					GuiMain.getMainApp().getWidth()*2/3, GuiMain.getMainApp().getHeight()/4));		
		} catch (Exception e) {
			e.printStackTrace();
		}		
		//-------------------------------------------------------------------------------------------
		JPanel panelPop3Mails = new JPanel(new RiverLayout());
		panelPop3Mails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogPop3Mails.Title")));
		// Without the scroll pane, the titled panel is still added but stays empty.
		if (scrollMailList != null) panelPop3Mails.add("left", scrollMailList);
		boxContent.add(panelPop3Mails);
		//-------------------------------------------------------------------------------------------
		JButton btnOK = new JButton(msg.getString("Gui.DialogPop3Mails.OK"));
		btnOK.addActionListener(new OKActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnOK);
		boxContent.add(btnPanel);
		//-------------------------------------------------------------------------------------------
		pack();
		setResizable(false);		
	}
	//-----------------------------------------------------------------------------------------------------------------
	public void showDialog() {
		// Blocks until OK hides the dialog, because the dialog was created as modal.
		setVisible(true);
	}
	//-----------------------------------------------------------------------------------------------------------------
	protected class OKActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			DialogPop3Mails.this.thisDialog.setVisible(false);
		}
	}
}
