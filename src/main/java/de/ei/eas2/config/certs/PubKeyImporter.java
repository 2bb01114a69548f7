/*
 * Receives a certificate file from the client, stores it under an alias and then rebuilds the SSL
 * trust information. The transfer asks for a length, acknowledges it, then reads exactly that many
 * bytes. With only a user token the alias comes from the license manager and the stored record is
 * updated; with alias and cert-reply flag, a reply only resets the alarm flag and any other upload
 * is added as a new, audited record.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

/**
		Reads a public key certificate from the client
and stores it in the DB, then refreshes the SSL trust information
*/

public class PubKeyImporter extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public PubKeyImporter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }

    public void run()
    {
        String user = commandTokens[1];

		/*
		Fewer than three command tokens means the key
is imported for the connect version
*/

        boolean connectVersion = commandTokens.length < 3;

        // Default alias for the connect case; replaced by the command's alias when more tokens are
        // present.
        String alias = eas2s.getLicenseManager().getLicCertCcAlias();

        boolean isCertReply = false;

        if (!connectVersion)
        {
            alias = commandTokens[2];
            // parseBoolean yields true only for "true" in any letter case; anything else means a
            // plain import.
            isCertReply = Boolean.parseBoolean(commandTokens[3]);
        }

        try
        {
            h.writeString("SEND LENGTH");
            String answerString = h.readString();
            // The client's answer must be the decimal byte count, e.g. "1024", which then sets how
            // much readFile reads.
            int length = Integer.parseInt(answerString);
            h.writeString("READY - SEND FILE");
            byte[] pubKeyContent = h.readFile(length);

            PubKeyHandler pubKeyHandler = new PubKeyHandler(pubKeyContent);
            pubKeyHandler.readPubKey();
            X509CertPlus certPlus = pubKeyHandler.getCertPlus(alias, isCertReply);
            // The handler is closed once the certificate is extracted; the raw upload is still
            // used below.
            pubKeyHandler.close();

            if (isCertReply)
            {
                db.resetAs2CertAlarmed(alias);
            } else
            {
                As2Cert cert = new As2Cert();
                cert.setKeyStore(pubKeyContent);
                cert.setAlias(alias);
                cert.setName(certPlus.getDnCN());
                // The raw upload is wrapped into a JKS keystore that replaces the content set
                // above.
                byte[] keyStore = keystoreOperations.createKeyStore(alias, pubKeyContent, "JKS", isCertReply);
                cert.setKeyStore(keyStore);
                cert.setCert(keystoreOperations.eas2Cert(alias, certPlus.getCert()));

                if (!connectVersion)
                {
                    try
                    {
                        db.addAs2Cert(cert);
                        cert = db.getAs2Cert(alias);
                        AuditLog.getInstance().logChangedObject(user, cert, alias);
                    }
                    catch (DuplicateKeyException dke)
                    {
                        // A duplicate alias ends the command with the exception's dump as the only
                        // reply, skipping the trust refresh.
                        answerString = dke.dump();
                        h.writeString(answerString);
                        return;
                    }
                } else
                {
                    // Copies the stored record's version, if one exists, onto the new object
                    // before the update.
                    assignVersion(cert);
                    db.updAs2Cert(cert);
                }
            }

            // Im Erfolgsfalle Zertifikatsliste im SSLContext neu aufbauen
            eas2s.refreshSSLTrustInfo();

            h.writeString("OK");
        } catch (IOException | SQLException | PubKeyHandler.ReadPubKeyException | NoSuchAlgorithmException | KeyStoreException e)
        {
            throw new CommandRunnerException(e);
        }
    }

    /**
     * Sets the version field through reflection, selected by VersionAware.VERSION_FIELD_FILTER;
     * when no record is stored the version stays as constructed.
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
