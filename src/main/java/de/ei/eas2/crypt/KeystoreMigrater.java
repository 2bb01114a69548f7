/*
 * Copies each entry of a JKS keystore file on disk into the database, storing every alias as its
 * own single-entry keystore. After reading the license and registering the Bouncy Castle provider,
 * migrate loads the file with the shared keystore password and walks its aliases. For each alias
 * it re-wraps the entry through KeystoreTemplate and then either updates the matching database
 * record or inserts a new one. main points the connection at the given database before migrating.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.conn.ManagedConnection;
import de.ei.eas2.prog.eas2s;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeystoreMigrater {
  private static final String KEY_STORE_TYPE = "JKS";

  private Path keystorePath;

  public KeystoreMigrater(final String path) {
    this.keystorePath = Paths.get(path);
  }

  public void migrate() throws Exception {
    // An absent keystore file ends the run before the license or the database is touched.
    if (Files.notExists(keystorePath)) {
      return;
    }
    
    LicenseManager lm = new LicenseManager();
    lm.readLicense("eas2.lic");
    eas2s.setLicman(this,lm);
    KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    Security.addProvider(new BouncyCastleProvider());
    String pwd = KeystoreTemplate.KEYSTORE_PWD;

    KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);

    try (InputStream infile = Files.newInputStream(keystorePath)) {
      ks.load(infile, KeystoreTemplate.KEYSTORE_PWD.toCharArray());
    }

    Enumeration<String> allKeys = ks.aliases();
    Database db = new Database();

    while (allKeys.hasMoreElements()) {
      String alias = allKeys.nextElement();
      X509CertPlus cp = keystoreOperations.readCertificate(ks, alias);

      As2Cert existing = db.getAs2Cert(alias);
      // Reusing the record already stored under this alias means its keystore bytes are replaced
      // instead of a second record being added.
      As2Cert c = (existing != null ? existing : new As2Cert());

      // The new keystore holds only this alias's entry and is serialized with the template's
      // password.
      KeyStore newKeyStore = keystoreOperations.newKeyStore(KEY_STORE_TYPE);
      keystoreOperations.updateCertificate(cp, newKeyStore);
      byte[] keyStoreBytes = keystoreOperations.keyStoreToByteArray(newKeyStore);
      c.setKeyStore(keyStoreBytes);

      // Version 0 selects the insert path, which fills alias, name and the private flag from the
      // certificate. Any other version is updated with only the new keystore bytes.
      if (c.getVersion() == 0L) {
        c.setAlias(cp.getAlias());
        c.setName(cp.getDnCN());
        if (ks.isKeyEntry(alias)) {
          c.setPriv(1);
        }
        // A null alias, or one of 33 or more characters, is reported on stderr and never saved.
        if (c.getAlias() == null) {
          System.err.println("Wrong Alias: null, skipped.");
          continue;
        } else if (c.getAlias().length() > 32) {
          System.err.println(String.format("Wrong Alias: %s more than 32 chars, skipped.", c.getAlias()));
          continue;
        }
        db.addAs2Cert(c);
      } else {
        db.updAs2Cert(c);
      }
    }
    // Shutdown is reached only when the loop finishes, so an exception thrown earlier skips it.
    Database.shutdown();
  }

  public static void main(final String[] args) throws Exception {
    // The first argument is the keystore path and the second is the database path.
    if (args.length != 2) {
      throw new IllegalArgumentException("usage: main <path-to-keystore> <path-to-database>");
    }
    // The override is applied before migrate creates its Database.
    ManagedConnection.overRideDatabasePath(args[1]);
    KeystoreMigrater km = new KeystoreMigrater(args[0]);
    km.migrate();
  }

}
