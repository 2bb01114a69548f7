/*
 * Checks, on its own thread, whether a local partner profile's dependencies exist and match on a
 * remote server. It first opens a configuration session, then checks SMTP licensing when the
 * partner names a mail server, then whether the PID already exists remotely, then the partner's
 * certificates, then its mail server. Local certificate and mail-server lists are loaded once in
 * the constructor, while the remote lists are loaded inside run() just before the checks that read
 * them. Per-item and per-stage results go out through static callbacks that must be registered
 * before start. Ignore flags set before start can force individual checks to pass, and run() stops
 * at the first failing stage and reports it through allDone.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RestartableThread;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.object.EAS2Srv;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds its own lookup maps and ignore flags per instance, but the UI callbacks are static, so
 * every instance reports to the sinks registered last.
 */
public class PlausiChecker extends RestartableThread {

    /**
     * Static, so the language is read once for all instances.
     */
    private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    private final EAS2Srv remoteServer;

    /**
     * Stays null until run() connects, and remains null when the connection check fails.
     */
    private ConnectionFactory.ConfigurationSession cfgSession = null;

    // local and remote certificates
    private final HashMap<String, As2Cert> localCertsByAlias = new HashMap<>();
    /**
     * Both remote maps are rebuilt on each run(); duplicate aliases or serials on the remote side
     * collapse to the last certificate listed, since HashMap.put overwrites.
     */
    private final HashMap<String, As2Cert> remoteCertsByAlias = new HashMap<>();
    /**
     * Keyed by the hex serial from getSerialAsHex, so a certificate can be found by content when
     * its alias differs.
     */
    private final HashMap<String, As2Cert> remoteCertsBySerial = new HashMap<>();

    // local and remote mail servers
    private final HashMap<String, MailSrv> localMailSrvsById = new HashMap<>();
    private final HashMap<String, MailSrv> remoteMailSrvsById = new HashMap<>();
    /**
     * Keyed by host; used as a fallback when the local SID is absent remotely.
     */
    private final HashMap<String, MailSrv> remoteMailSrvsByHost = new HashMap<>();

    /**
     * When true, an existing remote partner with the same PID does not fail the partner check.
     */
    private boolean ignorePartnerError = false;
    /**
     * Not final because overwritePid can replace it; only the remote lookup uses it, the aliases
     * and SID still come from the constructor's partner.
     */
    private String searchPid;

    /**
     * Alias to true; each key is looked up in the results built from myCertAliases, and likewise
     * theirCertAliases for the map below.
     */
    private final Map<String, Boolean> ignoreMyCertErrors = new HashMap<>();
    private final Map<String, Boolean> ignoreTheirCertErrors = new HashMap<>();
    private boolean ignoreMySslCertError = false;

    private final List<String> myCertAliases;
    private final List<String> theirCertAliases;
    /**
     * May be null, in which case the SSL certificate check reports NotApplicable.
     */
    private final String searchMySslCertAlias;

    private boolean ignoreMailSrvError = false;
    /**
     * Null means the partner uses no mail server: the SMTP capability stage is skipped and the
     * mail-server check becomes NotApplicable.
     */
    private final String searchSid;

    /**
     * Optional, unlike the other callbacks, which run() and the check methods call without a null
     * test.
     */
    private static Runnable resetState = null;
    private static BiConsumer<Boolean, Exception> allDone = null;

    private static BiConsumer<TestCategory, TestResult> updateTestState = null;
    private static BiConsumer<CertRefCheckResult.CertificateRole, CertRefCheckResult> updateCertState = null;
    private static Consumer<MailSrvRefCheckResult> updateMailSrvState = null;

    /**
     * Captures the partner's references, then loads the local lists with a null session, in
     * contrast to the cfgSession used for the remote lists in run(). A load failure leaves the map
     * empty, so later checks report NotFoundOnLocal for every reference.
     */
    PlausiChecker(EAS2Srv remoteServer, Partner localPartner) {
        this.remoteServer = remoteServer;
        searchPid = localPartner.getPid();

        myCertAliases = CertService.getDecryptionCertificateAliases(localPartner);
        theirCertAliases = CertService.getVerifySignatureCertificateAliases(localPartner);
        searchMySslCertAlias = localPartner.getMysslkey();
        searchSid = localPartner.getMailsrv();

        try {
            As2Cert[] localCerts = ClientServerIO.getCertificateList(null);
            for (As2Cert cert : localCerts) {
                localCertsByAlias.put(cert.getAlias(), cert);
            }
        } catch (IOException | DbObject.LoadObjectException e) {
            // ignore
        }

        // Handled separately from the certificate load so one failing list does not prevent the
        // other from loading.
        try {
            MailSrv[] localMailSrvs = ClientServerIO.getMailServerList(null);
            for (MailSrv srv : localMailSrvs) {
                localMailSrvsById.put(srv.getSid(), srv);
            }
        } catch (IOException | DbObject.LoadObjectException e) {
            // ignore
        }
    }

    static void registerResetStateAction(Runnable resetStateAction) {
        PlausiChecker.resetState = resetStateAction;
    }

    static void registerAllDoneCallback(BiConsumer<Boolean, Exception> allChecksDone) {
        PlausiChecker.allDone = allChecksDone;
    }

    /**
     * Also forwarded to ConnectionChecker, so the connection stage reports to the same sink as the
     * later stages.
     */
    static void registerUpdateTestStateCallback(BiConsumer<TestCategory, TestResult> updateState) {
        PlausiChecker.updateTestState = updateState;
        ConnectionChecker.registerUpdateTestStateCallback(updateState);
    }

    static void registerUpdateCertificateStateCallback(BiConsumer<CertRefCheckResult.CertificateRole, CertRefCheckResult> updateState) {
        PlausiChecker.updateCertState = updateState;
    }

    static void registerUpdateMailSrvStateCallback(Consumer<MailSrvRefCheckResult> updateState) {
        PlausiChecker.updateMailSrvState = updateState;
    }

    void setIgnorePartnerError(boolean value) {
        this.ignorePartnerError = value;
    }

    /**
     * Only ever stores true; checks for aliases not added here keep their computed result.
     */
    void ignoreMyCertError(String alias) {
        this.ignoreMyCertErrors.put(alias, true);
    }

    void ignoreTheirCertError(String alias) {
        this.ignoreTheirCertErrors.put(alias, true);
    }

    void setIgnoreMySslCertError(boolean value) {
        this.ignoreMySslCertError = value;
    }

    void setIgnoreMailSrvError(boolean value) {
        this.ignoreMailSrvError = value;
    }

    void overwritePid(String pid) {
        this.searchPid = pid;
    }

    /**
     * Null before run() connects or when the connection failed.
     */
    ConnectionFactory.ConfigurationSession getConfigurationSession() {
        return cfgSession;
    }

    @Override
    public void run() {

        // reset state
        if (resetState != null) {
            // Clears any results from a previous run before new ones are pushed.
            resetState.run();
        }

        // check server connection
        this.cfgSession = ConnectionChecker.checkServerConnect(remoteServer);
        // A null session ends the run with failure and no exception.
        if (cfgSession == null) {
            allDone.accept(Boolean.FALSE, null);
            return;
        }

        // check if server has sufficient capabilities

        // if a SID is used, the remote server must have the SMTP feature
        if (searchSid != null) {
            // Must follow the connection check, since it reads the session's server syncer.
            boolean smtpCapabilityCheckOk = checkSmtpCapability();
            if (!smtpCapabilityCheckOk) {
                allDone.accept(Boolean.FALSE, null);
                return;
            }
        }

        // check if partner PID already exists on remote system
        try {
            // A null result is treated as "no such partner" by handlePartnerExistsCheck; an IO or
            // load failure ends the run and is passed on as the cause.
            Partner remotePartner = ClientServerIO.getRemotePartnerProfile(cfgSession, searchPid);
            boolean partnerChecksOK = handlePartnerExistsCheck(remotePartner);
            if (!partnerChecksOK) {
                allDone.accept(Boolean.FALSE, null);
                return;
            }
        } catch (IOException | DbObject.LoadObjectException e) {
            allDone.accept(Boolean.FALSE, e);
            return;
        }

        // verify that all assigned certificates are on remote system
        try {
            As2Cert[] remoteCerts = ClientServerIO.getCertificateList(cfgSession);
            // Cleared because the thread may run again on the same instance; stale remote entries
            // would otherwise match.
            remoteCertsByAlias.clear();
            remoteCertsBySerial.clear();
            for (As2Cert cert : remoteCerts) {
                remoteCertsByAlias.put(cert.getAlias(), cert);
            }
            for (As2Cert cert : remoteCerts) {
                remoteCertsBySerial.put(cert.getCert().getSerialAsHex(), cert);
            }
        } catch (IOException | DbObject.LoadObjectException e) {
            allDone.accept(Boolean.FALSE, e);
            return;
        }
        // Must come after the maps above are filled, as handleSingleCertificateCheck reads them.
        boolean certificateChecksOK = handleCertificateChecks();
        if (!certificateChecksOK) {
            allDone.accept(Boolean.FALSE, null);
            return;
        }

        // verify that all assigned mail servers are on remote system
        try {
            MailSrv[] remoteMailSrvs = ClientServerIO.getMailServerList(cfgSession);
            remoteMailSrvsById.clear();
            remoteMailSrvsByHost.clear();
            for (MailSrv srv : remoteMailSrvs) {
                remoteMailSrvsById.put(srv.getSid(), srv);
            }
            for (MailSrv srv : remoteMailSrvs) {
                remoteMailSrvsByHost.put(srv.getHost(), srv);
            }
        } catch (IOException | DbObject.LoadObjectException e) {
            allDone.accept(Boolean.FALSE, e);
            return;
        }
        // Likewise depends on the remote mail-server maps just loaded.
        boolean mailServerChecksOK = handleMailServerChecks();
        if (!mailServerChecksOK) {
            allDone.accept(Boolean.FALSE, null);
            return;
        }

        // all checks passed
        allDone.accept(Boolean.TRUE, null);
    }

    /**
     * Reads the license flag from the session's syncer and reports under Compatibility either way.
     */
    private boolean checkSmtpCapability() {
        TestResult res = new TestResult();
        ClientServerSyncer remoteServerCss = cfgSession.srvCss;
        boolean remoteServerHasSmtpLicense = remoteServerCss.isLicenseSmtp();

        if (!remoteServerHasSmtpLicense) {
            // SMTP feature is missing
            res.setOk(false);
            res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.SmtpFeatureMissing"));
            updateTestState.accept(TestCategory.Compatibility, res);
            return false;
        }

        // SMTP feature is available
        res.setOk(true);
        updateTestState.accept(TestCategory.Compatibility, res);
        return true;
    }

    private boolean handlePartnerExistsCheck(Partner remotePartner) {
        PartnerCheckResult res = new PartnerCheckResult();
        res.setRemotePartner(remotePartner);

        // Example: remote PID found and ignorePartnerError false gives failure with the PID in the
        // message; found with the flag true, or not found, both pass.
        if ((remotePartner != null) && !this.ignorePartnerError) {
            res.setOk(false);
            res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgPartnerExists") + " - PID: " + searchPid);
            updateTestState.accept(TestCategory.PartnerProfile, res);
            return false;
        }

        res.setOk(true);
        updateTestState.accept(TestCategory.PartnerProfile, res);
        return true;
    }

    /**
     * Runs one check per my-cert alias, per their-cert alias and for the SSL alias, applies the
     * user's ignore overrides, pushes each result to the UI, then passes only if every result is
     * ok. An alias listed twice yields one map entry.
     */
    private boolean handleCertificateChecks() {
        TestResult res = new TestResult();

        // gather result of various check runs
        Map<String, CertRefCheckResult> myCertCheckResults = new HashMap<>();
        this.myCertAliases.forEach((alias) -> {
            CertRefCheckResult checkResult = handleSingleCertificateCheck(alias);
            myCertCheckResults.put(alias, checkResult);
        });

        Map<String, CertRefCheckResult> theirCertCheckResults = new HashMap<>();
        this.theirCertAliases.forEach((alias) -> {
            CertRefCheckResult checkResult = handleSingleCertificateCheck(alias);
            theirCertCheckResults.put(alias, checkResult);
        });

        // override checks according to user request
        this.ignoreMyCertErrors.forEach((alias, ignoreError) -> {
            // setForceOk takes the stored flag, so an ignored alias's result is forced ok
            // regardless of its status.
            CertRefCheckResult checkResult = myCertCheckResults.get(alias);
            checkResult.setForceOk(ignoreError);
        });
        this.ignoreTheirCertErrors.forEach((alias, ignoreError) -> {
            CertRefCheckResult checkResult = theirCertCheckResults.get(alias);
            checkResult.setForceOk(ignoreError);
        });
        // Checked separately from the two alias lists and forced by its own flag.
        CertRefCheckResult mySslCertResult = handleSingleCertificateCheck(this.searchMySslCertAlias);
        mySslCertResult.setForceOk(ignoreMySslCertError);

        // search for myCert duplicating "My SSL Certificate"
        this.myCertAliases.stream()
                .filter(alias -> alias.equals(this.searchMySslCertAlias))
                .findFirst()
                .ifPresent(alias -> {
                    // ok if the myCert check is ok or its error is ignored
                    mySslCertResult.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.LocalDuplicate);
                    // Replaces both the computed status and the force-ok set just above, so
                    // ignoreMySslCertError has no effect here; the outcome follows the matching
                    // my-cert result.
                    mySslCertResult.setDuplicateOf(CertRefCheckResult.CertificateRole.MyCert);
                    mySslCertResult.setForceOk(Boolean.TRUE.equals(ignoreMyCertErrors.get(alias)) || myCertCheckResults.get(alias).isOk());
                });


        // update UI
        myCertCheckResults.forEach((alias, checkResult) -> updateCertState.accept(CertRefCheckResult.CertificateRole.MyCert, checkResult));
        // Results for all three roles are sent before the overall verdict below.
        theirCertCheckResults.forEach((alias, checkResult) -> updateCertState.accept(CertRefCheckResult.CertificateRole.TheirCert, checkResult));
        updateCertState.accept(CertRefCheckResult.CertificateRole.MySsl, mySslCertResult);

        // report overall result
        boolean myCertsOk = myCertCheckResults.values().stream().allMatch(CertRefCheckResult::isOk);
        // allMatch on an empty stream is true, so a partner without aliases in a list passes that
        // part.
        boolean theirCertsOk = theirCertCheckResults.values().stream().allMatch(CertRefCheckResult::isOk);

        res.setOk(myCertsOk && theirCertsOk && mySslCertResult.isOk());
        updateTestState.accept(TestCategory.CertificateDependencies, res);

        return res.isOk();
    }

    /**
     * Ladder: null alias gives NotApplicable; missing locally gives NotFoundOnLocal; alias missing
     * remotely falls back to a serial lookup; alias present remotely is then compared by serial.
     */
    private CertRefCheckResult handleSingleCertificateCheck(String alias) {
        CertRefCheckResult res = new CertRefCheckResult();

        // alias not set?
        if (alias == null) {
            res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.NotApplicable);
            return res;
        }

        As2Cert localCert = localCertsByAlias.get(alias);

        // certificate not found on local system
        if (localCert == null) {
            res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.NotFoundOnLocal);
            return res;
        }

        res.setLocalCert(localCert);

        As2Cert remoteCertByAlias = remoteCertsByAlias.get(alias);

        // certificate alias not found on remote system
        if (remoteCertByAlias == null) {
            // Example: local alias "a" with serial 0F is absent remotely, but a remote cert with
            // serial 0F exists under "b", giving FoundOnRemoteBySerialButAliasDiffers with that
            // remote cert attached.
            As2Cert remoteCertBySerial = remoteCertsBySerial.get(res.getLocalSerial());

            // certificate content not found on remote system
            if (remoteCertBySerial == null) {
                res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.NotFoundOnRemote);
                return res;
            }

            // certificate serial found on remote system, but alias mismatches
            res.setRemoteCert(remoteCertBySerial);
            res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.FoundOnRemoteBySerialButAliasDiffers);
            return res;
        }

        // Example: remote "a" exists but carries serial 10 while local "a" has 0F, giving
        // FoundOnRemoteByAliasButSerialDiffers; only matching alias and serial give FoundOnRemote.
        res.setRemoteCert(remoteCertByAlias);

        // certificate alias on remote system with different serial found
        if(!res.getLocalSerial().equals(res.getRemoteSerial())) {
            res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.FoundOnRemoteByAliasButSerialDiffers);
            return res;
        }

        // certificate found on remote system
        res.setCheckStatus(CertRefCheckResult.CertRefCheckStatus.FoundOnRemote);
        return res;
    }

    /**
     * Only one mail server is checked, the partner's SID; the user override applies before the
     * result is shown.
     */
    private boolean handleMailServerChecks() {
        TestResult res = new TestResult();

        MailSrvRefCheckResult mailSrvResult = handleSingleMailServerCheck(this.searchSid);
        mailSrvResult.setForceOk(ignoreMailSrvError);

        // update UI
        updateMailSrvState.accept(mailSrvResult);

        // report overall result
        res.setOk(mailSrvResult.isOk());
        updateTestState.accept(TestCategory.MailSrvDependencies, res);

        return res.isOk();
    }

    /**
     * Same ladder as the certificate check, keyed by SID with host as the fallback, plus an SMTP
     * test on whichever remote server matched.
     */
    private MailSrvRefCheckResult handleSingleMailServerCheck(String sid) {
        MailSrvRefCheckResult res = new MailSrvRefCheckResult();

        // sid not set?
        if (sid == null) {
            res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.NotApplicable);
            return res;
        }

        MailSrv localMailSrv = localMailSrvsById.get(sid);

        // server not found on local system
        if (localMailSrv == null) {
            res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.NotFoundOnLocal);
            return res;
        }

        res.setLocalMailSrv(localMailSrv);

        MailSrv remoteMailSrvById = remoteMailSrvsById.get(sid);

        // server SID not found on remote system
        if (remoteMailSrvById == null) {
            // Looks up by the local server's host name when the SID is unknown remotely.
            MailSrv remoteMailSrvByHost = remoteMailSrvsByHost.get(res.getLocalServerHost());

            // server with same hostname not found on remote system
            if (remoteMailSrvByHost == null) {
                res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.NotFoundOnRemote);
                return res;
            }

            // remote server with same hostname found, but it is not SMTP (type bit 1)
            if ((remoteMailSrvByHost.getType() & MailSrv.TYPE_SMTP) != MailSrv.TYPE_SMTP) {
                // A host match whose type lacks all TYPE_SMTP bits counts the same as no match at
                // all.
                res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.NotFoundOnRemote);
                return res;
            }

            // remote server with same hostname found and it is SMTP
            res.setRemoteMailSrv(remoteMailSrvByHost);
            res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.FoundOnRemoteByHostButSidDiffers);
            return res;
        }

        // With the SID matched, host equality is checked before the SMTP test, so a host mismatch
        // is reported even for a non-SMTP server.
        res.setRemoteMailSrv(remoteMailSrvById);

        // remote server with same SID, but hostname differs
        if(!res.getLocalServerHost().equals(res.getRemoteServerHost())) {
            res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.FoundOnRemoteBySidButHostDiffers);
            return res;
        }

        // remote server with same SID and hostname, but it is not SMTP
        if (!res.isRemoteServerSMTP()) {
            // Reached only when SID and host both match.
            res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.FoundOnRemoteBySidButIsNotSMTP);
            return res;
        }

        // remote server with same SID and hostname, and it is SMTP
        res.setCheckStatus(MailSrvRefCheckResult.MailSrvRefCheckStatus.FoundOnRemote);
        return res;
    }
}
