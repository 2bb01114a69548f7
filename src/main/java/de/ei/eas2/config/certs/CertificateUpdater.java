/*
 * Updates the e-mail and comment of a certificate under an optimistic version check and logs the
 * change for the given user. SQL and locking errors become the one-line reply, while I/O failures
 * abort the command.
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
		Changes the e-mail address and comment of a certificate
*/

public class CertificateUpdater extends ConfigCommandRunner
{
    public CertificateUpdater(IOHandler h, String commandString)
    {
        super(h,commandString);
    }
    
    public void run()
    {
        String user = commandTokens[1];
        String alias = commandTokens[2];
        // An empty token or "null" in any letter case is passed on as null, e.g. both "NULL" and
        // "" give null.
        String email = nullify(commandTokens[3]);
        String comment = nullify(commandTokens[4]);
        long version = Long.valueOf(commandTokens[5]);

        try
        {
            String answer = "OK";

            try
            {
                db.updAs2Cert(alias, email, comment, version);
                // The record is re-read after the update so the audit entry shows the stored
                // state.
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

    /**
     * Returns null for a null, empty or case-insensitive "null" token, otherwise the token
     * unchanged.
     */
    private String nullify(String stringToTest)
    {
        if (stringToTest == null)
        {
            return null;
        }

        if (stringToTest.equals(""))
        {
            return null;
        }

        if (stringToTest.toLowerCase().equals("null"))
        {
            return null;
        }

        return stringToTest;
    }
}
