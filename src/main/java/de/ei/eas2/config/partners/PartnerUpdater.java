package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.stats.AutoDisableManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerUpdater extends ConfigCommandRunner
{
  public PartnerUpdater (IOHandler h, String command)
  {
    super (h, command, 3);
  }

  /**
   * Token 1 is the acting user and token 2 a serialized partner record; the reply is "DONE" or a
   * dumped lock conflict.
   */
  @Override
  public void run ()
  {
    String user = commandTokens[1];
    String record = commandTokens[2];
    try
    {
      try
      {
        Partner p = new Partner ();
        p.loadObject (record);
        db.updPartner (p); // Optimistic locking!
        // If this statement is executed, no optimistic lock problem occurred

        // Also, the current partner object has a new "datachanged" value
        // Reload the partner to get the new data change value
        p = db.getPartner (p.getPid());
        // Logged after the reload so the audit entry carries the stored data-change value.
        AuditLog.getInstance().logChangedObject (user, p, p.getPid());

        // Transfer failure stats are reset only when sending is enabled, either both directions or
        // send only.
        if (p.getEnabled() == Partner.ENABLE_BOTH || p.getEnabled() == Partner.ENABLE_SEND)
        {
          AutoDisableManager.resetTransferFailureStats (p.getPid());
        }
        h.writeString ("DONE");
      }
      catch (OptimisticLockingException oe)
      {
        h.writeString (oe.dump ());
      }
    }
    catch (IOException | SQLException | DbObject.LoadObjectException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
