/*
 * Runs, on its own thread, a chain of pre-copy checks against a remote server: the connection, the
 * SMTP licence, and then whether the local mail server already exists there. Results leave only
 * through static callbacks shared by all instances: resetState once at the start, updateTestState
 * per test category, and allDone once per run with the overall outcome. allDone also carries the
 * exception when loading the remote list failed. A failing step ends the run at once, so later
 * categories get no update, and getConfigurationSession then exposes the session opened by the
 * connection check.
 */
package de.ei.eas2.gui.c2r.mailsrv;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RestartableThread;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.object.EAS2Srv;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * 
 * A plausi checker thread that checks the connection to the remote system,
 * its SMTP capability and the mail server configuration found there
 * against the local mail server.
 *
 */
public class PlausiChecker extends RestartableThread
{
    private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    private EAS2Srv remoteServer = null;
    private ConnectionFactory.ConfigurationSession cfgSession = null;
    /**
     * Remote mail servers keyed by SID here and by host in the next map; run rebuilds both from
     * one fetched list.
     */
    private HashMap<String, MailSrv> remoteMailSrvsById = new HashMap<>();
    private HashMap<String, MailSrv> remoteMailSrvsByHost = new HashMap<>();
    /**
     * When set, handleMailSrvCheck passes without comparing, so a mail server found on the remote
     * does not stop the run.
     */
    private boolean ignoreMailSrvError = false;
    private MailSrv localMailSrv = null;
    
    /**
     * Static, so each registration applies to every checker and replaces the earlier one. run
     * calls resetState only if it is set but calls the other two directly, so they must be
     * registered before a checker starts.
     */
    private static Runnable resetState = null;
    private static BiConsumer<Boolean, Exception> allDone = null;
    private static BiConsumer<TestCategory, TestResult> updateTestState = null;

    
    PlausiChecker(EAS2Srv remoteServer, MailSrv localMailSrv) 
    {
        this.remoteServer = remoteServer;
        this.localMailSrv = localMailSrv;
    }

    static void registerResetStateAction(Runnable resetStateAction)
    {
        PlausiChecker.resetState = resetStateAction;
    }

    static void registerAllDoneCallback(BiConsumer<Boolean, Exception> allChecksDone)
    {
        PlausiChecker.allDone = allChecksDone;
    }

    /**
     * Passing the callback on as well means the connection result from checkServerConnect reaches
     * the same listener as this class's SMTP and mail server categories.
     */
    static void registerUpdateTestStateCallback(BiConsumer<TestCategory, TestResult> updateState)
    {
        PlausiChecker.updateTestState = updateState;
        // The server connection state is handled by ConnectionChecker ...
        ConnectionChecker.registerUpdateTestStateCallback(updateState);
    }

    
    /**
     * Sets the "ignoreMailSrvError" flag that allows to proceed regardless 
     * of the mail server check result.
     */
    void setIgnoreMailSrvError(boolean value)
    {
        this.ignoreMailSrvError = value;
    }

    
    /**
     * Returns the configuration session as acquired by the preceding checkServerConnect().
     */
    ConnectionFactory.ConfigurationSession getConfigurationSession()
    {
        // Null until run has reached the connection check, or when that check failed; it stays set
        // even when a later check fails.
        return this.cfgSession;
    }
    
    
    @Override
    public void run() 
    {
        // Lets the listener clear the previous run's test states before new ones arrive.
        if (resetState != null) resetState.run();
        
        cfgSession = ConnectionChecker.checkServerConnect(remoteServer);
        // A null session means the connection failed; this class reports no test state of its own
        // for that case and only signals allDone.
        if (cfgSession == null)
        {
            allDone.accept(false, null);
            return;
        }
        
        boolean smtpCapabilityCheckOk = checkSmtpCapability();
        if (!smtpCapabilityCheckOk)
        {
            allDone.accept(false, null);
            return;
        }

        try
        {
            MailSrv[] remoteMailSrvs = ClientServerIO.getMailServerList(cfgSession);
            // Cleared so that a rerun of the same checker matches only servers from the current
            // fetch.
            remoteMailSrvsById.clear();
            remoteMailSrvsByHost.clear();
            for (MailSrv srv : remoteMailSrvs)
            {
                // HashMap.put keeps the last entry per key: if two remote servers share a SID (or,
                // in the next loop, a host), the one later in the list is used for matching.
                remoteMailSrvsById.put(srv.getSid(), srv);
            }
            for (MailSrv srv : remoteMailSrvs)
            {
                remoteMailSrvsByHost.put(srv.getHost(), srv);
            }
        }
        catch(IOException | DbObject.LoadObjectException e)
        {
            // Only this failure passes an exception to allDone; the other failures pass null.
            allDone.accept(false, e);
            return;
        }

        boolean mailSrvCheckOK = handleMailSrvCheck();
        if (!mailSrvCheckOK) 
        {
            allDone.accept(false, null);
            return;
        }
        
        // Reached only when the connection and SMTP checks passed and handleMailSrvCheck returned
        // true.
        allDone.accept(true, null);
    }

    
    /**
     * Reports the Compatibility category as failed, with a localized message, when the remote
     * licence lacks SMTP, and as ok otherwise; cfgSession must already be set by run.
     */
    private boolean checkSmtpCapability() 
    {
        TestResult res = new TestResult();
        ClientServerSyncer remoteServerCss = cfgSession.srvCss;
        if (!remoteServerCss.isLicenseSmtp()) 
        {
            res.setOk(false);
            res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.SmtpFeatureMissing"));
            updateTestState.accept(TestCategory.Compatibility, res);
            return false;
        } 
        else 
        {
            res.setOk(true);
            updateTestState.accept(TestCategory.Compatibility, res);
            return true;
        }
    }


    /**
     * Matches the local mail server first by SID, then by host. Returns true only when there is no
     * local server, the ignore flag is set, or nothing matches; any match, even one with equal SID
     * and host, gives false and a message naming the remote SID and host. Example: local SID A on
     * host h and remote SID B on host h: the SID lookup misses, the host lookup hits, and the
     * status becomes FoundOnRemoteByHostButSidDiffers with result false.
     */
    private boolean handleMailSrvCheck() 
    {
        MailSrvCheckResult res = new MailSrvCheckResult();
        res.setLocalMailSrv(localMailSrv);
        try
        {
            // No check status is set on this path, only the ok flag.
            if(localMailSrv == null || ignoreMailSrvError) 
            {
                res.setOk(true);
                return true;
            }
            
            MailSrv remoteMailSrvById = remoteMailSrvsById.get(res.getLocalServerId());
            if(remoteMailSrvById == null)
            {
                MailSrv remoteMailSrvByHost = remoteMailSrvsByHost.get(res.getLocalServerHost());
                if(remoteMailSrvByHost == null) 
                {
                    res.setCheckStatus(MailSrvCheckResult.MailSrvCheckStatus.NotFoundOnRemote);
                    res.setOk(true);
                    return true;
                }
                res.setRemoteMailSrv(remoteMailSrvByHost);
                res.setCheckStatus(MailSrvCheckResult.MailSrvCheckStatus.FoundOnRemoteByHostButSidDiffers);
                res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgMailSrvExistsSidDiffers") + ": " + res.getRemoteServerId() + " / " + res.getRemoteServerHost());
                res.setOk(false);
            }
            else
            {
                res.setRemoteMailSrv(remoteMailSrvById);
                // Local SID found on remote system - check if HOST is ok?
                if(!res.getLocalServerHost().equals(res.getRemoteServerHost())) 
                {
                    res.setCheckStatus(MailSrvCheckResult.MailSrvCheckStatus.FoundOnRemoteBySidButHostDiffers);
                    res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgMailSrvExistsHostDiffers") + ": " + res.getRemoteServerId() + " / " + res.getRemoteServerHost());
                    res.setOk(false);
                }
                else
                {
                    res.setCheckStatus(MailSrvCheckResult.MailSrvCheckStatus.FoundOnRemote);
                    res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgMailSrvExists") + ": " + res.getRemoteServerId() + " / " + res.getRemoteServerHost());
                    res.setOk(false);
                }
            }
            return false;
        }
        finally
        {
            // The finally block reports the MailSrv category on every return path, the early true
            // returns included.
            updateTestState.accept(TestCategory.MailSrv, res);
        }
    }

}
