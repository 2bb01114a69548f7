/*
 * Gives the rest of the program static access to configuration values by forwarding each call to
 * one shared PropertyStore held in a static field. Most methods return the store's value
 * unchanged. A few parse the store's string into a long or int, and getShutdownTimeout substitutes
 * a default. setAlternatePropertyStore installs another store and resetPropertyStore installs a
 * fresh default one. Every getter reads the field at call time, so a swap changes what all later
 * calls return.
 */
package de.ei.eas2.common;

import java.awt.Color;

public class PropertyReader {
    /**
     * Created when the class is initialised and read anew by every getter, so no value is cached
     * in this class; replacing it affects all later calls from any caller.
     */
    private static PropertyStore props = new PropertyStore();

    /**
     * Replaces the store for every later call in the program. aProps must not be null, because
     * each getter dereferences the field and would then throw NullPointerException.
     */
    public static void setAlternatePropertyStore(PropertyStore aProps){
        props = aProps;
    }

    /**
     * Discards whatever store is installed, including an alternate one, and constructs a new
     * default store; all later values come from that new instance.
     */
    public static void resetPropertyStore() {
        props = new PropertyStore();
    }
    
    /**
     * Algorithm names come back as the store's strings; nothing here checks them against what any
     * crypto provider supports.
     */
    public static String getAs2EncryptionCipher() {
        return props.getAs2EncryptionCipher();
    }

    public static String getAs2SignatureAlgorithm() {
        return props.getAs2SignatureAlgorithm();
    }

    /**
     * Database settings (driver options, URL, user and password) are raw strings passed straight
     * through, with no trimming or default applied here.
     */
    public static String getMySqlDriverOptions() {
        return props.getMySqlDriverOptions();
    }

    public static String getDbUrl() {
        return props.getDbUrl();
    }

    public static String getDbUser() {
        return props.getDbUser();
    }

    public static String getDbPwd() {
        return props.getDbPwd();
    }

    /**
     * The pool debug flag is a boolean decided by the store, while the idle timeout stays a string
     * that the caller has to parse.
     */
    public static boolean isDebugConnectionPool() {
        return props.isDebugConnectionPool();
    }

    public static String getPooledConnectionIdleTimeout() {
        return props.getPooledConnectionIdleTimeout();
    }

    /**
     * Plain HTTP connector values are strings, so a port such as "8080" must be converted by the
     * caller.
     */
    public static String getConnHttpHost() {
        return props.getConnHttpHost();
    }

    public static String getConnHttpPort() {
        return props.getConnHttpPort();
    }

    public static String getConnHttpBindIp() {
        return props.getConnHttpBindIp();
    }

    public static String getHealthcheckPort() {
        return props.getHealthcheckPort();
    }

    public static String getConnHttpUri() {
        return props.getConnHttpUri();
    }

    /**
     * Settings for the configuration connection, including its password, come back unchanged from
     * the store.
     */
    public static String getConnConfigHost() {
        return props.getConnConfigHost();
    }

    public static String getConnConfigPort() {
        return props.getConnConfigPort();
    }

    public static String getConnConfigPwd() {
        return props.getConnConfigPwd();
    }

    /**
     * First of four parallel HTTPS listener sets. Sets two to four expose the same six values
     * under the suffixes 2, 3 and 4, and each set has its own configured and client-auth flags.
     */
    public static String getConnHttpsPort() {
        return props.getConnHttpsPort();
    }

    public static String getConnHttpsCert() {
        return props.getConnHttpsCert();
    }

    public static String getConnHttpsBindIp() {
        return props.getConnHttpsBindIp();
    }

    public static String getConnHttpsServerName() {
        return props.getConnHttpsServerName();
    }

    /**
     * Whether a listener set counts as configured is decided inside the store; this class does not
     * look at the port or certificate itself.
     */
    public static boolean isHttpsConfigured() {
        return props.isHttpsConfigured();
    }

    public static boolean isHttpsClientAuthNeeded() {
        return props.isHttpsClientAuthNeeded();
    }

    public static String getConnHttpsPort2() {
        return props.getConnHttpsPort2();
    }

    public static String getConnHttpsCert2() {
        return props.getConnHttpsCert2();
    }

    public static String getConnHttpsBindIp2() {
        return props.getConnHttpsBindIp2();
    }

    public static String getConnHttpsServerName2() {
        return props.getConnHttpsServerName2();
    }

    public static boolean isHttpsConfigured2() {
        return props.isHttpsConfigured2();
    }

    public static boolean isHttpsClientAuthNeeded2() {
        return props.isHttpsClientAuthNeeded2();
    }

    public static String getConnHttpsPort3() {
        return props.getConnHttpsPort3();
    }

    public static String getConnHttpsCert3() {
        return props.getConnHttpsCert3();
    }

    public static String getConnHttpsBindIp3() {
        return props.getConnHttpsBindIp3();
    }

    public static String getConnHttpsServerName3() {
        return props.getConnHttpsServerName3();
    }

    public static boolean isHttpsConfigured3() {
        return props.isHttpsConfigured3();
    }

    public static boolean isHttpsClientAuthNeeded3() {
        return props.isHttpsClientAuthNeeded3();
    }

    public static String getConnHttpsPort4() {
        return props.getConnHttpsPort4();
    }

    public static String getConnHttpsCert4() {
        return props.getConnHttpsCert4();
    }

    public static String getConnHttpsServerName4() {
        return props.getConnHttpsServerName4();
    }

    public static boolean isHttpsConfigured4() {
        return props.isHttpsConfigured4();
    }

    public static String getConnHttpsBindIp4() {
        return props.getConnHttpsBindIp4();
    }

    public static boolean isHttpsClientAuthNeeded4() {
        return props.isHttpsClientAuthNeeded4();
    }

    /**
     * REST service endpoint and credentials are all strings; the port is not converted to a number
     * here.
     */
    public static String getRestServicePort() {
        return props.getRestServicePort();
    }

    public static String getRestServicePath() {
        return props.getRestServicePath();
    }

    public static String getRestServiceUsername() {
        return props.getRestServiceUsername();
    }

    public static String getRestServicePassword() {
        return props.getRestServicePassword();
    }

    /**
     * Tt service settings, including the handler pause, are kept as strings and parsed, if at all,
     * by callers.
     */
    public static String getTtServiceHost() {
        return props.getTtServiceHost();
    }

    public static String getTtServicePort() {
        return props.getTtServicePort();
    }

    public static String getTtServiceUser() {
        return props.getTtServiceUser();
    }

    public static String getTtServicePassword() {
        return props.getTtServicePassword();
    }

    public static String getTtContext() {
        return props.getTtContext();
    }

    public static String getTtHandlerPause() {
        return props.getTtHandlerPause();
    }

    /**
     * The two upload flags and the URI base are independent values from the store; combining them
     * is left to the caller.
     */
    public static boolean isHttpUploadAllowed() {
        return props.isHttpUploadAllowed();
    }

    public static boolean isHttpUploadSslOnly() {
        return props.isHttpUploadSslOnly();
    }

    public static String getHttpUploadUriBase() {
        return props.getHttpUploadUriBase();
    }

    /**
     * Proxy host, port, user and password are each returned exactly as stored.
     */
    public static String getHttpProxyHost() {
        return props.getHttpProxyHost();
    }

    public static String getHttpProxyPort() {
        return props.getHttpProxyPort();
    }

    public static String getHttpProxyUser() {
        return props.getHttpProxyUser();
    }

    public static String getHttpProxyPwd() {
        return props.getHttpProxyPwd();
    }

    /**
     * Protocol and cipher lists are single strings, held separately for the client and server
     * side; any splitting into items happens in the caller.
     */
    public static String getHttpsClientProtocols() {
        return props.getHttpsClientProtocols();
    }

    public static String getHttpsClientCiphers() {
        return props.getHttpsClientCiphers();
    }

    public static String getHttpsServerProtocols() {
        return props.getHttpsServerProtocols();
    }

    public static String getHttpsServerCiphers() {
        return props.getHttpsServerCiphers();
    }

    public static String getConnSmtpPort() {
        return props.getConnSmtpPort();
    }

    public static boolean isSmtpConfigured() {
        return props.isSmtpConfigured();
    }

    public static boolean isDatabaseLogging() {
        return props.isDatabaseLogging();
    }

    /**
     * The host name and address used for message IDs come straight from the store; nothing here
     * resolves the local host.
     */
    public static String getMsgIdHostName() {
        return props.getMsgIdHostName();
    }

    public static String getMsgIdHostAddress() {
        return props.getMsgIdHostAddress();
    }

    /**
     * TCP/IP, SMTP and POP3 timeouts are strings, with separate connect and read values for alive
     * tests; no unit conversion is done here.
     */
    public static String getTcpipConnectTimeout() {
        return props.getTcpipConnectTimeout();
    }

    public static String getTcpipConnectTimeoutAliveTest() {
        return props.getTcpipConnectTimeoutAliveTest();
    }

    public static String getTcpipReadTimeout() {
        return props.getTcpipReadTimeout();
    }

    public static String getTcpipReadTimeoutAliveTest() {
        return props.getTcpipReadTimeoutAliveTest();
    }

    public static String getSmtpConnectTimeout() {
        return props.getSmtpConnectTimeout();
    }

    public static String getSmtpReadTimeout() {
        return props.getSmtpReadTimeout();
    }

    /**
     * Sending and receiving each have their own world-wildcard flag, so one can be enabled without
     * the other.
     */
    public static boolean isSmtpSendEnableWorldWildcard() {
        return props.isSmtpSendEnableWorldWildcard();
    }

    public static boolean isSmtpRecvEnableWorldWildcard() {
        return props.isSmtpRecvEnableWorldWildcard();
    }
    
    public static String getPop3ConnectTimeout() {
        return props.getPop3ConnectTimeout();
    }

    public static String getPop3ReadTimeout() {
        return props.getPop3ReadTimeout();
    }

    /**
     * Async MDN settings hold separate HTTP and HTTPS URLs, plus a wait timeout and a retry count
     * kept as strings.
     */
    public static String getAsyncMdnUrlHttp() {
        return props.getAsyncMdnUrlHttp();
    }

    public static String getAsyncMdnUrlHttps() {
        return props.getAsyncMdnUrlHttps();
    }

    public static String getAsyncMdnWaitTimeout() {
        return props.getAsyncMdnWaitTimeout();
    }

    public static String getAsyncMdnMaxRetryCount() {
        return props.getAsyncMdnMaxRetryCount();
    }

    /**
     * Message ID creation is switched separately for async and sync MDNs.
     */
    public static boolean isCreateMessageIdForAsyncMdn() {
        return props.isCreateMessageIdForAsyncMdn();
    }

    public static boolean isCreateMessageIdForSyncMdn() {
        return props.isCreateMessageIdForSyncMdn();
    }

    /**
     * The mail account is given as strings for host, port, user, password and SSL method, and as a
     * boolean for SSL on or off.
     */
    public static String getMailHost() {
        return props.getMailHost();
    }
    
    public static String getMailPort() {
        return props.getMailPort();
    }
    
    public static String getMailUser() {
        return props.getMailUser();
    }
    
    public static String getMailPasswd() {
        return props.getMailPasswd();
    }
    
    public static boolean isMailSsl() {
        return props.isMailSsl();
    }

    public static String getMailSslMethod() {
        return props.getMailSslMethod();
    }

    /**
     * Sender and the three recipient settings (to, info and dry run) are separate strings from the
     * store.
     */
    public static String getMailFrom() {
        return props.getMailFrom();
    }
    
    public static String getMailTo() {
        return props.getMailTo();
    }
    
    public static String getMailToInfo() {
        return props.getMailToInfo();
    }

    public static String getMailToDryRun() {
        return props.getMailToDryRun();
    }

    public static boolean isMailNonDeliveryBounce() {
        return props.isMailNonDeliveryBounce();
    }

    public static String getIoTraceDirectory() {
        return props.getIoTraceDirectory();
    }

    public static String getIoTraceTrigger() {
        return props.getIoTraceTrigger();
    }

    public static boolean isIoTraceIntelligent() {
        return props.isIoTraceIntelligent();
    }

    /**
     * Up to four interface roots exist. Only the primary root has no activity flag; the secondary,
     * tertiary and quaternary roots each come with their own Active switch.
     */
    public static String getPrimaryInterfaceRoot() {
        return props.getPrimaryInterfaceRoot();
    }

    public static String getSecondaryInterfaceRoot() {
        return props.getSecondaryInterfaceRoot();
    }

    public static boolean isSecondaryInterfaceRootActive() {
        return props.isSecondaryInterfaceRootActive();
    }

    public static String getTertiaryInterfaceRoot() {
        return props.getTertiaryInterfaceRoot();
    }

    public static boolean isTertiaryInterfaceRootActive() {
        return props.isTertiaryInterfaceRootActive();
    }

    public static String getQuaternaryInterfaceRoot() {
        return props.getQuaternaryInterfaceRoot();
    }

    public static boolean isQuaternaryInterfaceRootActive() {
        return props.isQuaternaryInterfaceRootActive();
    }

    /**
     * Two plain interface names and four REST interface names follow the same
     * primary-to-quaternary numbering as the roots.
     */
    public static String getPrimaryInterfaceName() {
        return props.getPrimaryInterfaceName();
    }

    public static String getSecondaryInterfaceName() {
        return props.getSecondaryInterfaceName();
    }

    public static String getPrimaryRestInterfaceName() {
        return props.getPrimaryRestInterfaceName();
    }

    public static String getSecondaryRestInterfaceName() {
        return props.getSecondaryRestInterfaceName();
    }

    public static String getTertiaryRestInterfaceName() {
        return props.getTertiaryRestInterfaceName();
    }

    public static String getQuaternaryRestInterfaceName() {
        return props.getQuaternaryRestInterfaceName();
    }

    public static boolean isInterfaceInResFile() {
        return props.isInterfaceInResFile();
    }

    /**
     * Encodings for res and inf files are strings, and each is separate from the flag that enables
     * its file type.
     */
    public static String getResFileEncoding() {
        return props.getResFileEncoding();
    }

    public static String getInterfaceInFilenamePattern() {
        return props.getInterfaceInFilenamePattern();
    }

    public static boolean isInterfaceOutDirectory() {
        return props.isInterfaceOutDirectory();
    }

    public static boolean isInterfaceOutInfFile() {
        return props.isInterfaceOutInfFile();
    }

    public static boolean isInterfaceOutForceAscii() {
        return props.isInterfaceOutForceAscii();
    }

    public static String getInfFileEncoding() {
        return props.getInfFileEncoding();
    }

    public static boolean isInterfaceMdnWriteRes() {
        return props.isInterfaceMdnWriteRes();
    }

    public static String getInterfaceOutLogicVersion() {
        return props.getInterfaceOutLogicVersion();
    }

    public static String getInterfaceInLogicVersion() {
        return props.getInterfaceInLogicVersion();
    }

    /**
     * Parsed on every call with Long.parseLong. "30000" gives 30000L, while null, an empty or
     * blank string, surrounding spaces or "1.5" throw NumberFormatException; there is no fallback
     * value.
     */
    public static long getDirWatcherPause() {
        return Long.parseLong(props.getDirWatcherPause());
    }

    /**
     * Uses the same parsing as getDirWatcherPause. A value beyond the long range also throws
     * instead of wrapping around.
     */
    public static long getDirWatcherScanInterval() {
        return Long.parseLong(props.getDirWatcherScanInterval());
    }

    public static long getDirWatcherDeleteInterval() {
        return Long.parseLong(props.getDirWatcherDeleteInterval());
    }

    public static long getDirWatcherOldFilesInterval() {
        return Long.parseLong(props.getDirWatcherOldFilesInterval());
    }

    public static long getDirWatcherModifiedWait() {
        return Long.parseLong(props.getDirWatcherModifiedWait());
    }

    /**
     * Unlike the directory watcher values above, the database watcher intervals stay strings and
     * are not parsed here.
     */
    public static String getDbWatcherPause() {
        return props.getDbWatcherPause();
    }

    public static String getDbWatcherScanInterval() {
        return props.getDbWatcherScanInterval();
    }

    public static String getDbWatcherDeleteInterval() {
        return props.getDbWatcherDeleteInterval();
    }

    public static String getDbWatcherFetchInterval() {
        return props.getDbWatcherFetchInterval();
    }

    public static boolean isDbWatcherAutoFetch() {
        return props.isDbWatcherAutoFetch();
    }

    public static String getCmdExecutorScanInterval() {
        return props.getCmdExecutorScanInterval();
    }

    /**
     * Age and count limits are returned as strings, so callers choose how to convert them.
     */
    public static String getMaxDbLogAge() {
        return props.getMaxDbLogAge();
    }

    public static String getMaxQueueAge() {
        return props.getMaxQueueAge();
    }

    public static String getMaxQueueCount() {
        return props.getMaxQueueCount();
    }

    public static String getMaxRetryAge() {
        return props.getMaxRetryAge();
    }

    public static String getMaxOpenAge() {
        return props.getMaxOpenAge();
    }

    public static String getMaxOverDueAge() {
        return props.getMaxOverDueAge();
    }

    /**
     * Parsed with Integer.parseInt on each call. "7" gives 7, while "2147483648" exceeds the int
     * range and throws NumberFormatException.
     */
    public static int getMaxFileAge() {
        return Integer.parseInt(props.getMaxFileAge());
    }

    public static String getCommandOnReceive() {
        return props.getCommandOnReceive();
    }

    public static boolean isCommandPostponeAsyncMdn() {
        return props.isCommandPostponeAsyncMdn();
    }

    public static String getCommandWaitTimeout() {
        return props.getCommandWaitTimeout();
    }

    public static boolean isCommandOnReceiveActive() {
        return props.isCommandOnReceiveActive();
    }

    public static String getEas2Language() {
        return props.getEas2Language();
    }

    public static String getEas2InstanceName() {
        return props.getEas2InstanceName();
    }

    /**
     * Returns a primitive boolean despite the get prefix; the value comes from the store.
     */
    public static boolean getEas2InstanceCreatePartnerEnabled() {
        return props.getEas2InstanceCreatePartnerEnabled();
    }

    public static String getEas2GuiClientName() {
        return props.getEas2GuiClientName();
    }

    /**
     * Row colours are Color objects supplied by the store; highlighting can also be turned off
     * through a separate flag.
     */
    public static Color getAlternateRowsColor() {
        return props.getAlternateRowsColor();
    }

    public static Color getHighlightRowsColor() {
        return props.getHighlightRowsColor();
    }

    public static boolean isHighlightRowsOff() {
        return props.isHighlightRowsOff();
    }

    /**
     * Tooltip timings and window sizes are strings that callers must convert to numbers.
     */
    public static String getToolTipDelay() {
        return props.getToolTipDelay();
    }

    public static String getToolTipDuration() {
        return props.getToolTipDuration();
    }

    public static String getGuiMainWinWidth() {
        return props.getGuiMainWinWidth();
    }

    public static String getGuiMainWinHeight() {
        return props.getGuiMainWinHeight();
    }

    public static String getLauncherMainWinWidth() {
        return props.getLauncherMainWinWidth();
    }

    public static String getLauncherMainWinHeight() {
        return props.getLauncherMainWinHeight();
    }

    public static String getStatLogInterval() {
        return props.getStatLogInterval();
    }

    /**
     * Forwards to the store's getIdleGuiClientCheck, so this name and that one refer to the same
     * setting.
     */
    public static String getIdleGuiIdleCheck() {
        return props.getIdleGuiClientCheck();
    }
    
    public static String getGuiClientMaxIdle() {
        return props.getGuiClientMaxIdle();
    }

    /**
     * The certificate check has two threshold-day values, returned separately and as strings.
     */
    public static String getCertValidCheck() {
        return props.getCertValidCheck();
    }

    public static String getCertValidThresholdDays() {
        return props.getCertValidThresholdDays();
    }

    public static String getCertValidThresholdDays2() {
        return props.getCertValidThresholdDays2();
    }

    public static String getDbExportTime() {
        return props.getDbExportTime();
    }

    public static String getDbExportDirectory() {
        return props.getDbExportDirectory();
    }

    public static boolean isOldFilesCheckOutgoing() {
        return props.isOldFilesCheckOutgoing();
    }

    public static boolean isOldFilesCheckIncoming() {
        return props.isOldFilesCheckIncoming();
    }

    /**
     * Parsed with Integer.parseInt. "90" gives 90, and a null or non-numeric value throws
     * NumberFormatException.
     */
    public static int getOldFilesThresholdMinutes() {
        return Integer.parseInt(props.getOldFilesThresholdMinutes());
    }

    public static String getOldFilesWarningRepeatHours() {
        return props.getOldFilesWarningRepeatHours();
    }

    /**
     * Warning and shutdown memory thresholds are separate percent strings; this class does not
     * compare them.
     */
    public static String getLowMemoryWarningThresholdPercent() {
        return props.getLowMemoryWarningThresholdPercent();
    }

    public static String getLowMemoryShutdownThresholdPercent() {
        return props.getLowMemoryShutdownThresholdPercent();
    }

    public static String getPartnerDisableThreshold() {
        return props.getPartnerDisableThreshold();
    }

    /**
     * Whether a partner disable threshold is set is reported by a separate flag from the store,
     * not derived here from the threshold string.
     */
    public static boolean isPartnerDisableThresholdConfigured() {
        return props.isPartnerDisableThresholdConfigured();
    }

    /**
     * The name is forwarded unchanged, so any matching rules, such as case handling, belong to the
     * store.
     */
    public static boolean isAdminClient(String name) {
        return props.isAdminClient(name);
    }

    /**
     * The error-handling retry settings return the store's BooleanProperty type itself, not a
     * primitive boolean.
     */
    public static PropertyStore.BooleanProperty isErrHandlingConnectRetryImplicit() {
        return props.isErrHandlingConnectRetryImplicit();
    }

    public static PropertyStore.BooleanProperty isErrHandlingConnectRefusedRetry() {
        return props.isErrHandlingConnectRefusedRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingConnectTimeoutRetry() {
        return props.isErrHandlingConnectTimeoutRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingConnectHostRetry() {
        return props.isErrHandlingConnectHostRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingConnectSslRetry() {
        return props.isErrHandlingConnectSslRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingConnectOtherRetry() {
        return props.isErrHandlingConnectOtherRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingTransferBrokenRetry() {
        return props.isErrHandlingTransferBrokenRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingReplyHttpRetry() {
        return props.isErrHandlingReplyHttpRetry();
    }

    public static PropertyStore.BooleanProperty isErrHandlingReplyMdnRetry() {
        return props.isErrHandlingReplyMdnRetry();
    }

    public static boolean isOperatorMailsTransactionCentric() {
        return props.isOperatorMailsTransactionCentric();
    }

    public static boolean isOperatorMailsPartnerCentric() {
        return props.isOperatorMailsPartnerCentric();
    }

    public static boolean isIncidentHandlingEnabled() {
        return props.isIncidentHandlingEnabled();
    }

    /**
     * This flag comes from the store like the others, even though its name lacks an is or get
     * prefix.
     */
    public static boolean treatDuplicateMessageAsErrorOnReceive() {
        return props.treatDuplicateMessageAsErrorOnReceive();
    }
    
    public static String getGuiMdnAsyncWait() {
        return props.getGuiMdnAsyncWait();
    }

    /**
     * DNS cache lifetimes for successful and failed lookups are strings; nothing here applies them
     * to the JVM.
     */
    public static String getNetworkaddressCacheTtl() {
        return props.getNetworkaddressCacheTtl();
    }

    public static String getNetworkaddressCacheNegativeTtl() {
        return props.getNetworkaddressCacheNegativeTtl();
    }

    /**
     * These limits cover incoming AS2 and SMTP, outgoing running, transferring and per-partner
     * traffic, plus the repeat setting for the limit-reached mail, all as strings.
     */
    public static String getLimitIncomingAs2() {
        return props.getLimitIncomingAs2();
    }

    public static String getLimitIncomingSmtp() {
        return props.getLimitIncomingSmtp();
    }

    public static String getLimitOutgoingRunning() {
        return props.getLimitOutgoingRunning();
    }

    public static String getLimitOutgoingTransferring() {
        return props.getLimitOutgoingTransferring();
    }

    public static String getLimitOutgoingPerPartner() {
        return props.getLimitOutgoingPerPartner();
    }

    public static String getLimitReachedMailRepeat() {
        return props.getLimitReachedMailRepeat();
    }

    public static boolean isGuiPolicyOperatorMailMandatory() {
        return props.isGuiPolicyOperatorMailMandatory();
    }

    public static boolean isGuiPolicyCommandOnReceiveChecked() {
        return props.isGuiPolicyCommandOnReceiveChecked();
    }

    public static boolean isGuiPolicyCommandOnReceiveLocked() {
        return props.isGuiPolicyCommandOnReceiveLocked();
    }

    public static boolean isGuiPolicyCustomerNumberMandatory() {
        return props.isGuiPolicyCustomerNumberMandatory();
    }

    public static boolean isCeConfigurationNode() {
        return props.isCeConfigurationNode();
    }

    public static String getCeNode() {
        return props.getCeNode();
    }

    public static String getDocIdPrefix() {
        return props.getDocIdPrefix();
    }

    public static String getDocIdSysId() {
        return props.getDocIdSysId();
    }

    public static boolean isConnectVersion() {
        return props.isConnectVersion();
    }

    /**
     * Jacars connection values for username, password, scheme, host and archive are strings.
     */
    public static String getJacarsUsername(){
        return props.getJacarsUsername();
    }
    public static String getJacarsPassword(){
        return props.getJacarsPassword();
    }
    public static String getJacarsScheme(){
        return props.getJacarsScheme();
    }
    public static String getJacarsHost(){
        return props.getJacarsHost();
    }
    /**
     * Port and timeout are boxed Integer values passed through unchanged; unlike
     * getShutdownTimeout, no null check or default is applied.
     */
    public static Integer getJacarsPort(){
        return props.getJacarsPort();
    }
    public static String getJacarsArchive(){
        return props.getJacarsArchive();
    }
    public static Integer getJacarsTimeout(){
        return props.getJacarsTimeout();
    }

    /**
     * The null test must come before the comparison, because unboxing a null Integer throws
     * NullPointerException. For example, null, 0 or -5 yield 60, while 120 yields 120.
     */
    public static int getShutdownTimeout(){
        Integer shutdownTimeout = props.getShutdownTimeout();
        // fall back to 60 when nothing positive is configured
        return shutdownTimeout != null && shutdownTimeout > 0 ? shutdownTimeout : 60;
    }
}
