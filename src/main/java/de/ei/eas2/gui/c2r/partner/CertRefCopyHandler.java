/*
 * Carries out the user's choice from a certificate decision panel: copying the local certificate
 * to the remote system, or removing or renaming the partner's reference to it. Both actions read
 * the certificate details from the state label, and those details must be a CertRefCheckResult for
 * the casts to succeed. The constructor without a session suits only handleCertReference, because
 * copying needs the session.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;
import java.util.function.Consumer;

public class CertRefCopyHandler
{
    private final ConnectionFactory.ConfigurationSession cfgSession;
    private final CertRefDecisionPanel decisionPanel;
    private final YStateHoldingLabel stateLabel;

    
    public CertRefCopyHandler(ConnectionFactory.ConfigurationSession cfgSession, CertRefDecisionPanel decisionPanel, YStateHoldingLabel stateLabel)
    {
        this.cfgSession = cfgSession;
        this.decisionPanel = decisionPanel;
        this.stateLabel = stateLabel;
    }

    public CertRefCopyHandler(CertRefDecisionPanel decisionPanel, YStateHoldingLabel stateLabel)
    {
        this(null, decisionPanel, stateLabel);
    }

    
    /**
     * Copies only when a panel exists and its copy option is selected; otherwise it returns an
     * empty CopyResult. An IOException is stored in the result rather than thrown, so callers must
     * inspect the result. The assert fires only when assertions are enabled.
     */
    public CopyResult copyCertToRemoteIfNecessary()
    {
        assert this.cfgSession != null : "no configuration session present - check constructor call!";
        CopyResult res = new CopyResult();
        try
        {
            if(this.decisionPanel != null && this.decisionPanel.shouldCopyCertificate())
            {
                CertRefCheckResult checkResult = (CertRefCheckResult) this.stateLabel.getStateDetails();
                As2Cert localCert = checkResult.getLocalCert();
                res.setMessageFromRemote(ClientServerIO.addCertificateToRemote(this.cfgSession, localCert));
            }
        }
        catch (IOException e)
        {
            res.setException(e);
        }
        return res;
    }
    
    public void handleCertReference(Consumer<String> aliasSetter)
    {
        if(this.decisionPanel == null) return;
        // Removing passes null to the setter; renaming passes the remote certificate's alias. The
        // radio buttons share a ButtonGroup, so at most one of the two applies.
        if(this.decisionPanel.shouldRemoveReference()) aliasSetter.accept(null);
        if(this.decisionPanel.shouldRenameReference())
        {
            CertRefCheckResult checkResult = (CertRefCheckResult) this.stateLabel.getStateDetails();
            aliasSetter.accept(checkResult.getRemoteAlias());
        }
    }
        
}
