/*
 * Sends one partner's formatted audit log to the client, using the partner id from the second
 * command token.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PartnersAuditLogLister extends ConfigCommandRunner
{
  public PartnersAuditLogLister (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {
    String pid = commandTokens[1];

    try
    {
      // The partner is loaded first because the audit log is looked up by the record's database id
      // and class, not by the partner id.
      Partner p = db.getPartner (pid);
      String auditLog = AuditLog.getInstance().getFormattedAuditLogForObjectId (p.getId(),Partner.class);
      h.writeString (auditLog);
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
