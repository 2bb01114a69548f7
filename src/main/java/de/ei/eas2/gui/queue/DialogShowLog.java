/*
 * Builds a modal, resizable dialog listing the log lines of one transaction, with a level filter
 * and a colour toggle above the table. ModelLogMessages loads all lines from the server and
 * initially keeps those at INFO or more severe. Choosing a level calls setLogLevel, which
 * refilters the stored lines and refreshes the table, and then the columns are re-fitted. The
 * checkbox switches row colouring in the model. The window title carries the transaction id.
 */
package de.ei.eas2.gui.queue;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YTableAutoAdjustable;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.Level;

import se.datadosen.component.RiverLayout;

/**
 * Implements the modal dialog to display details of an AS2 message (all log
 * events that happened during processing the data are listed).
 */

public class DialogShowLog extends LocationAwareDialog {

	protected JDialog thisDialog = null;

	protected static MessageFactory msg = new MessageFactory(PropertyReader
			.getEas2Language());

	protected JComboBox<org.apache.logging.log4j.Level> cmbLogLevels = null;
	protected JCheckBox cbUseColors = null;

	protected YTableAutoAdjustable logtable = null;
	protected JScrollPane scrollLog = null;
	protected ModelLogMessages lmmodel = null;

	/**
	 * Constructs the log messages dialog.
	 * 
	 * @param t
	 *            Transaction whose log shall be displayed.
	 */
	public DialogShowLog(Transaction t) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogShowLog.Heading")
				+ " " + t.getId(), true);
		initDialog(t);
	}

	private void initDialog(Transaction t) {
		thisDialog = this;
		Box boxContent = Box.createVerticalBox();

		this.getContentPane().add(boxContent);

		JPanel panelLog = new JPanel(new RiverLayout());
		// The model keeps lines whose numeric level is at most the chosen level's. Choosing WARN
		// therefore shows WARN, ERROR and FATAL lines.
		cmbLogLevels = new JComboBox<org.apache.logging.log4j.Level>(
				new org.apache.logging.log4j.Level[] { Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN,
						Level.ERROR, Level.FATAL });
		// This matches the INFO level passed to the model below. The selection is set before the
		// listener is added, so it cannot trigger a refilter while lmmodel is still null.
		cmbLogLevels.setSelectedItem(Level.INFO);
		cmbLogLevels.addActionListener(new LogLevelChangeListener());

		cbUseColors = new JCheckBox(msg.getString("Gui.DialogShowLog.UseColors"));
		// Checked by default, matching the model's initial useColors value of true.
		cbUseColors.setSelected(true);
		cbUseColors.addActionListener(new UseColorsChangeListener());

		panelLog.add("left", cmbLogLevels); //$NON-NLS-1$
		panelLog.add("tab", cbUseColors); // $NON-NLS-1$

		try {
			lmmodel = new ModelLogMessages(t, Level.INFO);
			logtable = new YTableAutoAdjustable(lmmodel, null);
			scrollLog = new JScrollPane(logtable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			// The log pane gets two thirds of the main window width and a quarter of its height.
			// For example, a 1200x800 window gives 800x200.
			int width = GuiMain.getMainApp().getWidth() * 2 / 3;
			int height = GuiMain.getMainApp().getHeight() / 4;
			scrollLog.setPreferredSize(new Dimension(width, height));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Both are non-null only if the model and table were built. Otherwise, the panel holds
		// just the level and colour controls.
		if (logtable != null && scrollLog != null) {
			logtable.adjustColumns();
			panelLog.add("br hfill vfill", scrollLog ); // $NON-NLS-1$
		}
		boxContent.add(panelLog);

		// Reuses the OK label key of the multifile dialog.
		JButton btnOK = new JButton(msg.getString("Gui.DialogMultifile.OK")); //$NON-NLS-1$
		btnOK.addActionListener(new OKActionListener());

		boxContent.add(btnOK);

		pack();
		// Resizable, so the "hfill vfill" log pane can grow with the window.
		setResizable(true);
	}

	public void showDialog() {
		this.setVisible(true);
	}

	protected class OKActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			thisDialog.setVisible(false);
		}
	}
	
	protected class LogLevelChangeListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			lmmodel.setLogLevel((org.apache.logging.log4j.Level) cmbLogLevels.getSelectedItem());
			// Columns are re-fitted because the filtered rows can change the content widths.
			logtable.adjustColumns();
		}
	}
	protected class UseColorsChangeListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The model fires a table data change, so the rows repaint with or without colours.
			lmmodel.setUseColors( cbUseColors.isSelected() );
		}
	}
}
