/*
 * Deletes the PGP key for the user id in the second command token and replies "OK". A
 * key-management failure is answered with its message and a locking conflict with the exception's
 * dump; only I/O errors abort the command.
 */
package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PgpKeyDeleter extends ConfigCommandRunner
{
  public PgpKeyDeleter (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {
    String uid = commandTokens[1];

    try
    {
      try
      {
        KeyRingManager krm = new KeyRingManager ();
        krm.delete (uid);
        h.writeString ("OK");
      }
      catch (KeyRingManager.KeyManagementException e)
      {
        h.writeString (e.getMessage ());
      }
      catch (OptimisticLockingException oe)
      {
        // The client has to tell these replies apart from "OK" by their content.
        h.writeString (oe.dump ());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
