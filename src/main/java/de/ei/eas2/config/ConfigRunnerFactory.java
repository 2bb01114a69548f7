/*
 * Maps the first tab-separated field of a config command line to a constructor of the
 * ConfigCommandRunner subclass that handles it. The lookup table is a static map built once when
 * the class initializes and only read afterwards. makeInstanceOf splits off the command name,
 * looks it up and applies the stored constructor reference to the IOHandler and the whole command
 * line. Names missing from the table raise RunnerFactoryException, so callers get either a ready
 * runner or an unchecked exception, never null.
 */
package de.ei.eas2.config;

import de.ei.eas2.config.admin.AppTerminator;
import de.ei.eas2.config.admin.ClusterNodeDeleter;
import de.ei.eas2.config.admin.ClusterNodeLister;
import de.ei.eas2.config.admin.ClusterNodeTransactionCounter;
import de.ei.eas2.config.admin.ClusterStopRequester;
import de.ei.eas2.config.admin.DatabaseCompactor;
import de.ei.eas2.config.admin.GlobalAuditLogLister;
import de.ei.eas2.config.admin.GuiClientLister;
import de.ei.eas2.config.admin.MetadataRetriever;
import de.ei.eas2.config.admin.OperatorMailSender;
import de.ei.eas2.config.admin.ServerInfoRetriever;
import de.ei.eas2.config.certs.CertReqExporter;
import de.ei.eas2.config.certs.CertificateDeleter;
import de.ei.eas2.config.certs.CertificateListDeleter;
import de.ei.eas2.config.certs.CertificateLister;
import de.ei.eas2.config.certs.CertificateUpdater;
import de.ei.eas2.config.certs.CertsAuditLogLister;
import de.ei.eas2.config.certs.DefaultKeySetter;
import de.ei.eas2.config.certs.KeystoreReader;
import de.ei.eas2.config.certs.PrivKeyExporter;
import de.ei.eas2.config.certs.PrivKeyImporter;
import de.ei.eas2.config.certs.PubKeyExporter;
import de.ei.eas2.config.certs.PubKeyImporter;
import de.ei.eas2.config.direct.CertificateSender;
import de.ei.eas2.config.direct.DryRunReceiver;
import de.ei.eas2.config.direct.FetchRequester;
import de.ei.eas2.config.direct.FileSender;
import de.ei.eas2.config.mailsrv.MailSrvAdder;
import de.ei.eas2.config.mailsrv.MailSrvAuditLogLister;
import de.ei.eas2.config.mailsrv.MailSrvDeleter;
import de.ei.eas2.config.mailsrv.MailSrvListDeleter;
import de.ei.eas2.config.mailsrv.MailSrvLister;
import de.ei.eas2.config.mailsrv.MailSrvPop3Tester;
import de.ei.eas2.config.mailsrv.MailSrvSmtpTester;
import de.ei.eas2.config.mailsrv.MailSrvUpdater;
import de.ei.eas2.config.partners.ConnectionTester;
import de.ei.eas2.config.partners.MasterOrForwardChecker;
import de.ei.eas2.config.partners.PartnerAdder;
import de.ei.eas2.config.partners.PartnerDeleter;
import de.ei.eas2.config.partners.PartnerListDeleter;
import de.ei.eas2.config.partners.PartnerLister;
import de.ei.eas2.config.partners.PartnerPidUpdater;
import de.ei.eas2.config.partners.PartnerStatusRetriever;
import de.ei.eas2.config.partners.PartnerUpdater;
import de.ei.eas2.config.partners.PartnersAuditLogLister;
import de.ei.eas2.config.partners.SslCertImporter;
import de.ei.eas2.config.pgp.KeyringUploader;
import de.ei.eas2.config.pgp.PgpKeyDeleter;
import de.ei.eas2.config.pgp.PgpKeyListDeleter;
import de.ei.eas2.config.pgp.PgpKeyLister;
import de.ei.eas2.config.pgp.PgpPubKeyExporter;
import de.ei.eas2.config.pgp.PgpPubKeyImporter;
import de.ei.eas2.config.pgp.PgpSecKeyExporter;
import de.ei.eas2.config.pgp.PgpSecKeyImporter;
import de.ei.eas2.config.queue.DateLister;
import de.ei.eas2.config.queue.IdLister;
import de.ei.eas2.config.queue.LogLister;
import de.ei.eas2.config.queue.MdnReleaser;
import de.ei.eas2.config.queue.MdnRemover;
import de.ei.eas2.config.queue.MultifileLister;
import de.ei.eas2.config.queue.PidReleaser;
import de.ei.eas2.config.queue.TransactionDownloader;
import de.ei.eas2.config.queue.TransactionLister;
import de.ei.eas2.config.queue.TransactionReleaser;
import de.ei.eas2.config.queue.TransactionStopper;
import de.ei.eas2.config.ssl.SslCipherAndProtocolLister;
import de.ei.eas2.tcpip.IOHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class ConfigRunnerFactory {
    
    /**
     * Keys are matched exactly and case-sensitively against the whole first field; the hyphen
     * after a group prefix is part of the key and is not parsed. Each value is a constructor
     * reference with the (IOHandler, String) signature, so a new command needs only a runner with
     * that constructor and one put here. The double-brace form builds an anonymous HashMap
     * subclass, and a repeated key would silently replace the earlier entry.
     */
    private static final Map<String, BiFunction<IOHandler, String, ConfigCommandRunner>> cmd2ClassMap = new HashMap<String, BiFunction<IOHandler, String, ConfigCommandRunner>>() {{
        // LOGIN and LOGOUT have no group prefix; their runners add and drop the session in
        // GuiClientManagement.
        put("LOGIN", LoginManager::new);
        put("LOGOUT", LogoutManager::new);
        
        put("QUEUE-LIST", TransactionLister::new);
        put("QUEUE-LIST_MULTIFILE", MultifileLister::new);
        put("QUEUE-DATES", DateLister::new );
        // The lowercase s is part of the key; because lookup is exact, QUEUE-IDS would fall
        // through to the unknown-command error.
        put("QUEUE-IDs", IdLister::new );
        put("QUEUE-DOWNLOAD", TransactionDownloader::new );
        put("QUEUE-STOP", TransactionStopper::new );
        put("QUEUE-MDNREMOVE", MdnRemover::new );
        put("QUEUE-RELEASE", TransactionReleaser::new );
        put("QUEUE-PIDRELEASE", PidReleaser::new );
        put("QUEUE-MDNRELEASE", MdnReleaser::new );
        put("QUEUE-LOGLINES", LogLister::new );
        
        put("PARTNERS-LIST", PartnerLister::new);
        put("PARTNERS-STATUS", PartnerStatusRetriever::new);
        put("PARTNERS-ADD", PartnerAdder::new);
        put("PARTNERS-MOD", PartnerUpdater::new);
        put("PARTNERS-PIDMOD", PartnerPidUpdater::new);
        put("PARTNERS-DEL", PartnerDeleter::new);
        // TRUNCATE, AUDITLOG and similar action names recur across groups, and only the group
        // prefix keeps them distinct in this single flat map.
        put("PARTNERS-TRUNCATE", PartnerListDeleter::new);
        put("PARTNERS-CHECK_MASTER_OR_FORWARD", MasterOrForwardChecker::new);
        put("PARTNERS-AUDITLOG", PartnersAuditLogLister::new);
        put("PARTNERS-TEST_CONNECTION", ConnectionTester::new);
        put("PARTNERS-IMPORT_SSL_CERT", SslCertImporter::new);
        
        put("MAILSRV-LIST", MailSrvLister::new);
        put("MAILSRV-ADD", MailSrvAdder::new);
        put("MAILSRV-MOD", MailSrvUpdater::new);
        put("MAILSRV-DEL", MailSrvDeleter::new);
        put("MAILSRV-TRUNCATE", MailSrvListDeleter::new);
        put("MAILSRV-SMTP_TEST", MailSrvSmtpTester::new);
        put("MAILSRV-POP3_TEST", MailSrvPop3Tester::new);
        put("MAILSRV-AUDITLOG", MailSrvAuditLogLister::new);
        
        put("DIRECT-FETCH", FetchRequester::new);
        put("DIRECT-SENDCERT", CertificateSender::new);
        put("DIRECT-SENDFILE", FileSender::new);
        put("DIRECT-RECV_DRYRUN", DryRunReceiver::new);
        
        put("CERTS-LIST", CertificateLister::new);
        put("CERTS-DELETE", CertificateDeleter::new);
        put("CERTS-UPDATE", CertificateUpdater::new);
        put("CERTS-IMPORT_PRIVKEY", PrivKeyImporter::new);
        put("CERTS-IMPORT_PUBKEY", PubKeyImporter::new);
        put("CERTS-EXPORT_PRIVKEY", PrivKeyExporter::new);
        put("CERTS-EXPORT_PUBKEY", PubKeyExporter::new);
        put("CERTS-EXPORT_CERTREQ", CertReqExporter::new);
        put("CERTS-SET_DEFAULT_KEY", DefaultKeySetter::new);
        put("CERTS-TRUNCATE", CertificateListDeleter::new);
        put("CERTS-READ_KEYSTORE", KeystoreReader::new);
        put("CERTS-AUDITLOG", CertsAuditLogLister::new);
        
        put("PGP-LIST", PgpKeyLister::new);
        put("PGP-UPLOAD_KEYRINGS", KeyringUploader::new);
        put("PGP-DELETE_KEY", PgpKeyDeleter::new);
        put("PGP-TRUNCATE", PgpKeyListDeleter::new);
        put("PGP-EXPORT_PUBKEY", PgpPubKeyExporter::new);
        put("PGP-EXPORT_SECKEY", PgpSecKeyExporter::new);
        put("PGP-IMPORT_PUBKEY", PgpPubKeyImporter::new);
        put("PGP-IMPORT_SECKEY", PgpSecKeyImporter::new);
        
        put("SSL-GET_CIPHERS_AND_PROTOCOLS", SslCipherAndProtocolLister::new);
        
        put("ADMIN-SHUTDOWN", AppTerminator::new);
        put("ADMIN-COMPACT_DB", DatabaseCompactor::new);
        put("ADMIN-GET_METADATA", MetadataRetriever::new);
        put("ADMIN-GET_SERVER_INFOS", ServerInfoRetriever::new);
        put("ADMIN-LIST_GUI_CLIENTS", GuiClientLister::new);
        put("ADMIN-LIST_CLUSTER_NODES", ClusterNodeLister::new);
        put("ADMIN-COUNT_NODE_TRANSACTIONS", ClusterNodeTransactionCounter::new);
        put("ADMIN-DELETE_CLUSTER_NODE", ClusterNodeDeleter::new);
        put("ADMIN-REQUEST_STOP_CLUSTER", ClusterStopRequester::new);
        put("ADMIN-AUDITLOG", GlobalAuditLogLister::new );
        put("ADMIN-OPERATOR_MAIL", OperatorMailSender::new );

    }};

    
    
    /**
     * Builds, but does not run, the runner for one received command line. Each stored reference
     * invokes a constructor, so every call returns a new runner object.
     */
    public static ConfigCommandRunner makeInstanceOf(IOHandler h, String command) {
        // Only the text before the first tab is the command name: PARTNERS-DEL, a tab, then ABC
        // gives PARTNERS-DEL. A line without tabs is used whole, and an empty line yields an empty
        // name, which matches no key. A null command throws NullPointerException here.
        String cmd = command.split("\t")[0];
        BiFunction<IOHandler, String, ConfigCommandRunner> function = cmd2ClassMap.get(cmd);
        
        // An unknown name is never mapped to a default runner; the exception message carries the
        // rejected name.
        if (function == null) {
            throw new RunnerFactoryException("UNKOWN COMMAND: " + cmd);
        }

        // Passes the original command rather than cmd, so the runner still has the arguments after
        // the first tab.
        return function.apply(h, command);
    }
    
    /**
     * Unchecked, so makeInstanceOf needs no throws clause; callers that must reject unknown
     * commands without failing have to catch it explicitly.
     */
    public static class RunnerFactoryException extends RuntimeException {
        public RunnerFactoryException( String s ) {
            super( s );
        }
    }
    
}
