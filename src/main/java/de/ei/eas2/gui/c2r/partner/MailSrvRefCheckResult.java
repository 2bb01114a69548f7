/*
 * Holds the outcome of comparing a partner's mail server reference between the local and the
 * remote system, for display through a state-holding label. A checker stores the status and both
 * servers. The getters derive SID, host and SMTP flag from whichever server is present and return
 * null or false when it is absent. isOk maps the status to pass or fail, and setForceOk overrides
 * it.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.y.YStateHoldingLabel;

public class MailSrvRefCheckResult implements YStateHoldingLabel.StateDetails
{
    /**
     * Only NotApplicable and FoundOnRemote pass isOk; every other status fails unless the result
     * is forced.
     */
    public enum MailSrvRefCheckStatus
    {
        NotApplicable,
        NotFoundOnLocal,
        FoundOnRemote,
        NotFoundOnRemote,
        FoundOnRemoteBySidButHostDiffers,
        FoundOnRemoteBySidButIsNotSMTP,
        FoundOnRemoteByHostButSidDiffers,
    }

    private MailSrvRefCheckStatus checkStatus;
    private MailSrv localMailSrv;
    private MailSrv remoteMailSrv;
    private boolean forceOk;

    public void setCheckStatus(MailSrvRefCheckStatus checkStatus)
    {
        this.checkStatus = checkStatus;
    }

    public void setLocalMailSrv(MailSrv localMailSrv)
    {
        this.localMailSrv = localMailSrv;
    }

    public void setRemoteMailSrv(MailSrv remoteMailSrv)
    {
        this.remoteMailSrv = remoteMailSrv;
    }

    public MailSrvRefCheckStatus getCheckStatus()
    {
        return checkStatus;
    }

    public String getLocalServerId()
    {
        if(localMailSrv != null) return localMailSrv.getSid();
        return null;
    }

    public String getLocalServerHost()
    {
        if(localMailSrv != null) return localMailSrv.getHost();
        return null;
    }

    /**
     * The mask test is true only when every bit of TYPE_SMTP is set in the type; with no local
     * server the result is false.
     */
    public boolean isLocalServerSMTP()
    {
        // bit 1 of the server type marks SMTP
        if(localMailSrv != null) return (localMailSrv.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP;
        return false;
    }

    public MailSrv getLocalMailSrv() 
    {
        return this.localMailSrv;
    }
    
    public String getRemoteServerId()
    {
        if(remoteMailSrv != null) return remoteMailSrv.getSid();
        return null;
    }

    public String getRemoteServerHost()
    {
        if(remoteMailSrv != null) return remoteMailSrv.getHost();
        return null;
    }

    /**
     * Same test as for the local server; it is false when no remote server was found.
     */
    public boolean isRemoteServerSMTP()
    {
        // bit 1 of the server type marks SMTP
        if(remoteMailSrv != null) return (remoteMailSrv.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP;
        return false;
    }

    public MailSrv getRemoteMailSrv() 
    {
        return this.remoteMailSrv;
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
        if(checkStatus != null) return checkStatus == MailSrvRefCheckStatus.NotApplicable || checkStatus == MailSrvRefCheckStatus.FoundOnRemote;
        return false;
    }

}
