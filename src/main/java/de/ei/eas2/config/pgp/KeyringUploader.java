package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class KeyringUploader extends ConfigCommandRunner
{
  public KeyringUploader (IOHandler h, String command)
  {
    super (h, command);
  }

  /**
   * Receives a public ring, then a secret ring, each as a length line followed by that many bytes;
   * both must parse before anything is saved.
   */
  @Override
  public void run ()
  {
    try
    {
      h.writeString ("SEND LENGTH");
      String slen = h.readString ();

      int len = Integer.parseInt (slen);
      h.writeString ("READY - SEND FILE");
      byte[] bbPub = h.readFile (len);

      h.writeString ("SEND LENGTH");
      slen = h.readString ();
      len = Integer.parseInt (slen);
      h.writeString ("READY - SEND FILE");
      byte[] bbSec = h.readFile (len);

      try
      {
        // Here, key material is in memory and will be checked
        // We are using the BouncyCastle Encoder for this task
        // If the check fails, an Exception is thrown

        PGPPublicKeyRing pubRing = new PGPPublicKeyRing (bbPub, new JcaKeyFingerprintCalculator ());
        PGPSecretKeyRing secRing = new PGPSecretKeyRing (bbSec, new JcaKeyFingerprintCalculator ());

        // Key material has passed here all checks - save it
        KeyRingManager kmr = new KeyRingManager ();

        // A lock conflict replies with its dump; any other failure, including a parse failure,
        // replies with its message instead of ending the command.
        kmr.saveNewKeyPair (pubRing, secRing);
        h.writeString ("OK");
      }
      catch (OptimisticLockingException oe)
      {
        h.writeString (oe.dump ());
      }
      catch (Exception e)
      {
        h.writeString (e.getMessage ());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
}
