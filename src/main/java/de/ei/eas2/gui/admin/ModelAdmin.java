/*
 * Sends admin commands to the configuration server from the client side. Each method opens its own
 * connection, sends one command line with tab-separated arguments, reads the reply and closes the
 * connection through try-with-resources, so calls share no state. Replies are parsed into objects,
 * turned into exceptions, or read only to wait for the server's acknowledgment.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.common.ServerInfos;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class ModelAdmin {

  public void sendShutdownRequestToServer() throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("ADMIN-SHUTDOWN");
      // The reply is read and discarded, so the call returns only after the server has answered.
      ioH.readString();
    }
  }

  public void sendShutdownRequestToCluster(final Long id) throws IOException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-REQUEST_STOP_CLUSTER\t" + id);
      ioH.readString();
    }

  }

  public boolean hasTransactions(final Long serverId) throws IOException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-COUNT_NODE_TRANSACTIONS\t" + serverId);
      // A reply that is not a number raises NumberFormatException; any count above zero yields
      // true.
      long counter = Long.valueOf(ioH.readString());
      return counter > 0;
    }

  }

  /**
   * Same command as the overload taking an id, but sent without the argument.
   */
  public void sendShutdownRequestToCluster() throws IOException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-REQUEST_STOP_CLUSTER");
      ioH.readString();
    }

  }

  public void deleteClusterNode(final Long serverIdDeleted, final Optional<Long> newServerId4Transactions)
      throws IOException, SQLException {
    // With ids 5 and 7 the command becomes ADMIN-DELETE_CLUSTER_NODE, tab, 5, tab, 7; with an
    // empty Optional the second argument is left out.
    String postfix = newServerId4Transactions.isPresent() ? "\t" + String.valueOf(newServerId4Transactions.get()) : "";

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-DELETE_CLUSTER_NODE\t" + serverIdDeleted + postfix);
      String response = ioH.readString();

      // Only DONE, in any letter case, counts as success; RUNNING becomes IllegalStateException,
      // and any other reply becomes an SQLException carrying the reply text.
      if (response.equalsIgnoreCase("RUNNING")) {
        throw new IllegalStateException("Server is running.");
      } else if (!response.equalsIgnoreCase("DONE")) {
        throw new SQLException(response);
      }
    }
  }

  public String sendCompactionRequestToServer() throws IOException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-COMPACT_DB");

      return ioH.readString();
    }

  }

  public ClientInstance[] getClientListFromServer() throws IOException, DbObject.LoadObjectException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-LIST_GUI_CLIENTS");

      // The count comes first, then one record string per client; a negative count throws
      // NegativeArraySizeException.
      int size = ioH.readInteger();
      ClientInstance[] clients = new ClientInstance[size];
      for (int i = 0; i < clients.length; i++) {
        String record = ioH.readString();
        ClientInstance c = new ClientInstance();
        c.loadObject(record);
        clients[i] = c;
      }

      return clients;
    }

  }

  public MetaData getMetaDataFromServer() throws IOException, DbObject.LoadObjectException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("ADMIN-GET_METADATA");

      String answer = ioH.readString();
      MetaData md = new MetaData();
      md.loadObject(answer);
      return md;
    }

  }

  /**
   * Built locally from the GUI's connection settings without a server call, using id -1;
   * Integer.parseInt throws on a non-numeric port.
   */
  public final As2Server getConfigServer() {
    return new As2Server(-1L, GuiMain.getSrvCss().getServerIp(),
        Integer.parseInt(GuiMain.getSrvCss().getServerPort()));

  }

  public ServerInfos getServerInfosFromServer() throws IOException, DbObject.LoadObjectException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("ADMIN-GET_SERVER_INFOS");

      String answer = ioH.readString();
      ServerInfos si = new ServerInfos();
      si.loadObject(answer);
      return si;
    }

  }

  public final ModelServers getModelServers() throws IOException, DbObject.LoadObjectException {

    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      ioH.writeString("ADMIN-LIST_CLUSTER_NODES");

      String ans = ioH.readString();

      // An empty or null count reply yields an empty list; otherwise that many record strings
      // follow.
      int size = StringUtils.isEmpty(ans) ? 0 : Integer.parseInt(ans);

      List<As2Server> results = new ArrayList<>();
      for (int i = 0; i < size; i++) {
        As2Server server = new As2Server();
        server.loadObject(ioH.readString());
        results.add(server);
      }

      return new ModelServers(results);
    }
  }

  public String getGlobalAuditLog() throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("ADMIN-AUDITLOG");

      String answer = ioH.readString();
      // The reply encodes line breaks and tabs as <br> and <tab> markers, which are turned back
      // into real characters here.
      return answer.replace("<br>", "\n").replace("<tab>", "\t");
    }
  }

  public void sendOperatorMail(String mailBody) throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {

      // WARN is sent as a fixed field before the mail body.
      ioH.writeString("ADMIN-OPERATOR_MAIL\tWARN\t" + mailBody);

      ioH.readString();
    }

  }

}
