/*
 * Builds the vertical column of buttons for the mail-server tab and sends each click to the owning
 * TabMailSrv. Add and edit open a DialogMailSrv and pass its result to the tab. Delete asks for
 * confirmation first. The two test buttons send a test mail or list POP3 mails, refresh reloads
 * the list, and close shuts the GUI. Button states change only inside setButtonsEnabled, which
 * reads the tab's current record, so it has to be called again after the selection changes. IO and
 * load failures end the GUI through GuiMain.closeGuiIOException, while duplicate-key, SQL and lock
 * errors are shown in message boxes.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.c2r.mailsrv.DialogCopy2Remote;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YMessageBoxYesNo;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.JButton;

public class ButtonsMailSrv
{
	private Box buttonPanel = null;
	private JButton btnAdd = null;
	private JButton btnCopy2Remote = null;
	private JButton btnDel = null;
	private JButton btnEdit = null;
	private JButton btnTestSmtp = null;
	private JButton btnTestPop3 = null;
	private JButton btnClose = null;
	private JButton btnRefresh = null;
	/**
	 * Shared by every listener. setButtonsEnabled allows it to be null, but the listeners call it
	 * without a check.
	 */
	protected TabMailSrv parentTab = null;

	public ButtonsMailSrv(TabMailSrv parentTab)
	{
		this.parentTab = parentTab;
		MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

		btnAdd = new JButton(msg.getString("Gui.ButtonsMailSrv.AddMailSrv"));
		btnAdd.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnAdd.addActionListener(new AddActionListener());

		btnCopy2Remote = new JButton(msg.getString("Gui.ButtonsMailSrv.Copy2Remote"));
		btnCopy2Remote.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnCopy2Remote.addActionListener(new Copy2RemoteActionListener());

		btnDel = new JButton(msg.getString("Gui.ButtonsMailSrv.DelMailSrv"));
		btnDel.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnDel.addActionListener(new DelActionListener());

		btnEdit = new JButton(msg.getString("Gui.ButtonsMailSrv.ChgMailSrv"));
		btnEdit.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnEdit.addActionListener(new EditActionListener());

		btnRefresh = new JButton(msg.getString("Gui.ButtonsMailSrv.Refresh"));
		btnRefresh.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnRefresh.setToolTipText(msg.getString("Gui.ButtonsMailSrv.Refresh.ToolTip"));
		btnRefresh.addActionListener(new RefreshActionListener());

		btnTestSmtp = new JButton(msg.getString("Gui.ButtonsMailSrv.TestSmtp"));
		btnTestSmtp.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnTestSmtp.addActionListener(new TestSmtpActionListener());

		btnTestPop3 = new JButton(msg.getString("Gui.ButtonsMailSrv.TestPop3"));
		btnTestPop3.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnTestPop3.addActionListener(new TestPop3ActionListener());

		btnClose = new JButton(msg.getString("Gui.Buttons.CloseApp"));
		btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnClose.addActionListener(new CloseActionListener());

		// Runs before the panel is assembled, because it only needs the buttons, which all exist
		// by now. If the tab has no list yet, only Add ends up enabled.
		setButtonsEnabled();

		// Glue splits the column into three groups (record buttons, test buttons, close) that
		// spread out as the panel grows. The 10-pixel struts keep a fixed gap inside a group.
		buttonPanel = Box.createVerticalBox();
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnAdd);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(btnCopy2Remote);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(btnDel);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(btnEdit);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(btnRefresh);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnTestSmtp);
		buttonPanel.add(Box.createVerticalStrut(10));
		buttonPanel.add(btnTestPop3);
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnClose);
		buttonPanel.add(Box.createVerticalGlue());
	}

	public Container getContainer()
	{
		return buttonPanel;
	}

	public void setButtonsEnabled()
	{
		MailSrv currentRecord = null;

		// During construction the tab may not have its list yet. currentRecord then stays null,
		// and every record-bound button is disabled.
		if (parentTab != null && parentTab.getMlist() != null)
		{
			currentRecord = parentTab.getCurrentMailSrv();
		}

		btnAdd.setEnabled(true);
		btnCopy2Remote.setEnabled(currentRecord != null);
		btnDel.setEnabled(currentRecord != null);
		btnEdit.setEnabled(currentRecord != null);

		boolean smtpProfile = false;
		boolean pop3Profile = false;

		if (currentRecord != null)
		{
			// The type is a bit mask, so a record with both the SMTP and the POP3 bit set enables
			// both test buttons, and a record with neither enables none.
			if ((currentRecord.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP)
			{
				smtpProfile = true;
			}

			if ((currentRecord.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3)
			{
				pop3Profile = true;
			}
		}

		btnTestSmtp.setEnabled(smtpProfile);
		btnTestPop3.setEnabled(pop3Profile);
	}

	protected class AddActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			DialogMailSrv sdialog = new DialogMailSrv();

			try
			{
				// A duplicate key ends in an error box and the GUI stays open. IO and load
				// failures close it.
				parentTab.insertNewMailSrv(sdialog.getMailSrv());
			}
			catch (IOException e1)
			{
				GuiMain.closeGuiIOException();
			}
			catch (DbObject.LoadObjectException e2)
			{
				GuiMain.closeGuiIOException();
			}
			catch (DuplicateKeyException duplicateKeyException)
			{
				MessageFactory msgf = new MessageFactory(PropertyReader.getEas2Language());
				new YMessageBoxError(parentTab.getContainer(), msgf.getString("Gui.Details.Error"), msgf.getString("Gui.DetailsMailSrv.ErrorDuplicateID"));
			}
		}
	}

	protected class Copy2RemoteActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The button is enabled only while a record is selected, so s comes from the current
			// selection.
			MailSrv s = parentTab.getCurrentMailSrv();
			DialogCopy2Remote dialogCopy2Remote = new DialogCopy2Remote(s);
		}
	}

	protected class DelActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			MessageFactory msgf = new MessageFactory(PropertyReader.getEas2Language());
			YMessageBoxYesNo ask = new YMessageBoxYesNo(parentTab.getContainer(), msgf.getString("Gui.Buttons.RUSure"), msgf.getString("Gui.Buttons.Really"));
			// Nothing is deleted unless the user confirms.
			if (ask.userChoseYes())
			{
				try
				{
					parentTab.deleteCurrentMailSrv();
				}
				catch (IOException | DbObject.LoadObjectException ex)
				{
					GuiMain.closeGuiIOException();
				}
				catch (SQLException e2)
				{
					// The database message is appended in brackets to the localized text, e.g.
					// "<text> [<SQL message>]", so the user sees the cause.
					new YMessageBoxError(GuiMain.getMainApp(), msgf.getString("Gui.Buttons.Error"), msgf.getString("Gui.ButtonsMailSrv.Error.Key.Delete") + " [" + e2.getMessage() + "]");
				}
				catch (OptimisticLockingException oe)
				{
					// Raised when the stored record was changed after it was loaded. The user gets
					// a warning instead of an error.
					new YMessageBoxWarning(GuiMain.getMainApp(), msgf.getString("Gui.Lock"), msgf.getString("Gui.Lock.Detail"));
				}
			}
		}
	}

	protected class EditActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			MessageFactory msgf = new MessageFactory(PropertyReader.getEas2Language());
			MailSrv s = parentTab.getCurrentMailSrv();
			// The dialog opens pre-filled with the selected record, and its result replaces that
			// record through updateCurrentMailSrv.
			DialogMailSrv sdialog = new DialogMailSrv(s);

			try
			{
				parentTab.updateCurrentMailSrv(sdialog.getMailSrv());
			}
			catch (IOException | DbObject.LoadObjectException e1)
			{
				GuiMain.closeGuiIOException();
			}
			catch (SQLException ex)
			{
				new YMessageBoxError(GuiMain.getMainApp(), msgf.getString("Gui.Buttons.Error"), msgf.getString("Gui.ButtonsMailSrv.Error.Key.Update") + " [" + ex.getMessage() + "]");
			}
			catch (OptimisticLockingException oe)
			{
				new YMessageBoxWarning(GuiMain.getMainApp(), msgf.getString("Gui.Lock"), msgf.getString("Gui.Lock.Detail"));
			}
		}
	}

	protected class TestSmtpActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			DialogTestSmtp dts = new DialogTestSmtp();
			// If the dialog yields no address, no test mail is sent.
			if (dts.getMailAddress() == null)
			{
				return;
			}

			try
			{
				parentTab.sendTestMail(dts.getMailAddress());
			}
			catch (IOException e1)
			{
				GuiMain.closeGuiIOException();
			}
		}
	}

	protected class TestPop3ActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				Pop3MailRetriever.Pop3Mail[] mails = parentTab.listPop3Mails();

				// A null array from the tab means there is nothing to show, so no dialog opens.
				if (mails != null)
				{
					DialogPop3Mails dlg = new DialogPop3Mails(mails);
					dlg.showDialog();
				}
			}
			catch (IOException e1)
			{
				GuiMain.closeGuiIOException();
			}
			catch (DbObject.LoadObjectException e1)
			{
				GuiMain.closeGuiIOException();
			}
		}
	}

	protected class CloseActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			GuiMain.closeGui();
		}
	}

	protected class RefreshActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// IO and load failures during the reload close the GUI, the same as for the other
				// record operations.
				parentTab.refreshList();
			}
			catch (IOException e1)
			{
				GuiMain.closeGuiIOException();
			}
			catch (DbObject.LoadObjectException e2)
			{
				GuiMain.closeGuiIOException();
			}
		}
	}
}
