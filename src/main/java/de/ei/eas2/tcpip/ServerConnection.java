package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * server side
 */
public final class ServerConnection extends ServerSocket
{
	/**
	 * creates ServerSocket
	 * @param port
	 * @throws IOException
	 */
	public ServerConnection(int port) throws IOException
	{
		// Backlog of 10 pending connections.
		super(port, 10);
	}
	
	/**
	 * creates ServerSocket bound to the given address
	 * @param ip
	 * @param port
	 * @throws IOException
	 */
	public ServerConnection(final String ip, int port) throws IOException
	{
		// The no-arg superclass constructor leaves the socket unbound; bind opens it on the given
		// address with backlog 10.
		bind(new InetSocketAddress(ip, port), 10);
	}

	@Override
	public Socket accept() throws IOException
	{
		Socket s = super.accept();
		String timeout = PropertyReader.getTcpipReadTimeout();
		// The property is in seconds, e.g. "60" gives 60000 ms; a missing or non-numeric value
		// throws here, after the connection is accepted.
		int sotimeout = Integer.parseInt(timeout);
		s.setSoTimeout(1000 * sotimeout);
		return s;
	}

}
