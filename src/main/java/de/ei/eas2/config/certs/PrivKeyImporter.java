/*
 * Imports a private-key certificate from a keystore file that the client uploads. The exchange
 * asks the client for a length, reads it as a decimal byte count, signals readiness and then reads
 * exactly that many bytes. The first key certificate in the keystore is given the target alias and
 * written into a new JKS keystore, and the keystore bytes are stored in an As2Cert record. With
 * five or more tokens, the record is added under the given alias and audited; otherwise it
 * replaces the licence alias record and is marked as both defaults. The client gets "OK" or an
 * error text.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Optional;

/**
		Reads a keystore file from the client
and stores its private key certificate in the DB
*/

public class PrivKeyImporter extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public PrivKeyImporter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }

    @Override
    public void run()
    {
        // Tokens 1 to 3 are the user, the keystore password and the keystore type; index 0 is not
        // read here.
        String user = commandTokens[1];
        String password = commandTokens[2];
        String ksType = commandTokens[3];

		/*
		Fewer than five command tokens means the key
is imported for the connect version
*/

        boolean connectVersion = commandTokens.length < 5;

        // The licence alias is kept only in the connect case; otherwise token 4 replaces it.
        String alias = eas2s.getLicenseManager().getLicCertMyAlias();

        if (!connectVersion)
        {
            alias = commandTokens[4];
        }

        try
        {
            h.writeString("SEND LENGTH");
            String answerString = h.readString();
            // The client's reply must be a decimal integer giving the file size in bytes.
            int length = Integer.parseInt(answerString);
            h.writeString("READY - SEND FILE");
            byte[] bytes = h.readFile(length);
            answerString = "OK";

            try
            {
                // Only the first certificate that holds a key is used; any other entries in the
                // uploaded keystore are ignored.
                Optional<X509CertPlus> certPlus = keystoreOperations.readCertificates(bytes, ksType, password)
                        .stream()
                        .filter(cert -> cert.isKeyCert())
                        .findFirst();

                if(certPlus.isPresent())
                {
                    KeyStore keyStore = keystoreOperations.newKeyStore("JKS");
                    // The alias is set before the update, so the entry is written into the
                    // keystore under the target alias.
                    certPlus.get().setAlias(alias);
                    keystoreOperations.updateCertificate(certPlus.get(), keyStore);

                    As2Cert cert = new As2Cert();
                    cert.setAlias(alias);
                    cert.setName(certPlus.get().getDnCN());
                    cert.setPriv(1);
                    // The first chain element becomes the stored certificate; with an empty chain,
                    // no certificate is set.
                    if(certPlus.get().getChain().length > 0)
                    {
                        cert.setCert(keystoreOperations.eas2Cert(alias, (X509Certificate) certPlus.get().getChain()[0]));
                    }
                    cert.setKeyStore(keystoreOperations.keyStoreToByteArray(keyStore));

                    if (!connectVersion)
                    {
                        try
                        {
                            db.addAs2Cert(cert);
                            // The record is read back after the insert, so the audit log records
                            // the stored row.
                            cert = db.getAs2Cert(alias);
                            AuditLog.getInstance().logChangedObject(user, cert, alias);
                        } catch (DuplicateKeyException dke)
                        {
                            // A duplicate alias sends the exception dump and returns early, so the
                            // final reply is not sent.
                            answerString = dke.dump();
                            h.writeString(answerString);
                            return;
                        }
                    } else
                    {
                        cert.setDflt1(1);
                        cert.setDflt2(1);
                        // The import is an update here, not an insert, so it takes the version of
                        // the existing row first.
                        assignVersion(cert);
                        db.updAs2Cert(cert);
                    }
                } else
                {
                    answerString = "No private key certificate found in keystore";
                }
            } catch (KeystoreTemplate.KeyStoreOperationException ksoe)
            {
                answerString = ksoe.getMessage();
            }

            h.writeString(answerString);
        } catch (IOException | SQLException e)
        {
            throw new CommandRunnerException(e);
        }
    }

    /**
     * Copies the version of the stored row with the same alias into the imported record through
     * reflection; if no row exists, the version is left unchanged.
     */
    private void assignVersion(As2Cert importedCertificate)
    {
        As2Cert original = db.getAs2Cert(importedCertificate.getAlias());

        if (original != null)
        {
            ReflectionUtil.setRequiredFieldValue(importedCertificate, VersionAware.VERSION_FIELD_FILTER, original.getVersion());
        }
    }
}
