/*
 * Handles a configuration command that deletes every stored certificate and then refreshes the
 * server's SSL trust information. The reply is "OK", or the SQL error message with its newlines
 * turned into spaces. I/O and keystore failures are wrapped in a CommandRunnerException.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

/**
		Deletes all certificates from the DB
*/

public class CertificateListDeleter extends ConfigCommandRunner
{
    public CertificateListDeleter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }
    
    @Override
    public void run()
    {

        try
        {
            String answer="OK";

            try
            {
                db.delAllCerts();
                // The refresh runs only after a successful delete, so the trust information
                // matches the emptied table; if the delete throws, the refresh is skipped.
                eas2s.refreshSSLTrustInfo();
            }

            catch (SQLException e)
            {
                answer=e.getMessage().replace('\n',' ');
            }

            h.writeString(answer);
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
