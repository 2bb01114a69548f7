/*
 * Deletes a certificate by alias under an optimistic version check, then rebuilds the SSL trust
 * information and records the deletion in the audit log for the given user. Database and locking
 * failures are sent back to the client as a one-line answer instead of aborting the command.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

/**
		Deletes a certificate from the
DB
*/

public class CertificateDeleter extends ConfigCommandRunner
{
    public CertificateDeleter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }
    
    @Override
    public void run()
    {
        String user = commandTokens[1];
        String alias = commandTokens[2];
        long version = Long.valueOf(commandTokens[3]);

        try
        {
            String answer = "OK";

            try
            {
                // The record is loaded before deletion so the audit entry can still describe the
                // removed object.
                As2Cert cert = db.getAs2Cert(alias);
                db.delAs2Cert(alias, version);
                eas2s.refreshSSLTrustInfo();
                AuditLog.getInstance().logDeletedObject(user, cert, alias);
            } catch (SQLException e)
            {
                // Newlines are replaced so the error text fits on one line of the reply.
                answer = e.getMessage().replace('\n', ' ');
            } catch (OptimisticLockingException ole)
            {
                answer = ole.dump();
            }

            h.writeString(answer);
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException ex)
        {
            throw new CommandRunnerException(ex);
        }
    }
}
