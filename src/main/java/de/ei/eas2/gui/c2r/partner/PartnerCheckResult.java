/*
 * Holds the partner found on the remote server, if any, and gives its interface usage and version,
 * or null and 0 when none was set.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.InterfaceUsage;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.c2r.TestResult;

public class PartnerCheckResult extends TestResult {
  /**
   * The partner profile found on the remote server, if any.
   */
  private Partner remotePartner;

  void setRemotePartner(Partner remotePartner) {
    this.remotePartner = remotePartner;
  }

  public InterfaceUsage getRemoteInterfaceUsage() {
    if (remotePartner!=null)
      return remotePartner;
    return null;
  }

  /**
   * PartnerCopyHandler patches this version into the local partner before it overwrites the remote
   * one.
   */
  public long getObjectVersion() {
    if (remotePartner!=null)
      return remotePartner.getVersion();
    else
      return 0;
  }


}
