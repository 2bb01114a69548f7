/*
 * Shows the given audit log text in a modal dialog, in a scrolling text area with a close button.
 * Because the dialog is modal and setVisible(true) is called last, the constructor returns only
 * after the dialog is closed.
 */
package de.ei.eas2.gui.common;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YTextArea;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.datadosen.component.RiverLayout;

public class DialogAuditLog extends LocationAwareDialog
{
  final private MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
  
	public DialogAuditLog(final String auditLog)
	{
		// The dialog is modal and has an empty title.
		super(GuiMain.getMainApp(), "", true);
 
		final Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);

		final JPanel panel = new JPanel(new RiverLayout());
		final YTextArea text = new YTextArea(16, 60, false);

		final JScrollPane scrollPane = new JScrollPane(text);
		panel.add("left hfill vfill", scrollPane);

		final JButton btnClose = new JButton(msg.getString("Gui.DialogAuditLog.Close"));
		btnClose.addActionListener(e -> setVisible(false));
		panel.add("br center", btnClose);

		text.setText(auditLog);
		// Moves the caret to the start so the view opens at the top of the log.
		text.setCaretPosition(0);

		boxContent.add(panel);
		pack();
		setVisible(true);
	}
}
