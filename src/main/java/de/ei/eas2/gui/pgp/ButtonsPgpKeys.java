/*
 * Builds the vertical button column of the PGP keys tab and turns each button press into a call on
 * the owning TabPgpKeys. The tab holds the key list, so every action asks it for the current key
 * or hands it the key rings or file path. Failures from those calls are sorted by exception type.
 * Key-management errors show an error box, optimistic-lock conflicts show a warning, and I/O or
 * load failures close the GUI or end the process. setButtonsEnabled must be called again whenever
 * the selection changes, because the export, copy and delete buttons depend on it.
 */
package de.ei.eas2.gui.pgp;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.c2r.pgp.DialogCopy2Remote;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YMessageBoxYesNo;

import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * Panel containing the control buttons for the PGP keys tab
 */ 
public class ButtonsPgpKeys { 
	/**
	 * Vertical box that holds all buttons; getContainer hands it to whoever lays out the tab.
	 */
	private Box buttonPanel = null;
	protected JButton btnSecKeyGenerate = null;
	protected JButton btnPubKeyImport   = null;
	protected JButton btnPubKeyExport   = null;
	protected JButton btnCopy2Remote    = null;
	protected JButton btnKeyDelete      = null;
	protected JButton btnRefresh        = null;
	protected JButton btnClose          = null;
	/**
	 * Every listener delegates to this tab, so it must be set before any button is pressed.
	 */
	protected TabPgpKeys parentTab = null;
	/**
	 * Supplies all button texts, tool tips and message-box texts in the configured language.
	 */
	MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
		
	/**
	 * The parent tab may not have its key list yet at this point, in which case setButtonsEnabled
	 * treats it as having no selection.
	 */
	public ButtonsPgpKeys (TabPgpKeys parentTab) {
		this.parentTab = parentTab;
		btnSecKeyGenerate = new JButton (msg.getString("Gui.ButtonsPgpKeys.GenerateSecKey"));
		btnSecKeyGenerate.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnSecKeyGenerate.addActionListener (new SecKeyGenerateActionListener());
		btnSecKeyGenerate.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.GenerateSecKey.ToolTip"));
		btnPubKeyImport   = new JButton (msg.getString("Gui.ButtonsPgpKeys.ImportPubKey"));
		btnPubKeyImport.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnPubKeyImport.addActionListener (new PubKeyImportActionListener());
		btnPubKeyImport.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.ImportPubKey.ToolTip"));
		btnPubKeyExport   = new JButton (msg.getString("Gui.ButtonsPgpKeys.ExportPubKey"));
		btnPubKeyExport.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnPubKeyExport.addActionListener (new PubKeyExportActionListener());
		btnPubKeyExport.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.ExportPubKey.ToolTip"));
		btnRefresh = new JButton (msg.getString ("Gui.ButtonsPgpKeys.Refresh"));
		btnRefresh.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.Refresh.ToolTip"));
		btnRefresh.setAlignmentX (Box.CENTER_ALIGNMENT);
		// Reloads the list through refreshList, which closes the GUI if the reload fails.
		btnRefresh.addActionListener((java.awt.event.ActionEvent e) -> {
			refreshList();
		});
		btnCopy2Remote = new JButton (msg.getString("Gui.ButtonsPgpKeys.Copy2Remote"));
		btnCopy2Remote.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.Copy2Remote.ToolTip"));
		btnCopy2Remote.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnCopy2Remote.addActionListener (new Copy2RemoteActionListener ());
		btnKeyDelete = new JButton (msg.getString("Gui.ButtonsPgpKeys.KeyDelete"));
		btnKeyDelete.setToolTipText (msg.getString("Gui.ButtonsPgpKeys.KeyDelete.ToolTip"));
		btnKeyDelete.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnKeyDelete.addActionListener (new KeyDeleteActionListener ());
		btnClose = new JButton (msg.getString("Gui.Buttons.CloseApp"));
		btnClose.setAlignmentX (Box.CENTER_ALIGNMENT);
		btnClose.addActionListener (new CloseActionListener());
		// Must run after every button has been created, because setButtonsEnabled calls setEnabled
		// on five of them.
		setButtonsEnabled ();
		buttonPanel = Box.createVerticalBox ();
		// Glue takes up the spare height at the top, around the close button and at the bottom,
		// while struts keep a fixed 10 pixel gap between the middle buttons, so they stay grouped
		// when the panel grows.
		buttonPanel.add (Box.createVerticalGlue());
		buttonPanel.add (btnSecKeyGenerate);
		buttonPanel.add (Box.createVerticalGlue());
		buttonPanel.add (btnPubKeyImport);
		buttonPanel.add (Box.createVerticalStrut (10));
		buttonPanel.add (btnPubKeyExport);
		buttonPanel.add (Box.createVerticalStrut (10));
		buttonPanel.add (btnCopy2Remote);
		buttonPanel.add (Box.createVerticalStrut (10));
		buttonPanel.add (btnKeyDelete);
		buttonPanel.add (Box.createVerticalStrut (10));
		buttonPanel.add (btnRefresh);
		buttonPanel.add (Box.createVerticalGlue());
		buttonPanel.add (btnClose);
		buttonPanel.add (Box.createVerticalGlue());
		buttonPanel.setBorder (BorderFactory.createTitledBorder (msg.getString("Gui.ButtonsPgpKeys.BorderTitle")));
		JFrame frame = new JFrame ();
		frame.getContentPane().add (buttonPanel);
	}
	
	// ----------  Refresh the key list
	private void refreshList () {
		try {
			parentTab.refreshList();
		} catch (IOException | DbObject.LoadObjectException ex) {
			GuiMain.closeGui();
		}		
	}
	
	// ----------  Set buttons enabled or disabled depending on the key selection
	public void setButtonsEnabled () {
		boolean isKeySelected = false;
		if (parentTab != null && parentTab.getKlist() != null) {
			int idx = parentTab.getKlist().getCurrentIndex();
			if (idx >= 0) { 
				isKeySelected = true;
			}
		}

		// the following buttons are always enabled
		btnSecKeyGenerate.setEnabled (true);
		btnPubKeyImport.setEnabled   (true);

		// the following buttons must have a key selected in order to operate
		btnPubKeyExport.setEnabled (isKeySelected);
		btnCopy2Remote.setEnabled  (isKeySelected);
		btnKeyDelete.setEnabled    (isKeySelected);
	}

	public Container getContainer () { return buttonPanel; }
		
	// ----------  Action Listeners
	protected class SecKeyGenerateActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			DialogGenKey dgk = new DialogGenKey (parentTab.getKeyUIDs());
			// Only the e-mail part is passed on as the identifier for the upload, not the full
			// "name <email>" user ID.
			String uid = dgk.getEMail();
			PGPPublicKeyRing pubRing = dgk.getPubRing(); 
			PGPSecretKeyRing secRing = dgk.getSecRing();
			if (pubRing == null || secRing == null) return;
			GuiMain.setWaitCursor ();
			try {
				parentTab.uploadKeyRings (uid, pubRing, secRing);
			} catch (KeyRingManager.KeyManagementException ex) {
				new YMessageBoxError (
						GuiMain.getMainApp(), 
						msg.getString("Gui.Buttons.Error"), 
						msg.getString("Gui.ButtonsPgpKeys.Error.Pubkey.Read") + " [" + ex.getMessage() + "]");		
			} catch (java.io.IOException ex) {
				GuiMain.closeGuiIOException();			
			} catch (DbObject.LoadObjectException ex) {
				// A load failure ends the process with status 1 without resetting the cursor. The
				// other caught exceptions fall through to the cursor reset below.
				System.exit(1);					
			} catch (OptimisticLockingException oe) {
				new YMessageBoxWarning(
						GuiMain.getMainApp(), 
						msg.getString("Gui.Lock"), 
						msg.getString("Gui.Lock.Detail"));		
			}									
			GuiMain.setDefaultCursor();		
		}
	}
	
	/**
	 * Lets the user choose a public key file and hands its path to the tab. Its exception handling
	 * matches the key generation listener, except that a load failure also prints the stack trace.
	 */
	protected class PubKeyImportActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			// Without a mode argument the FileDialog opens in load mode.
			FileDialog d = new FileDialog (GuiMain.getMainApp());
			d.setVisible (true);
			// the user may push cancel, resulting in null
			String dir  = d.getDirectory();
			String file = d.getFile();
			// Cancel leaves the file null, so the method returns before any state or cursor
			// change.
			if (file == null) return;
			GuiMain.setWaitCursor ();
			try {			
				// The directory string and the file name are joined by plain concatenation before
				// being turned into a Path.
				parentTab.importPubKey (
					Paths.get (dir + file));
			} catch (KeyRingManager.KeyManagementException ex) {
				new YMessageBoxError (
						GuiMain.getMainApp(), 
						msg.getString("Gui.Buttons.Error"), 
						msg.getString("Gui.ButtonsPgpKeys.Error.Pubkey.Read") + " [" + ex.getMessage() + "]");		
			} catch (java.io.IOException ex) {
				GuiMain.closeGuiIOException();			
			} catch (DbObject.LoadObjectException ex) {
				ex.printStackTrace();
				System.exit(1);					
			} catch (OptimisticLockingException oe) {
				new YMessageBoxWarning(
						GuiMain.getMainApp(), 
						msg.getString("Gui.Lock"), 
						msg.getString("Gui.Lock.Detail"));		
			}
			GuiMain.setDefaultCursor();
		}
	}
	
	/**
	 * Writes the public key of the selected entry to a file that the user chooses.
	 */
	protected class PubKeyExportActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			// SAVE mode lets the user type a new file name instead of picking an existing file.
			FileDialog d = new FileDialog (GuiMain.getMainApp(), "", FileDialog.SAVE);
			d.setVisible (true);
			// the user may push cancel, resulting in null
			String dir  = d.getDirectory();
			String file = d.getFile();
			if (file == null) return;
			GuiMain.setWaitCursor ();
			try {			
				// Only key-management and I/O errors can arise here; there is no lock or load
				// handling because nothing is written to the database.
				parentTab.exportCurrentPubKey (
					Paths.get (dir + file));
			} catch (KeyRingManager.KeyManagementException ex) {
				new YMessageBoxError (
						GuiMain.getMainApp(), 
						msg.getString("Gui.Buttons.Error"), 
						msg.getString("Gui.ButtonsPgpKeys.Error.Pubkey.Export") + " [" + ex.getMessage() + "]");		
			} catch (java.io.IOException ex) {
				GuiMain.closeGuiIOException();			
			}													
			GuiMain.setDefaultCursor();		
		}
	}
	
	/**
	 * Opens the copy-to-remote dialog for the selected key. The button is enabled only while a key
	 * is selected.
	 */
	protected class Copy2RemoteActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			PgpKey k = parentTab.getCurrentKey ();
			new DialogCopy2Remote (k);
		}
	}
	
	protected class KeyDeleteActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			// The delete happens only after the user confirms. No wait cursor is set for it,
			// unlike import and generation.
			YMessageBoxYesNo ask = new YMessageBoxYesNo (
				parentTab.getContainer(), 
				msg.getString("Gui.Buttons.RUSure"), 
				msg.getString("Gui.Buttons.Really"));
			if (ask.userChoseYes()) {
				try {
					parentTab.deleteCurrentKey ();
				} catch (java.io.IOException | DbObject.LoadObjectException ex) {
					// I/O and load failures are both routed to the I/O close path.
					GuiMain.closeGuiIOException();
				} catch (KeyRingManager.KeyManagementException ex) {
					new YMessageBoxError (
							GuiMain.getMainApp(), 
							msg.getString("Gui.Buttons.Error"), 
							msg.getString("Gui.ButtonsPgpKeys.Error.Key.Delete") + " [" + ex.getMessage() + "]");		
				} catch (OptimisticLockingException oe) {
					new YMessageBoxWarning(
							GuiMain.getMainApp(), 
							msg.getString("Gui.Lock"), 
							msg.getString("Gui.Lock.Detail"));		
				}			
			}
		}
	}
	
	/**
	 * Ends the whole application, not just this tab.
	 */
	protected class CloseActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			GuiMain.closeGui ();
		}
	}
}
