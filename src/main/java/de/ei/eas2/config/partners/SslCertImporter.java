/*
 * Imports an SSL certificate for one partner. The command carries the user, alias, mail address
 * and comment in tokens one to four. After a "SEND CERT" prompt, a serialized X509 certificate is
 * read and packed into a fresh JKS keystore. That keystore is stored with the metadata as a new
 * certificate record, and the change is audited. The reply is "OK", or a duplicate-key dump when
 * the insert clashes.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

public class SslCertImporter extends ConfigCommandRunner
{
  private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

  public SslCertImporter (IOHandler h, String command)
  {
    super (h, command, 5);
  }

  @Override
  public void run ()
  {
    String user = commandTokens[1];
    String alias = commandTokens[2];
    String omail = commandTokens[3];
    String comment = commandTokens[4];

    try
    {
      h.writeString ("SEND CERT");

      // A ClassCastException from this cast is not in the catch list, so it propagates out of run
      // unwrapped.
      X509Certificate cert = (X509Certificate) h.readSerializedObject();

      // Referenz auf X509CertPlus-Objekt holen (neu erzeugt und mit Daten
      // gefuellt)
      X509CertPlus cp = new X509CertPlus (alias, cert);

      // Neue DB-Referenz auf ein neues DB-AS2-Cert-Objekt holen
      As2Cert c = new As2Cert ();

      // keystore mit neuem X509CertPlus-Objekt fuellen
      KeyStore newKeyStore = keystoreOperations.newKeyStore ("JKS");
      // The keystore holds only this one certificate under the given alias, and its serialized
      // bytes become the stored record's keystore.
      keystoreOperations.updateCertificate (cp, newKeyStore);
      byte[] bb = keystoreOperations.keyStoreToByteArray (newKeyStore);

      // DB-AS2-Cert-Objekt mit keystore, alias und allen Daten des
      // X509CertPlus-Objekts fuellen
      c.setKeyStore (bb);
      c.setAlias (alias);
      c.setEmailOCert (omail);
      c.setCommentCert (comment);
      c.setName (cp.getDnCN ());
      c.setCert (keystoreOperations.eas2Cert (alias, cert));

      try
      {
        db.addAs2Cert (c);
        // clone c via get - with correct id and data change date
        c = db.getAs2Cert (alias);
        // The audit entry uses the reloaded record, which carries the database id and change date,
        // and is filed under the alias.
        AuditLog.getInstance().logChangedObject (user, c, alias);
      }
      catch (DuplicateKeyException duplicateKeyException)
      {
        h.writeString (duplicateKeyException.dump ());
        // Returning here skips the trust refresh and "OK", so the client still gets exactly one
        // reply.
        return;
      }
      // Refresh trust manager
      eas2s.refreshSSLTrustInfo ();
      // "OK" is sent only after the trust information has been refreshed with the new certificate.
      h.writeString ("OK");
    }
    catch (IOException | SQLException | NoSuchAlgorithmException | KeyStoreException | ClassNotFoundException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
