/*
 * Reads the first X.509 certificate from a file or byte array with the Bouncy Castle certificate
 * factory and wraps it as an X509CertPlus under a caller-given alias. The expected order is to
 * construct, call readPubKey, call getCertPlus, then close. Calling getCertPlus before a
 * successful read passes a null certificate.
 */
package de.ei.eas2.crypt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

public class PubKeyHandler {

  /**
   * Opened by the constructor and consumed by readPubKey.
   */
  private InputStream infile = null;

  private X509Certificate cert = null;

  public PubKeyHandler(Path file) throws ReadPubKeyException {
    try {
      infile = Files.newInputStream(file);
    } catch (IOException e) {
      throw new ReadPubKeyException(e);
    }
  }

  public PubKeyHandler(byte[] bytes) {
    infile = new ByteArrayInputStream(bytes);
  }

  public void close() throws IOException {
    // Nulling the stream makes repeated close calls harmless.
    if (infile != null) {
      infile.close();
      infile = null;
    }

  }

  public X509CertPlus getCertPlus(String alias, boolean forcePrivate) {
    return new X509CertPlus(alias, cert, forcePrivate);
  }
  
  /**
   * Any certificates after the first are ignored. Input with no certificates raises
   * ReadPubKeyException. The outer catch also catches that "no certs" exception, so it arrives
   * wrapped as the cause of a second ReadPubKeyException.
   */
  public void readPubKey() throws ReadPubKeyException {
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
      Collection<?> certs = cf.generateCertificates(infile);
      Iterator<?> iterator = certs.iterator();
      if (iterator.hasNext()) {
        cert = (X509Certificate) iterator.next();
      }
      if (cert == null) {
        throw new ReadPubKeyException("no certs");
      }
    } catch (Exception e) {
      throw new ReadPubKeyException(e);
    }
  }

  /**
   * Inner, non-static, so it is created through a PubKeyHandler instance.
   */
  public class ReadPubKeyException extends Exception {

    public ReadPubKeyException() {
    }

    public ReadPubKeyException(Exception e) {
      super(e);
    }

    public ReadPubKeyException(String s) {
      super(s);
    }
  }

}
