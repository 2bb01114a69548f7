/*
 * Builds a modal dialog that lists every file transferred in one transaction, using a
 * ModelMultifile loaded from the server and shown in a YTable. The constructor builds the layout
 * through initDialog. showDialog copies the model's text form to the clipboard before showing the
 * dialog, and the OK listener clears the clipboard again and hides the dialog. If loading fails,
 * the error is printed and the dialog shows only the empty titled panel and the OK button.
 */
package de.ei.eas2.gui.queue;

import de.ei.eas2.common.ClipBoard;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YTable;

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

/**
 * Implements the modal dialog to display details of an AS2 message (all original
 * files that were transmitted/received are listed).
 */

public class DialogMultifile extends LocationAwareDialog {

	/**
	 * Set in initDialog so that the inner OK listener can hide the enclosing dialog.
	 */
	protected JDialog thisDialog = null;

	protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private ModelMultifile mfmodel = null;
	private YTable mftable = null;
	private JScrollPane scrollMfList = null;

	/**
	 * Constructs the message details dialog.
	 * 
	 * @param t
	 *            Transaction whose details shall be displayed.
	 */
	public DialogMultifile(Transaction t) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogMultifile.Heading"),
				true);
		initDialog(t);
	}

	private void initDialog(Transaction t) {
		thisDialog = this;
		Box boxContent = Box.createVerticalBox();

		this.getContentPane().add(boxContent);


		try {
			mfmodel = new ModelMultifile(t);
			mftable = new YTable(mfmodel, null);
			// Column widths are shares of the main window width (15+10+35+20+20 = 100%). For
			// example, a 1000 px window gives 150, 100, 350, 200 and 200 px for logical name,
			// size, physical name, type and content id.
			mftable.setPreferredColumnWidth(0, GuiMain.getMainApp()
					.getWidth() * 15 / 100);
			mftable.setPreferredColumnWidth(1, GuiMain.getMainApp()
					.getWidth() * 10 / 100);
			mftable.setPreferredColumnWidth(2, GuiMain.getMainApp()
					.getWidth() * 35 / 100);
			mftable.setPreferredColumnWidth(3, GuiMain.getMainApp()
					.getWidth() * 20 / 100);
			mftable.setPreferredColumnWidth(4, GuiMain.getMainApp()
					.getWidth() * 20 / 100);
			scrollMfList = new JScrollPane(mftable);

			// The list pane is as wide as the main window and a quarter of its height.
			int height = GuiMain.getMainApp().getHeight()/4;
			scrollMfList.setPreferredSize(new Dimension(
					GuiMain.getMainApp().getWidth(), height));
		} catch (Exception e) {
			e.printStackTrace();
		}

		JPanel panelMultifile = new JPanel(new RiverLayout());
		panelMultifile.setBorder(BorderFactory.createTitledBorder(msg
				.getString("Gui.DialogMultifile.Title")));
		if (scrollMfList != null)
			panelMultifile.add("left", scrollMfList); //$NON-NLS-1$
		boxContent.add(panelMultifile);

		JButton btnOK = new JButton(msg.getString("Gui.DialogMultifile.OK")); //$NON-NLS-1$
		btnOK.addActionListener(new OKActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnOK);

		boxContent.add(btnPanel);

		pack();
		setResizable(false);
	}

	public void showDialog() {
		// mfmodel is null when the server load failed, so nothing is copied in that case.
		if (mfmodel != null)
			ClipBoard.writeTextToClipboard(mfmodel.getStringRepresentation());
		this.setVisible(true);
	}

	protected class OKActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Undoes the clipboard write done in showDialog.
			ClipBoard.clearClipboard();
			thisDialog.setVisible(false);
		}
	}
}
