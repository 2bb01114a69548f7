/*
 * Looks up a certificate by alias and sends its formatted audit-log history, keyed by the record's
 * id and the As2Cert type, to the client as a single string. Only I/O failures are wrapped.
 */
package de.ei.eas2.config.certs;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

/**
		Returns the audit log entries of a certificate
*/

public class CertsAuditLogLister extends ConfigCommandRunner
{
    public CertsAuditLogLister(IOHandler h, String commandString)
    {
        super(h, commandString);
    }
    
    @Override
    public void run()
    {
        String alias = commandTokens[1];

        try
        {
            As2Cert cert = db.getAs2Cert(alias);
            String auditLog = AuditLog.getInstance().getFormattedAuditLogForObjectId(cert.getId().get(), As2Cert.class);
            h.writeString(auditLog);
        } catch (IOException e)
        {
            throw new CommandRunnerException(e);
        }
    }
}
