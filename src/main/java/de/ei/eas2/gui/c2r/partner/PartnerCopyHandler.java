package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;

public class PartnerCopyHandler {

  /**
   * This class provides the controller functions which are required to check partner profile consistency
   * between local and remote server.
   * The constructing object thereby needs to provide details of the configuration on the remote server,
   * a reference to the gui panel that shall represent alternative operations in case of an inconsistency,
   * and an internal state label, that is maintained by the user of this method to generalize
   * identified discrepancies.
   */

  private ConnectionFactory.ConfigurationSession cfgSession;
  private PartnerDecisionPanel decisionPanel;
  private YStateHoldingLabel stateLabel;

  PartnerCopyHandler(ConnectionFactory.ConfigurationSession cfgSession,PartnerDecisionPanel decisionPanel, YStateHoldingLabel stateLabel) {
    this.cfgSession = cfgSession;
    this.decisionPanel = decisionPanel;
    this.stateLabel = stateLabel;
  }

  /**
   * Alternate constructor without a configuration session. This shall only be used, if no copy
   * to the remote server is required.
   */
  PartnerCopyHandler(PartnerDecisionPanel decisionPanel, YStateHoldingLabel stateLabel) {
    this.decisionPanel = decisionPanel;
    this.stateLabel = stateLabel;
  }

  /**
   * Changes p in place: certificate ids are cleared and either the id, version and interface usage
   * are set, or the interface usage is cleared. Callers should pass a copy such as the one from
   * createPartnerObjectForTransfer.
   */
  CopyResult copyPartnerToRemote(Partner p) {

    /* deploy profile to remote server */
    CopyResult res = new CopyResult();
    /* clear the local certificate ids */
    p.getPartnerCerts().forEach(partnerCert->{
      // Local certificate ids are cleared so the remote side does not reuse them.
      partnerCert.setId(null);
    });
    try {
      /* inconsistency during copying? */
      if (decisionPanel != null && decisionPanel.shouldOverwritePartner()) {
        // The state label must hold a PartnerCheckResult, or this cast fails.
        PartnerCheckResult partnerCheckResult = (PartnerCheckResult) stateLabel.getStateDetails();
        /* means: the remote partner is to be overwritten */
        p.setId(0L); // do not update remote object id
        p.patchVersion(partnerCheckResult.getObjectVersion()); // but patch version, as object is to be replaced
        /* keep the interface usage of the remote partner */
        p.setInterfaceUsage(partnerCheckResult.getRemoteInterfaceUsage()); // for remote store...
        res.setMessageFromRemote(ClientServerIO.updatePartnerProfileOnRemote(cfgSession,p));
      } else {
        // A new remote profile starts without interface usage.
        p.clearInterfaceUsage();
        res.setMessageFromRemote(ClientServerIO.addPartnerProfileToRemote(cfgSession,p));
      }
    }catch(IOException ioe) {
      // IO failures are returned in the result, not thrown.
      res.setException(ioe);
    }
    return res;
  }

  Partner createPartnerObjectForTransfer(Partner p) {
    Partner newPartner = new Partner();
    try {
      // Copies by dumping and reloading, so later edits do not touch the original partner.
      newPartner.loadObject(p.dumpObject());
    }catch(DbObject.LoadObjectException ioe) {
      // the copy is incomplete and must not be used
      throw new IllegalStateException("partner object could not be copied", ioe);
    }
    return newPartner;
  }

  void handlePartnerId(Partner p) {
    if (decisionPanel==null)
      return;
    if (decisionPanel.shouldRenamePartner()) {
      // The text field may be empty or unchanged; no check is made here.
      p.setPid(decisionPanel.getNewPid());
      // we need to propagate the new partnerId also to all certs!
      p.getPartnerCerts().forEach(pc->pc.setPartnerId(p.getPid()));
    }
  }



}
