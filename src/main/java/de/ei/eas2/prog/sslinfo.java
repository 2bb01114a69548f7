/*
 * Command-line tool that prints what the SSL layer supports and has enabled. It first sends log4j
 * output to the console at error level, then obtains the shared SslCipherManager and prints six
 * string lists from it in a fixed order: supported protocols, enabled server and client protocols,
 * supported cipher suites, and enabled server and client cipher suites. If the manager cannot be
 * created, it prints the configuration keys to check and exits without printing any list.
 */
package de.ei.eas2.prog;

import de.ei.eas2.tcpip.SslCipherManager;

import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class sslinfo {

   /**
    * Prints the supported and enabled SSL protocols and cipher suites.
    */
    public static void main(String[] args) {

      // reset logging
      Properties prop = new Properties();
      // Logging is set up before the cipher manager is created, so anything the manager logs
      // reaches the console with a "--> " prefix, and only at error level or above.
      prop.put("log4j.rootCategory", "error, stdout");
      prop.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
      prop.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
      prop.put("log4j.appender.stdout.layout.ConversionPattern", "--> %m%n");
      PropertyConfigurator.configure(prop);

      // initialize SSL
      SslCipherManager scm = null;
      try {
         scm = SslCipherManager.getDefaultInstance();
      }
      catch (NoSuchAlgorithmException e) {
         // A NoSuchAlgorithmException points to a protocol or cipher setting the runtime does not
         // know, so the hint names those keys. The method then returns because scm is still null
         // and the listing loops would fail.
         e.printStackTrace();
         System.err.println();
         System.err.println("potential SSL configuration problem in EAS2.properties - check the following settings:");
         System.err.println("https.server.protocols");
         System.err.println("https.server.ciphers");
         System.err.println("https.client.protocols");
         System.err.println("https.client.ciphers");
         return;
      }

      // supported protocols
      System.out.println("supported SSL protocols:");
      for (String p: scm.getSupportedProtocols()) {
         System.out.println("    " + p);
      }
      System.out.println();

      // enabled server protocols
      System.out.println("enabled server protocols:");
      for (String p: scm.getEnabledServerProtocols()) {
         System.out.println("    " + p);
      }
      System.out.println();

      // enabled client protocols
      System.out.println("enabled client protocols:");
      for (String p: scm.getEnabledClientProtocols()) {
         System.out.println("    " + p);
      }
      System.out.println();

      // supported ciphers
      System.out.println("supported SSL cipher suites:");
      for (String c: scm.getSupportedCiphers()) {
         System.out.println("    " + c);
      }
      System.out.println();

      // SSL server ciphers
      System.out.println("enabled server cipher suites:");
      for (String c: scm.getEnabledServerCiphers()) {
         System.out.println("    " + c);
      }
      System.out.println();

      // SSL client cipher suites
      System.out.println("enabled client cipher suites:");
      for (String c: scm.getEnabledClientCiphers()) {
         System.out.println("    " + c);
      }
   }

}
