/*
 * Answers a status query for one partner: the partner id is taken from the second command token,
 * and the accumulated status object is dumped and written back to the client.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PartnerStatusRetriever extends ConfigCommandRunner
{
  public PartnerStatusRetriever (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {
    String pid = commandTokens[1];
    try
    {
      PartnerStatus ps = db.getAccumulatedPartnerStatusForPresentation (pid);
      h.writeString (ps.dumpObject());
    }
    catch (IOException e)
    {
      // run declares no checked exceptions, so I/O failures leave wrapped in the unchecked
      // CommandRunnerException.
      throw new CommandRunnerException (e);
    }
  }
}
