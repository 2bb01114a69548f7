/*
 * Maps each database table to its domain objects through ordered column lists (Cols). One list
 * supplies the column names, the "= ?" assignments, the bound values and the ResultSet reads in
 * the same order, so inserts, updates, selects and batch imports stay aligned. The query, first,
 * count and update helpers each open a pooled prepared statement and close it before they return.
 * The typed iterators instead keep their select open until the caller closes them. Versioned
 * writes raise VERSION in SQL, patch the in-memory version only after the row count confirms the
 * write, and hand a zero count to versionMiss, which throws.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.Bool;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.db.conn.ManagedPreparedStatement;
import de.ei.eas2.db.conn.ManagedStatement;
import de.ei.eas2.db.conn.ManagedWriteStatement;
import de.ei.eas2.rest.service.in.RestReceiveChannel;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the e-AS2 database: every table of the schema (see schema-hsqldb.sql / schema-mysql.sql)
 * is read and written here. Instances hold no state but a lazily created ConnectionManager, so one
 * instance may be shared by many threads; nothing connects before the first query.
 * <p>
 * Methods whose callers cannot handle SQLException treat a database failure like the connection
 * layer does: the server goes down by Eas2Thread.doPanicShutdown. Versioned rows (PARTNER, MAILSRV,
 * AS2CERT, PGPKEYRING, TRANSACTION) are updated with "VERSION &lt;= version known to the caller";
 * a miss on an existing row is an OptimisticLockingException, a duplicate key a
 * DuplicateKeyException whose second tab-separated field is the key.
 */
public class Database {

    private static final Logger logger = LoggerFactory.getLogger(Database.class);

    /**
     * Version of the schema shipped in the resources; recorded in ADMIN when the schema is created.
     */
    static final String SCHEMA_VERSION = "35.0";
    /**
     * Generation of the schema and of the tab-separated object formats (Partner needs &gt; 34).
     */
    static final String SCHEMA_GENERATION = "35";

    /**
     * Prefix of every DuplicateKeyException message here. The tab makes the key the second
     * tab-separated field, e.g. "duplicate key\tACME" for PID ACME.
     */
    private static final String DUPLICATE_KEY = "duplicate key\t";
    /**
     * Ends in "where " so that callers can append their condition. The subquery adds PDOWN, the
     * highest PARTNER_DOWN over the partner's PARTNER_STATUS rows (one per cluster node),
     * coalesced to 0 when no status row exists yet. partner() reads PDOWN, so only selects built
     * from this string can be mapped by it.
     */
    private static final String PARTNER_SELECT = "select P.*, (select coalesce(max(S.PARTNER_DOWN), 0) "
        + "from PARTNER_STATUS S where S.PID = P.PID) as PDOWN from PARTNER P where ";
    /**
     * Sends in error that are neither done nor being processed. Frozen ones are left out, so only
     * releaseFrozenTransactions brings them back. The same text is used by the error iterator, the
     * pid list, the retry-age iterator and the retry reset, so changing it moves all of them at
     * once.
     */
    private static final String ERROR_CONDITION = "DIR = 'S' and ERROR <> 0 and DONE = 0 and INPROCESS = 0 and STATUS <> "
        + Transaction.ST_FRZN;
    /**
     * Sends in split status that are still to be sent and not taken by a worker.
     * getSplitTransactions and getSplitTransactionPids both use it, so the pid list and the rows
     * match.
     */
    private static final String SPLIT_CONDITION = "DIR = 'S' and STATUS = " + Transaction.ST_SPLT
        + " and DONE = 0 and INPROCESS = 0";
    /**
     * Received transactions with a failed MDN that is neither done nor in process, while the
     * transaction itself is still open.
     */
    private static final String MDN_ERROR_CONDITION = "DIR = 'R' and MDNERROR <> 0 and MDNDONE = 0 and DONE = 0 and INPROCESS = 0";
    /**
     * Received transactions that finished without error. The REST methods append the used and
     * delivered columns of one channel to it.
     */
    private static final String REST_RECEIVE_CONDITION = "DIR = 'R' and DONE = 1 and ERROR = 0";
    /**
     * Finished sends that asked for a delivery report, either without error or stopped. Stopped
     * sends are let through explicitly because stop() sets ERROR = 1 on them.
     */
    private static final String REST_REPORT_CONDITION = "DIR = 'S' and DONE = 1 and REQUESTDR > 0 and (ERROR = 0 or STATUS = "
        + Transaction.ST_STPD + ")";
    /**
     * True once any of the four REST channels has its delivered flag at 1 and the row last changed
     * before the cutoff. The single ? is the cutoff Timestamp that the callers compute with ago().
     */
    private static final String REST_DELIVERED_CONDITION = "(PRIMARY_REST_DELIVERED = 1 or SECONDARY_REST_DELIVERED = 1"
        + " or TERTIARY_REST_DELIVERED = 1 or QUATERNARY_REST_DELIVERED = 1) and CHANGED < ?";
    /**
     * The four stop variants of stopTransaction/forceStopTransaction, by statement code: 0 forced,
     * 1 send not in process, 2 send waiting for its MDN, 3 receive not in process.
     */
    private static final String[] STOP_CONDITIONS = { "", " and DIR = 'S' and INPROCESS = 0",
        " and DIR = 'S' and STATUS = 2 and DONE = 0", " and DIR = 'R' and INPROCESS = 0" };
    /**
     * Ids per delete statement in deleteTransactions: 250 ids are deleted in three rounds of 100,
     * 100 and 50, so each IN list holds at most 100 placeholders.
     */
    private static final int DELETE_CHUNK = 100;
    /**
     * Milliseconds. Being long, it makes an int argument times MINUTE or DAY a long product. For
     * example 30 * DAY is 2,592,000,000, which would not fit in an int.
     */
    private static final long MINUTE = 60_000L;
    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * MINUTE;
    /**
     * Static, so it serialises nextCounter across every Database instance in this JVM, not only
     * within one instance.
     */
    private static final Object counterLock = new Object();

    /**
     * Created on the first cm() call. Volatile, so a manager assigned by one thread is seen by the
     * others.
     */
    private volatile ConnectionManager connectionManager;
    /**
     * Created on the first certs() call, in the same way as connectionManager.
     */
    private volatile PartnerCertRepository partnerCertRepository;

    public Database() {
        // Connects lazily: instances are created in static initialisers and by the GUI.
    }

    // ============================================================ column mappings

    /**
     * Column kinds decide the ResultSet getter; values are bound by their runtime type.
     */
    private static final int STR = 0, INT = 1, LONG = 2, TS = 3, NLONG = 4, NINT = 5, BYTES = 6;

    /**
     * One column: its SQL name, its kind for read(), and a getter and setter typed on Object, so
     * that a single Cols list can hold columns of mixed Java types.
     */
    private static final class Col<T> {
        final String name;
        final int kind;
        /**
         * Produces the value to bind, boxed. bind() later picks the JDBC setter from its runtime
         * type.
         */
        final Function<T, Object> get;
        /**
         * Receives the value read() produced for this column's kind. The setter lambdas cast it
         * back to the property's type.
         */
        final BiConsumer<T, Object> set;

        Col(String name, int kind, Function<T, Object> get, BiConsumer<T, Object> set) {
            this.name = name;
            this.kind = kind;
            this.get = get;
            this.set = set;
        }
    }

    /**
     * Ordered column list for one entity. The order of the add calls fixes the order of names(),
     * assignments(), values() and fill(), so the ? markers and the bound values line up. Each
     * builder method returns this for chaining.
     */
    @SuppressWarnings("serial")
    private static final class Cols<T> extends ArrayList<Col<T>> {
        Cols<T> str(String n, Function<T, String> g, BiConsumer<T, String> s) {
            // The cast back to String works because read() returns getString for STR columns.
            add(new Col<>(n, STR, g::apply, (o, v) -> s.accept(o, (String) v)));
            return this;
        }

        Cols<T> num(String n, ToIntFunction<T> g, ObjIntConsumer<T> s) {
            // INT columns are read with getInt, which yields 0 for SQL NULL. The value is
            // therefore never null here, and the unboxing cast into the ObjIntConsumer succeeds; a
            // NULL column arrives as 0.
            add(new Col<>(n, INT, g::applyAsInt, (o, v) -> s.accept(o, (Integer) v)));
            return this;
        }

        /** An int column without a setter: the field is written by reflection. */
        Cols<T> num(String n, ToIntFunction<T> g, String field) {
            // The field is found only by f.getName().equals(field), so the string must match the
            // declared field name of T exactly.
            add(new Col<>(n, INT, g::applyAsInt, (o, v) -> setField(o, field, v)));
            return this;
        }

        Cols<T> lng(String n, ToLongFunction<T> g, ObjLongConsumer<T> s) {
            // LONG columns are read with getLong, so SQL NULL arrives as 0L.
            add(new Col<>(n, LONG, g::applyAsLong, (o, v) -> s.accept(o, (Long) v)));
            return this;
        }

        Cols<T> nlng(String n, Function<T, Long> g, BiConsumer<T, Long> s) {
            // NLONG keeps SQL NULL as null, because read() checks wasNull. This is for nullable
            // Long properties such as SERVER_ID.
            add(new Col<>(n, NLONG, g::apply, (o, v) -> s.accept(o, (Long) v)));
            return this;
        }

        Cols<T> ts(String n, Function<T, Timestamp> g, BiConsumer<T, Timestamp> s) {
            // getTimestamp already returns null for NULL, so no wasNull check is needed.
            add(new Col<>(n, TS, g::apply, (o, v) -> s.accept(o, (Timestamp) v)));
            return this;
        }

        Cols<T> bytes(String n, Function<T, byte[]> g, BiConsumer<T, byte[]> s) {
            // BYTES columns such as KEYSTORE are read with getBytes, which returns null for NULL.
            add(new Col<>(n, BYTES, g::apply, (o, v) -> s.accept(o, (byte[]) v)));
            return this;
        }

        String names() {
            // Comma-separated names in list order, e.g. "PID, MASTER, FORWARD" for the start of
            // PARTNER_COLS. Insert column lists and importRows use it.
            return stream().map(c -> c.name).collect(Collectors.joining(", "));
        }

        String assignments() {
            // Gives e.g. "PID = ?, MASTER = ?". The update statements append more placeholders
            // (VERSION, key, old version) after these, so the callers concat the key arguments
            // after values().
            return stream().map(c -> c.name + " = ?").collect(Collectors.joining(", "));
        }

        Object[] values(T o) {
            // Getter results in column order. Ints come back as Integer and longs as Long, which
            // bind() then routes to setInt and setLong.
            return stream().map(c -> c.get.apply(o)).toArray();
        }

        void fill(T o, ResultSet rs) throws SQLException {
            // Reads each column by its name, so the ResultSet may also hold columns outside the
            // list (ID, VERSION, PDOWN). The row mappers read those themselves.
            for (Col<T> c : this) {
                c.set.accept(o, read(rs, c.name, c.kind));
            }
        }
    }

    private static void setField(Object o, String field, Object value) {
        // Used for properties that have no setter in the column lists. Only the field name is
        // matched.
        ReflectionUtil.setRequiredFieldValue(o, f -> f.getName().equals(field), value);
    }

    private static Object read(ResultSet rs, String column, int kind) throws SQLException {
        // The kind selects the getter. STR, and any unknown kind, falls to getString.
        switch (kind) {
            case INT:
                return rs.getInt(column);
            case LONG:
                return rs.getLong(column);
            case TS:
                return rs.getTimestamp(column);
            case NLONG:
                // getLong returns 0 for NULL. Calling wasNull right after it tells a stored 0
                // apart from NULL.
                long l = rs.getLong(column);
                return rs.wasNull() ? null : l;
            case NINT:
                // Same NULL test as NLONG, for nullable int columns such as HEALTH_CHECK_PORT.
                int i = rs.getInt(column);
                return rs.wasNull() ? null : i;
            case BYTES:
                return rs.getBytes(column);
            default:
                return rs.getString(column);
        }
    }

    /**
     * PARTNER without ID and VERSION; the legacy alias columns are still read and written.
     */
    private static final Cols<Partner> PARTNER_COLS = new Cols<Partner>()
        .str("PID", Partner::getPid, Partner::setPid).str("MASTER", Partner::getMaster, Partner::setMaster)
        .str("FORWARD", Partner::getForward, Partner::setForward).str("MYID", Partner::getMyid, Partner::setMyid)
        .str("HISID", Partner::getHisid, Partner::setHisid)
        .num("USEALLKEYS", Partner::getUseallkeys, Partner::setUseallkeys)
        .str("KEYALIAS", Partner::getKeyalias, Partner::setKeyalias)
        .str("KEYALIAS2", Partner::getKeyalias2, Partner::setKeyalias2)
        .str("MYKEYALIAS", Partner::getMykeyalias, Partner::setMykeyalias)
        .str("MYKEYALIAS2", Partner::getMykeyalias2, Partner::setMykeyalias2)
        .str("CIPHER", Partner::getCipher, Partner::setCipher).str("SIGN_ALGO", Partner::getSignAlgo, Partner::setSignAlgo)
        .str("MICALG", Partner::getMicAlg, Partner::setMicAlg)
        .str("SSL_CIPHERS", Partner::getSslCiphers, Partner::setSslCiphers)
        .str("SSL_PROTOCOLS", Partner::getSslProtocols, Partner::setSslProtocols)
        .num("USESSL", Partner::getUsessl, Partner::setUsessl).str("MYSSLKEY", Partner::getMysslkey, Partner::setMysslkey)
        .num("USESNI", Partner::getUsesni, Partner::setUsesni)
        .str("SNI_SERVERNAME", Partner::getSniServerName, Partner::setSniServerName)
        .num("PUREHTTP", Partner::getPurehttp, Partner::setPurehttp).num("FORMDATA", Partner::getFormdata, Partner::setFormdata)
        .str("HTTPUSER", Partner::getHttpuser, Partner::setHttpuser)
        .str("HTTPPASSWD", Partner::getHttppasswd, Partner::setHttppasswd)
        .str("SERVER", Partner::getServer, Partner::setServer).num("PORTNO", Partner::getPortno, Partner::setPortno)
        .str("URI", Partner::getUri, Partner::setUri).num("STL", Partner::getStl, Partner::setStl)
        .num("ACKMODE", Partner::getAckmode, Partner::setAckmode)
        .num("MDNTIMEOUT", Partner::getMdntimeout, Partner::setMdntimeout)
        .str("EMAIL", Partner::getEmail, Partner::setEmail).str("EMAILOSND", Partner::getEmailOSnd, Partner::setEmailOSnd)
        .str("EMAILORCV", Partner::getEmailORcv, Partner::setEmailORcv)
        .str("EMAILOMDNTO", Partner::getEmailOMdnTO, Partner::setEmailOMdnTO)
        .str("EMAILDRYRUN", Partner::getEmailDryRun, Partner::setEmailDryRun)
        .num("SIGN", Partner::getSign, Partner::setSign).num("ENCRYPT", Partner::getEncrypt, Partner::setEncrypt)
        .num("COMPRS", Partner::getCompress, Partner::setCompress).num("AUTOACK", Partner::getAutoack, Partner::setAutoack)
        .num("SMTP", Partner::getSmtp, Partner::setSmtp).str("MAILSRV", Partner::getMailsrv, Partner::setMailsrv)
        .num("RECEIPTMODE", Partner::getReceiptMode, Partner::setReceiptMode)
        .str("RECEIPTTEXT", Partner::getReceiptText, Partner::setReceiptText)
        .str("RETRYPATTERN", Partner::getRetryPattern, Partner::setRetryPattern)
        .num("ENABLED", Partner::getEnabled, Partner::setEnabled)
        .num("STOP_RECEIVING", Partner::getStopReceiving, Partner::setStopReceiving)
        .num("LEGACY_MDN", Partner::getLegacyMDN, Partner::setLegacyMDN)
        .str("DESCR", Partner::getDescr, Partner::setDescr)
        .num("INTERFACE_ROOT", Partner::getInterfaceRoot, Partner::setInterfaceRoot)
        .num("CMD_ON_RECV", Partner::getCmdOnRecv, Partner::setCmdOnRecv)
        .num("FORCE_SNGL_FILE", Partner::getForceSingleFile, Partner::setForceSingleFile)
        .str("CUST_NO", Partner::getCustNo, Partner::setCustNo)
        .num("PRIMARY_USED", Partner::getPrimaryInterfaceUsed, "primaryInterfaceUsed")
        .num("SECONDARY_USED", Partner::getSecondaryInterfaceUsed, "secondaryInterfaceUsed")
        .num("PRIMARY_REST_USED", Partner::getPrimaryRestInterfaceUsed, "primaryRestInterfaceUsed")
        .num("SECONDARY_REST_USED", Partner::getSecondaryRestInterfaceUsed, "secondaryRestInterfaceUsed")
        .num("TERTIARY_REST_USED", Partner::getTertiaryRestInterfaceUsed, "tertiaryRestInterfaceUsed")
        .num("QUATERNARY_REST_USED", Partner::getQuaternaryRestInterfaceUsed, "quaternaryRestInterfaceUsed");

    /**
     * TRANSACTION without ID and VERSION.
     */
    private static final Cols<Transaction> TRANSACTION_COLS = new Cols<Transaction>()
        .str("PID", Transaction::getPid, Transaction::setPid)
        .str("FORWARD", Transaction::getForward, Transaction::setForward)
        .str("MYID", Transaction::getMyid, Transaction::setMyid).str("HISID", Transaction::getHisid, Transaction::setHisid)
        .str("M_CCADR", Transaction::getM_ccadr, Transaction::setM_ccadr)
        .str("M_BCCADR", Transaction::getM_bccadr, Transaction::setM_bccadr)
        .str("M_REPLY", Transaction::getM_reply, Transaction::setM_reply)
        .str("HTTPUSER", Transaction::getHttpuser, Transaction::setHttpuser)
        .str("HTTPPASSWD", Transaction::getHttppasswd, Transaction::setHttppasswd)
        .str("SERVER", Transaction::getServer, Transaction::setServer)
        .num("PORTNO", Transaction::getPortno, Transaction::setPortno).str("URI", Transaction::getUri, Transaction::setUri)
        .ts("CREATED", Transaction::getCreated, Transaction::setCreated)
        .ts("CHANGED", Transaction::getChanged, Transaction::setChanged)
        .str("MSGID", Transaction::getMsgid, Transaction::setMsgid).str("DOCID", Transaction::getDocid, Transaction::setDocid)
        .str("ORGDOCID", Transaction::getOrgDocid, Transaction::setOrgDocid)
        .str("SUBJECT", Transaction::getSubject, Transaction::setSubject)
        .str("NAME", Transaction::getName, (t, v) -> t.setName(v))
        .str("CONTENT_TYPE", Transaction::getContType, Transaction::setContType)
        .str("AS2NAME", Transaction::getAs2Name, Transaction::setAs2Name)
        .lng("SIZ", Transaction::getSize, Transaction::setSize)
        .num("IS_EACK_FILE", Transaction::getIsEAckFile, Transaction::setIsEAckFile)
        .lng("IS_RELATED_TO", Transaction::getIsRelatedTo, Transaction::setIsRelatedTo)
        .str("MIC", Transaction::getMic, Transaction::setMic).str("MICALG", Transaction::getMicalg, Transaction::setMicalg)
        .str("DIR", Transaction::getDir, Transaction::setDir)
        .num("MDNTIMEOUT", Transaction::getMdntimeout, Transaction::setMdntimeout)
        .num("SIGNMDN", Transaction::getSignmdn, Transaction::setSignmdn)
        .num("MDNSSL", Transaction::getMdnssl, Transaction::setMdnssl)
        .num("STATUS", Transaction::getStatus, Transaction::setStatus)
        .num("INPROCESS", Transaction::getInprocess, Transaction::setInprocess)
        .num("ERROR", Transaction::getError, Transaction::setError)
        .num("MDNERROR", Transaction::getMdnerror, Transaction::setMdnerror)
        .num("DONE", Transaction::getDone, Transaction::setDone)
        .num("MDNDONE", Transaction::getMdndone, Transaction::setMdndone)
        .num("REQUESTDR", Transaction::getRequestdr, Transaction::setRequestdr)
        .num("ERROR_HANDLING", Transaction::getErrorHandling, Transaction::setErrorHandling)
        .num("DRYRUN", Transaction::getDryrun, Transaction::setDryrun)
        .num("DIRECT_TRANSFER", Transaction::getDirectTransfer, Transaction::setDirectTransfer)
        .num("MULTIFILE", Transaction::getMultifile, Transaction::setMultifile)
        .num("SMTP", Transaction::getSmtp, Transaction::setSmtp)
        .num("PURE_HTTP", Transaction::getPureHttp, Transaction::setPureHttp)
        .str("MAILSRV", Transaction::getMailsrv, Transaction::setMailsrv)
        .num("RETRIES", Transaction::getRetries, Transaction::setRetries)
        .str("RETRYPATTERN", Transaction::getRetryPattern, Transaction::setRetryPattern)
        .str("FORWARDEDFROM", Transaction::getForwardedFrom, Transaction::setForwardedFrom)
        .str("DESCR", Transaction::getDescr, Transaction::setDescr)
        .num("INTERFACE_ROOT", Transaction::getInterfaceRoot, Transaction::setInterfaceRoot)
        .nlng("SERVER_ID", Transaction::getServerId, Transaction::setServerId)
        .str("CHECKSUM_ALGORITHM", Transaction::getChecksumAlgorithm, Transaction::setChecksumAlgorithm)
        .str("CHECKSUM_DIGEST", Transaction::getChecksumDigest, Transaction::setChecksumDigest)
        .num("PRIMARY_USED", Transaction::getPrimaryInterfaceUsed, Transaction::setPrimaryInterfaceUsed)
        .num("SECONDARY_USED", Transaction::getSecondaryInterfaceUsed, Transaction::setSecondaryInterfaceUsed)
        .num("PRIMARY_REST_USED", Transaction::getPrimaryRestInterfaceUsed, Transaction::setPrimaryRestInterfaceUsed)
        .num("SECONDARY_REST_USED", Transaction::getSecondaryRestInterfaceUsed, Transaction::setSecondaryRestInterfaceUsed)
        .num("TERTIARY_REST_USED", Transaction::getTertiaryRestInterfaceUsed, Transaction::setTertiaryRestInterfaceUsed)
        .num("QUATERNARY_REST_USED", Transaction::getQuaternaryRestInterfaceUsed,
            Transaction::setQuaternaryRestInterfaceUsed)
        .num("PRIMARY_REST_DELIVERED", Transaction::getPrimaryRestInterfaceDelivered,
            Transaction::setPrimaryRestInterfaceDelivered)
        .num("SECONDARY_REST_DELIVERED", Transaction::getSecondaryRestInterfaceDelivered,
            Transaction::setSecondaryRestInterfaceDelivered)
        .num("TERTIARY_REST_DELIVERED", Transaction::getTertiaryRestInterfaceDelivered,
            Transaction::setTertiaryRestInterfaceDelivered)
        .num("QUATERNARY_REST_DELIVERED", Transaction::getQuaternaryRestInterfaceDelivered,
            Transaction::setQuaternaryRestInterfaceDelivered);

    /**
     * Without ID: writeMultifile stores the object's own SQL, and importMultifiles supplies ID as
     * its lead column.
     */
    private static final Cols<Multifile> MULTIFILE_COLS = new Cols<Multifile>()
        .lng("TID", Multifile::getTid, Multifile::setTid).str("NAME", Multifile::getName, (m, v) -> m.setName(v))
        .str("CONTENT_TYPE", Multifile::getContType, Multifile::setContType)
        .str("CONTENT_ID", Multifile::getContId, Multifile::setContId)
        .str("AS2NAME", Multifile::getAs2name, Multifile::setAs2name).lng("SIZ", Multifile::getSize, Multifile::setSize)
        .str("CHECKSUM_ALGORITHM", Multifile::getChecksumAlgorithm, Multifile::setChecksumAlgorithm)
        .str("CHECKSUM_DIGEST", Multifile::getChecksumDigest, Multifile::setChecksumDigest);

    /**
     * Without ID and VERSION; updMailSrv appends VERSION itself. The user property maps to column
     * LOGIN and ssl to DO_SSL.
     */
    private static final Cols<MailSrv> MAILSRV_COLS = new Cols<MailSrv>()
        .str("SID", MailSrv::getSid, MailSrv::setSid).num("TYPE", MailSrv::getType, MailSrv::setType)
        .str("HOST", MailSrv::getHost, MailSrv::setHost).num("PORT", MailSrv::getPort, MailSrv::setPort)
        .str("LOGIN", MailSrv::getUser, MailSrv::setUser).str("PASSWD", MailSrv::getPasswd, MailSrv::setPasswd)
        .num("DO_SSL", MailSrv::getSsl, MailSrv::setSsl).num("METHOD", MailSrv::getMethod, MailSrv::setMethod)
        .num("RETRIEVE", MailSrv::getRetrieve, MailSrv::setRetrieve).str("DESCR", MailSrv::getDescr, MailSrv::setDescr);

    /**
     * ALARMED is not in the list, so whole-row updates and inserts leave it alone; only the alarm
     * methods write it. DESCR holds the certificate comment.
     */
    private static final Cols<As2Cert> AS2CERT_COLS = new Cols<As2Cert>()
        .str("ALIAS", As2Cert::getAlias, As2Cert::setAlias).str("NAME", As2Cert::getName, As2Cert::setName)
        .num("PRIV", As2Cert::getPriv, As2Cert::setPriv).num("DFLT1", As2Cert::getDflt1, As2Cert::setDflt1)
        .num("DFLT2", As2Cert::getDflt2, As2Cert::setDflt2)
        .str("EMAILOCERT", As2Cert::getEmailOCert, As2Cert::setEmailOCert)
        .str("DESCR", As2Cert::getCommentCert, As2Cert::setCommentCert)
        .bytes("KEYSTORE", As2Cert::getKeyStore, As2Cert::setKeyStore);

    /**
     * Without ID. updatePartnerStatus binds ID after these values as the WHERE key.
     */
    private static final Cols<PartnerStatus> PARTNER_STATUS_COLS = new Cols<PartnerStatus>()
        .str("PID", PartnerStatus::getPid, PartnerStatus::setPid)
        .lng("AS2SERVER_ID", PartnerStatus::getAs2ServerId, PartnerStatus::setAs2ServerId)
        .ts("FIRST_CONN_OUTGOING", PartnerStatus::getFirstConnOutgoing, PartnerStatus::setFirstConnOutgoing)
        .ts("FIRST_CONN_INCOMING", PartnerStatus::getFirstConnIncoming, PartnerStatus::setFirstConnIncoming)
        .ts("LAST_CONN_OUTGOING", PartnerStatus::getLastConnOutgoing, PartnerStatus::setLastConnOutgoing)
        .ts("LAST_CONN_INCOMING", PartnerStatus::getLastConnIncoming, PartnerStatus::setLastConnIncoming)
        .ts("LAST_SENT", PartnerStatus::getLastSent, PartnerStatus::setLastSent)
        .ts("LAST_RECEIVED", PartnerStatus::getLastReceived, PartnerStatus::setLastReceived)
        .str("LAST_OUTGOING_IP", PartnerStatus::getLastOutgoingIP, PartnerStatus::setLastOutgoingIP)
        .str("LAST_INCOMING_IP", PartnerStatus::getLastIncomingIP, PartnerStatus::setLastIncomingIP)
        .str("LAST_USER_AGENT", PartnerStatus::getLastUserAgent, PartnerStatus::setLastUserAgent)
        .lng("CONN_COUNT_OUTGOING", PartnerStatus::getConnCountOutgoing, PartnerStatus::setConnCountOutgoing)
        .lng("FAIL_COUNT_OUTGOING", PartnerStatus::getFailCountOutgoing, PartnerStatus::setFailCountOutgoing)
        .lng("CONN_COUNT_INCOMING", PartnerStatus::getConnCountIncoming, PartnerStatus::setConnCountIncoming)
        .num("PARTNER_DOWN", PartnerStatus::getPartnerDown, PartnerStatus::setPartnerDown)
        .str("INCIDENT_CAUSE", PartnerStatus::getIncidentCause, PartnerStatus::setIncidentCause)
        .lng("INCIDENT_ID", PartnerStatus::getIncidentId, PartnerStatus::setIncidentId)
        .lng("INCIDENT_COUNT", PartnerStatus::getIncidentCount, PartnerStatus::setIncidentCount);

    /**
     * Without ID, which updateMailSrvStatus binds last. SID may be null for mails sent through the
     * settings of the properties file.
     */
    private static final Cols<MailSrvStatus> MAILSRV_STATUS_COLS = new Cols<MailSrvStatus>()
        .str("SID", MailSrvStatus::getSid, MailSrvStatus::setSid)
        .str("PROTOCOL", MailSrvStatus::getProtocol, MailSrvStatus::setProtocol)
        .lng("AS2SERVER_ID", MailSrvStatus::getAs2ServerId, MailSrvStatus::setAs2ServerId)
        .ts("FIRST_CONN", MailSrvStatus::getFirstConn, MailSrvStatus::setFirstConn)
        .ts("LAST_CONN", MailSrvStatus::getLastConn, MailSrvStatus::setLastConn)
        .ts("LAST_MAIL", MailSrvStatus::getLastMail, MailSrvStatus::setLastMail)
        .lng("CONN_COUNT", MailSrvStatus::getConnCount, MailSrvStatus::setConnCount)
        .lng("FAIL_COUNT", MailSrvStatus::getFailCount, MailSrvStatus::setFailCount)
        .num("SERVER_DOWN", MailSrvStatus::getServerDown, MailSrvStatus::setServerDown)
        .str("INCIDENT_CAUSE", MailSrvStatus::getIncidentCause, MailSrvStatus::setIncidentCause)
        .lng("INCIDENT_ID", MailSrvStatus::getIncidentId, MailSrvStatus::setIncidentId)
        .lng("INCIDENT_COUNT", MailSrvStatus::getIncidentCount, MailSrvStatus::setIncidentCount);

    // ============================================================ row mappers

    @FunctionalInterface
    interface RowMapper<T> {
        /**
         * Called once per row while the cursor is on it. Implementations only read the current row
         * and do not move rs.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * Not static, because loading the certificates needs certs(). Each mapped partner runs one
     * more query on PARTNER_CERT while the caller's ResultSet is still open. It needs the PDOWN
     * column, so it can only map results of PARTNER_SELECT.
     */
    private Partner partner(ResultSet rs) throws SQLException {
        Partner p = new Partner();
        p.setId(rs.getLong("ID"));
        PARTNER_COLS.fill(p, rs);
        // The version is patched after fill. patchVersion is the only way versions are set in this
        // class.
        p.patchVersion(rs.getLong("VERSION"));
        p.setDown(rs.getInt("PDOWN"));
        // The certificate list is attached to the partner here, so updPartner and savePartnerCerts
        // can compare it with the stored certificates later.
        p.setPartnerCerts(partnerCerts(p.getPid()));
        return p;
    }

    /**
     * Static, so it can serve as TransactionIterator's mapper without a Database instance.
     */
    private static Transaction transaction(ResultSet rs) throws SQLException {
        Transaction t = new Transaction();
        t.setId(rs.getLong("ID"));
        TRANSACTION_COLS.fill(t, rs);
        t.patchVersion(rs.getLong("VERSION"));
        return t;
    }

    private static Multifile multifile(ResultSet rs) throws SQLException {
        Multifile m = new Multifile();
        m.setId(rs.getLong("ID"));
        MULTIFILE_COLS.fill(m, rs);
        return m;
    }

    private static MailSrv mailSrv(ResultSet rs) throws SQLException {
        MailSrv s = new MailSrv();
        // The id is set by reflection through Identifier.ID_FIELD_FILTER, not through a setter.
        ReflectionUtil.setRequiredFieldValue(s, Identifier.ID_FIELD_FILTER, rs.getLong("ID"));
        MAILSRV_COLS.fill(s, rs);
        s.patchVersion(rs.getLong("VERSION"));
        return s;
    }

    private static As2Cert as2Cert(ResultSet rs) throws SQLException {
        As2Cert c = new As2Cert();
        ReflectionUtil.setRequiredFieldValue(c, Identifier.ID_FIELD_FILTER, rs.getLong("ID"));
        AS2CERT_COLS.fill(c, rs);
        c.patchVersion(rs.getLong("VERSION"));
        return c;
    }

    private static As2Server as2Server(ResultSet rs) throws SQLException {
        // IP and PORT are constructor arguments. The STATUS text is turned back into the enum by
        // As2Server.Status.status, the reverse of updServer storing name().
        As2Server s = new As2Server(rs.getLong("ID"), rs.getString("IP"), rs.getInt("PORT"));
        s.setName(rs.getString("NAME"));
        s.setStatus(As2Server.Status.status(rs.getString("STATUS")));
        s.setLastUpdate(rs.getTimestamp("LAST_UPDATE"));
        // HEALTH_CHECK_PORT is read as NINT, so NULL stays null instead of becoming 0, and is then
        // written by reflection.
        setField(s, "healthCheckPort", read(rs, "HEALTH_CHECK_PORT", NINT));
        return s;
    }

    private static PgpKeyRingCollectionStore pgpKeyRing(ResultSet rs) throws SQLException {
        // The id goes to the constructor. The key ring bytes and the version are set afterwards.
        PgpKeyRingCollectionStore s = new PgpKeyRingCollectionStore(rs.getLong("ID"));
        s.setKeyRing(rs.getBytes("KEYRING"));
        s.patchVersion(rs.getLong("VERSION"));
        return s;
    }

    private static PartnerStatus partnerStatus(ResultSet rs) throws SQLException {
        PartnerStatus ps = new PartnerStatus();
        ps.setId(rs.getLong("ID"));
        PARTNER_STATUS_COLS.fill(ps, rs);
        return ps;
    }

    private static MailSrvStatus mailSrvStatus(ResultSet rs) throws SQLException {
        MailSrvStatus mss = new MailSrvStatus();
        mss.setId(rs.getLong("ID"));
        MAILSRV_STATUS_COLS.fill(mss, rs);
        return mss;
    }

    /**
     * LOG_LEVEL and LOG_TEXT are the column names that writeLogEntry writes.
     */
    private static LogLine logLine(ResultSet rs) throws SQLException {
        LogLine ll = new LogLine();
        ll.setId(rs.getLong("ID"));
        ll.setTid(rs.getLong("TID"));
        ll.setLevel(rs.getInt("LOG_LEVEL"));
        ll.setThread(rs.getString("THREAD"));
        ll.setCreated(rs.getTimestamp("CREATED"));
        ll.setText(rs.getString("LOG_TEXT"));
        return ll;
    }

    // ============================================================ iterators

    /**
     * Base of the result iterators: the count query fixes the size first, then next() returns the
     * rows of the select, null after size rows or at the end. The statement stays open (holding
     * its pooled connection) until close().
     */
    public static abstract class IteratorBase implements AutoCloseable {
        /**
         * Open cursor of the select. It is null before select() and after close().
         */
        protected ResultSet rs;
        /**
         * Rows returned so far by fetch. Once it reaches size, fetch stops without touching the
         * cursor.
         */
        protected int count;
        /**
         * Row count of the count query, fixed before the select runs. Rows inserted between the
         * two queries are not returned, and rows deleted in between make next() return null before
         * size is reached.
         */
        protected int size;
        /**
         * Kept so that close() can release the select statement and its connection.
         */
        private ManagedStatement statement;

        /**
         * Runs the count query first, then opens the select with the same arguments.
         */
        protected void select(String countQuery, String selectQuery, Object... args) throws SQLException {
            // A new ConnectionManager is created, not the Database's own one, because the
            // iterators are static classes without a reference to a Database.
            ConnectionManager cm = new ConnectionManager();
            try (ManagedPreparedStatement st = cm.createPreparedStatement(countQuery)) {
                bind(st, args);
                try (ResultSet crs = st.executeQuery()) {
                    // count(*) returns one row; the 0 fallback covers a result with no row at all.
                    size = crs.next() ? crs.getInt(1) : 0;
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
            // Deliberately not in try-with-resources: the statement must outlive this method. It
            // is stored before binding so that close() can always release it.
            ManagedPreparedStatement st = cm.createPreparedStatement(selectQuery);
            statement = st;
            bind(st, args);
            try {
                rs = st.executeQuery();
            } catch (SQLException e) {
                // Closed here, because the constructor fails and the caller never gets an iterator
                // to close.
                closeQuietly(st);
                throw e;
            }
        }

        /**
         * Maps the next row; a read failure shuts the server down like PartnerCertIterator does.
         */
        protected <T> T fetch(RowMapper<T> mapper) {
            try {
                // count < size is tested before rs.next(), so the cursor does not move past the
                // counted rows. For example, size 3 with four rows present returns three rows and
                // then null.
                if (count < size && rs.next()) {
                    count++;
                    return mapper.map(rs);
                }
            } catch (SQLException e) {
                // If doPanicShutdown returns, null is returned, the same as at the end of the
                // rows.
                Eas2Thread.doPanicShutdown(e);
            }
            return null;
        }

        /**
         * The subclasses narrow the return type to their entity. Null means no more rows.
         */
        public abstract Object next();

        /**
         * The count from the count query, not the number of rows read so far.
         */
        public int getSize() {
            return size;
        }

        /**
         * Closes rs, then the statement. The finally block releases the statement even when
         * rs.close() fails, and clearing both fields makes a second close() do nothing.
         */
        @Override
        public void close() throws IOException {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                // The SQLException is wrapped so that close() keeps to AutoCloseable's IOException
                // signature used by the callers' try-with-resources.
                throw new IOException(e);
            } finally {
                rs = null;
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }
        }
    }

    /**
     * Common part of the typed iterators: the row mapper.
     */
    abstract static class MappedIterator<T> extends IteratorBase {
        /**
         * Maps one row per next() call.
         */
        private final RowMapper<T> mapper;

        /**
         * Both queries share the where text and args; only the select gets the order clause. For
         * PARTNER the select starts from PARTNER_SELECT so that PDOWN is present, while the count
         * query counts plain PARTNER rows.
         */
        MappedIterator(RowMapper<T> mapper, String table, String where, String order, Object... args)
            throws SQLException {
            this.mapper = mapper;
            select("select count(*) from " + table + " where " + where,
                (table.equals("PARTNER") ? PARTNER_SELECT : "select * from " + table + " where ") + where + order,
                args);
        }

        /**
         * Delegates to fetch, so a read failure triggers the panic shutdown and the end of rows
         * gives null.
         */
        T row() {
            return fetch(mapper);
        }
    }

    /**
     * The mapper is passed in because partner() is an instance method that needs the Database's
     * certificate repository.
     */
    public static class PartnerIterator extends MappedIterator<Partner> {
        PartnerIterator(RowMapper<Partner> m, String where, Object... args) throws SQLException {
            // Partners come back ordered by ID.
            super(m, "PARTNER", where, " order by ID", args);
        }

        @Override
        public Partner next() {
            return row();
        }
    }

    /**
     * The order comes from the caller: selectTransactions uses " order by ID desc", the work-queue
     * iterators " order by ID".
     */
    public static class TransactionIterator extends MappedIterator<Transaction> {
        TransactionIterator(String where, String order, Object... args) throws SQLException {
            super(Database::transaction, "TRANSACTION", where, order, args);
        }

        @Override
        public Transaction next() {
            return row();
        }
    }

    /**
     * Ordered by ID. getMultifilesForTransaction binds the TID as the single argument.
     */
    public static class MultifileIterator extends MappedIterator<Multifile> {
        MultifileIterator(String where, Object... args) throws SQLException {
            super(Database::multifile, "MULTIFILE", where, " order by ID", args);
        }

        @Override
        public Multifile next() {
            return row();
        }
    }

    /**
     * Takes no arguments, so where must be complete SQL without placeholders.
     */
    public static class MailSrvIterator extends MappedIterator<MailSrv> {
        MailSrvIterator(String where) throws SQLException {
            super(Database::mailSrv, "MAILSRV", where, " order by ID");
        }

        @Override
        public MailSrv next() {
            return row();
        }
    }

    /**
     * Like MailSrvIterator: where is complete SQL, ordered by ID.
     */
    public static class As2CertIterator extends MappedIterator<As2Cert> {
        As2CertIterator(String where) throws SQLException {
            super(Database::as2Cert, "AS2CERT", where, " order by ID");
        }

        @Override
        public As2Cert next() {
            return row();
        }
    }

    /**
     * Cluster node rows, mapped by as2Server, ordered by ID.
     */
    public static class As2ServerIterator extends MappedIterator<As2Server> {
        As2ServerIterator(String where) throws SQLException {
            super(Database::as2Server, "AS2SERVER", where, " order by ID");
        }

        @Override
        public As2Server next() {
            return row();
        }
    }

    /**
     * Key ring rows, mapped by pgpKeyRing, ordered by ID.
     */
    public static class PgpKeyRingIterator extends MappedIterator<PgpKeyRingCollectionStore> {
        PgpKeyRingIterator(String where) throws SQLException {
            super(Database::pgpKeyRing, "PGPKEYRING", where, " order by ID");
        }

        @Override
        public PgpKeyRingCollectionStore next() {
            return row();
        }
    }

    // ============================================================ statement helpers

    private ConnectionManager cm() throws SQLException {
        // The ConnectionManager constructor may throw SQLException, which then reaches the caller
        // of the query that needed it.
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    /**
     * The repository handles the PARTNER_CERT rows for all partner methods here.
     */
    private PartnerCertRepository certs() {
        if (partnerCertRepository == null) {
            partnerCertRepository = new PartnerCertRepositoryJDBCImpl();
        }
        return partnerCertRepository;
    }

    /**
     * Binds by runtime type; null is bound untyped, which both drivers accept for any column.
     */
    private static void bind(ManagedPreparedStatement st, Object... args) {
        // JDBC parameters count from 1, so args[0] goes to the first ?. Integer and Long are
        // tested separately, so a long value never passes through setInt.
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof String) {
                st.setString(i + 1, (String) v);
            } else if (v instanceof Integer) {
                st.setInt(i + 1, (Integer) v);
            } else if (v instanceof Long) {
                st.setLong(i + 1, (Long) v);
            } else if (v instanceof Timestamp) {
                st.setTimestamp(i + 1, (Timestamp) v);
            } else if (v instanceof byte[]) {
                st.setByteArray(i + 1, (byte[]) v);
            } else {
                // Values of types other than the five above, such as Boolean, go to setObject
                // unchanged.
                st.setObject(i + 1, v);
            }
        }
    }

    /**
     * Only for cleanup after an earlier failure: a close error is logged instead of hiding the
     * original exception.
     */
    private static void closeQuietly(ManagedStatement st) {
        try {
            st.close();
        } catch (IOException e) {
            logger.warn("closing statement failed", e);
        }
    }

    /**
     * Collects all rows into a list before the statement is closed, so the list stays usable
     * afterwards. The whole result is held in memory, unlike with the iterators.
     */
    private <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) throws SQLException {
        try (ManagedPreparedStatement st = cm().createPreparedStatement(sql)) {
            bind(st, args);
            List<T> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
            return rows;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Reads every matching row and keeps the first. That is why single-row lookups that may match
     * several rows add an order by, and some add limit 1.
     */
    private <T> T first(String sql, RowMapper<T> mapper, Object... args) throws SQLException {
        List<T> rows = query(sql, mapper, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Also used for single-value selects such as min(ID) or VAL. getLong turns a NULL min into 0,
     * and a missing row also gives 0.
     */
    private long count(String sql, Object... args) throws SQLException {
        Long n = first(sql, rs -> rs.getLong(1), args);
        return n == null ? 0 : n;
    }

    /**
     * Returns the affected row count. The versioned methods use it to detect a miss, and plain
     * inserts and deletes go through here as well.
     */
    private int update(String sql, Object... args) throws SQLException {
        try (ManagedPreparedStatement st = cm().createPreparedStatement(sql)) {
            bind(st, args);
            return st.executeUpdate();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Returns the key generated for the new row, which the callers put into the object.
     */
    private Long insert(String sql, Object... args) throws SQLException {
        try (ManagedPreparedStatement st = cm().createPreparedStatement(sql)) {
            bind(st, args);
            return st.executeInsertForGeneratedId();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Runs SQL built by the domain classes (getSqlStatement) as it is.
     */
    private int execute(String sql) throws SQLException {
        // Plain statement without binding: the SQL text already holds its literals, built with
        // makeSqlString.
        try (ManagedWriteStatement st = cm().createWriteStatement()) {
            return st.executeUpdate(sql);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * e.g. concat([a, b], c, d) gives [a, b, c, d]. Used to append the version and key arguments
     * after the column values.
     */
    private static Object[] concat(Object[] a, Object... b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Turns query results into the String arrays that the GUI-facing methods return.
     */
    private static String[] strings(List<String> l) {
        return l.toArray(new String[0]);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * e.g. ago(30 * MINUTE) is the time 30 minutes before now, by the JVM clock.
     */
    private static Timestamp ago(long millis) {
        return new Timestamp(System.currentTimeMillis() - millis);
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        /**
         * A unit of database work whose SQLException orPanic handles.
         */
        T run() throws SQLException;
    }

    /**
     * For callers that cannot handle SQLException: a database failure shuts the server down.
     */
    private static <T> T orPanic(SqlWork<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            Eas2Thread.doPanicShutdown(e);
            return null;
        }
    }

    /**
     * Wraps for the iterator methods that declare IOException.
     */
    private static IOException io(SQLException e) {
        return new IOException(e);
    }

    /**
     * Checks the exception type, then looks for the index name in the lower-cased driver message,
     * e.g. "i_msgid". Other constraint violations, or a null message, give false.
     */
    private static boolean isDuplicate(SQLException e, String index) {
        return e instanceof SQLIntegrityConstraintViolationException
            && e.getMessage() != null && e.getMessage().toLowerCase().contains(index);
    }

    /**
     * A versioned write hit no row: OptimisticLockingException if the row is there, else
     * SQLException.
     */
    private void versionMiss(String existsSql, Object key, long version) throws SQLException {
        // Called only after a versioned write changed nothing, and it always throws. If a row with
        // the key exists, its version is newer than the caller's; if there is none, the row was
        // deleted or never existed.
        if (count(existsSql, key) > 0) {
            throw new OptimisticLockingException(key, version);
        }
        throw new SQLException(String.format("record '%s' does not exist", key));
    }

    /** " and SERVER_ID = ?" for a given server id, nothing without one. */
    private static String serverCondition(Optional<Long> serverId) {
        // The condition is appended last to the WHERE clause, so serverArgs appends the server id
        // last as well.
        return serverId.isPresent() ? " and SERVER_ID = ?" : "";
    }

    private static Object[] serverArgs(Optional<Long> serverId, Object... args) {
        // e.g. pidArgs("ACME") plus server 2 gives ["ACME", 2]; without a server id the args come
        // back unchanged.
        return serverId.isPresent() ? concat(args, serverId.get()) : args;
    }

    // ============================================================ static helpers

    public static String makeSqlString(String s) {
        // Builds literals for SQL written as text, such as getSqlStatement. Null becomes the
        // unquoted keyword null.
        if (s == null) {
            return "null";
        }
        // Single quotes are doubled, e.g. O'Neil becomes 'O''Neil'.
        String quoted = s.replace("'", "''");
        // MySQL treats the backslash as escape character inside literals.
        if (ConnectionManager.isMySQL()) {
            // Done after the quote doubling, so each backslash is doubled once, e.g. a\b becomes
            // 'a\\b' on MySQL.
            quoted = quoted.replace("\\", "\\\\");
        }
        return "'" + quoted + "'";
    }

    public static String makeSqlString(int i) {
        // Numbers are written unquoted.
        return String.valueOf(i);
    }

    public static String makeSqlString(long l) {
        return String.valueOf(l);
    }

    public static String makeSqlString(boolean b) {
        // Flags are stored as 0 and 1.
        return b ? "1" : "0";
    }

    public static String makeSqlString(Timestamp ts) {
        // The literal uses Timestamp.toString, of the form yyyy-mm-dd hh:mm:ss.fffffffff.
        return ts == null ? "null" : "'" + ts + "'";
    }

    /**
     * Returns the number of pooled connections that were still busy.
     */
    public static int shutdown() {
        try {
            // Static and independent of any instance's manager: a fresh ConnectionManager asks the
            // pool to shut down.
            return new ConnectionManager().dbShutdown();
        } catch (SQLException e) {
            logger.error("database shutdown failed", e);
            // On failure the busy count is given as 0 after logging.
            return 0;
        }
    }

    /**
     * Returns the answer for the GUI: DONE, or the reason why nothing was done.
     */
    public static String compact() {
        try {
            // Returns a text for the GUI instead of throwing. On any other database, nothing is
            // done.
            if (!ConnectionManager.isHSQLDB()) {
                return "database compaction is only available for HSQLDB";
            }
            new ConnectionManager().dbCompact();
            return "DONE";
        } catch (SQLException e) {
            logger.error("database compaction failed", e);
            // On failure the exception message becomes the answer the GUI shows.
            return e.getMessage();
        }
    }

    public static String getSchemaVersion() {
        // The constant for callers outside the package.
        return SCHEMA_VERSION;
    }

    public static String getSchemaGeneration() {
        return SCHEMA_GENERATION;
    }

    // ============================================================ partners

    private List<PartnerCert> partnerCerts(String pid) throws SQLException {
        // All certificates of the partner, in the order the repository's iterator returns them.
        List<PartnerCert> list = new ArrayList<>();
        // try-with-resources closes the iterator even on failure; an IOException from closing is
        // rethrown as SQLException.
        try (PartnerCertRepositoryJDBCImpl.PartnerCertIterator ci = certs().findByPartnerId(pid)) {
            PartnerCert c;
            while ((c = ci.next()) != null) {
                list.add(c);
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        return list;
    }

    /**
     * Brings PARTNER_CERT in line with the partner's list: new certificates (no id) are inserted,
     * known ones updated (version-checked), the others deleted.
     */
    private void savePartnerCerts(Partner p) throws SQLException {
        // Ids of the certificates the partner still lists. New ones have a null id and are
        // filtered out, so they are never candidates for deletion.
        Set<Long> kept = p.getPartnerCerts().stream().map(PartnerCert::getId).filter(id -> id != null)
            .collect(Collectors.toSet());
        // Stored certificates whose id is not in the list are deleted before the saves run.
        for (PartnerCert old : partnerCerts(p.getPid())) {
            if (!kept.contains(old.getId())) {
                certs().delete(old);
            }
        }
        for (PartnerCert c : p.getPartnerCerts()) {
            // The PID is set before saving, so every listed certificate is stored under this
            // partner, including one taken from another partner.
            c.setPartnerId(p.getPid());
            certs().save(c);
        }
    }

    public Partner getPartner(String pid) {
        // Single lookup by PID, with PDOWN and the certificates filled in by partner().
        return orPanic(() -> first(PARTNER_SELECT + "PID = ?", this::partner, pid));
    }

    /**
     * Finds the partner for our AS2 id and the partner's id: an exact match first, then an e-mail
     * domain wildcard "*@domain", then, if allowed, the world wildcard "*@*".
     */
    public Partner getPartner(String myId, String hisId, boolean allowWorldWildcard) {
        return orPanic(() -> {
            String sql = PARTNER_SELECT + "MYID = ? and HISID = ? order by ID";
            Partner p = first(sql, this::partner, myId, hisId);
            // lastIndexOf keeps the part after the last @. An id without @ skips the domain step.
            if (p == null && hisId != null && hisId.contains("@")) {
                p = first(sql, this::partner, myId, "*" + hisId.substring(hisId.lastIndexOf('@')));
            }
            if (p == null && allowWorldWildcard) {
                p = first(sql, this::partner, myId, "*@*");
            }
            return p;
        });
    }

    public String[] listPartners() {
        // All partner ids, sorted by PID.
        return strings(orPanic(() -> query("select PID from PARTNER order by PID", rs -> rs.getString(1))));
    }

    public List<String> listPartners(String custNo) {
        // Partner ids of one customer number, sorted by PID.
        return orPanic(() -> query("select PID from PARTNER where CUST_NO = ? order by PID", rs -> rs.getString(1), custNo));
    }

    /**
     * where is an SQL condition on PARTNER, as built by the GUI and tools.
     */
    public PartnerIterator selectPartners(String where) throws SQLException {
        // The where text goes into the SQL unchanged and is used both for counting and for
        // selecting.
        return new PartnerIterator(this::partner, where);
    }

    public void addPartner(Partner p) throws SQLException {
        // The existence check and the insert are separate statements; the insert SQL comes from
        // the partner object itself.
        if (count("select count(*) from PARTNER where PID = ?", p.getPid()) > 0) {
            throw new DuplicateKeyException(DUPLICATE_KEY + p.getPid());
        }
        execute(p.getSqlStatement());
        for (PartnerCert c : p.getPartnerCerts()) {
            c.setPartnerId(p.getPid());
            // The id is cleared, so each certificate is inserted as a new row for this PID even if
            // it arrived with an id.
            c.setId(null);
            certs().save(c);
        }
    }

    public void updPartner(Partner p) throws SQLException {
        // e.g. known version 4: the row is updated only while VERSION <= 4 and gets 5, and the
        // object is patched to 5 once the update matched.
        long version = p.getVersion();
        int n = update("update PARTNER set " + PARTNER_COLS.assignments() + ", VERSION = ? where PID = ? and VERSION <= ?",
            concat(PARTNER_COLS.values(p), version + 1, p.getPid(), version));
        if (n == 0) {
            versionMiss("select count(*) from PARTNER where PID = ?", p.getPid(), version);
        }
        // Patched before the certificates are saved. If a certificate save fails, the PARTNER row
        // and the object already carry the new version.
        p.patchVersion(version + 1);
        savePartnerCerts(p);
    }

    public void delPartner(String pid, long version) throws SQLException {
        // The certificates are removed only after the partner row is gone, so a version conflict
        // leaves them untouched.
        if (update("delete from PARTNER where PID = ? and VERSION <= ?", pid, version) == 0) {
            versionMiss("select count(*) from PARTNER where PID = ?", pid, version);
        }
        certs().deleteByPartnerId(pid);
    }

    public void delAllPartners() throws SQLException {
        // PARTNER_CERT is cleared first, then PARTNER. Neither delete is version-checked.
        update("delete from PARTNER_CERT");
        update("delete from PARTNER");
    }

    public void updPartnerId(String oldPid, String newPid, long version) throws SQLException {
        // The new id must be free before anything changes.
        if (count("select count(*) from PARTNER where PID = ?", newPid) > 0) {
            throw new DuplicateKeyException(DUPLICATE_KEY + newPid);
        }
        // Changes the key and bumps the version in one statement. Afterwards the certificates are
        // moved from oldPid to newPid.
        if (update("update PARTNER set PID = ?, VERSION = ? where PID = ? and VERSION <= ?", newPid, version + 1, oldPid,
            version) == 0) {
            versionMiss("select count(*) from PARTNER where PID = ?", oldPid, version);
        }
        certs().updatePartnerId(oldPid, newPid);
    }

    public void disablePartner(Partner p) throws SQLException {
        // Not version-checked: VERSION + 1 is computed in SQL whatever version the caller knows.
        int n = update("update PARTNER set ENABLED = ?, VERSION = VERSION + 1 where PID = ?", Partner.ENABLE_NONE,
            p.getPid());
        // The object is disabled even when no row matched, but its version moves only when one
        // did.
        p.setEnabled(Partner.ENABLE_NONE);
        if (n > 0) {
            p.patchVersion(p.getVersion() + 1);
        }
    }

    public boolean isMasterOrForwardProfile(String pid) {
        // True if any partner names pid as its MASTER or FORWARD profile.
        return orPanic(() -> count("select count(*) from PARTNER where MASTER = ? or FORWARD = ?", pid, pid)) > 0;
    }

    /**
     * Partners using the certificate, as "pid" or "pid TAB customer number".
     */
    public String[] getPartnersForAs2Cert(String alias) throws SQLException {
        // e.g. PID ACME with CUST_NO 4711 gives "ACME\t4711", and without a customer number just
        // "ACME". The alias is bound six times, once per ?.
        return strings(query("select PID, CUST_NO from PARTNER where MYSSLKEY = ? or KEYALIAS = ? or KEYALIAS2 = ?"
            + " or MYKEYALIAS = ? or MYKEYALIAS2 = ? or PID in (select PARTNERID from PARTNER_CERT where KEYALIAS = ?)"
            + " order by PID",
            rs -> rs.getString(2) == null ? rs.getString(1) : rs.getString(1) + "\t" + rs.getString(2),
            alias, alias, alias, alias, alias, alias));
    }

    public String[] getPartnersForMailSrv(String sid) {
        // Partner ids whose MAILSRV column names the server, sorted by PID.
        return strings(orPanic(() -> query("select PID from PARTNER where MAILSRV = ? order by PID", rs -> rs.getString(1), sid)));
    }

    public void importPartners(Collection<Partner> rows) throws SQLException {
        // Partners are inserted first with their own ids and versions, then all their certificates
        // in one batch.
        importRows(rows, "PARTNER", PARTNER_COLS, p -> new Object[] { p.getId(), p.getVersion() }, "ID", "VERSION");
        List<PartnerCert> partnerCerts = new ArrayList<>();
        rows.forEach(p -> partnerCerts.addAll(p.getPartnerCerts()));
        // An empty Cols: all PARTNER_CERT values come from the lead array, whose order has to
        // match the column constants listed after it. The private-key flag is stored as 1 or 0.
        importRows(partnerCerts, PartnerCert.PARTNER_CERT_TABLE, new Cols<PartnerCert>(),
            c -> new Object[] { c.getId(), c.getPartnerId(), c.getKeyAlias(), c.getToUseFrom(), c.isPrivateKey() ? 1 : 0,
                c.getVersion() }, PartnerCert.ID_COLUMN, PartnerCert.PARTNERID_COLUMN, PartnerCert.KEYALIAS_COLUMN,
            PartnerCert.TOUSEFROM_COLUMN, PartnerCert.PRIVATEKEY_COLUMN, PartnerCert.VERSION_COLUMN);
    }

    /**
     * Batch insert that keeps ids and versions (zip import): the lead columns come first.
     */
    private <T> void importRows(Collection<T> rows, String table, Cols<T> cols, Function<T, Object[]> lead,
        String... leadColumns) throws SQLException {
        // An empty collection returns before any statement is prepared.
        if (rows.isEmpty()) {
            return;
        }
        // e.g. lead columns ID and VERSION with cols PID and MASTER give "ID, VERSION, PID,
        // MASTER".
        String names = String.join(", ", leadColumns) + (cols.isEmpty() ? "" : ", " + cols.names());
        // One ? per column, lead and list columns together.
        String marks = Collections.nCopies(leadColumns.length + cols.size(), "?").stream().collect(Collectors.joining(", "));
        try (ManagedPreparedStatement st = cm().createPreparedStatement("insert into " + table + " (" + names + ") values ("
            + marks + ")")) {
            for (T row : rows) {
                // Each row binds its lead values first, then its column values, in the same order
                // as names.
                bind(st, concat(lead.apply(row), cols.values(row)));
                st.addBatch();
            }
            // All rows are sent as one batch when the loop ends.
            st.executeBatchUpdate();
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    // ============================================================ partner and mail server status

    public PartnerStatus getPartnerStatus(String pid, Long serverId) {
        // A null server id maps to node 0, so single-node setups share one row per partner.
        long node = serverId == null ? 0 : serverId;
        return orPanic(() -> {
            String sql = "select * from PARTNER_STATUS where PID = ? and AS2SERVER_ID = ?";
            PartnerStatus ps = first(sql, Database::partnerStatus, pid, node);
            // Created on first access and read back, so the returned object carries the generated
            // ID that updatePartnerStatus needs as its key.
            if (ps == null) {
                ps = new PartnerStatus();
                ps.setPid(pid);
                ps.setAs2ServerId(node);
                execute(ps.getSqlStatement());
                ps = first(sql, Database::partnerStatus, pid, node);
            }
            return ps;
        });
    }

    public void updatePartnerStatus(PartnerStatus ps) {
        // Keyed by ID and not version-checked: the last writer of a status row wins.
        orPanic(() -> update("update PARTNER_STATUS set " + PARTNER_STATUS_COLS.assignments() + " where ID = ?",
            concat(PARTNER_STATUS_COLS.values(ps), ps.getId())));
    }

    /**
     * The status of a partner summed over all cluster nodes.
     */
    public PartnerStatus getAccumulatedPartnerStatusForPresentation(String pid) {
        // Starts from an empty status with the PID and merges each node's row, in ID order,
        // through updateFrom.
        PartnerStatus sum = new PartnerStatus();
        sum.setPid(pid);
        // With no status rows, the empty status is returned unchanged.
        orPanic(() -> query("select * from PARTNER_STATUS where PID = ? order by ID", Database::partnerStatus, pid))
            .forEach(sum::updateFrom);
        return sum;
    }

    public List<PartnerStatus> selectAllPartnerStatusRecords() throws SQLException {
        // Every partner status row of every node, ordered by ID.
        return query("select * from PARTNER_STATUS order by ID", Database::partnerStatus);
    }

    public MailSrvStatus getMailSrvStatus(String sid, String protocol, Long serverId) {
        // A null server id maps to node 0, as for partner status.
        long node = serverId == null ? 0 : serverId;
        return orPanic(() -> {
            // mails sent through the mail settings of the properties file have no mail server id
            String sql = "select * from MAILSRV_STATUS where " + (sid == null ? "SID is null" : "SID = ?")
                + " and PROTOCOL = ? and AS2SERVER_ID = ?";
            // The arguments follow the placeholders: without a SID, the first ? is PROTOCOL.
            Object[] args = sid == null ? new Object[] { protocol, node } : new Object[] { sid, protocol, node };
            MailSrvStatus mss = first(sql, Database::mailSrvStatus, args);
            // Created on first access and read back for its ID, like getPartnerStatus.
            if (mss == null) {
                mss = new MailSrvStatus();
                mss.setSid(sid);
                mss.setProtocol(protocol);
                mss.setAs2ServerId(node);
                execute(mss.getSqlStatement());
                mss = first(sql, Database::mailSrvStatus, args);
            }
            return mss;
        });
    }

    public void updateMailSrvStatus(MailSrvStatus mss) {
        // Keyed by ID, not version-checked.
        orPanic(() -> update("update MAILSRV_STATUS set " + MAILSRV_STATUS_COLS.assignments() + " where ID = ?",
            concat(MAILSRV_STATUS_COLS.values(mss), mss.getId())));
    }

    public List<MailSrvStatus> selectAllMailSrvStatusRecords() throws SQLException {
        // Every mail server status row, ordered by ID.
        return query("select * from MAILSRV_STATUS order by ID", Database::mailSrvStatus);
    }

    /**
     * Next value of a per-node counter (COUNTER table). The lock serialises the threads of this
     * node; other nodes have counters of their own.
     */
    private long nextCounter(String name, Long serverId) throws SQLException {
        // e.g. no DOCID row for node 2: the update hits 0 rows, a row with VAL 1 is inserted and 1
        // is returned; the next call updates it to 2 and returns 2.
        long node = serverId == null ? 0 : serverId;
        synchronized (counterLock) {
            if (update("update COUNTER set VAL = VAL + 1 where NAME = ? and SERVER_ID = ?", name, node) == 0) {
                update("insert into COUNTER (NAME, SERVER_ID, VAL) values (?, ?, 1)", name, node);
            }
            // The read happens inside the lock, so each thread of this node sees the value its own
            // increment produced. count() is used here as a single-long reader.
            return count("select VAL from COUNTER where NAME = ? and SERVER_ID = ?", name, node);
        }
    }

    public long getNextIncidentId(Long serverId) {
        // Incident ids are counted per node.
        return orPanic(() -> nextCounter("INCIDENT", serverId));
    }

    /**
     * Document ids are "prefix number", with "@sysid" appended when docid.sysid is set.
     */
    public String getNextDocId(Long serverId) {
        // e.g. prefix "D", counter 17 and sysid "N1" give "D17@N1"; a null prefix becomes empty,
        // which gives "17@N1".
        long n = orPanic(() -> nextCounter("DOCID", serverId));
        String sysId = PropertyReader.getDocIdSysId();
        return StringUtils.defaultString(PropertyReader.getDocIdPrefix()) + n + (sysId == null ? "" : "@" + sysId);
    }

    // ============================================================ command queue

    public void addCommandToCommandQueue(String command) {
        // Queued with the current time. The order of processing comes from the generated ID.
        orPanic(() -> update("insert into CMDQUEUE (CMD, CREATED) values (?, ?)", command, now()));
    }

    public String getFirstCommandFromCommandQueue() {
        // Oldest command by ID; null when the queue is empty.
        return orPanic(() -> first("select CMD from CMDQUEUE order by ID limit 1", rs -> rs.getString(1)));
    }

    public void removeCommandFromCommandQueue(String command) {
        // Removes every queued row with that exact text, duplicates included.
        orPanic(() -> update("delete from CMDQUEUE where CMD = ?", command));
    }

    // ============================================================ certificates

    public As2Cert getAs2Cert(String alias) {
        // Full row including the key store bytes; null when the alias is unknown.
        return orPanic(() -> first("select * from AS2CERT where ALIAS = ?", Database::as2Cert, alias));
    }

    public void addAs2Cert(As2Cert c) throws SQLException {
        // The alias is the unique key, checked before the insert.
        if (count("select count(*) from AS2CERT where ALIAS = ?", c.getAlias()) > 0) {
            throw new DuplicateKeyException(DUPLICATE_KEY + c.getAlias());
        }
        // One ? per AS2CERT column. The generated ID is written back into the object by
        // reflection.
        Long id = insert("insert into AS2CERT (" + AS2CERT_COLS.names() + ") values ("
            + StringUtils.repeat("?", ", ", AS2CERT_COLS.size()) + ")", AS2CERT_COLS.values(c));
        ReflectionUtil.setRequiredFieldValue(c, Identifier.ID_FIELD_FILTER, id);
        // the schema's default: a stored row never carries START_VALUE, which the import tools take for "not stored"
        c.patchVersion(VersionAware.START_VALUE + 1);
    }

    /**
     * Updates the certificate with the same alias (version-checked) or adds it if there is none.
     */
    public void updAs2Cert(As2Cert c) throws SQLException {
        // Three outcomes: updated with the version bumped; stale, because a row with the alias
        // exists; or inserted through addAs2Cert, which sets the id and version.
        long version = c.getVersion();
        if (update("update AS2CERT set " + AS2CERT_COLS.assignments() + ", VERSION = ? where ALIAS = ? and VERSION <= ?",
            concat(AS2CERT_COLS.values(c), version + 1, c.getAlias(), version)) > 0) {
            c.patchVersion(version + 1);
        } else if (count("select count(*) from AS2CERT where ALIAS = ?", c.getAlias()) > 0) {
            throw new OptimisticLockingException(c.getAlias(), version);
        } else {
            addAs2Cert(c);
        }
    }

    public void updAs2Cert(String alias, String email, String comment, long version) throws SQLException {
        // Changes only the mail address and comment, version-checked.
        if (update("update AS2CERT set EMAILOCERT = ?, DESCR = ?, VERSION = ? where ALIAS = ? and VERSION <= ?", email,
            comment, version + 1, alias, version) == 0) {
            versionMiss("select count(*) from AS2CERT where ALIAS = ?", alias, version);
        }
    }

    public void delAs2Cert(String alias, long version) throws SQLException {
        // Version-checked delete; a miss is classified by versionMiss.
        if (update("delete from AS2CERT where ALIAS = ? and VERSION <= ?", alias, version) == 0) {
            versionMiss("select count(*) from AS2CERT where ALIAS = ?", alias, version);
        }
    }

    public void delAllCerts() throws SQLException {
        // Not version-checked.
        update("delete from AS2CERT");
    }

    public As2CertIterator selectCerts(String where) throws SQLException {
        // The where text is complete SQL, because As2CertIterator binds no arguments.
        return new As2CertIterator(where);
    }

    /**
     * Makes the certificate the global default of slot num (1 or 2), taking it from all others.
     */
    public void setAs2CertDefault(String alias, int num, long version) throws SQLException {
        // Any num other than 2 selects DFLT1.
        String column = num == 2 ? "DFLT2" : "DFLT1";
        if (update("update AS2CERT set " + column + " = 1, VERSION = ? where ALIAS = ? and VERSION <= ?", version + 1, alias,
            version) == 0) {
            versionMiss("select count(*) from AS2CERT where ALIAS = ?", alias, version);
        }
        // Clears the slot on every other certificate that held it and bumps their versions, so
        // holders of those old versions get a conflict on their next versioned write.
        update("update AS2CERT set " + column + " = 0, VERSION = VERSION + 1 where ALIAS <> ? and " + column + " <> 0", alias);
    }

    /**
     * The highest alarm level already mailed for the certificate if it covers alarmLevel, else 0.
     */
    public int getAs2CertAlarmed(String alias, int alarmLevel) throws SQLException {
        // e.g. ALARMED 2: level 1 or 2 returns 2 and level 3 returns 0. An unknown alias also
        // returns 0.
        Integer alarmed = first("select ALARMED from AS2CERT where ALIAS = ?", rs -> rs.getInt(1), alias);
        return alarmed != null && alarmed >= alarmLevel ? alarmed : 0;
    }

    public void updAs2CertAlarmed(String alias, int alarmLevel) throws SQLException {
        // Not version-checked and does not bump VERSION, so it does not clash with GUI edits.
        update("update AS2CERT set ALARMED = ? where ALIAS = ?", alarmLevel, alias);
    }

    public void resetAs2CertAlarmed(String alias) throws SQLException {
        // Sets the alarm level back to 0 for the next expiry warnings.
        update("update AS2CERT set ALARMED = 0 where ALIAS = ?", alias);
    }

    public String getAs2CertOMail(String alias) throws SQLException {
        // Null when the alias is unknown or no address is stored.
        return first("select EMAILOCERT from AS2CERT where ALIAS = ?", rs -> rs.getString(1), alias);
    }

    public byte[] getAs2KeyStore4Alias(String alias) {
        // Null when the alias is unknown or KEYSTORE is empty.
        return orPanic(() -> first("select KEYSTORE from AS2CERT where ALIAS = ?", rs -> rs.getBytes(1), alias));
    }

    public String getAs2KeyStoreAsHex(Long id) {
        byte[] b = orPanic(() -> first("select KEYSTORE from AS2CERT where ID = ?", rs -> rs.getBytes(1), id));
        // Upper-case hex, two characters per byte; null when the row or the key store is missing.
        return b == null ? null : HexFormat.of().withUpperCase().formatHex(b);
    }

    public Collection<byte[]> getAs2KeyStores() {
        // Rows without a key store are skipped; the result is ordered by ID.
        return orPanic(() -> query("select KEYSTORE from AS2CERT where KEYSTORE is not null order by ID", rs -> rs.getBytes(1)));
    }

    public String getGlobalDefaultCertAlias(Integer slot) {
        // A null slot, or anything other than 2, means DFLT1. If several certificates are marked,
        // the lowest ID wins.
        String column = Integer.valueOf(2).equals(slot) ? "DFLT2" : "DFLT1";
        return orPanic(() -> first("select ALIAS from AS2CERT where " + column + " = 1 order by ID", rs -> rs.getString(1)));
    }

    public void importAs2Certs(Collection<As2Cert> rows) throws SQLException {
        // The id comes from an Optional; an unset id binds as null.
        importRows(rows, "AS2CERT", AS2CERT_COLS, c -> new Object[] { c.getId().orElse(null), c.getVersion() }, "ID", "VERSION");
    }

    // ============================================================ PGP key rings

    /**
     * For the ids of KeyRingStoreType the shared instance is filled and returned, so a later save
     * through KeyRingStoreType.build carries the current version.
     */
    public Optional<PgpKeyRingCollectionStore> findPgpKeyRingCollectionStoreById(Long id) {
        // An unknown id gives an empty Optional.
        PgpKeyRingCollectionStore row = orPanic(() -> first("select * from PGPKEYRING where ID = ?", Database::pgpKeyRing, id));
        if (row == null) {
            return Optional.empty();
        }
        // Looks for the KeyRingStoreType whose id equals the requested one.
        Optional<PgpKeyRingCollectionStore.KeyRingStoreType> type = Arrays
            .stream(PgpKeyRingCollectionStore.KeyRingStoreType.values()).filter(t -> t.id().equals(id)).findAny();
        if (type.isPresent()) {
            // The type's shared instance is filled with the stored bytes and given the stored
            // version.
            PgpKeyRingCollectionStore shared = type.get().build(row.getKeyRing());
            shared.patchVersion(row.getVersion());
            return Optional.of(shared);
        }
        // An id that belongs to no type returns the freshly mapped row.
        return Optional.of(row);
    }

    /**
     * Inserts or updates (version-checked) the key ring with the store's id.
     */
    public void savePgpKeyRingCollectionStore(PgpKeyRingCollectionStore s) {
        // A store without an id fails with NoSuchElementException before any SQL runs.
        long id = s.getId().orElseThrow();
        long version = s.getVersion();
        orPanic(() -> {
            // The version is captured before the lambda; the object is patched only when the
            // update matched.
            if (update("update PGPKEYRING set KEYRING = ?, VERSION = ? where ID = ? and VERSION <= ?", s.getKeyRing(),
                version + 1, id, version) > 0) {
                s.patchVersion(version + 1);
            } else if (count("select count(*) from PGPKEYRING where ID = ?", id) > 0) {
                // Unchecked, so it passes through orPanic, which catches only SQLException.
                throw new OptimisticLockingException(id, version);
            } else {
                // Inserted with the caller's version unchanged, while the update path stores
                // version + 1.
                update("insert into PGPKEYRING (ID, KEYRING, VERSION) values (?, ?, ?)", id, s.getKeyRing(), version);
            }
            return null;
        });
    }

    public String getPgpKeyRingStoreAsHex(Long id) {
        byte[] b = orPanic(() -> first("select KEYRING from PGPKEYRING where ID = ?", rs -> rs.getBytes(1), id));
        // Upper-case hex; null when the row or the key ring is missing.
        return b == null ? null : HexFormat.of().withUpperCase().formatHex(b);
    }

    public void delAllPgpKeyRingStores() throws SQLException {
        // Not version-checked.
        update("delete from PGPKEYRING");
    }

    public PgpKeyRingIterator selectPgpKeyRingCollectionStores(String where) throws SQLException {
        // The where text is complete SQL without placeholders.
        return new PgpKeyRingIterator(where);
    }

    public void importPgpKeyRingCollectionStores(Collection<PgpKeyRingCollectionStore> rows) throws SQLException {
        // An empty Cols: all key ring columns come from the lead array, in the order of the names
        // after it.
        importRows(rows, "PGPKEYRING", new Cols<PgpKeyRingCollectionStore>(),
            s -> new Object[] { s.getId().orElse(null), s.getKeyRing(), s.getVersion() }, "ID", "KEYRING", "VERSION");
    }

    // ============================================================ mail servers

    public MailSrv getMailSrv(String sid) throws SQLException, IOException {
        // Null when no server has the SID.
        return first("select * from MAILSRV where SID = ?", Database::mailSrv, sid);
    }

    public void addMailSrv(MailSrv s) throws SQLException {
        // SID is the unique key, checked before the SQL built by the object runs.
        if (count("select count(*) from MAILSRV where SID = ?", s.getSid()) > 0) {
            throw new DuplicateKeyException(DUPLICATE_KEY + s.getSid());
        }
        execute(s.getSqlStatement());
    }

    public void updMailSrv(MailSrv s) throws SQLException {
        // Same versioning as updPartner: VERSION <= known version, stored as version + 1.
        long version = s.getVersion();
        if (update("update MAILSRV set " + MAILSRV_COLS.assignments() + ", VERSION = ? where SID = ? and VERSION <= ?",
            concat(MAILSRV_COLS.values(s), version + 1, s.getSid(), version)) == 0) {
            versionMiss("select count(*) from MAILSRV where SID = ?", s.getSid(), version);
        }
        s.patchVersion(version + 1);
    }

    public void delMailSrv(String sid, long version) throws SQLException {
        // Version-checked delete. Partners that name this server are not changed here.
        if (update("delete from MAILSRV where SID = ? and VERSION <= ?", sid, version) == 0) {
            versionMiss("select count(*) from MAILSRV where SID = ?", sid, version);
        }
    }

    public void delAllMailServers() throws SQLException {
        // Not version-checked.
        update("delete from MAILSRV");
    }

    public MailSrvIterator selectMailSrvs(String where) throws SQLException {
        // The where text is complete SQL without placeholders.
        return new MailSrvIterator(where);
    }

    public void importMailSrvs(Collection<MailSrv> rows) throws SQLException {
        // The id comes from an Optional; an unset id binds as null.
        importRows(rows, "MAILSRV", MAILSRV_COLS, s -> new Object[] { s.getId().orElse(null), s.getVersion() }, "ID", "VERSION");
    }

    // ============================================================ servers (cluster nodes)

    public As2Server createOrGetServer(String ip, int port) {
        // The node is looked up by IP and port and created on first sight.
        return orPanic(() -> {
            String sql = "select * from AS2SERVER where IP = ? and PORT = ?";
            As2Server s = first(sql, Database::as2Server, ip, port);
            if (s == null) {
                // The insert sets only IP, PORT and LAST_UPDATE; the row is read back to get its
                // ID and the other columns.
                insert("insert into AS2SERVER (IP, PORT, LAST_UPDATE) values (?, ?, ?)", ip, port, now());
                s = first(sql, Database::as2Server, ip, port);
            }
            return s;
        });
    }

    /**
     * Writes name, status and health check port and stamps the last update with the current time.
     */
    public void updServer(As2Server s) {
        Timestamp now = now();
        // Read by reflection, by field name, the counterpart of as2Server writing it.
        Integer healthCheckPort = ReflectionUtil.getRequiredFieldValue(s, f -> f.getName().equals("healthCheckPort"));
        // A null status is stored as NULL, otherwise as its enum name, which as2Server reads back.
        orPanic(() -> update("update AS2SERVER set NAME = ?, STATUS = ?, LAST_UPDATE = ?, HEALTH_CHECK_PORT = ? where ID = ?",
            s.getName(), s.getStatus() == null ? null : s.getStatus().name(), now, healthCheckPort, s.getId().orElse(null)));
        // The object gets the stamped time only after the update has run.
        s.setLastUpdate(now);
    }

    public As2ServerIterator selectAs2Server(String where) throws SQLException {
        return new As2ServerIterator(where);
    }

    public void deleteAS2Server(Long serverId) throws SQLException {
        // Removes only the node row; its transactions keep their SERVER_ID.
        update("delete from AS2SERVER where ID = ?", serverId);
    }

    public void delAllAs2Servers() throws SQLException {
        // Not version-checked.
        update("delete from AS2SERVER");
    }

    public long countTransactionsForServer(Long serverId) {
        // A null id needs "is null", because "SERVER_ID = ?" bound to NULL matches no row in SQL.
        return orPanic(() -> serverId == null ? count("select count(*) from TRANSACTION where SERVER_ID is null")
            : count("select count(*) from TRANSACTION where SERVER_ID = ?", serverId));
    }

    public void moveTransactions(Long fromServerId, Long toServerId) throws SQLException {
        // Reassigns the transactions of one cluster node to another, done or not.
        update("update TRANSACTION set SERVER_ID = ? where SERVER_ID = ?", toServerId, fromServerId);
    }

    public void importAs2Servers(Collection<As2Server> rows) throws SQLException {
        // An empty Cols: every AS2SERVER column is in the lead array. Status and health check port
        // are taken the same way as in updServer.
        importRows(rows, "AS2SERVER", new Cols<As2Server>(),
            s -> new Object[] { s.getId().orElse(null), s.getIp(), s.getPort(), s.getName(),
                s.getStatus() == null ? null : s.getStatus().name(), s.getLastUpdate(),
                ReflectionUtil.getRequiredFieldValue(s, f -> f.getName().equals("healthCheckPort")) },
            "ID", "IP", "PORT", "NAME", "STATUS", "LAST_UPDATE", "HEALTH_CHECK_PORT");
    }

    // ============================================================ transactions

    /**
     * Inserts a new transaction and gives it its id; CREATED and CHANGED are set to now (CREATED
     * only if unset). A message id already stored for the direction is a DuplicateKeyException.
     */
    public void writeTransaction(Transaction t) {
        Timestamp now = now();
        // A CREATED value set by the caller is kept; CHANGED is always set to now.
        if (t.getCreated() == null) {
            t.setCreated(now);
        }
        t.setChanged(now);
        try {
            // One ? per TRANSACTION column. ID and VERSION are left out, and the id comes back as
            // the generated key.
            Long id = insert("insert into TRANSACTION (" + TRANSACTION_COLS.names() + ") values ("
                + StringUtils.repeat("?", ", ", TRANSACTION_COLS.size()) + ")", TRANSACTION_COLS.values(t));
            t.setId(id);
            // The object starts at version 0 in memory.
            t.patchVersion(0);
        } catch (SQLException e) {
            // The message id index is recognised by its name. A violation of any other constraint
            // shuts the server down like any SQL failure.
            if (isDuplicate(e, "i_msgid")) {
                // Flagged on the object before the exception, so the caller can tell a repeated
                // message from other failures.
                t.setDuplicateMessageId(true);
                throw new DuplicateKeyException(DUPLICATE_KEY + t.getMsgid());
            }
            Eas2Thread.doPanicShutdown(e);
        }
    }

    /**
     * condition is appended to the WHERE clause, e.g. " and DONE = 0". The caller's version is not
     * compared: VERSION + 1 is computed in SQL.
     */
    private int updateTransaction(Transaction t, String condition) {
        Timestamp now = now();
        // The old CHANGED is kept so it can be restored when no row matched, leaving the object as
        // it is stored.
        Timestamp before = t.getChanged();
        t.setChanged(now);
        int n = orPanic(() -> update("update TRANSACTION set " + TRANSACTION_COLS.assignments()
            + ", VERSION = VERSION + 1 where ID = ?" + condition, concat(TRANSACTION_COLS.values(t), t.getId())));
        if (n > 0) {
            // Incremented locally to match the SQL, which added 1 to the stored version.
            t.patchVersion(t.getVersion() + 1);
        } else {
            t.setChanged(before);
        }
        return n;
    }

    /**
     * Writes the whole row and sets CHANGED to now.
     */
    public void updateTransaction(Transaction t) {
        // Writes the row unconditionally, apart from the ID.
        updateTransaction(t, "");
    }

    /**
     * Like updateTransaction, but leaves a row alone that is done already (an asynchronous MDN may
     * have finished it in the meantime).
     */
    public void updateTransactionIfOpen(Transaction t) {
        // The only condition added is DONE = 0, so a row finished elsewhere keeps its state.
        updateTransaction(t, " and DONE = 0");
    }

    public void delAllTransactions() throws SQLException {
        // Not version-checked. Multifiles, log lines and MDN texts are left untouched.
        update("delete from TRANSACTION");
    }

    /**
     * e.g. " 42 " is trimmed to 42. Null or non-numeric text gives null without a query.
     */
    public Transaction getTransactionFromId(String id) {
        long tid;
        try {
            tid = Long.parseLong(id.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        return orPanic(() -> first("select * from TRANSACTION where ID = ?", Database::transaction, tid));
    }

    public Transaction getTransactionFromMsgId(String msgid, String dir) {
        // The message id is unique per direction, so one row matches at most.
        return orPanic(() -> first("select * from TRANSACTION where MSGID = ? and DIR = ?", Database::transaction, msgid, dir));
    }

    public Transaction getTransactionFromOrgDocId(String orgDocId) {
        // Takes the lowest ID when several transactions share the document id.
        return orPanic(() -> first("select * from TRANSACTION where ORGDOCID = ? order by ID", Database::transaction, orgDocId));
    }

    /**
     * where is an SQL condition on TRANSACTION, as built by the GUI; newest first.
     */
    public TransactionIterator selectTransactions(String where) throws SQLException {
        // The where text is complete SQL without placeholders; newest first.
        return new TransactionIterator(where, " order by ID desc");
    }

    /**
     * Sent transactions waiting for their asynchronous MDN.
     */
    public TransactionIterator getMdnWaitTransactions(Optional<Long> serverId) throws IOException {
        // The status and DONE tests are fixed. Only the server filter is optional.
        try {
            return new TransactionIterator("DIR = 'S' and STATUS = " + Transaction.ST_ACK + " and DONE = 0"
                + serverCondition(serverId), " order by ID", serverArgs(serverId));
        } catch (SQLException e) {
            throw io(e);
        }
    }

    /**
     * Received transactions released for re-parsing.
     */
    public TransactionIterator getOrphanTransactionsForReparse(Optional<Long> serverId) throws IOException {
        try {
            // Only rows not in process are released for re-parsing.
            return new TransactionIterator("DIR = 'R' and STATUS = " + Transaction.ST_REPARSE + " and INPROCESS = 0"
                + serverCondition(serverId), " order by ID", serverArgs(serverId));
        } catch (SQLException e) {
            throw io(e);
        }
    }

    /**
     * A null pid uses "is null" and binds no argument, because "PID = NULL" matches nothing.
     */
    private static String pidCondition(String pid) {
        return pid == null ? " and PID is null" : " and PID = ?";
    }

    private static Object[] pidArgs(String pid) {
        // Matches pidCondition: one argument only when a ? was added.
        return pid == null ? new Object[0] : new Object[] { pid };
    }

    /**
     * Single-file parts of split multifile transactions, waiting to be sent; pid null means
     * transactions without partner.
     */
    public TransactionIterator getSplitTransactions(String pid, Optional<Long> serverId) throws IOException {
        try {
            // The pid argument comes first and the server id last, in the order of the appended
            // conditions.
            return new TransactionIterator(SPLIT_CONDITION + pidCondition(pid) + serverCondition(serverId), " order by ID",
                serverArgs(serverId, pidArgs(pid)));
        } catch (SQLException e) {
            throw io(e);
        }
    }

    /**
     * Sends in error that are not done yet (retry candidates, released and stopped ones included;
     * frozen ones wait for releaseFrozenTransactions).
     */
    public TransactionIterator getErrorTransactions(String pid, Optional<Long> serverId) throws IOException {
        try {
            // Same argument order as getSplitTransactions.
            return new TransactionIterator(ERROR_CONDITION + pidCondition(pid) + serverCondition(serverId), " order by ID",
                serverArgs(serverId, pidArgs(pid)));
        } catch (SQLException e) {
            throw io(e);
        }
    }

    /**
     * Received transactions whose asynchronous MDN could not be sent yet.
     */
    public TransactionIterator getMdnErrorTransactions(String pid) throws IOException {
        try {
            // No server filter, so MDN errors of all nodes are returned.
            return new TransactionIterator(MDN_ERROR_CONDITION + pidCondition(pid), " order by ID", pidArgs(pid));
        } catch (SQLException e) {
            throw io(e);
        }
    }

    public String[] getSplitTransactionPids(Optional<Long> serverId) {
        // Distinct PIDs, possibly including null for transactions without a partner, which
        // pidCondition handles.
        return strings(orPanic(() -> query("select distinct PID from TRANSACTION where " + SPLIT_CONDITION
            + serverCondition(serverId), rs -> rs.getString(1), serverArgs(serverId))));
    }

    public String[] getErrorTransactionPids(Optional<Long> serverId) {
        // Same rows as getErrorTransactions without a pid filter.
        return strings(orPanic(() -> query("select distinct PID from TRANSACTION where " + ERROR_CONDITION
            + serverCondition(serverId), rs -> rs.getString(1), serverArgs(serverId))));
    }

    /**
     * Received transactions fetched through a REST channel (delivered 1) longer than the given
     * minutes ago but not cleaned.
     */
    public TransactionIterator getOverDueTransactionsDeliveredIterator(int maxOverdueAgeMinutes) throws SQLException {
        // maxOverdueAgeMinutes * MINUTE is a long, e.g. 90 gives 5,400,000 ms.
        return new TransactionIterator("DIR = 'R' and " + REST_DELIVERED_CONDITION, " order by ID",
            ago(maxOverdueAgeMinutes * MINUTE));
    }

    public TransactionIterator getOverDueDeliveryReportDeliveredIterator(int maxOverdueAgeMinutes) throws SQLException {
        // Sends that requested a delivery report, with the same delivered and age test.
        return new TransactionIterator("DIR = 'S' and REQUESTDR > 0 and " + REST_DELIVERED_CONDITION, " order by ID",
            ago(maxOverdueAgeMinutes * MINUTE));
    }

    /**
     * Sends older than the given days that are still being retried.
     */
    public TransactionIterator getStopRetriesForOldTransactionsIterator(int maxRetryAgeDays) throws SQLException {
        // RETRIES >= 0 picks sends still counted for retry. The cutoff is tested against CREATED,
        // not CHANGED.
        return new TransactionIterator(ERROR_CONDITION + " and RETRIES >= 0 and CREATED < ?", " order by ID",
            ago(maxRetryAgeDays * DAY));
    }

    /**
     * Open (not done, not stopped) transactions older than the given days.
     */
    public TransactionIterator getStopOldTransactionsIterator(int maxOpenAgeDays) throws SQLException {
        // Both directions. Stopped ones are excluded so they are not stopped again.
        return new TransactionIterator("DONE = 0 and STATUS <> " + Transaction.ST_STPD + " and CREATED < ?", " order by ID",
            ago(maxOpenAgeDays * DAY));
    }

    /**
     * Deletes finished transactions created more than the given days ago, with their multifiles,
     * log lines and MDN messages; 0 days turns it off. Returns the number deleted.
     */
    public int delOldTransactions(int maxQueueAgeDays, Bool stopRequest) throws SQLException {
        // 0 or a negative value turns it off.
        if (maxQueueAgeDays <= 0) {
            return 0;
        }
        // All matching ids are loaded first, oldest first, then deleted in chunks.
        return deleteTransactions(query("select ID from TRANSACTION where DONE <> 0 and CREATED < ? order by ID",
            rs -> rs.getLong(1), ago(maxQueueAgeDays * DAY)), stopRequest);
    }

    /**
     * Deletes the oldest finished transactions beyond maxQueueCount; 0 turns it off.
     */
    public int reduceTransactionCount(long maxQueueCount, Bool stopRequest) throws SQLException {
        // 0 or a negative value turns it off.
        if (maxQueueCount <= 0) {
            return 0;
        }
        // e.g. 1,200 rows and a limit of 1,000 give an excess of 200. Open transactions count
        // towards the total, but only done ones are deleted, so fewer than 200 may go.
        long excess = count("select count(*) from TRANSACTION") - maxQueueCount;
        if (excess <= 0) {
            return 0;
        }
        return deleteTransactions(query("select ID from TRANSACTION where DONE <> 0 order by ID limit " + excess,
            rs -> rs.getLong(1)), stopRequest);
    }

    /**
     * Returns the number of TRANSACTION rows deleted.
     */
    private int deleteTransactions(List<Long> ids, Bool stopRequest) throws SQLException {
        int deleted = 0;
        // stopRequest is checked before each chunk, so a stop takes effect after the current chunk
        // and the count covers only what was deleted until then.
        for (int i = 0; i < ids.size() && !stopRequest.booleanValue(); i += DELETE_CHUNK) {
            // subList end is capped at the list size, so the last chunk may be shorter.
            Object[] chunk = ids.subList(i, Math.min(i + DELETE_CHUNK, ids.size())).toArray();
            // e.g. a chunk of 3 gives " in (?, ?, ?)".
            String in = " in (" + StringUtils.repeat("?", ", ", chunk.length) + ")";
            // Dependent rows go first, the TRANSACTION rows last.
            update("delete from MULTIFILE where TID" + in, chunk);
            update("delete from LOGLINE where TID" + in, chunk);
            update("delete from MDN_MESSAGE where TID" + in, chunk);
            // Only the transaction deletes are counted.
            deleted += update("delete from TRANSACTION where ID" + in, chunk);
        }
        return deleted;
    }

    /**
     * Stops a transaction (status 5, error) if it still matches the stop variant and version;
     * stopped sends stay open for the retry handler, which finishes them.
     */
    private void stop(Transaction t, String descr, long version, int statement) {
        // The id as text is the key for the in-JVM lock.
        String id = String.valueOf(t.getId());
        // A lock held elsewhere is reported like a version conflict.
        if (!Transaction.lock(id)) {
            throw new OptimisticLockingException(id, version);
        }
        try {
            // descr goes in front of the existing description, and abbreviate cuts the whole to
            // MAX_DESCR_SIZE with an ellipsis.
            String text = StringUtils.abbreviate(descr + (t.getDescr() == null ? "" : " " + t.getDescr()),
                Transaction.MAX_DESCR_SIZE);
            // DONE is set by direction in SQL: receives finish, sends stay open.
            // STOP_CONDITIONS[statement] adds the variant's test, so statement must be 0 to 3.
            int n = orPanic(() -> update("update TRANSACTION set STATUS = ?, ERROR = 1, INPROCESS = 0,"
                + " DONE = case when DIR = 'R' then 1 else 0 end, DESCR = ?, CHANGED = ?, VERSION = ?"
                + " where ID = ? and VERSION <= ?" + STOP_CONDITIONS[statement], Transaction.ST_STPD, text, now(),
                version + 1, t.getId(), version));
            // No row matched: the version was newer or the row no longer fits the stop variant.
            if (n == 0) {
                throw new OptimisticLockingException(id, version);
            }
            // The object is changed only after the update matched, mirroring the SQL assignments.
            t.setStatus(Transaction.ST_STPD);
            t.setError(1);
            t.setInprocess(0);
            t.setDone(t.isReceive() ? 1 : 0);
            t.patchVersion(version + 1);
        } finally {
            // Unlocked in finally, also when a conflict is thrown.
            Transaction.unlock(id);
        }
    }

    public void forceStopTransaction(Transaction t, String descr, int statement) {
        // Uses the object's own version, so it fails only if the row changed since the object was
        // read.
        stop(t, descr, t.getVersion(), statement);
    }

    public void stopTransaction(Transaction t, String username, long version, int statement) {
        // The row's DESCR gets the stopping user in front of the old description.
        stop(t, String.format("[STOPPED by %s]", username), version, statement);
        logger.info("transaction {} stopped by {}", t.getId(), username);
        // Puts the same prefix on the object's description, since stop() writes it only to the
        // row.
        t.setDescr(StringUtils.abbreviate(String.format("[STOPPED by %s] ", username) + StringUtils.defaultString(t.getDescr()),
            Transaction.MAX_DESCR_SIZE));
    }

    /**
     * Releases a transaction for a new send attempt (status 4), or for re-parsing (status 13).
     */
    public void releaseTransaction(String username, String id, boolean reparse, long version) {
        // The id is logged as given, before the lock is taken.
        logger.info("transaction {} released by {}{}", id, username, reparse ? " for re-parsing" : "");
        // Re-parse sets only STATUS. A send release also reopens the transaction and resets its
        // retry count.
        releaseById(id, version, reparse ? "STATUS = " + Transaction.ST_REPARSE
            : "STATUS = " + Transaction.ST_RLSD + ", DONE = 0, RETRIES = 0");
    }

    public void releaseMdnForTransaction(String username, String id, long version) {
        logger.info("MDN of transaction {} released by {}", id, username);
        // Reopens the MDN and resets the retries. DONE of the transaction stays as it is.
        releaseById(id, version, "STATUS = " + Transaction.ST_MDN_RLSD + ", MDNDONE = 0, RETRIES = 0");
    }

    /**
     * assignments is SQL text from the callers, placed before CHANGED and VERSION.
     */
    private void releaseById(String id, long version, String assignments) {
        if (!Transaction.lock(id)) {
            throw new OptimisticLockingException(id, version);
        }
        try {
            // A non-numeric id throws NumberFormatException after the lock is taken, and finally
            // releases the lock.
            long tid = Long.parseLong(id);
            int n = orPanic(() -> update("update TRANSACTION set " + assignments
                + ", CHANGED = ?, VERSION = ? where ID = ? and VERSION <= ?", now(), version + 1, tid, version));
            if (n == 0) {
                throw new OptimisticLockingException(id, version);
            }
        } finally {
            Transaction.unlock(id);
        }
    }

    /**
     * Releases all releasable sends of the partner (error, done, not stopped); returns how many.
     */
    public int releasePartnerTransactions(String username, String pid) {
        logger.info("transactions of partner '{}' released by {}", pid, username);
        // No lock and no version check, unlike releaseById. "NAME is not null" limits it to sends
        // that have a file name.
        return orPanic(() -> update("update TRANSACTION set STATUS = ?, DONE = 0, RETRIES = 0, CHANGED = ?,"
            + " VERSION = VERSION + 1 where PID = ? and DIR = 'S' and ERROR <> 0 and DONE <> 0 and STATUS <> ?"
            + " and NAME is not null", Transaction.ST_RLSD, now(), pid, Transaction.ST_STPD));
    }

    /**
     * Sets the retry counter of the partner's open sends in error back to 0; returns how many.
     */
    public int resetRetryCountForPartnerTransactions(String username, String pid) {
        logger.info("retry counters of partner '{}' reset by {}", pid, username);
        // ERROR_CONDITION is plain SQL appended after "PID = ?", so pid is the only argument.
        return orPanic(() -> update("update TRANSACTION set RETRIES = 0, VERSION = VERSION + 1 where PID = ? and "
            + ERROR_CONDITION + " and RETRIES > 0", pid));
    }

    /**
     * Frozen sends of the partner (retry pattern "-") become released ones.
     */
    public void releaseFrozenTransactions(String pid) throws SQLException {
        // Only open frozen sends of the partner change; the retry count starts again at 0.
        update("update TRANSACTION set STATUS = ?, RETRIES = 0, VERSION = VERSION + 1 where PID = ? and DIR = 'S'"
            + " and STATUS = ? and DONE = 0", Transaction.ST_RLSD, pid, Transaction.ST_FRZN);
    }

    public ArrayList<String> getTransactionColumnValues(String column) {
        // column goes into the SQL as text, so it must be a TRANSACTION_COLS name. ID and VERSION
        // are not in that list and are refused.
        if (TRANSACTION_COLS.stream().noneMatch(c -> c.name.equals(column))) {
            throw new IllegalArgumentException("unknown transaction column: " + column);
        }
        // Distinct non-null values, read as strings and sorted in database order.
        return new ArrayList<>(orPanic(() -> query("select distinct " + column + " from TRANSACTION where " + column
            + " is not null order by " + column, rs -> rs.getString(1))));
    }

    /**
     * The days (yyyy-mm-dd) on which transactions were created, newest first.
     */
    public String[] getTransactionDates() {
        // The cast to date drops the time of day, and Date.toString gives yyyy-mm-dd.
        return strings(orPanic(() -> query("select distinct cast(CREATED as date) D from TRANSACTION"
            + " where CREATED is not null order by D desc", rs -> rs.getDate(1).toString())));
    }

    /**
     * The stored status of the transaction, -1 if it is gone.
     */
    public int getStatusFor(Transaction t) {
        // -1 stands for a missing row, as no stored status is negative here.
        Integer status = orPanic(() -> first("select STATUS from TRANSACTION where ID = ?", rs -> rs.getInt(1), t.getId()));
        return status == null ? -1 : status;
    }

    /**
     * Id of an open send of this file, 0 if there is none.
     */
    public long isTransactionPending(Path file) {
        // setName turns the path into the stored NAME form, so the comparison uses the same text
        // that was stored.
        Transaction probe = new Transaction();
        probe.setName(file);
        // min(ID) is NULL when nothing matches, and count() turns that into 0.
        return orPanic(() -> count("select min(ID) from TRANSACTION where DIR = 'S' and NAME = ? and DONE = 0",
            probe.getName()));
    }

    /**
     * Id of a received transaction whose MDN (file named by the message id) is still being sent, 0
     * if there is none.
     */
    public long isMdnPending(Path file) {
        // Only the file name, without its directory, is compared with MSGID.
        return orPanic(() -> count("select min(ID) from TRANSACTION where DIR = 'R' and MSGID = ? and MDNDONE = 0"
            + " and STATUS in (?, ?)", file.getFileName().toString(), Transaction.ST_NEW_MDN, Transaction.ST_MDN_RLSD));
    }

    /**
     * Oldest received transaction of the REST channel that is finished and not fetched yet.
     */
    public Transaction getNextFinishedRestTransaction(String usedColumn, String deliveredColumn) {
        // Used columns must be 1 and delivered columns must equal REST_AVAILABLE.
        return nextRestTransaction(REST_RECEIVE_CONDITION, usedColumn, deliveredColumn);
    }

    public Transaction getNextFinishedRestTransactionWithDeliveryReport(String usedColumn, String deliveredColumn) {
        // Same as getNextFinishedRestTransaction, for sends with a delivery report.
        return nextRestTransaction(REST_REPORT_CONDITION, usedColumn, deliveredColumn);
    }

    private Transaction nextRestTransaction(String condition, String usedColumn, String deliveredColumn) {
        // The column names go into the SQL as text, so they are first checked against the
        // RestReceiveChannel field names.
        restColumns(usedColumn, deliveredColumn);
        return orPanic(() -> first("select * from TRANSACTION where " + condition + " and " + usedColumn + " = 1 and "
            + deliveredColumn + " = ? order by ID limit 1", Database::transaction, Transaction.REST_AVAILABLE));
    }

    /**
     * Throws on the first name that is neither a used nor a delivered field of any channel.
     */
    private static void restColumns(String... columns) {
        for (String column : columns) {
            if (Arrays.stream(RestReceiveChannel.values())
                .noneMatch(c -> c.getUsedFieldName().equals(column) || c.getDeliveredFieldName().equals(column))) {
                throw new IllegalArgumentException("unknown REST channel column: " + column);
            }
        }
    }

    /**
     * Ids of the channel's received transactions, fetched (delivered or cleaned) or not.
     */
    public List<Long> getTransactionIds(RestReceiveChannel channel, boolean delivered) {
        // Ids of received transactions for the channel.
        return restTransactionIds(REST_RECEIVE_CONDITION, channel, delivered);
    }

    public List<Long> getTransactionIdsWithDeliveryReport(RestReceiveChannel channel, boolean delivered) {
        // Ids of sends with a delivery report for the channel.
        return restTransactionIds(REST_REPORT_CONDITION, channel, delivered);
    }

    private List<Long> restTransactionIds(String condition, RestReceiveChannel channel, boolean delivered) {
        // delivered true selects every state except REST_AVAILABLE, that is fetched or cleaned.
        // The channel's columns come from the enum itself.
        return orPanic(() -> query("select ID from TRANSACTION where " + condition + " and " + channel.getUsedFieldName()
            + " = 1 and " + channel.getDeliveredFieldName() + (delivered ? " <> ?" : " = ?") + " order by ID",
            rs -> rs.getLong(1), Transaction.REST_AVAILABLE));
    }

    public void importTransactions(Collection<Transaction> rows) throws SQLException {
        // IDs and versions are kept, as in the other imports.
        importRows(rows, "TRANSACTION", TRANSACTION_COLS, t -> new Object[] { t.getId(), t.getVersion() }, "ID", "VERSION");
    }

    // ============================================================ multifiles

    public void writeMultifile(Multifile mf) {
        // The row is written from the SQL that the multifile builds itself.
        orPanic(() -> execute(mf.getSqlStatement()));
    }

    /**
     * Deletes all multifile rows of the transaction with id tid.
     */
    public void delMultifile(long tid) {
        // Removes all multifile rows of that transaction.
        orPanic(() -> update("delete from MULTIFILE where TID = ?", tid));
    }

    public MultifileIterator getMultifilesForTransaction(Transaction t) throws IOException {
        try {
            // The TID is the single bound argument.
            return new MultifileIterator("TID = ?", t.getId());
        } catch (SQLException e) {
            throw io(e);
        }
    }

    public MultifileIterator selectMultifiles(String where) throws SQLException {
        // The where text is complete SQL without placeholders.
        return new MultifileIterator(where);
    }

    public void delAllMultifiles() throws SQLException {
        // Not version-checked.
        update("delete from MULTIFILE");
    }

    public void importMultifiles(Collection<Multifile> rows) throws SQLException {
        // Only ID is a lead column; TID and the rest come from MULTIFILE_COLS.
        importRows(rows, "MULTIFILE", MULTIFILE_COLS, m -> new Object[] { m.getId() }, "ID");
    }

    // ============================================================ MDN messages and log lines

    /**
     * Stores the MDN text of a transaction, replacing an earlier one.
     */
    public void insertMdnMessage(long tid, String msg) {
        // Tries the insert first. A duplicate on the TID index turns into an update of that row.
        try {
            update("insert into MDN_MESSAGE (TID, MSG) values (?, ?)", tid, msg);
        } catch (SQLException e) {
            // Any other failure shuts the server down; if doPanicShutdown returns, the update
            // below still runs.
            if (!isDuplicate(e, "i_trans_id")) {
                Eas2Thread.doPanicShutdown(e);
            }
            orPanic(() -> update("update MDN_MESSAGE set MSG = ? where TID = ?", msg, tid));
        }
    }

    public String getMdnMessage(long tid) {
        // Null when no MDN text is stored.
        return orPanic(() -> first("select MSG from MDN_MESSAGE where TID = ?", rs -> rs.getString(1), tid));
    }

    public void delObsoleteMdnMessages() throws SQLException {
        // Removes MDN texts whose transaction is gone.
        update("delete from MDN_MESSAGE where TID not in (select ID from TRANSACTION)");
    }

    /**
     * Called by the database log appender: a failure is reported on stderr only, since logging it
     * would come back here.
     */
    public void writeLogEntry(int level, long tid, String thread, String text) {
        try {
            // Thread names are cut to 255 characters and texts to 16384 by StringUtils.left, which
            // passes null through as null.
            update("insert into LOGLINE (TID, LOG_LEVEL, THREAD, LOG_TEXT, CREATED) values (?, ?, ?, ?, ?)", tid, level,
                StringUtils.left(thread, 255), StringUtils.left(text, 16384), now());
        } catch (SQLException e) {
            System.err.println("writing log line failed: " + e.getMessage());
        }
    }

    public LogLine[] getLogLinesForTid(String tid) {
        // Non-numeric text gives an empty array without a query.
        long id;
        try {
            id = Long.parseLong(tid.trim());
        } catch (NumberFormatException e) {
            return new LogLine[0];
        }
        // Lines of the transaction in the order they were written.
        return orPanic(() -> query("select * from LOGLINE where TID = ? order by ID", Database::logLine, id))
            .toArray(new LogLine[0]);
    }

    public void delOldLogLines(int maxLogAgeDays) throws SQLException {
        // 0 or less turns it off; the cutoff is tested against CREATED.
        if (maxLogAgeDays > 0) {
            update("delete from LOGLINE where CREATED < ?", ago(maxLogAgeDays * DAY));
        }
    }

    // ============================================================ admin

    private static final String AUDIT_LOG_KEY = "AUDIT_LOG_IN_PLACE";

    /**
     * Empty where the audit log is not supported (it runs on MySQL only), else whether it was
     * populated already.
     */
    public Optional<Boolean> isAuditLogInPlace() throws SQLException {
        // The call makes sure the ConnectionManager exists before the static isMySQL() is asked.
        cm();
        if (!ConnectionManager.isMySQL()) {
            return Optional.empty();
        }
        // A missing row, or any value other than "1", means false.
        return Optional.of("1".equals(first("select AVALUE from ADMIN where AKEY = ?", rs -> rs.getString(1), AUDIT_LOG_KEY)));
    }

    public void setAuditLogInPlace() throws SQLException {
        // Update first and insert only when no row had the key, so there is one ADMIN row per key.
        if (update("update ADMIN set AVALUE = '1' where AKEY = ?", AUDIT_LOG_KEY) == 0) {
            update("insert into ADMIN (AKEY, AVALUE) values (?, '1')", AUDIT_LOG_KEY);
        }
    }
}
