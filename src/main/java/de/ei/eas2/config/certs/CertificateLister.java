/*
 * Runs a certificate query with a where clause taken from the command and streams the matches to
 * the client: first the count, then one dumped object per certificate. Certificates that carry a
 * keystore get their certificate read from it as JKS before dumping.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
		Returns the certificates from the database matching a where clause
*/

public class CertificateLister extends ConfigCommandRunner
{
    private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

    public CertificateLister(IOHandler h, String commandString)
    {
        super(h, commandString);
    }

    @Override
    public void run()
    {
        String sqlwhere = commandTokens[1];

        try
        {
            // try-with-resources closes the iterator even when writing to the client fails.
            try(Database.As2CertIterator i = db.selectCerts(sqlwhere))
            {
                h.writeString(String.valueOf(i.getSize()));

                As2Cert cert;

                // next() returns null once the results are exhausted.
                while((cert = i.next()) != null)
                {
                    if (cert.hasKeyStore())
                    {
                        cert.setCert(keystoreOperations.readCertificate(cert.getAlias(),cert.getKeyStore(),"JKS"));
                    }

                    h.writeString(cert.dumpObject());
                }
            }
        } catch (IOException | SQLException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
