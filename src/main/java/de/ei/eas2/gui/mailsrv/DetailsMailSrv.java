/*
 * Builds the detail form for one mail-server profile and converts between a MailSrv and its
 * fields. setValues fills the fields from a record or from defaults, verifyDialog checks the
 * input, and getValues builds a fresh MailSrv. getValues parses port and retrieve with
 * Integer.parseInt, so it should only run after verifyDialog has passed. The no-argument
 * constructor makes a read-only form and the record constructor an editable one. Only the record
 * constructor given null shows the SID row and checks for duplicate IDs. The version of the loaded
 * record is carried into getValues for optimistic locking.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.common.DialogAuditLog;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YShowAuditLogButton;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DetailsMailSrv
{
	/**
	 * Static, so every instance shares one title, which is reset on each initDetails.
	 */
	static String borderTitle = "";
	private JPanel panelServerDetails = null;
	protected YTextField fldSID = null;
	protected JTextField fldHost = null;
	protected JTextField fldPort = null;
	protected JTextField fldUser = null;
	protected JTextField fldPasswd = null;
	protected JTextField fldRetrieve = null;
	protected JTextArea fldDescr = null;
	protected JCheckBox fldSmtp = null;
	protected JCheckBox fldPop3 = null;
	protected JCheckBox fldSsl = null;
	protected JComboBox<String> cmbMethod = null;
	protected JTextField fldMethod = null;
	protected JLabel lblSID = null;
	protected JLabel lblHost = null;
	protected JLabel lblPort = null;
	protected JLabel lblUser = null;
	protected JLabel lblPasswd = null;
	protected JLabel lblRetrieve1 = null;
	protected JLabel lblRetrieve2 = null;
	protected JLabel lblDescr = null;
	/**
	 * Taken from the last record passed to setValues. getValues writes it into the built MailSrv.
	 */
	protected Long version = null;
	protected JButton btnShowAuditLog = null;

	/**
	 * Null means a new entry. This decides whether the SID row is shown and whether duplicate IDs
	 * are checked.
	 */
	private MailSrv sIn = null;
	/**
	 * The language is read once, when the class loads, so a later language change does not reach
	 * this form.
	 */
	protected static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	public DetailsMailSrv()
	{
		sIn = null;
		initDetails(false);
	}

	public DetailsMailSrv(MailSrv s)
	{
		sIn = s;
		initDetails(true);
	}

	private void initDetails(boolean editable)
	{
		borderTitle = msg.getString("Gui.DetailsMailSrv.Title");

		lblSID = new JLabel(msg.getString("Gui.DetailsMailSrv.SID"));
		lblHost = new JLabel(msg.getString("Gui.DetailsMailSrv.Host"));
		lblPort = new JLabel(msg.getString("Gui.DetailsMailSrv.Port"));
		lblUser = new JLabel(msg.getString("Gui.DetailsMailSrv.User"));
		lblPasswd = new JLabel(msg.getString("Gui.DetailsMailSrv.Passwd"));
		lblRetrieve1 = new JLabel(msg.getString("Gui.DetailsMailSrv.Retrieve1"));
		lblRetrieve2 = new JLabel(msg.getString("Gui.DetailsMailSrv.Retrieve2"));
		lblDescr = new JLabel(msg.getString("Gui.DetailsMailSrv.Descr"));

		btnShowAuditLog = new YShowAuditLogButton();
		btnShowAuditLog.addActionListener(new ShowAuditLogActionListener());
		btnShowAuditLog.setEnabled(false);

		fldSID = new YTextField(18, editable);
		if (editable == true && sIn == null)
		{
			ModelMailSrv smodel = GuiMain.getMtab().getMlistModel();
			// New IDs are checked against the list model while typing, in addition to the check in
			// verifyDialog.
			fldSID.registerValidityChecker(smodel);
		}
		fldHost = new YTextField(18, editable);
		fldPort = new YTextField(18, editable);
		fldUser = new YTextField(18, editable);
		fldPasswd = new YTextField(18, editable);
		fldRetrieve = new YTextField(18, editable);
		fldDescr = new YTextArea(3, 18, editable);
		String lblSmtp = msg.getString("Gui.DetailsMailSrv.SMTP");
		fldSmtp = new YCheckBox(lblSmtp, editable);
		String lblPop3 = msg.getString("Gui.DetailsMailSrv.POP3");
		fldPop3 = new YCheckBox(lblPop3, editable);
		fldPop3.addActionListener(new CheckBoxActionListener());
		String lblSsl = msg.getString("Gui.DetailsMailSrv.Ssl");
		fldSsl = new YCheckBox(lblSsl, editable);
		fldSsl.addActionListener(new CheckBoxActionListener());
		// The index is what gets stored as the method: 0 is STARTTLS and 1 is SSL. Reordering
		// these strings changes the meaning of stored records.
		String[] methods = { "STARTTLS", "SSL" };
		cmbMethod = new JComboBox<>(methods);
		// A read-only text mirror of the combo, shown in place of it when the form is not
		// editable.
		fldMethod = new YTextField(18, editable);

		panelServerDetails = new JPanel(new RiverLayout());
		panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));

		if (editable == true && sIn == null)
		{
			panelServerDetails.add("left", lblSID);
			panelServerDetails.add("tab", fldSID);
		}
		else
		{
			// Two empty labels take the place of the SID row so the checkboxes keep the same tab
			// columns.
			panelServerDetails.add("left", new JLabel(""));
			panelServerDetails.add("tab", new JLabel(""));
		}
		panelServerDetails.add("tab", fldSmtp);
		panelServerDetails.add("tab", fldPop3);
		panelServerDetails.add("tab", fldSsl);
		if (editable)
		{
			panelServerDetails.add("tab", cmbMethod);
		}
		else
		{
			panelServerDetails.add("tab", fldMethod);
		}

		panelServerDetails.add("br", lblHost);
		panelServerDetails.add("tab", fldHost);
		panelServerDetails.add("tab", lblPort);
		panelServerDetails.add("tab", fldPort);

		panelServerDetails.add("br", lblUser);
		panelServerDetails.add("tab", fldUser);
		panelServerDetails.add("tab", lblPasswd);
		panelServerDetails.add("tab", fldPasswd);

		panelServerDetails.add("br", lblRetrieve1);
		panelServerDetails.add("tab", fldRetrieve);
		panelServerDetails.add("tab hfill", lblRetrieve2);

		final JPanel labelAndButtonPanel = new YSubPanel();
		labelAndButtonPanel.add("left", lblDescr);
		labelAndButtonPanel.add("br center", btnShowAuditLog);

		panelServerDetails.add("br", labelAndButtonPanel);
		panelServerDetails.add("tab hfill", new JScrollPane(fldDescr));

		setValues(sIn);
	}

	public Container getContainer()
	{
		return panelServerDetails;
	}

	public void setValues(MailSrv s)
	{
		if (s == null)
		{
			panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));

			fldSID.setText("");
			fldHost.setText("");
			fldPort.setText("");
			fldUser.setText("");
			fldPasswd.setText("");
			// Defaults for a new profile: SMTP only, no SSL, method STARTTLS, and a retrieve value
			// of 30.
			fldRetrieve.setText("30");
			fldDescr.setText("");
			fldSmtp.setSelected(true);
			fldPop3.setSelected(false);
			fldSsl.setSelected(false);
			cmbMethod.setSelectedIndex(0);
			fldMethod.setText((String) cmbMethod.getSelectedItem());

			enableFields();

			btnShowAuditLog.setEnabled(false);

			return;
		}

		version = s.getVersion();
		panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle + " [" + s.getSid() + "]"));

		fldSID.setText(s.getSid());
		fldHost.setText(s.getHost());
		// Port 0 or below is shown as empty, and getValues turns an empty field back into 0, so
		// these values round-trip.
		if (s.getPort() > 0)
		{
			fldPort.setText(String.valueOf(s.getPort()));
		}
		else
		{
			fldPort.setText("");
		}
		fldUser.setText(s.getUser());
		fldPasswd.setText(s.getPasswd());
		fldDescr.setText(s.getDescr());
		fldSmtp.setSelected((s.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP);
		fldPop3.setSelected((s.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3);
		fldSsl.setSelected(s.getSsl() != 0);
		// JComboBox throws IllegalArgumentException for an index outside -1..1, so a stored method
		// must be 0 or 1.
		cmbMethod.setSelectedIndex(s.getMethod());
		fldMethod.setText((String) cmbMethod.getSelectedItem());
		fldRetrieve.setText(String.valueOf(s.getRetrieve()));
		enableFields();

		btnShowAuditLog.setEnabled(true);
	}

	protected void enableFields()
	{
		// The retrieve field and its labels follow POP3, and the method selector follows SSL.
		// Called from setValues and from the checkbox listeners.
		fldRetrieve.setEnabled(fldPop3.isSelected());
		lblRetrieve1.setEnabled(fldPop3.isSelected());
		lblRetrieve2.setEnabled(fldPop3.isSelected());
		cmbMethod.setEnabled(fldSsl.isSelected());
		fldMethod.setEnabled(fldSsl.isSelected());
	}

	public MailSrv getValues()
	{
		// Always a new object rather than the loaded record, so the caller receives a copy built
		// from the form.
		MailSrv s = new MailSrv();
		s.setSid(fldSID.getText().trim());
		s.setHost(fldHost.getText());
		if (fldPort.getText().trim().length() > 0)
		{
			// The text is parsed untrimmed. verifyDialog parses it the same way, so " 25" is
			// already rejected there.
			s.setPort(Integer.parseInt(fldPort.getText()));
		}
		else
		{
			s.setPort(0);
		}
		s.setUser(fldUser.getText());
		s.setPasswd(fldPasswd.getText());
		s.setDescr(fldDescr.getText());
		// SMTP adds 1 and POP3 adds 2, e.g. both checked gives type 3.
		int smtp = fldSmtp.isSelected() ? 1 : 0;
		int pop3 = fldPop3.isSelected() ? 2 : 0;
		s.setType(smtp + pop3);
		s.setSsl(fldSsl.isSelected() ? 1 : 0);
		s.setMethod(cmbMethod.getSelectedIndex());

		// verifyDialog checks retrieve only when POP3 is selected, so the field is forced to "0"
		// here to keep parseInt from failing on leftover text.
		if (fldPop3.isSelected() == false)
		{
			fldRetrieve.setText("0");
		}
		s.setRetrieve(Integer.parseInt(fldRetrieve.getText()));

		// add version:
		ReflectionUtil.setRequiredFieldValue(s, VersionAware.VERSION_FIELD_FILTER, version);

		return s;
	}

	public boolean verifyDialog()
	{
		// Checks run in order. The first failure shows an error, moves focus to the field and
		// returns false.
		String sid = fldSID.getText().trim();
		if (sid.equals(""))
		{
			new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorEmptyField"));
			fldSID.requestFocus();
			return false;
		}
		// The literal "null" is rejected in any letter case.
		if (sid.equalsIgnoreCase("null"))
		{
			new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorNullValue"));
			fldSID.requestFocus();
			return false;
		}
		// Duplicate IDs matter only for new entries, since an edited record keeps its ID.
		if (sIn == null)
		{
			ModelMailSrv smodel = GuiMain.getMtab().getMlistModel();
			if (smodel.exists(sid) == true)
			{
				new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorDuplicateID"));
				fldSID.requestFocus();
				return false;
			}
		}

		if (fldHost.getText().trim().length() == 0)
		{
			new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorEmptyField"));
			fldHost.requestFocus();
			return false;
		}

		// The port is optional. A negative value goes to the same catch as unparsable text, while
		// 0 is accepted and no upper limit is checked.
		if (fldPort.getText().trim().length() > 0)
		{
			try
			{
				int num = Integer.parseInt(fldPort.getText());
				if (num < 0)
				{
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException e)
			{
				new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorPortNo"));
				fldPort.requestFocus();
				return false;
			}
		}

		// POP3 needs a user, a password and a retrieve count of at least 0.
		if (fldPop3.isSelected() == true)
		{
			if (fldUser.getText().trim().length() == 0)
			{
				new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorUser"));
				fldUser.requestFocus();
				return false;
			}
			if (fldPasswd.getText().trim().length() == 0)
			{
				new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorPasswd"));
				fldPasswd.requestFocus();
				return false;
			}
			try
			{
				int retrieve = Integer.parseInt(fldRetrieve.getText());
				if (retrieve < 0)
				{
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException e)
			{
				new YMessageBoxError(getContainer(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsMailSrv.ErrorRetrieve"));
				fldRetrieve.requestFocus();
				return false;
			}
		}

		return true;
	}

	protected class CheckBoxActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			enableFields();
		}
	}

	protected class ShowAuditLogActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			final ModelMailSrv mmodel = GuiMain.getMtab().getMlistModel();
			try
			{
				// The audit log is looked up by the SID text in the field. An IOException is only
				// printed, so no dialog opens.
				final String auditLog = mmodel.getAuditLogForMailSrv(fldSID.getText());
				new DialogAuditLog(auditLog);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}
}
