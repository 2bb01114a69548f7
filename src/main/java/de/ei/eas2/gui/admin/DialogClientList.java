package de.ei.eas2.gui.admin;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.datadosen.component.RiverLayout;

/**
 * DialogClientList is a modal dialog window.
 * It is used to show the clients reported by the server.
 * 
 */
public final class DialogClientList extends LocationAwareDialog {

    /**
     * Reference to this dialog for use in the listeners.
     */
    protected JDialog thisDialog = null;

    /**
     * The language resources.
     */
    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    
    /**
	 * The parent components that we need to communicate with
	 */
    protected TabAdmin parentTab = null;

    /**
     * Last client list we received from the server
     */
    protected ClientInstance[] clients;
    
    /**
     * List to display the clients
     */
    protected JList<ClientInstance> clist;

    /**
     * Constructor
     */
    public DialogClientList(TabAdmin parentTab) throws IOException, DbObject.LoadObjectException {
        // The dialog is modal over the main application window. The empty title is left as it is.
        super(GuiMain.getMainApp(), "", true);

        // Client list from the server
        this.parentTab = parentTab;
        // The list is fetched once per dialog. A fetch failure propagates out of the constructor,
        // so no dialog is shown.
        clients = parentTab.getClientListFromServer();

        // The listeners use thisDialog to hide the dialog, because inside an inner class "this"
        // refers to the listener.
        thisDialog = this;

        // main box and layout
        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        // the display "list"
        clist = new JList<>(clients);
        JScrollPane scrollClientList = new JScrollPane(clist);

        JPanel panelClist = new JPanel(new RiverLayout());
        panelClist.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogClientList.Heading")));
        panelClist.add("hfill", scrollClientList);
        
        JButton btnOK = new JButton(msg.getString("Gui.DialogClientList.OK"));
        btnOK.addActionListener(new OKActionListener());

        // Button panel
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnOK);
        
        // build:
        boxContent.add(panelClist);
        boxContent.add(btnPanel);
        
        // Show the dialog: size and then show
        pack();
        // The size is fixed at the packed size, which is set by the client count when the dialog
        // opens.
        setResizable(false);
        // Because the dialog is modal, this call blocks until it is hidden, so the constructor
        // returns only after OK or close.
        setVisible(true);
    }


    /**
     * Action listener that closes the dialog.
     *
     */
    protected class OKActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
        	// The dialog is hidden, not disposed. Hiding it ends the modal wait in the
        	// constructor.
        	thisDialog.setVisible(false);
        }
    }


}
