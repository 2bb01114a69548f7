package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/*
 * served as a namespace container for TCP related stuff
 */
public final class TcpMisc {
	/**
	 * Cached after the first call; there is no locking, so two threads calling at once may both do
	 * the lookup.
	 */
	private static IpNameAndAddress inaa = null;
	/**
	 * lookup the local DNS name and retrieve the local IP addresses
	 * 
	 * this may be a slow operation, as DNS lookups may be required
	 * Therefore they're cached
	 * @return return Local IP Information
	 */
	public static IpNameAndAddress getLocalIpAddress(){
		if (inaa == null){
			// Inner class instance, so an enclosing TcpMisc is created just to build it.
			inaa = new TcpMisc().new IpNameAndAddress();
			try{
				InetAddress addr = InetAddress.getLocalHost();
				// realAddress always keeps the looked-up address; only address and name can be
				// overridden by properties.
				inaa.realAddress = addr.getHostAddress();
				inaa.address = addr.getHostAddress();
				inaa.name = addr.getHostName();
				// use the configured IP address (from the properties) if one is given
				if (PropertyReader.getMsgIdHostAddress() != null)
					inaa.address = PropertyReader.getMsgIdHostAddress();
				// use the configured HOST NAME (from the properties) if one is given
				if (PropertyReader.getMsgIdHostName() != null)
					inaa.name = PropertyReader.getMsgIdHostName();
			}catch (UnknownHostException e) {
				// lookup failure leaves the default values, no error message
			}
		}
		return inaa;
	}
	
	/**
	 * All fields start as empty strings and stay empty if the local host lookup fails.
	 */
	public class IpNameAndAddress {
		protected String name = "";
		protected String address = "";
		protected String realAddress = "";
		public String getRealAddress () {return realAddress;}
		public String getAddress() {return address;}
		public String getName() {return name;}
	}
	
	/*
	 * This code is capable of detecting the IP address that is visible 
	 * even though it's inside the LAN (and a 192.168... one).
	 */
	public static String detectExternallyVisibleLocalIpAddress(){
        // Asks a public service over plain HTTP; the first line of the reply is returned as is.
        final String url = "http://checkip.amazonaws.com/";
        try {
            final URL ipcheck = new URL(url);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(ipcheck.openStream()))) {
                return br.readLine();
            }
        }
        catch (IOException e) {
            // Placeholder returned when the request or read fails.
            return "?.?.?.?";
        }
    }
}
