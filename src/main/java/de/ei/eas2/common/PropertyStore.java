/*
 * Reads the settings file into one Properties object in the constructor and answers every later
 * question from that object, so edits to the file take effect only with a new store. Every key
 * lookup goes through get, which trims the value and turns blank into null. The helpers
 * getBoolean, getInteger and getColor build on get and fall back on a default or null, and isSet
 * marks a group as configured by a single key. Most getters hand back the raw string and leave
 * parsing to callers; the exceptions are the three Integer getters and the two colours.
 */
package de.ei.eas2.common;

import de.ei.eas2.prog.eas2s;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * Settings of every program, read once from EAS2.properties in the working directory. A key that
 * is missing or empty counts as not configured: strings answer null, flags their default.
 * Flags are written 0/1 (true/false is accepted too), colours as r,g,b or #rrggbb.
 * Nothing here logs, since the store is built while log4j may still be initialising.
 */
public class PropertyStore {
    /**
     * The name is relative, so the public constructor resolves it against the JVM's working
     * directory at construction time.
     */
    static final String SETTINGS_FILE = "EAS2.properties";

    private final Properties props = new Properties();

    /**
     * A 0/1 setting that remembers its key, so callers can name it in their log texts.
     */
    public static class BooleanProperty {
        private final String property;
        private final boolean value;

        /**
         * The constructor is package-private, so only PropertyStore builds these objects, through
         * getBooleanProperty. The value is therefore already resolved to the parsed flag or its
         * default and is never read again.
         */
        BooleanProperty(String property, boolean value) {
            this.property = property;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public boolean isTrue() {
            return value;
        }
    }

    /**
     * Each call reads and parses the file anew, so two stores built at different times can answer
     * differently.
     */
    public PropertyStore() {
        this(Paths.get(SETTINGS_FILE));
    }

    /**
     * An unreadable file leaves every setting unset; the programs then fail on the first
     * mandatory value, so the cause is reported here on stderr.
     */
    PropertyStore(Path settingsFile) {
        try (InputStream in = Files.newInputStream(settingsFile)) {
            props.load(in);
        } catch (IOException e) {
            // The absolute path is printed so the message shows which working directory the
            // relative name was resolved against.
            System.err.println("cannot read settings file " + settingsFile.toAbsolutePath() + ": " + e);
        }
    }

    /**
     * A missing key and a blank value both give null, and anything else comes back trimmed. For
     * example, "  8080 " becomes "8080" and "   " becomes null. Every other lookup in the class
     * depends on this rule.
     */
    private String get(String key) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Returns the default only in the null cases of get, so a blank value also takes the default.
     * The only caller is getDbPwd.
     */
    private String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A group such as an HTTPS listener counts as configured by one key alone. A value of "0" or
     * "no" still counts as set, since only blankness is checked.
     */
    private boolean isSet(String key) {
        return get(key) != null;
    }

    /**
     * Matches after trimming: "1" and "true" in any case give true, and "0" and "false" give
     * false. Anything else, such as "yes", "2" or an unset key, gives defaultValue.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Resolves the flag at once, and the returned object keeps the key next to the value.
     */
    private BooleanProperty getBooleanProperty(String key, boolean defaultValue) {
        return new BooleanProperty(key, getBoolean(key, defaultValue));
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for text like "30s", so an
     * unset key and a malformed one both come back as null and callers cannot tell them apart. A
     * value beyond the int range, e.g. "3000000000", also gives null.
     */
    private Integer getInteger(String key) {
        try {
            return Integer.valueOf(get(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Three comma-separated parts are read as r,g,b, e.g. "240, 240, 200", and any other form goes
     * to Color.decode, which reads "#FFFFC8" or "0xFFFFC8". NumberFormatException from parsing and
     * the IllegalArgumentException that Color raises for a part outside 0..255 both end in
     * defaultValue. Examples are "10,20" (two parts, not decodable) and "300,0,0".
     */
    private Color getColor(String key, Color defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // The regex swallows whitespace around each comma, and get has already trimmed the
            // ends.
            String[] rgb = value.split("\\s*,\\s*");
            if (rgb.length == 3) {
                return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
            }
            return Color.decode(value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The two AS2 crypto settings come back as raw names, and nothing here checks them against the
     * available algorithms.
     */
    public String getAs2EncryptionCipher() {
        return get("as2.encryption.cipher");
    }

    public String getAs2SignatureAlgorithm() {
        return get("as2.signature.algorithm");
    }

    public String getMySqlDriverOptions() {
        return get("mysql.driver.options");
    }

    /**
     * db.url and db.user answer null when unset, while getDbPwd below answers "" instead.
     */
    public String getDbUrl() {
        return get("db.url");
    }

    public String getDbUser() {
        return get("db.user");
    }

    /**
     * HSQLDB runs with an empty password, so an empty value is kept rather than read as unset.
     */
    public String getDbPwd() {
        return get("db.pwd", "");
    }

    /**
     * Most flags of this class return plain booleans; only the errhandling keys further down use
     * BooleanProperty.
     */
    public boolean isDebugConnectionPool() {
        return getBoolean("debug.connection.pool", false);
    }

    /**
     * Timeouts, ports and intervals are returned as strings, so each caller parses them and picks
     * its own unit and fallback.
     */
    public String getPooledConnectionIdleTimeout() {
        return get("pooled.connection.idle.timeout");
    }

    /**
     * The plain HTTP listener has no configured check, unlike the HTTPS sets below, so its
     * settings are simply null when unset.
     */
    public String getConnHttpHost() {
        return get("conn.http.host");
    }

    public String getConnHttpPort() {
        return get("conn.http.port");
    }

    public String getConnHttpBindIp() {
        return get("conn.http.bind.ip");
    }

    public String getHealthcheckPort() {
        return get("healthcheck.port");
    }

    public String getConnHttpUri() {
        return get("conn.http.uri");
    }

    public String getConnConfigHost() {
        return get("conn.config.host");
    }

    public String getConnConfigPort() {
        return get("conn.config.port");
    }

    public String getConnConfigPwd() {
        return get("conn.config.pwd");
    }

    public String getConnHttpsPort() {
        return get("conn.https.port");
    }

    public String getConnHttpsCert() {
        return get("conn.https.cert");
    }

    public String getConnHttpsBindIp() {
        return get("conn.https.bind.ip");
    }

    public String getConnHttpsServerName() {
        return get("conn.https.server.name");
    }

    /**
     * Each HTTPS set counts as configured once its port is set; the same goes for the SMTP
     * listener, the further interface roots, the command on receive and the disable threshold.
     */
    public boolean isHttpsConfigured() {
        // A set that has a cert but no port counts as not configured.
        return isSet("conn.https.port");
    }

    public boolean isHttpsClientAuthNeeded() {
        return getBoolean("https.client.auth.needed", false);
    }

    /**
     * The second, third and fourth HTTPS sets repeat the first with a suffix 2, 3 or 4 on each
     * key, e.g. conn.https.port3. Each set is judged by its own port key only.
     */
    public String getConnHttpsPort2() {
        return get("conn.https.port2");
    }

    public String getConnHttpsCert2() {
        return get("conn.https.cert2");
    }

    public String getConnHttpsBindIp2() {
        return get("conn.https.bind.ip2");
    }

    public String getConnHttpsServerName2() {
        return get("conn.https.server.name2");
    }

    public boolean isHttpsConfigured2() {
        return isSet("conn.https.port2");
    }

    public boolean isHttpsClientAuthNeeded2() {
        return getBoolean("https.client.auth.needed2", false);
    }

    public String getConnHttpsPort3() {
        return get("conn.https.port3");
    }

    public String getConnHttpsCert3() {
        return get("conn.https.cert3");
    }

    public String getConnHttpsBindIp3() {
        return get("conn.https.bind.ip3");
    }

    public String getConnHttpsServerName3() {
        return get("conn.https.server.name3");
    }

    public boolean isHttpsConfigured3() {
        return isSet("conn.https.port3");
    }

    public boolean isHttpsClientAuthNeeded3() {
        return getBoolean("https.client.auth.needed3", false);
    }

    /**
     * The fourth set declares its getters in a different order but uses the same keys with suffix
     * 4.
     */
    public String getConnHttpsPort4() {
        return get("conn.https.port4");
    }

    public String getConnHttpsCert4() {
        return get("conn.https.cert4");
    }

    public String getConnHttpsServerName4() {
        return get("conn.https.server.name4");
    }

    public boolean isHttpsConfigured4() {
        return isSet("conn.https.port4");
    }

    public String getConnHttpsBindIp4() {
        return get("conn.https.bind.ip4");
    }

    public boolean isHttpsClientAuthNeeded4() {
        return getBoolean("https.client.auth.needed4", false);
    }

    /**
     * rest.service.port and rest.service.path are read independently, and nothing here checks that
     * both or neither are set.
     */
    public String getRestServicePort() {
        return get("rest.service.port");
    }

    public String getRestServicePath() {
        return get("rest.service.path");
    }

    public String getRestServiceUsername() {
        return get("rest.service.username");
    }

    public String getRestServicePassword() {
        return get("rest.service.password");
    }

    public String getTtServiceHost() {
        return get("tt.service.host");
    }

    public String getTtServicePort() {
        return get("tt.service.port");
    }

    public String getTtServiceUser() {
        return get("tt.service.user");
    }

    public String getTtServicePassword() {
        return get("tt.service.password");
    }

    public String getTtContext() {
        return get("tt.context");
    }

    public String getTtHandlerPause() {
        return get("tt.handler.pause");
    }

    /**
     * Both upload flags default to false, so HTTP upload stays off until http.upload.allowed is 1
     * or true.
     */
    public boolean isHttpUploadAllowed() {
        return getBoolean("http.upload.allowed", false);
    }

    public boolean isHttpUploadSslOnly() {
        return getBoolean("http.upload.ssl.only", false);
    }

    public String getHttpUploadUriBase() {
        return get("http.upload.uri.base");
    }

    /**
     * The proxy settings are independent strings, and nothing here ties the user and password to a
     * host being set.
     */
    public String getHttpProxyHost() {
        return get("http.proxy.host");
    }

    public String getHttpProxyPort() {
        return get("http.proxy.port");
    }

    public String getHttpProxyUser() {
        return get("http.proxy.user");
    }

    public String getHttpProxyPwd() {
        return get("http.proxy.pwd");
    }

    public String getHttpsClientProtocols() {
        return get("https.client.protocols");
    }

    public String getHttpsClientCiphers() {
        return get("https.client.ciphers");
    }

    public String getHttpsServerProtocols() {
        return get("https.server.protocols");
    }

    public String getHttpsServerCiphers() {
        return get("https.server.ciphers");
    }

    public String getConnSmtpPort() {
        return get("conn.smtp.port");
    }

    public boolean isSmtpConfigured() {
        return isSet("conn.smtp.port");
    }

    public boolean isDatabaseLogging() {
        return getBoolean("database.logging", false);
    }

    public String getMsgIdHostName() {
        return get("msgid.host.name");
    }

    public String getMsgIdHostAddress() {
        return get("msgid.host.address");
    }

    public String getTcpipConnectTimeout() {
        return get("tcpip.connect.timeout");
    }

    public String getTcpipConnectTimeoutAliveTest() {
        return get("tcpip.connect.timeout.alive.test");
    }

    public String getTcpipReadTimeout() {
        return get("tcpip.read.timeout");
    }

    public String getTcpipReadTimeoutAliveTest() {
        return get("tcpip.read.timeout.alive.test");
    }

    public String getSmtpConnectTimeout() {
        return get("smtp.connect.timeout");
    }

    public String getSmtpReadTimeout() {
        return get("smtp.read.timeout");
    }

    /**
     * Both wildcard flags default to false.
     */
    public boolean isSmtpSendEnableWorldWildcard() {
        return getBoolean("smtp.send.enable.world.wildcard", false);
    }

    public boolean isSmtpRecvEnableWorldWildcard() {
        return getBoolean("smtp.recv.enable.world.wildcard", false);
    }

    public String getPop3ConnectTimeout() {
        return get("pop3.connect.timeout");
    }

    public String getPop3ReadTimeout() {
        return get("pop3.read.timeout");
    }

    /**
     * The asynchronous MDN URLs for HTTP and HTTPS are separate keys, and either may be null on
     * its own.
     */
    public String getAsyncMdnUrlHttp() {
        return get("async.mdn.url.http");
    }

    public String getAsyncMdnUrlHttps() {
        return get("async.mdn.url.https");
    }

    public String getAsyncMdnWaitTimeout() {
        return get("async.mdn.wait.timeout");
    }

    public String getAsyncMdnMaxRetryCount() {
        return get("async.mdn.max.retry.count");
    }

    public boolean isCreateMessageIdForAsyncMdn() {
        return getBoolean("create.message.id.for.async.mdn", false);
    }

    public boolean isCreateMessageIdForSyncMdn() {
        return getBoolean("create.message.id.for.sync.mdn", false);
    }

    public String getMailHost() {
        return get("mail.host");
    }

    public String getMailPort() {
        return get("mail.port");
    }

    public String getMailUser() {
        return get("mail.user");
    }

    public String getMailPasswd() {
        return get("mail.passwd");
    }

    /**
     * mail.ssl is a flag, while mail.ssl.method is a free string that may be set even when the
     * flag is off.
     */
    public boolean isMailSsl() {
        return getBoolean("mail.ssl", false);
    }

    public String getMailSslMethod() {
        return get("mail.ssl.method");
    }

    public String getMailFrom() {
        return get("mail.from");
    }

    /**
     * mail.to, mail.to.info and mail.to.dryrun are separate keys, and an unset one is null without
     * falling back to another.
     */
    public String getMailTo() {
        return get("mail.to");
    }

    public String getMailToInfo() {
        return get("mail.to.info");
    }

    public String getMailToDryRun() {
        return get("mail.to.dryrun");
    }

    public boolean isMailNonDeliveryBounce() {
        return getBoolean("mail.nondelivery.bounce", false);
    }

    public String getIoTraceDirectory() {
        return get("iotrace.directory");
    }

    public String getIoTraceTrigger() {
        return get("iotrace.trigger");
    }

    public boolean isIoTraceIntelligent() {
        return getBoolean("iotrace.intelligent", false);
    }

    /**
     * The primary root has no active check, so callers get null when it is unset.
     */
    public String getPrimaryInterfaceRoot() {
        return get("primary.interface.root");
    }

    public String getSecondaryInterfaceRoot() {
        return get("secondary.interface.root");
    }

    public boolean isSecondaryInterfaceRootActive() {
        return isSet("secondary.interface.root");
    }

    public String getTertiaryInterfaceRoot() {
        return get("tertiary.interface.root");
    }

    public boolean isTertiaryInterfaceRootActive() {
        return isSet("tertiary.interface.root");
    }

    public String getQuaternaryInterfaceRoot() {
        return get("quaternary.interface.root");
    }

    public boolean isQuaternaryInterfaceRootActive() {
        return isSet("quaternary.interface.root");
    }

    /**
     * These are the display names of six interfaces, matching by name the six interface flags of
     * PartnerResponse, and an unset name gives null.
     */
    public String getPrimaryInterfaceName() {
        return get("primary.interface.name");
    }

    public String getSecondaryInterfaceName() {
        return get("secondary.interface.name");
    }

    public String getPrimaryRestInterfaceName() {
        return get("primary.rest.interface.name");
    }

    public String getSecondaryRestInterfaceName() {
        return get("secondary.rest.interface.name");
    }

    public String getTertiaryRestInterfaceName() {
        return get("tertiary.rest.interface.name");
    }

    public String getQuaternaryRestInterfaceName() {
        return get("quaternary.rest.interface.name");
    }

    public boolean isInterfaceInResFile() {
        return getBoolean("interface.in.res.file", false);
    }

    /**
     * Encodings come back as charset names, without a check that the JVM supports them.
     */
    public String getResFileEncoding() {
        return get("res.file.encoding");
    }

    public String getInterfaceInFilenamePattern() {
        return get("interface.in.filename.pattern");
    }

    public boolean isInterfaceOutDirectory() {
        return getBoolean("interface.out.directory", false);
    }

    public boolean isInterfaceOutInfFile() {
        return getBoolean("interface.out.inf.file", false);
    }

    public boolean isInterfaceOutForceAscii() {
        return getBoolean("interface.out.force.ascii", false);
    }

    public String getInfFileEncoding() {
        return get("inf.file.encoding");
    }

    public boolean isInterfaceMdnWriteRes() {
        return getBoolean("interface.mdn.write.res", false);
    }

    /**
     * The logic versions are returned as strings, not numbers, so comparing them is up to callers.
     */
    public String getInterfaceOutLogicVersion() {
        return get("interface.out.logic.version");
    }

    public String getInterfaceInLogicVersion() {
        return get("interface.in.logic.version");
    }

    /**
     * The dirwatcher.* and dbwatcher.* keys come back as raw strings. dbwatcher.autofetch is the
     * only flag among them and defaults to false.
     */
    public String getDirWatcherPause() {
        return get("dirwatcher.pause");
    }

    public String getDirWatcherScanInterval() {
        return get("dirwatcher.scan.interval");
    }

    public String getDirWatcherDeleteInterval() {
        return get("dirwatcher.delete.interval");
    }

    public String getDirWatcherOldFilesInterval() {
        return get("dirwatcher.oldfiles.interval");
    }

    public String getDirWatcherModifiedWait() {
        return get("dirwatcher.modified.wait");
    }

    public String getDbWatcherPause() {
        return get("dbwatcher.pause");
    }

    public String getDbWatcherScanInterval() {
        return get("dbwatcher.scan.interval");
    }

    public String getDbWatcherDeleteInterval() {
        return get("dbwatcher.delete.interval");
    }

    public String getDbWatcherFetchInterval() {
        return get("dbwatcher.fetch.interval");
    }

    public boolean isDbWatcherAutoFetch() {
        return getBoolean("dbwatcher.autofetch", false);
    }

    public String getCmdExecutorScanInterval() {
        return get("cmdexecutor.scan.interval");
    }

    /**
     * The max.* ages and the count are raw strings, so a blank entry gives null and the caller
     * decides the fallback.
     */
    public String getMaxDbLogAge() {
        return get("max.dblog.age");
    }

    public String getMaxQueueAge() {
        return get("max.queue.age");
    }

    public String getMaxQueueCount() {
        return get("max.queue.count");
    }

    public String getMaxRetryAge() {
        return get("max.retry.age");
    }

    public String getMaxOpenAge() {
        return get("max.open.age");
    }

    public String getMaxOverDueAge() {
        return get("max.overdue.age");
    }

    public String getMaxFileAge() {
        return get("max.file.age");
    }

    public String getCommandOnReceive() {
        return get("command.on.receive");
    }

    /**
     * command.postpone.async.mdn and command.wait.timeout are read even when no command is set,
     * and nothing here links them to command.on.receive.
     */
    public boolean isCommandPostponeAsyncMdn() {
        return getBoolean("command.postpone.async.mdn", false);
    }

    public String getCommandWaitTimeout() {
        return get("command.wait.timeout");
    }

    public boolean isCommandOnReceiveActive() {
        return isSet("command.on.receive");
    }

    public String getEas2Language() {
        return get("eas2.language");
    }

    public String getEas2InstanceName() {
        return get("eas2.instance.name");
    }

    /**
     * This is the only plain boolean getter whose default is true, so creating partners stays
     * enabled unless the key is 0 or false.
     */
    public boolean getEas2InstanceCreatePartnerEnabled() {
        return getBoolean("eas2.instance.create.partner.enabled", true);
    }

    public String getEas2GuiClientName() {
        return get("eas2.gui.client.name");
    }

    /**
     * The defaults apply when a key is unset or unparsable: 240,240,240 for alternate rows and
     * 255,255,200 for highlighted rows.
     */
    public Color getAlternateRowsColor() {
        return getColor("gui.alternate.rows.color", new Color(240, 240, 240));
    }

    public Color getHighlightRowsColor() {
        return getColor("gui.highlight.rows.color", new Color(255, 255, 200));
    }

    /**
     * gui.highlight.rows.off is read separately from the colour, so setting it does not change
     * what getHighlightRowsColor answers.
     */
    public boolean isHighlightRowsOff() {
        return getBoolean("gui.highlight.rows.off", false);
    }

    public String getToolTipDelay() {
        return get("gui.tooltip.delay");
    }

    public String getToolTipDuration() {
        return get("gui.tooltip.duration");
    }

    public String getGuiMainWinWidth() {
        return get("gui.main.win.width");
    }

    public String getGuiMainWinHeight() {
        return get("gui.main.win.height");
    }

    public String getLauncherMainWinWidth() {
        return get("launcher.main.win.width");
    }

    public String getLauncherMainWinHeight() {
        return get("launcher.main.win.height");
    }

    public String getStatLogInterval() {
        return get("statlog.interval");
    }

    public String getIdleGuiClientCheck() {
        return get("idle.gui.client.check");
    }

    public String getGuiClientMaxIdle() {
        return get("gui.client.max.idle");
    }

    /**
     * Both thresholds are strings, and nothing here orders threshold.days against threshold.days2.
     */
    public String getCertValidCheck() {
        return get("cert.valid.check");
    }

    public String getCertValidThresholdDays() {
        return get("cert.valid.threshold.days");
    }

    public String getCertValidThresholdDays2() {
        return get("cert.valid.threshold.days2");
    }

    public String getDbExportTime() {
        return get("db.export.time");
    }

    public String getDbExportDirectory() {
        return get("db.export.directory");
    }

    /**
     * Both old-file checks are off by default, and the threshold and repeat settings are raw
     * strings left to callers.
     */
    public boolean isOldFilesCheckOutgoing() {
        return getBoolean("oldfiles.check.outgoing", false);
    }

    public boolean isOldFilesCheckIncoming() {
        return getBoolean("oldfiles.check.incoming", false);
    }

    public String getOldFilesThresholdMinutes() {
        return get("oldfiles.threshold.minutes");
    }

    public String getOldFilesWarningRepeatHours() {
        return get("oldfiles.warning.repeat.hours");
    }

    /**
     * The percentages come as raw strings; nothing checks a 0..100 range or that the warning lies
     * below the shutdown value.
     */
    public String getLowMemoryWarningThresholdPercent() {
        return get("lowmemory.warning.threshold.percent");
    }

    public String getLowMemoryShutdownThresholdPercent() {
        return get("lowmemory.shutdown.threshold.percent");
    }

    public String getPartnerDisableThreshold() {
        return get("partner.disable.threshold");
    }

    public boolean isPartnerDisableThresholdConfigured() {
        return isSet("partner.disable.threshold");
    }

    /**
     * eas2.admin.clients lists the GUI client names, separated by commas, that get admin mode.
     */
    public boolean isAdminClient(String name) {
        // The match is exact and case-sensitive after trimming the name. For example, the clients
        // value "gui1 , Ops" gives true for " Ops " but false for "ops". A null name or an unset
        // key gives false.
        String clients = get("eas2.admin.clients");
        // The && order matters: name is checked for null before trim is called on it.
        return name != null && clients != null && Arrays.asList(clients.split("\\s*,\\s*")).contains(name.trim());
    }

    /**
     * Each retry flag carries its key. Implicit retry, HTTP reply retry and MDN reply retry
     * default to false. The six connect and transfer cases (refused, timeout, host, SSL, other and
     * broken transfer) default to true.
     */
    public BooleanProperty isErrHandlingConnectRetryImplicit() {
        return getBooleanProperty("errhandling.connect.retry.implicit", false);
    }

    public BooleanProperty isErrHandlingConnectRefusedRetry() {
        return getBooleanProperty("errhandling.connect.refused.retry", true);
    }

    public BooleanProperty isErrHandlingConnectTimeoutRetry() {
        return getBooleanProperty("errhandling.connect.timeout.retry", true);
    }

    public BooleanProperty isErrHandlingConnectHostRetry() {
        return getBooleanProperty("errhandling.connect.host.retry", true);
    }

    public BooleanProperty isErrHandlingConnectSslRetry() {
        return getBooleanProperty("errhandling.connect.ssl.retry", true);
    }

    public BooleanProperty isErrHandlingConnectOtherRetry() {
        return getBooleanProperty("errhandling.connect.other.retry", true);
    }

    public BooleanProperty isErrHandlingTransferBrokenRetry() {
        return getBooleanProperty("errhandling.transfer.broken.retry", true);
    }

    public BooleanProperty isErrHandlingReplyHttpRetry() {
        return getBooleanProperty("errhandling.reply.http.retry", false);
    }

    public BooleanProperty isErrHandlingReplyMdnRetry() {
        return getBooleanProperty("errhandling.reply.mdn.retry", false);
    }

    /**
     * The two operator mail flags are read independently, and nothing here stops both from being
     * 1.
     */
    public boolean isOperatorMailsTransactionCentric() {
        return getBoolean("operatormails.transaction.centric", false);
    }

    public boolean isOperatorMailsPartnerCentric() {
        return getBoolean("operatormails.partner.centric", false);
    }

    public boolean isIncidentHandlingEnabled() {
        return getBoolean("incident.handling.enabled", false);
    }

    /**
     * Although the name lacks an is or get prefix, it reads a flag like the others, with default
     * false.
     */
    public boolean treatDuplicateMessageAsErrorOnReceive() {
        return getBoolean("duplicate.message.as.error.on.receive", false);
    }

    public String getGuiMdnAsyncWait() {
        return get("gui.mdn.async.wait");
    }

    public String getNetworkaddressCacheTtl() {
        return get("networkaddress.cache.ttl");
    }

    public String getNetworkaddressCacheNegativeTtl() {
        return get("networkaddress.cache.negative.ttl");
    }

    /**
     * The limits are raw strings, an unset limit is null, and what that means is left to callers.
     */
    public String getLimitIncomingAs2() {
        return get("limit.incoming.as2");
    }

    public String getLimitIncomingSmtp() {
        return get("limit.incoming.smtp");
    }

    public String getLimitOutgoingRunning() {
        return get("limit.outgoing.running");
    }

    public String getLimitOutgoingTransferring() {
        return get("limit.outgoing.transferring");
    }

    public String getLimitOutgoingPerPartner() {
        return get("limit.outgoing.perpartner");
    }

    public String getLimitReachedMailRepeat() {
        return get("limit.reached.mail.repeat");
    }

    /**
     * All four GUI policy flags default to false.
     */
    public boolean isGuiPolicyOperatorMailMandatory() {
        return getBoolean("gui.policy.operator.mail.mandatory", false);
    }

    public boolean isGuiPolicyCommandOnReceiveChecked() {
        return getBoolean("gui.policy.command.on.receive.checked", false);
    }

    public boolean isGuiPolicyCommandOnReceiveLocked() {
        return getBoolean("gui.policy.command.on.receive.locked", false);
    }

    public boolean isGuiPolicyCustomerNumberMandatory() {
        return getBoolean("gui.policy.customer.number.mandatory", false);
    }

    /**
     * ce.node.type is config or processing (case ignored); checking the value is up to eas2s.
     */
    public boolean isCeConfigurationNode() {
        // The compare ignores case. An unset key gives null, which equalsIgnoreCase treats as no
        // match, so the answer is false, just as for "processing" or any other text.
        return "config".equalsIgnoreCase(getCeNode());
    }

    public String getCeNode() {
        return get("ce.node.type");
    }

    /**
     * docid.prefix and docid.sysid are independent, and either may be null.
     */
    public String getDocIdPrefix() {
        return get("docid.prefix");
    }

    public String getDocIdSysId() {
        return get("docid.sysid");
    }

    /**
     * Not a setting: follows the licence the server has loaded (connect version without one).
     */
    public boolean isConnectVersion() {
        // Reads no key of the settings file and asks eas2s on each call.
        return eas2s.isConnectVersion();
    }

    /**
     * The jacars strings come back trimmed or null. Port and timeout are parsed to Integer through
     * getInteger, so a malformed number reads as null just like an unset one.
     */
    public String getJacarsUsername() {
        return get("jacars.username");
    }

    public String getJacarsPassword() {
        return get("jacars.password");
    }

    public String getJacarsScheme() {
        return get("jacars.scheme");
    }

    public String getJacarsHost() {
        return get("jacars.host");
    }

    public Integer getJacarsPort() {
        return getInteger("jacars.port");
    }

    public String getJacarsArchive() {
        return get("jacars.archive");
    }

    public Integer getJacarsTimeout() {
        return getInteger("jacars.timeout");
    }

    /**
     * Returns an Integer, so null means unset or not a whole number; for example, "30" gives 30
     * and "30s" gives null.
     */
    public Integer getShutdownTimeout() {
        return getInteger("shutdown.timeout");
    }
}
