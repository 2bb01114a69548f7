/*
 * Exports the public key for the user id in the second command token. It sends the byte length,
 * waits for a client reply, then sends the raw bytes.
 */
package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PgpPubKeyExporter extends ConfigCommandRunner
{
  public PgpPubKeyExporter (IOHandler h, String command)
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
        byte[] bb = krm.exportToByteArray (uid);
        h.writeString (String.valueOf (bb.length));
        // The reply is read only to pace the exchange; its content is not checked.
        h.readString (); // OK
        h.writeFile (bb);
      }
      catch (KeyRingManager.KeyManagementException e)
      {
        // On failure only the message is sent, with no length line.
        h.writeString (e.getMessage ());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
