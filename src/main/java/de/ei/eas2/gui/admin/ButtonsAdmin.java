/*
 * Builds the vertical box of buttons for the admin tab and wires each button to a listener that
 * opens a dialog for the parent TabAdmin or closes the GUI. All buttons are created up front, but
 * which ones are added to the box depends on GuiMain state read once in the constructor:
 * GUI/server compatibility, admin client, cluster edition, connect version and license creation
 * permission. setButtonsEnabled changes only the export/import button. Callers place the result
 * via getContainer.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.common.DialogAuditLog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;

/**
 * ButtonsAdmin creates the buttons on the admin tab.
 * 
 */
public final class ButtonsAdmin {
	/**
	 * Static, so the language is read once when the class loads and every instance shares it.
	 */
	protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	private Box buttonPanel = null;
	private JButton btnManageServer = null;
	private JButton btnManageCluster = null;
	private JButton btnAuditLog = null;
	private JButton btnExportImport = null;
	private JButton btnLicMan = null;
	private JButton btnClientList = null;
	private JButton btnClose = null;

    /**
     * Handed to every dialog these buttons open.
     */
    protected TabAdmin parentTab = null;

    /**
     * This method initializes ButtonsAdmin
     * 
     */
    public ButtonsAdmin(TabAdmin parentTab) {
        super();
        this.parentTab = parentTab;
        
		btnClose = new JButton(msg.getString("Gui.Buttons.CloseApp"));
		btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnClose.addActionListener(new CloseActionListener());
		
		btnManageServer = new JButton(msg.getString("Gui.ButtonsAdmin.ManageServer"));
		btnManageServer.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnManageServer.addActionListener(new ManageServerActionListener());

		btnManageCluster = new JButton(msg.getString("Gui.ButtonsAdmin.ManageCluster"));
		btnManageCluster.setAlignmentX(Component.CENTER_ALIGNMENT);
		// Each click builds a new cluster dialog; nothing is cached, unlike the server and
		// export/import listeners.
		btnManageCluster.addActionListener((e) -> showClusterManDialog());

		btnAuditLog = new JButton(msg.getString("Gui.ButtonsAdmin.AuditLog"));
		btnAuditLog.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnAuditLog.addActionListener(new AuditLogActionListener());

		btnExportImport = new JButton(msg.getString("Gui.ButtonsAdmin.ExportImport"));
		btnExportImport.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnExportImport.addActionListener(new ExportImportActionListener());

		btnLicMan = new JButton(msg.getString("Gui.ButtonsAdmin.LicMan"));
		btnLicMan.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnLicMan.addActionListener(new LicenseManagementActionListener());

		btnClientList = new JButton(msg.getString("Gui.ButtonsAdmin.ClientList"));
		btnClientList.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnClientList.addActionListener(new ClientListActionListener());

		// Disable some buttons next
		setButtonsEnabled(false);

		// Buttons left out of the box below still exist and keep their listeners; they just never
		// appear.
		buttonPanel = Box.createVerticalBox();

		// If GUI and server are incompatible, only license management (when allowed), the client
		// list (when not connect) and close can appear.
		if (ClientServerSyncer.areCompatible(GuiMain.getGuiCss(), GuiMain.getSrvCss())) {
			if (GuiMain.isAdminClient()) {
				buttonPanel.add(Box.createVerticalGlue());
				// Exactly one of server or cluster management is shown, picked by the server's
				// edition.
				if (! GuiMain.getSrvCss().isClusterEdition()) {
					buttonPanel.add(btnManageServer);
				} else {
					buttonPanel.add(btnManageCluster);
				}
			}

			// Connect servers hide the audit log and export/import.
			if (! GuiMain.getSrvCss().isConnectVersion()) {
				buttonPanel.add(Box.createVerticalGlue());
				buttonPanel.add(btnAuditLog);
				buttonPanel.add(Box.createVerticalGlue());
				buttonPanel.add(btnExportImport);
			}
		}

        if (GuiMain.isLicenseCreationAllowed()) {
            buttonPanel.add(Box.createVerticalGlue());
			buttonPanel.add(btnLicMan);
        }

		if (! GuiMain.getSrvCss().isConnectVersion()) {
			buttonPanel.add(Box.createVerticalGlue());
			buttonPanel.add(btnClientList);
		}

		// Glue goes before each button and after the last, so the spare height is shared evenly
		// around them.
		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(btnClose);
		buttonPanel.add(Box.createVerticalGlue());
    }

	private void showClusterManDialog() {
		try {
			// Load or IO failures are only printed, whereas the other dialog listeners close the
			// GUI.
			new DialogClusterMan(parentTab).showDialog();
		} catch (IOException | DbObject.LoadObjectException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the container holding the buttons.
	 * 
	 * @return the button box
	 */
	public Container getContainer() {
		return buttonPanel;
	}

	/**
	 * Enables the export/import button only if GUI and server use the same protocol version.
	 *
	 * @param writeAccessAvailable If the GUI is in write mode
	 */
	public void setButtonsEnabled(boolean writeAccessAvailable) {
		// The argument is ignored; the button is enabled only when both protocol version strings
		// are equal, e.g. "3" and "3".
		btnExportImport.setEnabled(
				GuiMain.getSrvCss().getProtocolVersion().equals(
						GuiMain.getGuiCss().getProtocolVersion()));
	}

    /**
     * ActionListener to open modal dialog for server management.
     *
     */
    protected class ManageServerActionListener implements ActionListener {
    	/**
    	 * Created on the first click and reused afterwards; if construction throws it stays null
    	 * and the next click tries again.
    	 */
    	private DialogServerMan dsm = null;
    	
    	public void actionPerformed(ActionEvent e) {
    		try {
    			if (dsm == null) {
    				dsm = new DialogServerMan(parentTab);
    			}
    			dsm.showDialog(); // show dialog (modal)
    		} catch (Exception e1) {
    			// Any exception, including one from the constructor, ends the GUI.
    			GuiMain.closeGuiIOException();
    		}
    	}    	
    }

    /**
     * ActionListener to open dialog for audit log display.
     *
     */
    protected class AuditLogActionListener implements ActionListener {
    	
    	public void actionPerformed(ActionEvent e) {
    		// Reads the model through GuiMain rather than through parentTab.
    		ModelAdmin amodel = GuiMain.getAtab().getAdminModel();
    		try {
    			String auditLog = amodel.getGlobalAuditLog();
    			// Only construction happens here, so the dialog must display itself; an
    			// IOException while fetching the log is just printed.
    			new DialogAuditLog(auditLog);    			
    		} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}    	
    }

    /**
     * ActionListener to open modal dialog for export and import of data.
     *
     */
    protected class ExportImportActionListener implements ActionListener {
    	/**
    	 * Cached like the server dialog, so the same instance is shown on every later click.
    	 */
    	private DialogExportImport eximp = null;
    	        
    	public void actionPerformed(ActionEvent e) {
    		try {
    			if (eximp == null) {
    				eximp = new DialogExportImport(parentTab);
    			}
    			eximp.showDialog(); // show dialog (modal)
    		} catch (Exception e1) {
    			GuiMain.closeGuiIOException();
    		}
    	}    	
    }

    /**
     * ActionListener to open dialog for license management.
     *
     */
    protected class LicenseManagementActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // Nothing is kept; a fresh dialog is built on each click.
                new DialogLicMan(parentTab);
            } catch (Exception e1) {
            	GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * ActionListener to open dialog for listing clients.
     *
     */
    protected class ClientListActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // The constructor fetches the client list from the server and shows the modal
                // dialog, so this call blocks until the dialog is closed.
                new DialogClientList(parentTab);
            } catch (Exception e1) {
            	GuiMain.closeGuiIOException();
            }
        }
    }

    /**
     * Action listener that closes the application.
     *
     */
    protected class CloseActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // No confirmation step; the click goes straight to closing the GUI.
            GuiMain.closeGui();
        }
    }
}
