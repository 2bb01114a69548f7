/*
 * Supplies the combo box of remote servers a certificate can be copied to. The constructor builds
 * an entry for the server of the current configuration session, then reads serverlist.conf one
 * server per line, leaving out any entry equal to that own server, and sorts the result. When
 * nothing usable is read, a single placeholder entry is listed and selected, and
 * isServerListPresent reports false so the caller can disable the list.
 */
package de.ei.eas2.gui.c2r;

import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.object.EAS2Srv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class ModelCopyTargets extends AbstractListModel<EAS2Srv> implements ComboBoxModel<EAS2Srv> {

	/**
	 * Built from the session's host and port only; its sole use is to drop the current server from
	 * the targets.
	 */
	private EAS2Srv ownServer = null;
	private EAS2Srv[] eas2Servers = null;
	private boolean serverListPresent = false;
	
	public ModelCopyTargets() {
		super();

		ConnectionFactory.ConfigurationSession currentSession = GuiMain.getConfigurationSession();
		ownServer = new EAS2Srv();
		ownServer.setHost(currentSession.host);
		ownServer.setPort(currentSession.port);
		
		readServerList();
		Arrays.sort(eas2Servers);
	}
	
	private void readServerList() {
		// try to read serverlist.conf and create EAS2Srv objects
		serverListPresent = true;
		
		List<EAS2Srv> serverList = new ArrayList<EAS2Srv>();
		File file = new File("serverlist.conf");
		try (BufferedReader in = new BufferedReader (new FileReader (file))) {
			String line = in.readLine();
			while (line != null) {
				EAS2Srv server = new EAS2Srv();
				// A read or parse error on any line ends reading, because both catches sit outside
				// the loop; servers loaded before that line are kept.
				server.loadObject(line);
				if (!server.equals(ownServer))
					serverList.add(server);
				line = in.readLine();
			}
		} catch (IOException e) {
			// log nothing; no meaningful action possible
		} catch (DbObject.LoadObjectException e) {
			// log nothing; no meaningful action possible
		}
		
		// Covers a missing file, an empty file, a file that fails on its first line and a file
		// listing only the own server.
		if (serverList.size() == 0) {
			serverListPresent = false;
			EAS2Srv server = new EAS2Srv();
			server.setHost("-----------------------------");
			serverList.add(server);
			setSelectedItem(server);
		}
		
		eas2Servers = serverList.toArray(new EAS2Srv[0]);
	}
	
	// -------------------------------------------------------------------
	// implement ListModel<EAS2Srv>
	// -------------------------------------------------------------------
	@Override
	public int getSize() {
		return eas2Servers.length;
	}
	@Override
	public EAS2Srv getElementAt(int index) {
		return eas2Servers[index];
	}

	
	// -------------------------------------------------------------------
	// implement ComboBoxModel<EAS2Srv>
	// -------------------------------------------------------------------
	EAS2Srv selectedItem;
	@Override
	public void setSelectedItem(Object anItem) {
		// Any item that is not an EAS2Srv makes this cast throw ClassCastException.
		selectedItem = (EAS2Srv)anItem;
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	
	/**
	 * @return true, if connection list could be read from file "serverlist.conf"
	 */
	public boolean isServerListPresent() {
		return serverListPresent;
	}	
}
