/*
 * Builds a titled panel with host, port, password and description fields for one server. The
 * no-argument constructor passes false to each field and adds the description row; the constructor
 * that takes a server passes true and leaves that row out. setValues copies a server into the
 * fields, and getValues builds a new server from them. verifyDialog must pass before getValues,
 * because getValues parses the port with Integer.parseInt.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DetailEAS2Srv
{
	/**
	 * Static, so all instances share it; every initDetails call sets it again.
	 */
	static String borderTitle = "";
	private JPanel panelServerDetails = null;

	protected JTextField fldHost = null;
	protected JTextField fldPort = null;
	protected JTextField fldPasswd = null;
	protected JTextArea fldDescr = null;
	protected JLabel lblHost = null;
	protected JLabel lblPort = null;
	protected JLabel lblPasswd = null;
	protected JLabel lblDescr = null;

	private EAS2Srv sIn = null;
	
	protected static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	public DetailEAS2Srv()
	{
		sIn = null;
		initDetails(false);
	}

	public DetailEAS2Srv(EAS2Srv s)
	{
		sIn = s;
		initDetails(true);
	}
	
	private void initDetails(boolean editable)
	{		
		borderTitle = msg.getString("Gui.DetailsEAS2Srv.Title");
		lblHost = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Host"));
		lblPort = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Port"));
		lblPasswd = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Passwd"));
		lblDescr = new JLabel(msg.getString("Gui.DetailsEAS2Srv.Descr"));
		fldHost = new YTextField(12, editable);
		fldPort = new YTextField(12, editable);
		fldPasswd = new YTextField(12, editable);
		fldDescr = new YTextArea(2, 50, editable);

		final JScrollPane spDescr = new JScrollPane(fldDescr);

		panelServerDetails = new JPanel(new RiverLayout());
		panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));
		panelServerDetails.add("br", lblHost);
		panelServerDetails.add("tab", fldHost);
		panelServerDetails.add("tab", lblPort);
		panelServerDetails.add("tab", fldPort);
		panelServerDetails.add("tab", lblPasswd);
		panelServerDetails.add("tab", fldPasswd);
		
		if (!editable)
		{
			panelServerDetails.add("br", lblDescr);
			panelServerDetails.add("tab", spDescr);
		}

		// With a null server this clears all fields and shows the plain title.
		setValues(sIn);
	}

	public Container getContainer()
	{
		return panelServerDetails;
	}

	public void setValues(EAS2Srv s)
	{
		if (s == null)
		{
			panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));
			fldHost.setText("");
			fldPort.setText("");
			fldPasswd.setText("");
			fldDescr.setText("");
			return;
		}
		// The title shows the server's address, for example "<title> [srv1:4080]".
		panelServerDetails.setBorder(BorderFactory.createTitledBorder(borderTitle
				+ " [" + s.getHost() + ":" + s.getPort() + "]"));
		
		fldHost.setText(s.getHost());
		// A port of 0 or less is shown as an empty field, and getValues turns empty back into 0,
		// so 0 survives the round trip.
		if(s.getPort() > 0)
		  fldPort.setText(String.valueOf(s.getPort()));
		else
			fldPort.setText("");
		fldPasswd.setText(s.getPasswd());
		fldDescr.setText(s.getDescr());
	}

	public EAS2Srv getValues()
	{
		final EAS2Srv s = new EAS2Srv();
		s.setHost(fldHost.getText());
		
		// Only the trimmed text is checked for emptiness; the parse uses the raw text, which
		// verifyDialog parsed the same way.
		if(fldPort.getText().trim().length() > 0)
			s.setPort(Integer.parseInt(fldPort.getText()));
		else
			s.setPort(0);
		
		s.setPasswd(fldPasswd.getText());
		s.setDescr(fldDescr.getText());
		return s;
	}

	/**
	 * Checks host, then port, then password. The first failure shows an error box, focuses that
	 * field and returns false. The port may be empty, which becomes 0, but otherwise must be a
	 * non-negative integer, so "-1" and "abc" are rejected.
	 */
	public boolean verifyDialog()
	{
		if (fldHost.getText().trim().length() == 0)
		{
			new YMessageBoxError(getContainer(), 
					msg.getString("Gui.Details.Error"), 
					msg.getString("Gui.DetailsEAS2Srv.ErrorEmptyField"));
			fldHost.requestFocus();
			return false;
		}
		if (fldPort.getText().trim().length() > 0)
		{
			int num;
			try
			{
				num = Integer.parseInt(fldPort.getText());
				if (num < 0)
					throw new NumberFormatException();
			}
			catch (NumberFormatException e)
			{
				new YMessageBoxError(getContainer(), 
						msg.getString("Gui.Details.Error"), 
						msg.getString("Gui.DetailsEAS2Srv.ErrorPortNo"));
				fldPort.requestFocus();
				return false;
			}
		}
		if (fldPasswd.getText().trim().length() == 0)
		{
			new YMessageBoxError(getContainer(), 
					msg.getString("Gui.Details.Error"), 
					msg.getString("Gui.DetailsEAS2Srv.ErrorEmptyField"));
			fldPasswd.requestFocus();
			return false;
		}

		return true;
	}
}
