package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * a simple class to open TCP (non-SSL) client connections
 */
public final class ClientConnectionHttp extends ClientConnection {

  /**
   * create a new client socket connection
   * @param host
   * @param port
   * @throws UnknownHostException
   * @throws IOException
   */
  public ClientConnectionHttp(String host, int port) throws UnknownHostException, IOException {
    // Read timeout comes from the properties in seconds; the connect timeout is read in connect.
    final String sotimeoutStr = PropertyReader.getTcpipReadTimeout();
    final int sotimeout = Integer.parseInt(sotimeoutStr);

    // With a proxy configured, this socket connects to the proxy's host and port, and the
    // requested host and port are not used further here.
    if (ProxyConnection.isProxyConfigured()) {
      final ProxyConnection.ProxyConnectionParameters pcp = ProxyConnection.getConnectionParamaters();
      host = pcp.getHost();
      port = pcp.getPort();
    }

    connect(host, port, sotimeout);
  }

  /**
   * create a new client socket connection with specific parameter
   * @param host
   * @param port
   * @param conntimeout
   * @param sotimeout
   * @throws UnknownHostException
   * @throws IOException
   */
  public ClientConnectionHttp(String host, int port, int conntimeout, int sotimeout) throws UnknownHostException, IOException {
    connect(host, port, conntimeout, sotimeout);
  }

}
