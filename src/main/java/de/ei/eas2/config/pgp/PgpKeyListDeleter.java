/*
 * Removes every key held by the PGP key ring manager and answers "OK", or the exception message on
 * failure. It reads no command arguments.
 */
package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PgpKeyListDeleter extends ConfigCommandRunner
{
  public PgpKeyListDeleter (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {
    try
    {
      try
      {
        KeyRingManager krm = new KeyRingManager ();
        krm.deleteAllKeys ();
        h.writeString ("OK");
      }
      catch (KeyRingManager.KeyManagementException e)
      {
        // Only key-management failures are reported to the client; write errors still abort via
        // CommandRunnerException.
        h.writeString (e.getMessage ());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
