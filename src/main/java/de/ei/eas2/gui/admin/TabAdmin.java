package de.ei.eas2.gui.admin;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ServerInfos;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.gui.GuiMain;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Top level class for GUI Tab <i>Admin</i>.
 *
 */
public class TabAdmin {
	/**
	 * Root component returned by getContainer, built once in the constructor.
	 */
	private Box boxInfo = null;
	DetailsAdmin srvInfo = null;
	DetailsAdmin guiInfo = null;
	private ModelAdmin adminModel = null;
	ButtonsAdmin abuttons = null;
	
	/**
	 * Get the GUI admin action buttons.
	 * @return actions/actors for further processing 
	 */
	public ButtonsAdmin getAbuttons() {
		return abuttons;
	}
	
	/**
	 * Get the GUI data model for this admin tab.
	 * @return business logic and persistency actors
	 */
	public ModelAdmin getAdminModel() {
		return adminModel;
	}

	/**
	 * Builds the tab from top to bottom: a server and client info panel on the left, admin buttons
	 * on the right.
	 */
	public TabAdmin() {
		adminModel = new ModelAdmin();
		
		MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
		
		// The two detail panels get the server and GUI syncers in swapped order; the third
		// argument marks the client-side panel.
		srvInfo = new DetailsAdmin(GuiMain.getSrvCss(),GuiMain.getGuiCss());
		guiInfo = new DetailsAdmin(GuiMain.getGuiCss(),GuiMain.getSrvCss(),true);

		JPanel panelSrvInfo = new JPanel(new BorderLayout());
		panelSrvInfo.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabInfo.TitleServer")));
		panelSrvInfo.add(srvInfo.getContainer());
		
		JPanel panelGuiInfo = new JPanel(new BorderLayout());
		panelGuiInfo.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabInfo.TitleClient")));
		panelGuiInfo.add(guiInfo.getContainer());
		
		Box boxInfos = Box.createVerticalBox();
		boxInfos.add(panelSrvInfo);
		boxInfos.add(panelGuiInfo);

		// Created after the model and detail panels because the buttons receive this tab and may
		// reach them through it.
		abuttons = new ButtonsAdmin(this);
		
		JSplitPane splitInfo = new JSplitPane();
		splitInfo.setContinuousLayout(true);
		splitInfo.setLeftComponent(boxInfos);
		splitInfo.setRightComponent(abuttons.getContainer());
		// The main application window must already exist, since its current width sets the first
		// divider position.
		int width = GuiMain.getMainApp().getWidth();
		// Divider starts halfway, for example at 600 for a 1200 pixel wide window.
		splitInfo.setDividerLocation(width/2);
		
		JPanel panelInfoTop = new JPanel(new BorderLayout());
		panelInfoTop.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabInfo.Title")));
		panelInfoTop.add(splitInfo);

		boxInfo=Box.createVerticalBox();
		boxInfo.add(panelInfoTop);
	}

	/**
	 * Send a shutdown request to the currently active server.
	 * @throws IOException communication failed
	 */
	public void sendShutdownRequestToServer() throws IOException {
		// All server actions below delegate to the admin model; this class holds only the layout.
		adminModel.sendShutdownRequestToServer();
	}
	
	/**
	 * Send a shutdown request to servers defined for the cluster member representing this server.
	 * @param id id of 'this' server
	 * @throws IOException communication failed
	 * @see #sendShutdownRequestToCluster()
	 */
	public void sendShutdownRequestToCluster(final Long id) throws IOException {
		adminModel.sendShutdownRequestToCluster(id);
	}
	
	/**
	 * Ask a node if it stores transactions.
	 * @param serverId clustered server reference/id
	 * @return <code>true</code> if there are transactions on the server
	 * @throws IOException if the query cannot be sent or the reply cannot be received
	 * @see #deleteClusterNode(Long, Optional)
	 */
	public boolean hasTransactions(final Long serverId) throws IOException {
		// Meant to be checked before deleteClusterNode to decide whether a target server for
		// transactions is needed.
		return adminModel.hasTransactions(serverId);
	}
	
	/**
	 * Delete a server from cluster.
	 * @param serverIdDeleted id of server that will be deleted
	 * @param newServerId4Transactions where to move transactions
	 * @throws IOException communication failures
	 * @throws SQLException 
	 * @see #hasTransactions(Long)
	 */
	public void deleteClusterNode(final Long serverIdDeleted, final Optional<Long> newServerId4Transactions) throws IOException, SQLException {
		// An empty Optional means no target server is given for the deleted server's transactions.
		adminModel.deleteClusterNode(serverIdDeleted, newServerId4Transactions);
	}
	
	/**
	 * Send a shutdown request to all servers defined for the cluster.
	 * @throws IOException communication failed
	 * @see #sendShutdownRequestToCluster(Long)
	 */
	public void sendShutdownRequestToCluster() throws IOException {
		adminModel.sendShutdownRequestToCluster();
	}
	
	/**
	 * Initiate a compaction of persistency database files from the server interface.
	 * @return the result string replied by the server
	 * @throws IOException communication failed
	 */
	public String sendCompactionRequestToServer() throws IOException {
		return adminModel.sendCompactionRequestToServer();
	}
	
	/**
	 * Obtain list of all clients (online) from server.
	 * @return data retrieved from server
	 * @throws IOException communication failed
	 * @throws DbObject.LoadObjectException invalid server response
	 */
	public ClientInstance[] getClientListFromServer() throws IOException, DbObject.LoadObjectException {
		return adminModel.getClientListFromServer();
	}
	
	/**
	 * Get admin persistency data from server.
	 * @return meta data response from server
	 * @throws IOException communication failed
	 * @throws DbObject.LoadObjectException invalid server response
	 */
	public MetaData getMetaDataFromServer() throws IOException, DbObject.LoadObjectException {
		return adminModel.getMetaDataFromServer();
	}
	
	/**
	 * Access the current persistency configuration.
	 * 
	 * @return entry for EAS2Server table
	 */
	public As2Server getConfigServer() {
		return adminModel.getConfigServer();
	}
	
	/** 
	 * Get server infos from server.
	 * @return server infos
	 * @throws IOException
	 * @throws DbObject.LoadObjectException
	 */
	public ServerInfos getServerInfosFromServer() throws IOException, DbObject.LoadObjectException {
		return adminModel.getServerInfosFromServer();
	}
	
	/**
	 * Get servers table data model.
	 * @return servers table data model
	 * @throws IOException communication problems
	 * @throws DbObject.LoadObjectException could not parse response for list of servers
	 */
	public ModelServers getModelServers() throws IOException, DbObject.LoadObjectException {
		return adminModel.getModelServers();
	}

	/**
	 * Get admin GUI component.
	 * @return admin GUI component
	 */
	public Container getContainer() {
		return boxInfo;
	}

}
