/*
 * Imports a secret key ring uploaded in a length-prefixed exchange: length prompt, file prompt,
 * then exactly that many bytes. The reply is "OK:" with the user id returned by the key ring
 * manager.
 */
package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PgpSecKeyImporter extends ConfigCommandRunner
{
  public PgpSecKeyImporter (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {
    try
    {
      h.writeString ("SEND LENGTH");
      String slen = h.readString ();

      // A non-numeric length throws NumberFormatException here, before the file prompt is sent.
      int len = Integer.parseInt (slen);
      h.writeString ("READY - SEND FILE");
      byte[] bb = h.readFile (len);

      try
      {
        // We expect a secret key ring here

        KeyRingManager kmr = new KeyRingManager ();
        String uid = kmr.importSecretKeyFromByteArray (bb);
        h.writeString ("OK:" + uid);
      }
      catch (KeyRingManager.KeyManagementException e)
      {
        // Unlike the public import, no locking conflict is caught here.
        h.writeString (e.getMessage ());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
