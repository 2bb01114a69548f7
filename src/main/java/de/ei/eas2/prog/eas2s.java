/*
 * Starts and stops the server process. main reads the license and prepares interface directories,
 * the audit log and the security provider. Then, depending on the license, the cluster node type
 * and the first command-line argument, it starts the configuration listener, watcher threads,
 * scheduled jobs and protocol listeners, and keeps their handles in static fields. endApp is
 * reached from a JVM shutdown hook or from the service wrapper's stop callback, and uses those
 * same fields to stop the scheduler, wake each listener, wait for threads and close database
 * connections. The flags serverInitInProgress and shutdownInProgress stop endApp from running
 * during startup or a second time.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.Constants;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.IntervalChecker;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.MemoryChecker;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ServerInfos;
import de.ei.eas2.common.SystemProfiler;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.FileIOOldFiles;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.common.procexec.CommandProcess;
import de.ei.eas2.config.GuiClientManagement;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.config.audit.AuditableClasses;
import de.ei.eas2.crypt.KeystoreMigrater;
import de.ei.eas2.crypt.pgp.PGPKeystoreMigrater;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ConnectionProvider;
import de.ei.eas2.logging.DatabaseLogger;
import de.ei.eas2.rest.SpringIntegration;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.tcpip.ClientConnection;
import de.ei.eas2.tcpip.ProxyConnection;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.threads.CmdExecutor;
import de.ei.eas2.threads.CommandQueueWatcher;
import de.ei.eas2.threads.ConfigServer;
import de.ei.eas2.threads.DBWatcher;
import de.ei.eas2.threads.DirWatcher;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.InCallHandler;
import de.ei.eas2.threads.MaintenanceWatcher;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.scheduled.CertValidityChecker;
import de.ei.eas2.threads.scheduled.DatabaseExporter;
import de.ei.eas2.threads.scheduled.DbConnPoolPrinter;
import de.ei.eas2.threads.scheduled.IdleGuiClientRemover;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;
import de.ei.eas2.threads.scheduled.StatisticsLogger;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;
import org.tanukisoftware.wrapper.WrapperUser;


/**
 * Implements the service wrapper's listener so that a wrapper stop request reaches endApp. All
 * server state lives in static fields, so the instance created in main carries none.
 */
public class eas2s implements WrapperListener
{
    private static final Logger logger = LoggerFactory.getLogger(eas2s.class);

    /**
     * Each pattern is filled by logAndCreateConfigurationNodeErrorMessage with the property key as
     * its first argument. This one also takes the two allowed node values.
     */
    static final String WRONG_NODE_TYPE_PROPERTY_VALUE_PATTERN = "Value for property '%s' should be '%s' or '%s'.";
    static final String PROPERTY_ONLY_FOR_CLUSTER_EDITION_PATTERN = "Property '%s' is only allowed for cluster edition.";
    static final String NODE_TYPE_PROPERTY_MANDATORY_MESSAGE_PATTERN = "Property '%s' must be defined for cluster edition.";
    /**
     * The property value is trimmed and compared case-insensitively against the two values below,
     * so " Processing " is accepted.
     */
    static final String CLUSTER_EDITION_NODE_TYPE_PROPERTY_KEY = "ce.node.type";
    static final String CLUSTER_EDITION_NODE_TYPE_CONFIGURATION_VALUE = "config";
    static final String CLUSTER_EDITION_NODE_TYPE_PROCESSING_VALUE = "processing";

    /**
     * Set true at the start of main and back to false after the core initialisation. While it is
     * true, endApp does nothing, so a stop signal in early startup skips the whole shutdown
     * sequence.
     */
    private static boolean serverInitInProgress = false;
    /**
     * Set by the first endApp call that passes its guard; any later call returns at once.
     */
    private static boolean shutdownInProgress = false;
    /**
     * Created once per JVM start; getProcessId returns its string form.
     */
    private static UUID processId = UUID.randomUUID();

    /**
     * Handle of the configuration listener. It stays null when this node does not start it, and
     * the shutdown and status checks skip null handles.
     */
    private static ConfigServer cfgs = null;
    private static DirWatcher w = null;
    private static DBWatcher dbw = null;
    private static MaintenanceWatcher maintenanceWatcher = null;
    private static CommandQueueWatcher commandQueueWatcher = null;
    private static TTHandler tntHandler = null;
    private static CmdExecutor cex = null;
    /**
     * Incoming-call listeners by mode: ich1 is HTTP, ich2 to ich5 are the four HTTPS variants,
     * ich6 is SMTP and ich0 is the health-check port. Each stays null unless main started that
     * mode.
     */
    private static InCallHandler ich1 = null;
    private static InCallHandler ich2 = null;
    private static InCallHandler ich3 = null;
    private static InCallHandler ich4 = null;
    private static InCallHandler ich5 = null;
    private static InCallHandler ich6 = null;
    private static InCallHandler ich0 = null;

    /**
     * Only created when the license allows SMTP mode.
     */
    private static Pop3MailRetriever pop3 = null;

    /**
     * cron4j scheduler holding the periodic jobs. It is created only outside config-only mode and
     * is stopped first in shutdownServer.
     */
    private static Scheduler sched = null;

    private static CertValidityChecker valCheck = null;
    private static StatisticsLogger statLogger = null;
    private static DatabaseExporter dbExport = null;

    /**
     * True only when command on receive is active and its test run succeeded; it decides whether
     * CmdExecutor is started.
     */
    private static boolean startCommandExecutorThread = false;

    /**
     * True when the first argument is config-only or this is a cluster configuration node. In that
     * case main starts no scheduler, watchers or listeners, and endApp skips marking the cluster
     * instance as stopped.
     */
    private static boolean configOnly = false;

    /**
     * Shared license manager behind the static accessors. It is assigned in main or through
     * setLicman, and while it is null the accessors fall back to fixed defaults.
     */
    private static LicenseManager licman = null;

    /**
     * Kept so that endApp can shut this provider down before the general database shutdown.
     */
    private static ConnectionProvider connectionProviderForAuditLog = null;

    /**
     * Message texts in the configured language, used for console output.
     */
    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language(), false);

    // only the listed tools may inject their own license manager
    public static void setLicman(Object caller, LicenseManager licman) throws Exception {
        // The if has an empty body. A caller of any listed type falls through to the assignment.
        // Any other caller, including null because instanceof is false for null, gets an exception
        // with an empty message, and licman stays unchanged.
        if (caller instanceof msgdecrypt
                || caller instanceof KeystoreMigrater
                || caller instanceof PGPKeystoreMigrater
                || caller instanceof dbexport
                || caller instanceof dbexportzip
                || caller instanceof dbimport
                || caller instanceof dbimportzip
                || caller instanceof jksdbimport
                || caller instanceof jksdbexport
                || caller instanceof pgpkeystoreimporter
                || caller instanceof RestApplication
                || caller instanceof MigrateToPartnerCert);
        else
            throw new Exception("");
        eas2s.licman = licman;
    }

    /**
     * Both launch modes run the same startup. Under the service wrapper, WrapperManager.start
     * first registers this instance as the listener and then returns, and the code below continues
     * in either mode.
     */
    public static void main(String[] args) throws InterruptedException {
        // The system property wrapper.key is present only when the process runs under the service
        // wrapper. The same test selects wrapper behaviour for the shutdown hook, in endApp and in
        // getServerInfos.
        if (System.getProperty("wrapper.key")!=null)
            WrapperManager.start(new eas2s(), args);


        // From here until the flag is cleared again further down, endApp ignores shutdown
        // requests.
        serverInitInProgress= true;
        System.out.println(msg.getString("Server.Server.Starting"));

        logger.info("starting eas2s, version {}, revision {}", Constants.APP_VERSION, Constants.APP_REVISION);

        // The DNS cache settings are applied only when a value is configured; otherwise the JVM
        // default stays, as the log lines further down report.
        if (PropertyReader.getNetworkaddressCacheTtl() != null) {
            java.security.Security.setProperty("networkaddress.cache.ttl", PropertyReader.getNetworkaddressCacheTtl());
        }
        if (PropertyReader.getNetworkaddressCacheNegativeTtl() != null) {
            java.security.Security.setProperty("networkaddress.cache.negative.ttl", PropertyReader.getNetworkaddressCacheNegativeTtl());
        }


        // The license is read from eas2.lic and its fields are logged only if the file was read.
        // An invalid license prints a console error, but startup goes on: the later isLicenseOK
        // checks then keep the watcher and listener threads from starting.
        LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        if (lm.hasLicFileBeenRead()) {
            logger.info("license file has been read:");
            logger.info("   " + "IP   : {}", lm.getLicIPAddress());
            logger.info("   " + "PORT : {}", lm.getLicPortNo());
            logger.info("   " + "HTTP : {}", lm.getLicHttp());
            logger.info("   " + "SMTP : {}", lm.getLicSmtp());
            logger.info("   " + "LIC  : {}", lm.getLicLicenseType());
            logger.info("   " + "COM  : {}", lm.getLicCompanyName());
            logger.info("   " + "LIMIT: {}", lm.getLicTimeLimit());
            logger.info("   " + "PAR  : {}", lm.getLicPartners());
            if (lm.isLicenseOK())
                logger.info("   license is OK");
            else {
                logger.info("   license is NOT VALID");

                System.out.println(msg.getString("Server.Error.License"));
            }

        }
        else
            logger.info("no license file found or license could not be read");

        // Published before the remaining steps, so that isClusterEdition and the other accessors
        // used later in main reflect this license.
        licman = lm;

        // A failure to collect system information is only logged; startup continues.
        try {
            SystemProfiler sp = new SystemProfiler();
            sp.collectAndSaveSystemInformation(lm);
        }
        catch (IOException e) {
            logger.error("collecting system information failed");
        }


        int pCount = 0;

        // Driver name and version joined by a space, used only in the log line about database
        // access.
        String jdbcDriver = new StringBuilder().append(ConnectionManager.getMetaData().getDriverName()).append(" ").append(ConnectionManager.getMetaData().getDriverVersion()).toString();

        // A partner limit of "0" means no limit. Otherwise the limit is parsed and compared with
        // the count, and the process exits with status 1 when the count exceeds it. A non-numeric
        // limit makes parseInt throw NumberFormatException.
        if (!lm.getLicPartners().equals("0") && Integer.parseInt(lm.getLicPartners()) < pCount) {
            logger.error("   " + "partners in database: {}", pCount);
            logger.error("   " + "partners allowed    : {}", lm.getLicPartners());
            logger.error("   TOO MANY PARTNERS IN DATABASE - EXITING");
            System.exit(1);
        }


        // These branches only log the mode; the actual behaviour is driven by later checks on the
        // same license.
        if (lm.isLicenseOK()) {
            if (lm.isConnectVersion()) {
                logger.info("e-AS2 Connect: switching to restricted mode");
                if (lm.isMultiProvider()) {
                    logger.info("        ...... this instance is multiprovider capable");
                    // The three InterfaceLogic checks are independent ifs, so one line is logged
                    // for each mode that reports true.
                    if (InterfaceLogic.isSingleProviderModeForSend())
                        logger.info("        ...... set 'interface.out.logic.version' to '2' or '3', to enable the multiprovider feature");
                    if (InterfaceLogic.isFullMultiProviderModeForSend())
                        logger.info("        ...... full multiprovider logic is enabled");
                    if (InterfaceLogic.isRestrictedMultiProviderModeForSend())
                        logger.info("        ...... restricted multiprovider logic is enabled");
                }
            }
            else {
                if (lm.isClusterEdition()) {
                    logger.info("e-AS2 Cluster Edition: switching to cluster mode");
                }
                else {
                    logger.info("e-AS2 Enterprise: switching to unrestricted mode");
                }
            }
        }
        else {
            logger.info("switching to config only mode");
        }

        logger.info("accessing database via {}", jdbcDriver);

        // Registers the logging package with the log4j plugin manager so that plugins in that
        // package can be found.
        PluginManager.addPackage("de.ei.eas2.logging");

        // Interface directories and the set of waiting files are prepared before any watcher runs.
        // Either failure prints the stack trace and exits with status 1.
        try {
            FileIOInterfaceDirs.createInterfaceDirs();
            FileIOOldFiles.populateWaitingFilesSet();
        } catch (IOException | SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }

        Dispatcher.initializePartnerTransferStateManagement();


        // A database error while setting up the audit log also ends the process with status 1.
        try {
            initializeAuditLog();
        }
        catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Security.addProvider appends BouncyCastle at the end of the JCE provider list, so
        // providers already installed keep precedence.
        Security.addProvider(new BouncyCastleProvider());

        // The configured command is test-run once. If the run fails, an error is logged, printed
        // and sent as an operator mail, and the executor thread is not started, but startup still
        // continues.
        if (PropertyReader.isCommandOnReceiveActive()) {
            startCommandExecutorThread = true;

            logger.info("checking command on receive");
            CommandProcess cp = new CommandProcess(PropertyReader.getCommandOnReceive());

            cp.executeBaseCommand();

            if (!cp.ok()) {
                String errmessage = "Command on receive program is not installed correctly or not working as expected!\nError message from command execution:\n" + cp.getErrorState().getErrorMessage() + "\nCommand Executor Thread will NOT be started.\ne-AS2 will NOT be able to execute commands on receive!";
                logger.error(errmessage);

                System.out.println(msg.getString("Server.Error.CommandOnReceive"));

                OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.ERROR, errmessage);

                startCommandExecutorThread = false;
            }
        }

        logger.info("local time zone is '{} ({})'", Helper.getTimeZoneID(), Helper.getTimeZone());
        // The offset in seconds is divided by 3600.0, so fractional zones show as fractions: 19800
        // seconds logs 5.5.
        logger.info("we are {} hour(s) from UTC", Helper.getUTCOffsetSeconds() / 3600.0);

        if (ProxyConnection.isProxyConfigured())
            logger.info("communications is done through proxy server '{}'", ProxyConnection.getConnectionParamaters().getHost());

        // Reads back the effective values, so the log shows what the JVM uses whether or not they
        // were set above; null is reported as the system default.
        String ttlCache = Security.getProperty("networkaddress.cache.ttl");
        String ttlNegativeCache = Security.getProperty("networkaddress.cache.negative.ttl");
        logger.info("network address cache ttl is set to {}", ttlCache == null ? "system default" : ttlCache + " seconds");
        logger.info("network address cache negative ttl is set to {}", ttlNegativeCache == null ? "system default" : ttlNegativeCache + " seconds");



        // Without the wrapper, a JVM shutdown hook runs endApp on exit or signal. Under the
        // wrapper, stop(int) calls endApp instead, so only one of the two paths is registered.
        if (System.getProperty("wrapper.key")==null) {
            logger.info("activating shutdown hook");

            Thread hook = new Thread() {
                public void run() {
                    endApp();
                }
            };

            Runtime.getRuntime().addShutdownHook(hook);
        }

        DbObject.setCompatibility(Database.getSchemaGeneration());

        // From here on, a shutdown request runs endApp.
        serverInitInProgress = false;

        // An inconsistent node-type setting throws IllegalArgumentException out of main, so none
        // of the components below are started.
        clusterEditionConfigurationNodeGuard(PropertyReader.getCeNode(), isClusterEdition(), logger);

        // On a non-cluster install both flags are false; on a cluster install exactly one is true.
        boolean isCeConfigurationNode=isClusterEdition() && PropertyReader.isCeConfigurationNode();
        boolean isCeProcessingNode   =isClusterEdition() && !PropertyReader.isCeConfigurationNode();

        // The first argument is compared case-insensitively; any other argument is ignored.
        boolean configOnlyModeRequestedByUserDuringStartup = args.length > 0 && args[0].equalsIgnoreCase("config-only");
        boolean forceConfigRequestedForProcessingNode = args.length > 0 && args[0].equalsIgnoreCase("force-config-for-processing-node");

        // The configuration listener and command queue watcher run on a non-cluster install, on a
        // cluster configuration node, or on a processing node forced by argument. A cluster
        // processing node started without that argument skips both.
        if (!isClusterEdition() || isCeConfigurationNode || forceConfigRequestedForProcessingNode) {
            cfgs = new ConfigServer();
            cfgs.start();
            // After a short pause, a configuration thread that is no longer alive triggers a panic
            // shutdown, because this thread is required.
            Helper.sleep(1);
            if (!cfgs.isAlive()) {
                Eas2Thread.doPanicShutdown(new Exception("configuration thread is essential"));
            }

            try {
                commandQueueWatcher = new CommandQueueWatcher();
                commandQueueWatcher.start();
            }
            catch (IntervalChecker.IntervalCheckerException ex) {
                Eas2Thread.doPanicShutdown(ex);
            }
        }

        // The maintenance watcher runs only on a configuration node or a forced processing node,
        // and is likewise required.
        if (isCeConfigurationNode || forceConfigRequestedForProcessingNode) {
            logger.info("e-AS2 Cluster Edition: starting up configuration node");

            try {
                maintenanceWatcher = new MaintenanceWatcher();
                maintenanceWatcher.start();
                Helper.sleep(1);
                if (!maintenanceWatcher.isAlive()) {
                    Eas2Thread.doPanicShutdown(new Exception("maintenance thread is essential"));
                }
            }
            catch (IntervalChecker.IntervalCheckerException ex) {
                Eas2Thread.doPanicShutdown(ex);
            }

            System.out.println(msg.getString("Server.Cluster.Config.Node"));
        }

        if (isCeProcessingNode) {
            logger.info("e-AS2 Cluster Edition: starting up processing node");

            System.out.println(msg.getString("Server.Cluster.Processing.Node"));
        }

        // A forced processing node does not set configOnly. It therefore starts the configuration
        // part above and also the processing part below.
        if (configOnlyModeRequestedByUserDuringStartup || isCeConfigurationNode)
            configOnly=true;
        else {

            Database db = new Database();

            // On a processing node, the server id is registered and the Spring REST service is
            // started before any scheduling. If a T&T host is configured, queued events are
            // reloaded from the persistent store before the service is probed. An unreachable
            // service only produces a warning and an operator mail, and the handler is still
            // started.
            if (isCeProcessingNode) {
                logger.info("e-AS2 Cluster Edition: starting up REST service ...");
                setServerIdIfClusterEdition(db);

                SpringIntegration.startSpringApplication();

                logger.info("e-AS2 Cluster Edition: REST service started successfully.");
                System.out.println(msg.getString("Server.Cluster.Rest.Service.Running"));

                if (PropertyReader.getTtServiceHost() != null) {
                    tntHandler = new TTHandler();
                    tntHandler.readQueueFromPersistentStore();
                    if (!tntHandler.probeService()) {
                        logger.warn("T&T service is not available");
                        OperatorMailCreator.createTTServiceUnavailableOperatorMail();
                    }
                    tntHandler.start();
                }
            }

            // All jobs are registered before sched.start.
            sched = new Scheduler();


            statLogger = new StatisticsLogger();
            statLogger.schedule(sched);


            new IdleGuiClientRemover().schedule(sched);


            valCheck = new CertValidityChecker();
            valCheck.schedule(sched);


            dbExport = new DatabaseExporter();
            dbExport.schedule(sched);


            // The connection-pool printer is scheduled only when connection-pool debugging is
            // enabled.
            if (PropertyReader.isDebugConnectionPool()) {
                DbConnPoolPrinter dbcpp = new DbConnPoolPrinter();
                dbcpp.schedule(sched);
            }


            // Any exception while setting up POP3 retrieval triggers a panic shutdown.
            try {
                if (lm.isSmtpModeAllowed()) {
                    pop3 = new Pop3MailRetriever();
                    pop3.schedule(sched);
                }
            } catch (Exception e) {
                Eas2Thread.doPanicShutdown(e);
            }


            // The statistics and certificate-validity jobs each run once right after the scheduler
            // starts, so their results do not wait for the first scheduled run.
            sched.start();

            statLogger.runOnce();

            valCheck.runOnce();

            MemoryChecker.check();

            // Watcher and listener threads start only with a valid license; otherwise only the
            // scheduled jobs run. Each start is followed by a short pause, and any exception
            // triggers a panic shutdown.
            try {
                if (lm.isLicenseOK()) {

                    w = new DirWatcher();
                    w.start();
                    Helper.sleep(1);

                    dbw = new DBWatcher();
                    dbw.start();
                    Helper.sleep(1);

                    if (startCommandExecutorThread) {
                        cex = new CmdExecutor();
                        cex.start();
                        Helper.sleep(1);
                    }

                    // The HTTPS variants and the health-check listener are nested under the HTTP
                    // license check, so without HTTP mode none of them starts. Each variant starts
                    // only if its own configuration is present.
                    if (lm.isHttpModeAllowed()) {
                        ich1 = new InCallHandler(InCallHandler.Mode.HTTP);
                        ich1.start();
                        Helper.sleep(1);

                        // Logs the protocol and cipher lists from SslCipherManager after the HTTP
                        // listener starts and before any HTTPS listener starts.
                        overrideAndLogSslProtocolsAndCiphers();

                        if (PropertyReader.isHttpsConfigured()) {
                            ich2 = new InCallHandler(InCallHandler.Mode.HTTPS);
                            ich2.start();
                            Helper.sleep(1);
                        }

                        if (PropertyReader.isHttpsConfigured2()) {
                            ich3 = new InCallHandler(InCallHandler.Mode.HTTPS2);
                            ich3.start();
                            Helper.sleep(1);
                        }

                        if (PropertyReader.isHttpsConfigured3()) {
                            ich4 = new InCallHandler(InCallHandler.Mode.HTTPS3);
                            ich4.start();
                            Helper.sleep(1);
                        }

                        if (PropertyReader.isHttpsConfigured4()) {
                            ich5 = new InCallHandler(InCallHandler.Mode.HTTPS4);
                            ich5.start();
                            Helper.sleep(1);
                        }

                        // An empty or null health-check port leaves ich0 null.
                        if (!StringUtils.isEmpty(PropertyReader.getHealthcheckPort())) {
                            ich0 = new InCallHandler(InCallHandler.Mode.CHECK);
                            ich0.start();
                            Helper.sleep(1);
                        }


                    }

                    // The SMTP listener needs both the license permission and an SMTP
                    // configuration.
                    if (lm.isSmtpModeAllowed() && PropertyReader.isSmtpConfigured()) {
                        ich6 = new InCallHandler(InCallHandler.Mode.SMTP);
                        ich6.start();
                        Helper.sleep(1);
                    }

                }

                // Logged once the block finishes without an exception; threads that died are found
                // by the check below.
                logger.info("*** all threads started ***");

            } catch (Exception e) {
                Eas2Thread.doPanicShutdown(e);
            }


            // Chooses between an INFO mail and a WARN mail. The check covers only the
            // configuration listener and the incoming-call listeners.
            if (areAllConfiguredThreadsRunning()) {
                OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.INFO,"e-AS2 version " + Constants.APP_VERSION + ", revision " + Constants.APP_REVISION + " has been started.\nAll configured threads are up and running.\nName of this e-AS2 instance: " + PropertyReader.getEas2InstanceName());
            }
            else {
                OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.WARN,"e-AS2 version " + Constants.APP_VERSION + ", revision " + Constants.APP_REVISION + " has been started.\nAt least one of the configured threads could not be started!\nPlease check the log file for details on the startup produre.\nName of this e-AS2 instance: " + PropertyReader.getEas2InstanceName());
            }
        }
    }

    /**
     * An empty Optional from isAuditLogInPlace leaves the audit log unused. Otherwise the audited
     * classes and a dedicated connection provider are registered. Only on first use, when the
     * value is false, is the log filled with the current state and then marked as in place.
     */
    private static void initializeAuditLog() throws SQLException {



        Database db = new Database();

        Optional<Boolean> auditLogInPlace = db.isAuditLogInPlace();
        if (auditLogInPlace.isPresent()) {


            // Each class is registered together with a list of its field names, such as version.
            AuditableClasses.registerClass(Partner.class, List.of("version"));
            AuditableClasses.registerClass(As2Cert.class, List.of("version", "keyStore"));
            AuditableClasses.registerClass(MailSrv.class, List.of("version"));

            connectionProviderForAuditLog = new ConnectionProvider();
            // The provider is registered before AuditLog.getInstance is used to populate the
            // initial status.
            AuditLog.registerConnectionProvider(connectionProviderForAuditLog);


            if (!auditLogInPlace.get()) {
                logger.info("first use of audit log system - populating audit log with initial values");

                AuditLog auditLog = AuditLog.getInstance();
                auditLog.populateAuditLogWithInitialStatus();

                db.setAuditLogInPlace();
            }
        }
    }

    /**
     * Returns without touching the database unless this is a cluster edition. Otherwise the server
     * record is looked up or created by this node's IP address and HTTP port, and its id is handed
     * to the REST application.
     */
    static void setServerIdIfClusterEdition(final Database database) {
        if (!isClusterEdition()){
            return;
        }

        As2Server as2Server = database.createOrGetServer(licman.getMyIPAddress(), licman.getMyPortNoHttp());

        RestApplication.setServerId(as2Server.getId().get());
    }

    /**
     * Cases in order: cluster with an empty value gives the mandatory error; a value without
     * cluster gives the cluster-only error; an empty value without cluster is accepted. Any other
     * value must trim to config or processing, ignoring case, so "worker" fails. Every error is
     * logged before it is thrown.
     */
    final static void clusterEditionConfigurationNodeGuard(final String clusterEditionNodeTypeValue, final boolean clusterEdition, final Logger extendedLogger) {
        if (clusterEdition && StringUtils.isEmpty(clusterEditionNodeTypeValue)) {
            throw new IllegalArgumentException(logAndCreateConfigurationNodeErrorMessage(extendedLogger, NODE_TYPE_PROPERTY_MANDATORY_MESSAGE_PATTERN));
        }
        else if (StringUtils.isNotEmpty(clusterEditionNodeTypeValue) && !clusterEdition) {
            throw new IllegalArgumentException(logAndCreateConfigurationNodeErrorMessage(extendedLogger, PROPERTY_ONLY_FOR_CLUSTER_EDITION_PATTERN));
        }
        else if (StringUtils.isEmpty(clusterEditionNodeTypeValue)) {
            return;
        }
        else if (!StringUtils.equalsIgnoreCase(clusterEditionNodeTypeValue.trim(), CLUSTER_EDITION_NODE_TYPE_CONFIGURATION_VALUE) && !StringUtils.equalsIgnoreCase(clusterEditionNodeTypeValue.trim(), CLUSTER_EDITION_NODE_TYPE_PROCESSING_VALUE)) {
            throw new IllegalArgumentException(logAndCreateConfigurationNodeErrorMessage(extendedLogger, WRONG_NODE_TYPE_PROPERTY_VALUE_PATTERN, CLUSTER_EDITION_NODE_TYPE_CONFIGURATION_VALUE, CLUSTER_EDITION_NODE_TYPE_PROCESSING_VALUE));
        }
    }

    /**
     * The property key is always the first format argument, followed by any extra arguments. For
     * example, the wrong-value pattern with config and processing yields "Value for property
     * 'ce.node.type' should be 'config' or 'processing'."
     */
    private static String logAndCreateConfigurationNodeErrorMessage(final Logger extendedLogger, final String messagePattern, final String... messageArguments) {
        List<String> arguments = new ArrayList<String>();
        arguments.add(CLUSTER_EDITION_NODE_TYPE_PROPERTY_KEY);
        arguments.addAll(Arrays.asList(messageArguments));

        String errorMessage = String.format(messagePattern, arguments.toArray());
        extendedLogger.error(errorMessage);

        return errorMessage;
    }

    /**
     * Returns early unless HTTPS listener 1 or 2 is configured. It then logs, separately for
     * server and client sides, either the overridden protocol and cipher lists or that defaults
     * are used.
     */
    private static void overrideAndLogSslProtocolsAndCiphers () throws NoSuchAlgorithmException {


        if (!PropertyReader.isHttpsConfigured() && !PropertyReader.isHttpsConfigured2())
            return;


        SslCipherManager scm = SslCipherManager.getDefaultInstance();

        if (scm.isServerProtocolsOverridden()) {
            logger.info("enabled protocols for HTTP/S server overridden:");
            for (String ep : scm.getEnabledServerProtocols())
                logger.info("    {}", ep);
        }
        else
            logger.info("using default protocols for HTTP/S server");

        if (scm.isServerCiphersOverridden()) {
            logger.info("enabled ciphers for HTTP/S server overridden:");
            for (String ec : scm.getEnabledServerCiphers())
                logger.info("    {}", ec);
        }
        else
            logger.info("using default ciphers for HTTP/S server");

        if (scm.isClientProtocolsOverridden()) {
            logger.info("enabled protocols for HTTP/S client overridden:");
            for (String ep : scm.getEnabledClientProtocols())
                logger.info("    {}", ep);
        }
        else
            logger.info("using default protocols for HTTP/S client");

        if (scm.isClientCiphersOverridden()) {
            logger.info("enabled ciphers for HTTP/S client overridden:");
            for (String ec : scm.getEnabledClientCiphers())
                logger.info("    {}", ec);
        }
        else
            logger.info("using default ciphers for HTTP/S client");

    }

    /**
     * Runs the shutdown sequence in this order: announce the shutdown to REST, switch off database
     * logging, log statistics once more, stop threads, send the operator mail, drain the T&T
     * queue, update the cluster status, close database connections, stop Spring, and finally stop
     * the wrapper.
     */
    public static void endApp(){
        if (!serverInitInProgress && !shutdownInProgress) {
            shutdownInProgress = true;

            RestApplication.announceServerShutdown();

            DatabaseLogger.forceDatabaseLoggingOff();

            // Renames the calling thread, whether it is the shutdown hook or the wrapper thread,
            // so that the following log lines carry a fixed thread name.
            Thread.currentThread().setName("WRAPPER");

            logger.info("*** endApp ***");

            if (statLogger != null)
                statLogger.runOnce();

            shutdownServer();

            OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.INFO,"e-AS2 version " + Constants.APP_VERSION + ", revision " + Constants.APP_REVISION + " has been stopped.\nName of this e-AS2 instance: " + PropertyReader.getEas2InstanceName());

            // Events are drained and any that remain are persisted; at the next start
            // readQueueFromPersistentStore reloads them.
            if (tntHandler != null) {
                tntHandler.drainEventQueue();
                if (!tntHandler.isQueueEmpty())
                    tntHandler.makeQueuePersistent();
            }

            logger.info("*** stopping program ***");

            // The cluster instance is marked as stopped in the database only on a processing node,
            // and not after a panic shutdown.
            if (licman.isClusterEdition()
                    && !isConfigOnly()
                    && !Eas2Thread.isPanicShutdown()) {

                logger.info("*** set custer instance status to stopped ***");
                Database db = new Database();
                As2Server as2Server = db.createOrGetServer(licman.getMyIPAddress(), licman.getMyPortNoHttp());
                as2Server.setStatus(As2Server.Status.Stopped);
                db.updServer(as2Server);
            }

            logger.debug("*** disconnecting from database ***");


            if (connectionProviderForAuditLog != null)
                connectionProviderForAuditLog.shutdown();


            // Returns how many connections are still open. A positive count is logged as a warning
            // and triggers a thread dump, at most once per process.
            int stillOpenConnections = Database.shutdown();

            if (stillOpenConnections > 0) {
                logger.warn("*** {} DB connection(s) still open ***", stillOpenConnections);
                requestThreadDump();
            }

            // Derived the same way as in main, so Spring is stopped only where main started it.
            boolean isCeProcessingNode =isClusterEdition() && !PropertyReader.isCeConfigurationNode();
            if (isCeProcessingNode) {
                logger.info("*** stopping Spring Boot application ***");
                SpringIntegration.stopSpringApplication();
            }

            logger.info("*** program terminated ***");


            // Under the wrapper, stopImmediate(0) ends the JVM with exit code 0.
            if (System.getProperty("wrapper.key")!=null)
                WrapperManager.stopImmediate(0);
        }
    }

    /**
     * A recorded thread exception first causes trace and stack dumps. Then the scheduler is
     * stopped, all threads are asked to stop, new GUI logins are blocked, and the dispatcher is
     * stopped. Each listener that is still alive is then woken, and finally the method waits for
     * all threads to end.
     */
    private static void shutdownServer(){
        System.out.println(msg.getString("Server.Server.Stopping"));

        if (Eas2Thread.getLastCaughtException()!=null){
            logger.error("*** server stopped unexpectedly - writing trace dumps ***");
            IOTrace.dumpRemainingTraces();
            IOTrace.dumpExceptionCallStack(Eas2Thread.getLastCaughtException());
            requestThreadDump();
        }

        logger.info("*** asking running threads to terminate ***");


        if (sched != null) sched.stop();


        Eas2Thread.requestAllThreadsToStop();

        GuiClientManagement.preventNewGuiLogins();


        Dispatcher.requestStop();

        // each listener is woken by a dummy connection so it notices the stop request
        try {
            // Each listener has its own try block, so a failed connection to one does not keep the
            // others from being woken.
            if (cfgs!=null)
                if (cfgs.isAlive()) {
                    logger.debug("*** telling ConfigServer to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnConfigPort());

                    ClientConnection conn = new ClientConnection("localhost", port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            // The health-check listener is woken only when a port is configured.
            String healthcheckPort = PropertyReader.getHealthcheckPort();

            if (ich0!=null)
                if (ich0.isAlive() && healthcheckPort != null) {
                    logger.debug("*** telling InCallHandler HTTP GET CHECK to stop ***");

                    ClientConnection conn = new ClientConnection("localhost", Integer.parseInt(healthcheckPort));
                    conn.close();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (ich1!=null)
                if (ich1.isAlive()) {
                    logger.debug("*** telling InCallHandler HTTP to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnHttpPort());
                    // The bind IP is used when it is set, because a listener bound to one address
                    // does not accept connections made to localhost.
                    String host = (PropertyReader.getConnHttpBindIp() != null) ? PropertyReader.getConnHttpBindIp() : "localhost";

                    ClientConnection conn = new ClientConnection(host, port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            if (ich2!=null)
                if (ich2.isAlive()) {
                    logger.debug("*** telling InCallHandler HTTP/S to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnHttpsPort());
                    String host = (PropertyReader.getConnHttpsBindIp() != null) ? PropertyReader.getConnHttpsBindIp() : "localhost";

                    ClientConnection conn = new ClientConnection(host, port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            if (ich3!=null)
                if (ich3.isAlive()) {
                    logger.debug("*** telling InCallHandler HTTP/S 2 to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnHttpsPort2());
                    String host = (PropertyReader.getConnHttpsBindIp2() != null) ? PropertyReader.getConnHttpsBindIp2() : "localhost";

                    ClientConnection conn = new ClientConnection(host, port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            if (ich4!=null)
                if (ich4.isAlive()) {
                    logger.debug("*** telling InCallHandler HTTP/S 3 to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnHttpsPort3());
                    String host = (PropertyReader.getConnHttpsBindIp3() != null) ? PropertyReader.getConnHttpsBindIp3() : "localhost";

                    ClientConnection conn = new ClientConnection(host, port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            if (ich5!=null)
                if (ich5.isAlive()) {
                    logger.debug("*** telling InCallHandler HTTP/S 4 to stop ***");

                    int port = Integer.parseInt(PropertyReader.getConnHttpsPort4());
                    String host = (PropertyReader.getConnHttpsBindIp4() != null) ? PropertyReader.getConnHttpsBindIp4() : "localhost";

                    ClientConnection conn = new ClientConnection(host, port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}


        try {
            if (ich6 != null)
                if (ich6.isAlive()) {
                    logger.debug("*** telling InCallHandler SMTP to stop ***");

                    // The SMTP listener is always reached through localhost.
                    int port = Integer.parseInt(PropertyReader.getConnSmtpPort());
                    ClientConnection conn = new ClientConnection("localhost", port);
                    conn.close();
                }
        } catch (Exception e) {e.printStackTrace();}

        try {
            logger.info("*** waiting for running threads to terminate ***");
            // Blocks until the threads have stopped. An interruption is printed and the shutdown
            // continues.
            Eas2Thread.waitForThreadsToStop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        logger.info("*** all threads terminated ***");

        System.out.println(msg.getString("Server.Server.Stopped"));
    }

    /**
     * Returns false at the first listener that was started but is no longer alive. Listeners that
     * were never started are skipped, and the watcher threads are not checked.
     */
    private static boolean areAllConfiguredThreadsRunning() {


        if (cfgs!=null)
            if (!cfgs.isAlive())
                return false;


        if (ich0!=null)
            if (!ich0.isAlive())
                return false;


        if (ich1!=null)
            if (!ich1.isAlive())
                return false;

        if (ich2!=null)
            if (!ich2.isAlive())
                return false;

        if (ich3!=null)
            if (!ich3.isAlive())
                return false;

        if (ich4!=null)
            if (!ich4.isAlive())
                return false;

        if (ich5!=null)
            if (!ich5.isAlive())
                return false;

        if (ich6!=null)
            if (!ich6.isAlive())
                return false;


        return true;
    }

    /**
     * Ensures at most one thread dump per process, whether it is requested by a crash or by
     * connections left open.
     */
    private static boolean threadDumpAlreadyRequested = false;

    /**
     * The log lines tell the operator which log files and trace dumps to collect before the dump
     * is requested from the wrapper.
     */
    private static void requestThreadDump() {
        if (threadDumpAlreadyRequested)
            return;

        threadDumpAlreadyRequested=true;

        logger.warn("*** writing thread dump to file wrapper.log ***");
        logger.warn("*** please help us making this software even better ***");
        logger.warn("*** send eas2s.log and wrapper.log to support@vendor.example ***");
        logger.warn("*** also add the trace dump files that can be found in tmp directory after a server crash ***");

        WrapperManager.requestThreadDump();
    }

    /**
     * While no license manager is set, the defaults are: connect version true, cluster edition
     * false, and null for the partner id and provider mode.
     */
    public static boolean isConnectVersion() {
        if (licman!=null)
            return licman.isConnectVersion();

        return true;
    }

    public static String getPartnerCcPid() {
        if (licman!=null)
            return licman.getLicPartnerCcPid();

        return null;
    }

    public static String getProviderMode() {
        if (licman!=null)
            return licman.getLicProviderMode();

        return null;
    }

    public static boolean isClusterEdition() {
        if (licman != null)
            return licman.isClusterEdition();

        return false;
    }

    public static boolean isConfigOnly() {
        return configOnly;
    }

    public static String getProcessId() {
        return processId.toString();
    }

    public static LicenseManager getLicenseManager() {
        return licman;
    }

    /**
     * Builds a fresh status snapshot on each call. Wrapper and Java process ids are filled only
     * under the wrapper, and the wrapper user only when getUser returns one.
     */
    public static ServerInfos getServerInfos() {
        ServerInfos si = new ServerInfos();

        si.setActiveThreads(Eas2Thread.getThreadCount());
        si.setConfigThreads(GuiClientManagement.getGuiClientCount());

        if (System.getProperty("wrapper.key") != null)
        {
            si.setWrapperPid(WrapperManager.getWrapperPID());
            si.setJavaPid(WrapperManager.getJavaPID());

            WrapperUser user = WrapperManager.getUser(false);

            if (user!=null)
                si.setWrapperUser(user.getUser());
        }

        StatisticsLogger.MemoryStatus st=StatisticsLogger.getMemoryStatus();

        si.setFreemem(st.getFreemem());
        si.setTotalmem(st.getTotalmem());
        si.setUsedmem(st.getUsedmem());
        si.setMaxmem(st.getMaxmem());

        return si;
    }

    /**
     * Only the HTTPS listeners reload their trust information; HTTP, SMTP and health-check
     * listeners are left alone, and null handles are skipped.
     */
    public static void refreshSSLTrustInfo() throws NoSuchAlgorithmException, KeyStoreException {
        if (ich2!=null)
            ich2.refreshSSLTrustInfo();

        if (ich3!=null)
            ich3.refreshSSLTrustInfo();

        if (ich4!=null)
            ich4.refreshSSLTrustInfo();

        if (ich5!=null)
            ich5.refreshSSLTrustInfo();

    }

    /**
     * Wrapper control events are ignored here.
     */
    public void controlEvent(int arg0) {}

    /**
     * Returning null tells the wrapper that startup succeeded; the real startup continues in main.
     */
    public Integer start(String[] arg0) {return null;}

    /**
     * Runs the full shutdown sequence and then reports exit code 0 to the wrapper.
     */
    public int stop(int arg0) {
        endApp();
        return 0;
    }

}
