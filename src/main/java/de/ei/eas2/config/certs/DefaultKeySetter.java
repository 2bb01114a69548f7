/*
 * Marks a certificate as default for the number given in the command, guarded by the record
 * version, and writes an audit entry for the user. The reply is "OK" or the one-line error text
 * from a database or locking failure.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
		Sets a certificate as default
*/

public class DefaultKeySetter extends ConfigCommandRunner
{
    public DefaultKeySetter(IOHandler h, String commandString)
    {
        super(h, commandString);
    }

    @Override
    public void run()
    {
        String user = commandTokens[1];
        String alias = commandTokens[2];
        // The third and fourth tokens must be numeric; a malformed value throws
        // NumberFormatException before anything is sent.
        int num = Integer.valueOf(commandTokens[3]);
        long version = Long.valueOf(commandTokens[4]);

        try
        {
            String answer = "OK";

            try
            {
                db.setAs2CertDefault(alias, num, version);
                As2Cert cert = db.getAs2Cert(alias);
                AuditLog.getInstance().logChangedObject(user, cert, alias);
            } catch (SQLException e)
            {
                answer = e.getMessage().replace('\n', ' ');
            } catch (OptimisticLockingException ole)
            {
                answer = ole.dump();
            }

            h.writeString(answer);
        } catch (IOException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
