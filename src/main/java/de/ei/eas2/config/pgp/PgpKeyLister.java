/*
 * Lists the PGP keys to the client as a count line, followed by one dumped key per line, so the
 * client knows how many lines to read. Keys come from the public rings. Each key is flagged secret
 * when a secret ring exists for the same user id.
 */
package de.ei.eas2.config.pgp;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.crypt.pgp.PgpPubRing;
import de.ei.eas2.crypt.pgp.PgpSecRing;
import de.ei.eas2.crypt.pgp.UserID;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PgpKeyLister extends ConfigCommandRunner
{
  public PgpKeyLister (IOHandler h, String command)
  {
    super (h, command);
  }

  @Override
  public void run ()
  {

    try
    {
      ArrayList<PgpKey> keys = getPgpKeys();
      h.writeString (String.valueOf (keys.size()));
      for (PgpKey k : keys)
      {
        h.writeString (k.dumpObject());
      }
    }
    catch (IOException e)
    {
      throw new CommandRunnerException (e);
    }
  }
  
  
  /**
   * Returns a List of PgpKeys Objekten; keys may be empty
   * if no keys are found
   * 
   * @return List of PgpKeys-Objekten or empty List
   */
  private ArrayList<PgpKey> getPgpKeys()
  {
    ArrayList<PgpKey> result = new ArrayList<PgpKey> ();
    // If KeyManagementException is thrown, it is swallowed and the keys collected so far are
    // returned, which is an empty list when it occurs before the loop.
    try
    {
      KeyRingManager kmr = new KeyRingManager ();
      HashMap<UserID, PgpPubRing> pubRings = kmr.getPubRings();
      HashMap<UserID, PgpSecRing> secRings = kmr.getSecRings();
      
      PgpKey k;
      UserID uid;
      String serial;
      Date validTo;
      boolean isSecretKey;
      // HashMap iteration order is unspecified, so the listing order can differ between calls.
      for (PgpPubRing ring : pubRings.values())
      {
        uid = ring.getUid();
        validTo = ring.getValidTo();
        // Long.toHexString treats the serial as unsigned, e.g. 6699 gives "1A2B" and -1 gives
        // "FFFFFFFFFFFFFFFF".
        serial = Long.toHexString(ring.getSerial()).toUpperCase();
        // The lookup relies on UserID's equals and hashCode matching between the two maps.
        isSecretKey = secRings.containsKey(uid);
        
        k = new PgpKey();
        k.setName(uid.getName());
        k.setEmail(uid.toString());
        // A null expiry date is shown as "unlimited"; otherwise Date.toString formatting is used.
        k.setValidTo(validTo == null ? "unlimited" : validTo.toString());
        k.setSerial(serial);
        k.setSecret(isSecretKey);
        result.add(k);
      }
    }
    catch (KeyRingManager.KeyManagementException e)
    {
    }
    return result;
  }
}
