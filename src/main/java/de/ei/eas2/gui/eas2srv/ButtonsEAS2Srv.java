/*
 * Builds a vertical column of buttons for the server list tab: add, delete, edit, test all, start
 * GUI and close. Every listener passes the work to the parent tab. Enabled states are set only
 * when setButtonsEnabled or setTestButtonEnabled runs, so callers must run them again after the
 * selection, the server state or a test run changes.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiLauncher;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;

public class ButtonsEAS2Srv
{
	private Box buttonPanel = null;
	
	private JButton btnAdd = null;
	private JButton btnDel = null;
	private JButton btnEdit = null;
	private JButton btnTestAllServer = null;
	private JButton btnStartGUI = null;
	private JButton btnClose = null;
	
	/**
	 * The tab whose selection and server list all listeners act on.
	 */
	protected TabEAS2Srv parentTab = null;	

	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	
	public ButtonsEAS2Srv(TabEAS2Srv parentTab)
	{
		this.parentTab = parentTab;
		
		btnAdd = new JButton(msg.getString("Gui.ButtonsEAS2Srv.AddEAS2Srv"));
		btnAdd.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnAdd.addActionListener(new AddActionListener());
		
		btnDel = new JButton(msg.getString("Gui.ButtonsEAS2Srv.DelEAS2Srv"));
		btnDel.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnDel.addActionListener(new DelActionListener());

		btnEdit = new JButton(msg.getString("Gui.ButtonsEAS2Srv.ChgEAS2Srv"));
		btnEdit.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnEdit.addActionListener(new EditActionListener());
		
		btnTestAllServer = new JButton(msg.getString("Gui.ButtonsEAS2Srv.TestAllEAS2Srv"));
		btnTestAllServer.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnTestAllServer.addActionListener(new TestAllServerActionListener());
		
		btnStartGUI = new JButton(msg.getString("Gui.ButtonsEAS2Srv.StartEAS2Gui"));
		btnStartGUI.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnStartGUI.addActionListener(new StartRWGuiActionListener());

		btnClose = new JButton(msg.getString("Gui.Buttons.CloseApp"));
		btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnClose.addActionListener(new CloseActionListener());

		// Runs before layout; it copes with a parent tab whose server list is still null, in which
		// case nothing counts as selected.
		setButtonsEnabled();

		buttonPanel = Box.createVerticalBox();
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnAdd);
		buttonPanel.add(Box.createVerticalStrut(8));
		buttonPanel.add(btnDel);
		buttonPanel.add(Box.createVerticalStrut(8));
		buttonPanel.add(btnEdit);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnTestAllServer);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnStartGUI);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnClose);
		buttonPanel.add(Box.createVerticalGlue());
	}
	
	public Container getContainer()
	{
		return buttonPanel;
	}
	
	/**
	 * Delete and edit need only a selection. Start GUI also needs the selected server's state to
	 * be something other than UNSUPPORTED. The test button is left alone here.
	 */
	public void setButtonsEnabled()
	{
		EAS2Srv selected = null;
		if(parentTab != null && parentTab.getSrvList() != null)
			selected = parentTab.getCurrentEAS2Srv();
		
		final boolean recordSelected = (selected != null);
		boolean compatible = true;
		if(selected != null && selected.getCurrentState() == EAS2Srv.ServerState.UNSUPPORTED)
			compatible = false;
		
		btnDel.setEnabled(recordSelected);
		btnEdit.setEnabled(recordSelected);
		btnStartGUI.setEnabled(recordSelected && compatible);
	}
	
	/**
	 * While a test runs, the button is disabled and its label switches to the running text.
	 * Passing true restores the normal label.
	 */
	public void setTestButtonEnabled(final boolean enabled)
	{
		btnTestAllServer.setEnabled(enabled);
		btnTestAllServer.setText( enabled ? msg.getString("Gui.ButtonsEAS2Srv.TestAllEAS2Srv") :  msg.getString("Gui.ButtonsEAS2Srv.TestAllEAS2SrvRunning"));
	}

	protected class AddActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The modal dialog blocks until closed. getEAS2Srv is null if the user did not save,
			// and that value is passed to insertNewEAS2Srv unchanged.
			DialogEAS2Srv sdialog = new DialogEAS2Srv();
			parentTab.insertNewEAS2Srv(sdialog.getEAS2Srv());
		}
	}

	protected class DelActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
			final YMessageBoxYesNo ask = new YMessageBoxYesNo(
					parentTab.getContainer(), 
					msg.getString("Gui.Buttons.RUSure"), 
					msg.getString("Gui.Buttons.Really"));
			// The current server is deleted only after the user confirms with yes.
			if (ask.userChoseYes())
			{
				parentTab.deleteCurrentEAS2Srv();
			}
		}
	}
	
	protected class EditActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			EAS2Srv s = parentTab.getCurrentEAS2Srv();
			// The dialog is opened with the current server's values.
			DialogEAS2Srv sdialog = new DialogEAS2Srv(s);

			s = sdialog.getEAS2Srv(); // null in case user doesn't click save
			// Only on save is the current entry replaced and the whole server list stored.
			if (s != null)
			{
				parentTab.updateCurrentEAS2Srv(s);
				parentTab.getSrvListModel().storeServerList();
			}
		}
	}
	
	protected class TestAllServerActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			parentTab.testConnectionForAllServers();
		}
	}
	
	protected class StartRWGuiActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Passes false to startGui; StartROGuiActionListener passes true.
			parentTab.startGui(false);	
		}
	}
	
	protected class StartROGuiActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			parentTab.startGui(true);	
		}
	}
	
	protected class CloseActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
		  // Closes the whole application GUI, not just this tab.
		  GuiLauncher.closeGui();
		}
	}
}
