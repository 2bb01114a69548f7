/*
 * Holds the outcome of comparing one certificate reference between the local and the remote
 * system, for display through a state-holding label. A checker fills in the status and the local
 * and remote certificates through the setters. The getters read alias and serial from whichever
 * certificate is present and return null when it is absent. isOk turns the status into pass or
 * fail, and setForceOk overrides it.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.y.YStateHoldingLabel;

public class CertRefCheckResult implements YStateHoldingLabel.StateDetails
{
    /**
     * In isOk only NotApplicable and FoundOnRemote pass; all other statuses fail unless the result
     * is forced.
     */
    public enum CertRefCheckStatus
    {
        NotApplicable,
        NotFoundOnLocal,
        LocalDuplicate,
        FoundOnRemote,
        NotFoundOnRemote,
        FoundOnRemoteByAliasButSerialDiffers,
        FoundOnRemoteBySerialButAliasDiffers,
    }

    public enum CertificateRole
    {
        MyCert,
        TheirCert,
        MySsl,    
    }

    
    private CertRefCheckStatus checkStatus;
    private As2Cert localCert;
    private As2Cert remoteCert;
    private boolean forceOk;
    /**
     * The other certificate role this one duplicates, or null when it duplicates none.
     */
    private CertificateRole duplicateOf;
    

    public void setCheckStatus(CertRefCheckStatus checkStatus)
    {
        this.checkStatus = checkStatus;
    }

    public void setLocalCert(As2Cert localCert)
    {
        this.localCert = localCert;
    }

    public void setRemoteCert(As2Cert remoteCert)
    {
        this.remoteCert = remoteCert;
    }

    public CertRefCheckStatus getCheckStatus()
    {
        return checkStatus;
    }

    public void setDuplicateOf(CertificateRole duplicateOf)
    {
        this.duplicateOf = duplicateOf;
    }
    
    public String getLocalAlias()
    {
        if(localCert != null) return localCert.getAlias();
        return null;
    }

    public String getLocalSerial()
    {
        if(localCert != null) return localCert.getCert().getSerialAsHex();
        return null;
    }
    
    public As2Cert getLocalCert() 
    {
        return this.localCert;
    }

    public String getRemoteAlias()
    {
        if(remoteCert != null) return remoteCert.getAlias();
        return null;
    }

    public String getRemoteSerial()
    {
        if(remoteCert != null) return remoteCert.getCert().getSerialAsHex();
        return null;
    }

    public As2Cert getRemoteCert() 
    {
        return this.remoteCert;
    }
    
    public boolean isDuplicateOf(CertificateRole certRole)
    {
        // Without this check, isDuplicateOf(null) would return true for a non-duplicate.
        if(duplicateOf == null) return false;
        return duplicateOf == certRole;
    }

    /**
     * This method can force the OK state of the result to be "true". 
     */
    public void setForceOk(boolean value)
    {
        forceOk = value;
    } 
    
    @Override
    public boolean isOk()
    {
        // A forced result is ok whatever its status; a result whose status was never set is not
        // ok.
        if(forceOk) return true;
        if(checkStatus != null) return checkStatus == CertRefCheckStatus.NotApplicable || checkStatus == CertRefCheckStatus.FoundOnRemote;
        return false;
    }
  
}
