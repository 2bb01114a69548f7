package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;
import java.util.function.Consumer;

public class MailSrvRefCopyHandler {

  /**
   * This class provides the controller functions which are required to resolve mail server reference
   * inconsistencies between local and remote server.
   * The constructing object thereby needs to provide details of the configuration on the remote server,
   * a reference to the gui panel that shall represent alternative operations in case of an inconsistency,
   * and an internal state label, that is maintained by the user of this method to generalize
   * identified discrepancies.
   */

  private ConnectionFactory.ConfigurationSession cfgSession;
  private MailSrvRefDecisionPanel decisionPanel;
  private YStateHoldingLabel stateLabel;

  public MailSrvRefCopyHandler(ConnectionFactory.ConfigurationSession cfgSession, MailSrvRefDecisionPanel decisionPanel, YStateHoldingLabel stateLabel) {
    this.cfgSession = cfgSession;
    this.decisionPanel = decisionPanel;
    this.stateLabel = stateLabel;
  }

  /**
   * Alternate constructor without a configuration session. This shall only be used, if no copy
   * to the remote server is required.
   */
  public MailSrvRefCopyHandler(MailSrvRefDecisionPanel decisionPanel, YStateHoldingLabel stateLabel) {
    this.decisionPanel = decisionPanel;
    this.stateLabel = stateLabel;
  }

  /**
   * Only acts when the panel exists and the copy option is selected; otherwise the returned result
   * stays empty. Requires the constructor that takes a session, since the session is passed
   * straight to the remote call.
   */
  public CopyResult copyMailSrvToRemoteIfNecessary() {
    /* deploy mail server to remote server */
    assert cfgSession != null : "no configuration session present - check constructor call!";
    CopyResult res = new CopyResult();
    try {
      /* inconsistency during copying? */
      if (decisionPanel!=null && decisionPanel.shouldCopyMailServer()) {
        // The state label must hold a MailSrvRefCheckResult here, or this cast throws
        // ClassCastException.
        MailSrvRefCheckResult checkResult = (MailSrvRefCheckResult) stateLabel.getStateDetails();
        MailSrv localMailSrv = checkResult.getLocalMailSrv();
        /* means: MailSrv needs to be copied */
        res.setMessageFromRemote(ClientServerIO.addMailSrvToRemote(cfgSession,localMailSrv));
      }
    }
    catch(IOException ioe) {
      // IO failures are stored in the result rather than thrown, so callers must inspect it.
      res.setException(ioe);
    }
    return res;
  }


  /*
    Adjusts the MailSrv reference according to the user's decision:
    either the reference is removed or it is renamed to the server id found on the remote server.
   */
  public void handleMailSrvReference(Consumer<String> sidSetter) {
    // Without a panel there was no inconsistency to resolve, so the setter is never called.
    if (decisionPanel==null)
      return;
    // case 1: remove the reference
    if (decisionPanel.shouldRemoveReference()) {
      // Passing null clears the server id on the caller's side.
      sidSetter.accept(null);
    }

    // case 2: rename the reference
    if (decisionPanel.shouldRenameReference()) {
      // Rename is only offered for FoundOnRemoteByHostButSidDiffers, so the check result is
      // expected to carry a remote server id.
      MailSrvRefCheckResult checkResult = (MailSrvRefCheckResult) stateLabel.getStateDetails();
      sidSetter.accept(checkResult.getRemoteServerId());
    }
  }

}
