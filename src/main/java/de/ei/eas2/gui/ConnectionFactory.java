/*
 * Logs the GUI into a configuration server and opens later per-request connections under that
 * login. loginToConfigServer fills a missing host, port or password from properties and runs the
 * version-8 handshake: session id, LOGIN, a syncer compatibility check, the password, the client
 * name, then the mode and alive replies. If that reports incompatibility or fails with an
 * exception, it retries with the version-7 handshake. The returned ConfigurationSession keeps the
 * host, port, password and session id. connectToConfigServer and logoutOfConfigServer reuse these,
 * defaulting to GuiMain's stored session, and each repeats the hello / session-id / ready exchange
 * before its own command.
 */
package de.ei.eas2.gui;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.tcpip.ClientConnection;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;

@SuppressWarnings("PMD.ShortMethodName")
public class ConnectionFactory {

  /**
   * Read once when the class loads; a non-numeric port property makes parseInt throw there, so
   * class initialization fails.
   */
  private static String configHost = PropertyReader.getConnConfigHost();
  private static int configPort = Integer.parseInt(PropertyReader.getConnConfigPort());
  private static String configPwd = PropertyReader.getConnConfigPwd();

  public enum SessionState {

    WRONG_PASSWORD, SERVER_NOT_COMPATIBLE, EXCEPTION, ESTABLISHED, DENIED
  }

  public static class ConfigurationSession {

    public String sessionId;
    public String host;
    public int port;
    public String pwd;

    public boolean adminSession;

    public SessionState state;
    public Exception exception;

    public ClientServerSyncer guiCss;
    public ClientServerSyncer srvCss;
  }

  public static ConfigurationSession loginToConfigServer() {
    return loginToConfigServer(null, 0, null);
  }

  /**
   * A null port string becomes 0, which the int overload replaces with the configured port; a
   * non-numeric string throws NumberFormatException.
   */
  public static ConfigurationSession loginToConfigServer(String host, String port,
      String pwd) {
    int intPort = 0;
    if (port != null) {
      intPort = Integer.parseInt(port);
    }
    return loginToConfigServer(host, intPort, pwd);
  }

  public static ConfigurationSession loginToConfigServer(String host, int port,
      String pwd) {
    if (host == null) {
      host = configHost;
    }
    // Zero or negative means "use the configured port", so 0 from the overloads above selects the
    // property value.
    if (port <= 0) {
      port = configPort;
    }
    if (pwd == null) {
      pwd = configPwd;
    }

    // version7Connect never returns ESTABLISHED, so the fallback can only change why the login
    // failed: SERVER_NOT_COMPATIBLE if the server answered, EXCEPTION if not.
    ConfigurationSession session = version8Login(host, port, pwd);
    if (session.state == SessionState.SERVER_NOT_COMPATIBLE
        || session.state == SessionState.EXCEPTION) {
      session = version7Connect(host, port);
    }

    // Set after either path, so even a failed session carries the effective host, port and
    // password.
    session.host = host;
    session.port = port;
    session.pwd = pwd;

    return session;
  }

  private static ConfigurationSession version8Login(String host, int port,
      String pwd) {
    ConfigurationSession session = new ConfigurationSession();
    // Every later connection and the logout send this id to tie themselves to this login.
    session.sessionId = "SESSION-ID-" + UUID.randomUUID();
    // The handler is closed on every return path, including the early returns for incompatibility,
    // password or denial.
    try (IOHandler ioH = new IOHandler(new ClientConnection(host, port, 5, 5))) {
      // Read hello from processor
      ioH.readString();

      // Write session-id
      ioH.writeString(session.sessionId);

      // Read ready from processor
      ioH.readString();

      // Write LOGIN
      ioH.writeString("LOGIN");

      // Exchange client-server-syncer
      String ans = ioH.readString();
      session.srvCss = new ClientServerSyncer();
      session.srvCss.loadObject(ans);

      session.guiCss = new ClientServerSyncer();
      // A fresh syncer describes this client; on a mismatch the server gets NOK and the password
      // is never sent.
      if (!ClientServerSyncer.areCompatible(session.guiCss, session.srvCss)) {
        ioH.writeString("NOK");
        session.state = SessionState.SERVER_NOT_COMPATIBLE;
        return session;
      }

      // Write password
      ioH.writeString(pwd);

      // Read result
      ans = ioH.readString();
      // Any reply other than exactly OK is treated as a wrong password.
      if (!ans.equals("OK")) {
        session.state = SessionState.WRONG_PASSWORD;
        return session;
      }

      // Write gui name
      ioH.writeString(PropertyReader.getEas2GuiClientName());

      // Read client mode
      ans = ioH.readString();

      // Any mode reply other than ADMIN leaves adminSession false.
      if (ans.equals(ClientInstance.Mode.ADMIN.toString())) {
        session.adminSession = true;
      }

      // Read alive response
      ans = ioH.readString();

      // Only DENIED rejects the session; any other alive reply establishes it.
      if (ans.equals("DENIED")) {
        session.state = SessionState.DENIED;
        return session;
      }

      session.state = SessionState.ESTABLISHED;
      return session;
    } catch (IOException | DbObject.LoadObjectException e) {
      session.state = SessionState.EXCEPTION;
      session.exception = e;
      return session;
    }
  }

  private static ConfigurationSession version7Connect(String host, int port) {
    ConfigurationSession session = new ConfigurationSession();
    try (IOHandler ioH = new IOHandler(new ClientConnection(host, port, 5, 5))) {
      // Write gui-id
      ioH.writeString("GUI-ID-" + UUID.randomUUID());
      // Write info-window
      ioH.writeString(Boolean.toString(false));
      // Read alive response
      ioH.readString();

      // Reaching this point only shows that a server of the version-7 kind answered; such a server
      // cannot be used, so success is reported as incompatibility.
      session.state = SessionState.SERVER_NOT_COMPATIBLE;
      return session;
    } catch (IOException e) {
      session.state = SessionState.EXCEPTION;
      session.exception = e;
      return session;
    }
  }

  /**
   * Uses GuiMain's stored session and a fresh connection with timeout 10; I/O errors are only
   * printed, never passed to the caller.
   */
  public static void logoutOfConfigServer() {
    ConfigurationSession session = GuiMain.getConfigurationSession();
    try (IOHandler ioH = new IOHandler(new ClientConnection(session.host, session.port, 10))) {
      // Read hello from processor
      ioH.readString();
      // Write session-id
      ioH.writeString(session.sessionId);
      // Read ready from processor
      ioH.readString();

      // Write logout.
      ioH.writeString("LOGOUT");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The caller owns the returned open handler and must close it. Empty-string reads are disallowed
   * only after the handshake, so the handshake replies are still read under the handler's default
   * setting.
   */
  public static IOHandler connectToConfigServer(ConfigurationSession session, int timeout)
      throws UnknownHostException, IOException {
    if (session == null) {
      session = GuiMain.getConfigurationSession();
    }
    IOHandler ioH = new IOHandler(new ClientConnection(session.host, session.port, timeout));
    // Read hello from processor
    ioH.readString();
    // Write session-id
    ioH.writeString(session.sessionId);
    // Read ready from processor
    ioH.readString();
    // Set read empty string to false
    ioH.setReadEmptyStringAllowed(false);

    return ioH;
  }

  /**
   * Uses a default timeout of 10.
   */
  public static IOHandler connectToConfigServer(ConfigurationSession session)
      throws UnknownHostException, IOException {
    return connectToConfigServer(session, 10);
  }

  public static IOHandler connectToConfigServer(int timeout)
      throws UnknownHostException, IOException {
    return connectToConfigServer(null, timeout);
  }

  public static IOHandler connectToConfigServer()
      throws UnknownHostException, IOException {
    return connectToConfigServer(null);
  }
}
