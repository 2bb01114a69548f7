/*
 * Opens a plain TCP client socket that connects during construction, with connect and read
 * timeouts in seconds taken from the caller or from the TCP/IP settings of PropertyReader. Every
 * public constructor ends in the four-argument connect, which turns seconds into milliseconds for
 * the Socket methods.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * class ClientConnection can be utilized to open regular (plain text) socket connections
 * @see ClientConnectionHttps
 */
public class ClientConnection extends Socket {

  public ClientConnection(final String host, final int port, final int conntimeout, final int sotimeout) throws UnknownHostException, IOException {
    connect(host, port, conntimeout, sotimeout);
  }

  public ClientConnection(final String host, final int port, final int sotimeout) throws UnknownHostException, IOException {
    connect(host, port, sotimeout);
  }

  public ClientConnection(final String host, final int port) throws UnknownHostException, IOException {
    final String sotimeoutStr = PropertyReader.getTcpipReadTimeout();
    final int sotimeout = Integer.parseInt(sotimeoutStr);
    connect(host, port, sotimeout);
  }

  /**
   * Leaves the socket unconnected so a subclass can choose host and port before calling connect
   * itself.
   */
  protected ClientConnection() {
  }

  protected void connect(final String host, final int port, final int sotimeout) throws IOException {
    final String conntimeoutStr;
    conntimeoutStr = PropertyReader.getTcpipConnectTimeout();
    final int conntimeout = Integer.parseInt(conntimeoutStr);
    connect(host, port, conntimeout, sotimeout);
  }

  protected void connect(final String host, final int port, final int conntimeout, final int sotimeout) throws IOException {
    // Timeouts are in seconds, so a conntimeout of 10 becomes 10000 ms; a value of zero means no
    // limit for both the connect and later reads.
    connect(new InetSocketAddress(host, port), 1000 * conntimeout);
    setSoTimeout(1000 * sotimeout);
  }
}
