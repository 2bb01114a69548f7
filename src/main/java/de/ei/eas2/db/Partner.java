/*
 * Holds one partner's connection, security, mail and interface settings and moves them between the
 * in-memory fields, a tab-separated text dump, an SQL insert statement and an XML record. Field
 * order is the contract that ties these paths together: dumpObject and loadObject walk the same
 * sequence, including the srvSchemaGen-gated tail and the certificate block, and getSqlStatement
 * appends values in INSERT_STATEMENT's column order. The partner's certificates live in a list
 * whose entries are stamped with the current pid when attached, so pid should be set before
 * certificates are added. XML import is keyed by the record's generation and either fills defaults
 * or converts obsolete key aliases for older records.
 */
package de.ei.eas2.db;

import de.ei.commons.exception.LoadException;
import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.audit.Auditable;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Implements Auditable through getLocalId, which returns pid, and through getAllRecordsInDatabase.
 */
public class Partner
        extends DbObject
        implements XMLExportable, XMLImportable, VersionAware, Serializable, InterfaceUsage, Auditable
{
    private static final long serialVersionUID = 2L;

    /**
     * Column prefix of the insert, ending in an open "values (" that getSqlStatement completes.
     * The 52 columns listed must stay in the same order as the values appended there;
     * STOP_RECEIVING and LEGACY_MDN sit after ENABLED rather than at the end. No id, version or
     * DOWN column is included.
     */
    @SuppressWarnings("squid:S1192")
    private static final String INSERT_STATEMENT =
            "insert into PARTNER (PID,MASTER,FORWARD,MYID,HISID,CIPHER,SIGN_ALGO,MICALG,SSL_CIPHERS,SSL_PROTOCOLS,USESSL,MYSSLKEY,"
                    + "USESNI,SNI_SERVERNAME,PUREHTTP,FORMDATA,HTTPUSER,HTTPPASSWD,SERVER,PORTNO,URI,STL,ACKMODE,MDNTIMEOUT,"
                    + "EMAIL,EMAILOSND,EMAILORCV,EMAILOMDNTO,EMAILDRYRUN,SIGN,ENCRYPT,COMPRS,AUTOACK,SMTP,MAILSRV,RECEIPTMODE,"
                    + "RECEIPTTEXT,RETRYPATTERN,ENABLED,STOP_RECEIVING,LEGACY_MDN,"
                    + "DESCR,INTERFACE_ROOT,CMD_ON_RECV, FORCE_SNGL_FILE, CUST_NO,PRIMARY_USED,SECONDARY_USED,PRIMARY_REST_USED,SECONDARY_REST_USED,TERTIARY_REST_USED,QUATERNARY_REST_USED) values (";

    /**
     * Numeric row key; the text dump reads and writes it, but the SQL insert and the XML record do
     * not include it.
     */
    private long id;
    /** Enterprise ID: Partner ID **/
    private String pid;
    /** Enterprise ID: Master **/
    private String master;
    /** Internal forwarding **/
    private String forward;
    /** AS2 ID: my ID */
    private String myid;
    /** AS2 ID: his ID */
    private String hisid;

    /**
     * Kept only through its getter and setter; none of the dump, SQL or XML paths store it. On XML
     * import below generation 9, the USEALLKEYS field is read into a local instead and decides
     * which old aliases become certificates.
     */
    private int useallkeys;

    /** Obsolete, retained because of database versions older than v9 */
    private String keyalias;
    /** Obsolete, retained because of database versions older than v9 */
    private String keyalias2;
    /** Obsolete, retained because of database versions older than v9 */
    private String mykeyalias;
    /** Obsolete, retained because of database versions older than v9 */
    private String mykeyalias2;

    /**
     * Never null after construction or setPartnerCerts. getPartnerCerts hands out this list
     * itself, so changes made by the caller act on this partner directly.
     */
    private List<PartnerCert> partnerCerts = new ArrayList<>();

    private String cipher;
    private String signAlgo;
    private String micAlg;
    private String sslCiphers;
    private String sslProtocols;

    /**
     * Nonzero selects https in getCompleteUrl; zero makes getUsesni report 0 whatever usesni
     * holds.
     */
    private int usessl;
    private String mysslkey;
    /**
     * Raw stored flag. getUsesni masks it to 0 while usessl is 0, but dumpObject writes this raw
     * value.
     */
    private int usesni;
    private String sniServerName;

    private int purehttp;
    private int formdata;

    private String httpuser;
    private String httppasswd;

    private String server;
    private int portno;
    private String uri;
    private int stl;
    private int ackmode;
    private int mdntimeout;

    private String email;
    private String emailosnd;
    private String emailorcv;
    private String emailomdnto;
    private String emaildryrun;

    private int sign;
    private int encrypt;
    private int compress; /* "compress", not "compression"! */
    private int autoack;
    private int smtp; /* 0: normal, 1: S/MIME to email, 2: PGP */
    private String mailsrv;

    private int receiptMode;
    private String receiptText;

    private String retryPattern;

    private int enabled; /* 0: disabled, 1: enabled, 2: send-only, 3: receive-only */

    private int stopReceiving;

    private String descr;

    private int interfaceRoot;

    private int cmdOnRecv;
    private int forceSingleFile;

    private String custNo;

    /** Whether the primary interface is used */
    private int primaryInterfaceUsed;
    /** Whether the secondary interface is used */
    private int secondaryInterfaceUsed;
    /** Whether the primary REST interface is used */
    private int primaryRestInterfaceUsed;
    /** Whether the secondary REST interface is used */
    private int secondaryRestInterfaceUsed;
    /** Whether the tertiary REST interface is used */
    private int tertiaryRestInterfaceUsed;
    /** Whether the quaternary REST interface is used */
    private int quaternaryRestInterfaceUsed;

    private int legacyMDN;

    @Version
    private Long version;

    /**
     * Carried only by the text dump; the SQL insert and the XML record leave it out.
     */
    private int down;

    /**
     * Limit that setDescr passes to nullify together with the description.
     */
    private static final int MAX_DESCR_SIZE = 512;
    /**
     * Read once per instance when it is constructed. compareTo consults the flag of the object it
     * is called on to choose between pid ordering and myid/hisid ordering. The field is not
     * transient, so it is serialized, and a deserialized Partner keeps the serialized value
     * without calling PropertyReader again.
     */
    boolean isConnectVersion = PropertyReader.isConnectVersion();

    public final static int ACK_NONE = 0;
    public final static int ACK_SYNC = 1;
    public final static int ACK_ASYN = 2;
    public final static int ACK_MAIL = 3;

    public final static int RM_NEVER = 0;
    public final static int RM_ONREQ = 1;
    public final static int RM_ALLWS = 2;

    /**
     * Values of smtp that getCompleteUrl checks; any other value yields UNKOWN_URL.
     */
    public final static int SMTP_NO = 0;
    public final static int SMTP_SMIME = 1;
    public final static int SMTP_PGP = 2;

    public final static int IR_PRIMARY = 0;
    public final static int IR_SECONDARY= 1;
    public final static int IR_BOTHY = 2;

    /**
     * Values of enabled that the receive and send queries below test against.
     */
    public final static int ENABLE_NONE = 0;  // "disabled"
    public final static int ENABLE_BOTH = 1;  // "enabled"
    public final static int ENABLE_SEND = 2;  // "send-only"
    public final static int ENABLE_RECV = 3;  // "receive-only"

    /**
     * XML record generation written by asXmlElement. loadXmlRecord rejects records of a higher
     * generation and uses lower numbers to decide which fields exist, so a newly exported field
     * needs this raised and a matching gen check on import.
     */
    static final int generation = 11;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getPid()
    {
        return pid;
    }

    /**
     * Certificates already in the list keep the partner id they were given; only later
     * addPartnerCert and setPartnerCerts calls pick up the new pid.
     */
    public void setPid(String pid)
    {
        this.pid = nullify(pid);
    }

    public String getMaster()
    {
        return master;
    }

    public void setMaster(String master)
    {
        this.master = nullify(master);
    }

    public String getForward()
    {
        return forward;
    }

    public void setForward(String forward)
    {
        this.forward = forward;
    }

    public String getMyid()
    {
        return myid;
    }

    public void setMyid(String myid)
    {
        this.myid = nullify(myid);
    }

    public String getHisid()
    {
        return hisid;
    }

    public void setHisid(String hisid)
    {
        this.hisid = nullify(hisid);
    }

    public int getUseallkeys()
    {
        return useallkeys;
    }

    public void setUseallkeys(int useallkeys)
    {
        this.useallkeys = useallkeys;
    }

    public String getKeyalias()
    {
        return keyalias;
    }

    public void setKeyalias(String keyalias)
    {
        this.keyalias = nullify(keyalias);
    }

    public String getKeyalias2()
    {
        return keyalias2;
    }

    public void setKeyalias2(String keyalias2)
    {
        this.keyalias2 = nullify(keyalias2);
    }

    public String getMykeyalias()
    {
        return mykeyalias;
    }

    public void setMykeyalias(String mykeyalias)
    {
        this.mykeyalias = nullify(mykeyalias);
    }

    public String getMykeyalias2()
    {
        return mykeyalias2;
    }

    public void setMykeyalias2(String mykeyalias2)
    {
        this.mykeyalias2 = nullify(mykeyalias2);
    }

    public List<PartnerCert> getPartnerCerts()
    {
        return partnerCerts;
    }

    /**
     * Copies the list into a new ArrayList, so later adds or removes on the caller's list do not
     * reach this partner. The PartnerCert objects themselves are shared, and each is stamped with
     * the current pid. Null clears the certificates by installing an empty list.
     */
    public void setPartnerCerts(List<PartnerCert> partnerCerts)
    {
        if (partnerCerts != null) {
            this.partnerCerts = new ArrayList<>(partnerCerts);
            partnerCerts.forEach(partnerCert -> partnerCert.setPartnerId(this.pid));
        } else {
            this.partnerCerts = new ArrayList<>();
        }
    }

    /**
     * Stamps the certificate with the current pid before appending, so the pid must be set first.
     * Duplicates are not checked, and a null argument throws NullPointerException at setPartnerId
     * before anything is added.
     */
    public void addPartnerCert(final PartnerCert partnerCert)
    {
        if (this.partnerCerts == null) {
            this.partnerCerts = new ArrayList<>();
        }
        partnerCert.setPartnerId(this.pid);
        partnerCerts.add(partnerCert);
    }

    public String getCipher()
    {
        return cipher;
    }

    /**
     * Unlike the id and address setters, the algorithm, SSL, mail-server and receipt setters store
     * the value unchanged, without going through nullify.
     */
    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getSignAlgo() {
        return signAlgo;
    }

    public void setSignAlgo(String signAlgo) {
        this.signAlgo = signAlgo;
    }

    public String getMicAlg()
    {
        return micAlg;
    }

    public void setMicAlg(String micAlg) {
        this.micAlg = micAlg;
    }

    public String getSslCiphers()
    {
        return sslCiphers;
    }

    public void setSslCiphers(String sslCiphers) {
        this.sslCiphers = sslCiphers;
    }

    public String getSslProtocols()
    {
        return sslProtocols;
    }

    public void setSslProtocols(String sslProtocols) {
        this.sslProtocols = sslProtocols;
    }

    public int getUsessl()
    {
        return usessl;
    }

    public void setUsessl(int usessl)
    {
        this.usessl = usessl;
    }

    public String getMysslkey()
    {
        return mysslkey;
    }

    public void setMysslkey(String mysslkey)
    {
        this.mysslkey = mysslkey;
    }

    /**
     * Reports SNI as off whenever SSL is off; for example, usessl 0 with usesni 1 returns 0.
     * getSqlStatement and asXmlElement read through this getter, so that combination is stored and
     * exported as 0.
     */
    public int getUsesni() {
        if (usessl == 0) {
            return 0;
        } else {
            return usesni;
        }
    }

    public void setUsesni(int usesni) {
        this.usesni = usesni;
    }

    public String getSniServerName() {
        return sniServerName;
    }

    public void setSniServerName(String sniServerName) {
        this.sniServerName = sniServerName;
    }

    public int getPurehttp()
    {
        return purehttp;
    }

    public void setPurehttp(int purehttp)
    {
        this.purehttp = purehttp;
    }

    public int getFormdata()
    {
        return formdata;
    }

    public void setFormdata(int formdata)
    {
        this.formdata = formdata;
    }

    public String getHttpuser()
    {
        return httpuser;
    }

    public void setHttpuser(String httpuser) {
        this.httpuser = nullify(httpuser);
    }

    public String getHttppasswd() {
        return httppasswd;
    }

    public void setHttppasswd(String httppasswd) {
        this.httppasswd = nullify(httppasswd);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = nullify(server);
    }

    public int getPortno() {
        return portno;
    }

    public void setPortno(int portno) {
        this.portno = portno;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = nullify(uri);
    }

    public int getStl() {
        return stl;
    }

    public void setStl(int stl) {
        this.stl = stl;
    }

    public int getAckmode() {
        return ackmode;
    }

    public void setAckmode(int ackmode) {
        this.ackmode = ackmode;
    }

    public int getMdntimeout() {
        return mdntimeout;
    }

    public void setMdntimeout(int mdntimeout) {
        this.mdntimeout = mdntimeout;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = nullify(email);
    }

    public String getEmailOSnd()
    {
        return emailosnd;
    }

    public void setEmailOSnd(String emailosnd) {
        this.emailosnd = nullify(emailosnd);
    }

    public String getEmailORcv() {
        return emailorcv;
    }

    public void setEmailORcv(String emailorcv) {
        this.emailorcv = nullify(emailorcv);
    }

    public String getEmailOMdnTO() {
        return emailomdnto;
    }

    public void setEmailOMdnTO(String emailomdnto) {
        this.emailomdnto = nullify(emailomdnto);
    }

    public String getEmailDryRun() {
        return emaildryrun;
    }

    public void setEmailDryRun(String emaildryrun) {
        this.emaildryrun = nullify(emaildryrun);
    }

    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public int getCompress() {
        return compress;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public int getAutoack() {
        return autoack;
    }

    public void setAutoack(int autoack) {
        this.autoack = autoack;
    }

    public int getSmtp() {
        return smtp;
    }

    public void setSmtp(int smtp) {
        this.smtp = smtp;
    }

    public String getMailsrv() {
        return mailsrv;
    }

    public void setMailsrv(String mailsrv) {
        this.mailsrv = mailsrv;
    }

    public int getReceiptMode() {
        return receiptMode;
    }

    public void setReceiptMode(int receiptMode) {
        this.receiptMode = receiptMode;
    }

    public String getReceiptText() {
        return receiptText;
    }

    public void setReceiptText(String receiptText) {
        this.receiptText = receiptText;
    }

    public String getRetryPattern() {
        return retryPattern;
    }

    public void setRetryPattern(String retryPattern) {
        this.retryPattern = nullify(retryPattern);
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = nullify(descr, MAX_DESCR_SIZE);
    }

    public int getInterfaceRoot() {
        return interfaceRoot;
    }

    public void setInterfaceRoot(int interfaceRoot) {
        this.interfaceRoot = interfaceRoot;
    }

    public int getCmdOnRecv() {
        return cmdOnRecv;
    }

    public void setCmdOnRecv(int cmdOnRecv) {
        this.cmdOnRecv = cmdOnRecv;
    }

    public int getForceSingleFile() {
        return forceSingleFile;
    }

    public void setForceSingleFile(int forceSingleFile) {
        this.forceSingleFile = forceSingleFile;
    }

    public String getCustNo() {
        return custNo;
    }

    public void setCustNo(String custNo) {
        this.custNo = custNo;
    }

    public int getDown() {
        return down;
    }

    public void setDown(int down) {
        this.down = down;
    }

    public int getStopReceiving()
    {
        return stopReceiving;
    }

    public void setStopReceiving(int stopReceiving)
    {
        this.stopReceiving = stopReceiving;
    }

    /**
     * Only exactly 1 counts as true; values such as 2 or -1 read as false here, although
     * getLegacyMDN returns them as they are.
     */
    public boolean isLegacyMDN() {
        return legacyMDN == 1;
    }

    public int getLegacyMDN() {
        return legacyMDN;
    }

    public void setLegacyMDN(int legacyMDN) { this.legacyMDN = legacyMDN; }

    /**
     * Receiving is off for disabled (0) and send-only (2). A value outside 0 to 3, such as 4,
     * makes both this and isReceiveEnabled return false.
     */
    public boolean isReceiveDisabled() {
        return enabled == ENABLE_NONE || enabled == ENABLE_SEND;
    }

    public boolean isReceiveEnabled() {
        return enabled == ENABLE_BOTH || enabled == ENABLE_RECV;
    }

    /**
     * Written as a negation, so anything other than enabled (1) or send-only (2) counts as
     * send-disabled; 0, 3 and out-of-range values such as 4 all return true.
     */
    public boolean isSendDisabled() {
        return enabled != ENABLE_BOTH && enabled != ENABLE_SEND;
    }

    /**
     * Fixed strings that getCompleteUrl returns for the mail transports and for unknown smtp
     * values.
     */
    static final String UNKOWN_URL = "?";
    static final String SMTP_PGP_URL = "SMTP (PGP)";
    static final String SMTP_S_MIME_URL = "SMTP (S/MIME)";

    public String getCompleteUrl() {
    	// Credentials are added only when httpuser is non-null; a password without a user is left
    	// out entirely.
    	if(smtp == SMTP_NO)
    		return (usessl != 0? "https://": "http://") + 
    			   ((httpuser == null)? "":
    			   (httpuser + 
    			   ((httppasswd == null)? "":
   			       (":" + httppasswd)) + 
   			       "@")) + 
    			   denullify(server) + ":" +
    			   portno + denullify(uri);
    	else if(smtp == SMTP_SMIME)
    		return SMTP_S_MIME_URL;
    	else if(smtp == SMTP_PGP)
    		return SMTP_PGP_URL;
    	else
    		return UNKOWN_URL;
}
    /**
     * Produces one tab-separated line whose positions loadObject reads back one by one, so any
     * field added, removed or reordered here must change there at the same place. stopReceiving
     * and legacyMDN appear only when srvSchemaGen exceeds 31 and 34 respectively, so both sides
     * must see the same srvSchemaGen. Null fields are concatenated as the text null, and a value
     * containing a tab would shift every later position.
     */
    @SuppressWarnings("squid:S1192")
    @Override
    public String dumpObject()
    {
        // The closing "." follows the certificate block. Because String.split drops only trailing
        // empty strings, the "." keeps any empty fields before it from being lost when loadObject
        // splits the line.
        return id + "\t" +
                pid + "\t" +
                master + "\t" +
                forward + "\t" +
                myid + "\t" +
                hisid + "\t" +
                cipher + "\t" +
                signAlgo + "\t" +
                micAlg + "\t" +
                sslCiphers + "\t" +
                sslProtocols + "\t" +
                usessl + "\t" +
                mysslkey + "\t" +
                usesni + "\t" +
                sniServerName + "\t" +
                purehttp + "\t" +
                formdata + "\t" +
                httpuser + "\t" +
                httppasswd + "\t" +
                server + "\t" +
                portno + "\t" +
                uri + "\t" +
                stl + "\t" +
                ackmode + "\t" +
                mdntimeout + "\t" +
                email + "\t" +
                emailosnd + "\t" +
                emailorcv + "\t" +
                emailomdnto + "\t" +
                emaildryrun + "\t" +
                sign + "\t" +
                encrypt + "\t" +
                compress + "\t" +
                autoack + "\t" +
                smtp + "\t" +
                mailsrv + "\t" +
                receiptMode + "\t" +
                receiptText + "\t" +
                retryPattern + "\t" +
                enabled + "\t" +
                descr + "\t" +
                interfaceRoot + "\t" +
                cmdOnRecv + "\t" +
                forceSingleFile + "\t" +
                custNo + "\t" +
                getVersion() + "\t" +
                primaryInterfaceUsed + "\t" +
                secondaryInterfaceUsed + "\t" +
                primaryRestInterfaceUsed + "\t" +
                secondaryRestInterfaceUsed + "\t" +
                tertiaryRestInterfaceUsed + "\t" +
                quaternaryRestInterfaceUsed + "\t" +
                down + "\t" +
                (srvSchemaGen > 31 ? stopReceiving + "\t" : "") +
                (srvSchemaGen > 34 ? legacyMDN + "\t" : "") +
                dumpPartnerCerts() + "\t" +
                ".";
    }

    /**
     * Writes a count followed by each certificate's own dump; for example, two certificates give
     * "2", a tab, the first dump, a tab and the second dump. An empty list yields just "0", so
     * loadPartnerCerts always finds a count.
     */
    private String dumpPartnerCerts()
    {
        if (!partnerCerts.isEmpty()) {
            return partnerCerts.size() + "\t" +
                    partnerCerts.stream()
                            .map(PartnerCert::dumpObject)
                            .collect(Collectors.joining("\t"));
        } else {
            return "0";
        }
    }

    /**
     * Splits on tabs and assigns fields in the exact order dumpObject writes them, with the index
     * i advancing once per field. A number that fails to parse, a line with too few fields or a
     * certificate load error is rethrown as LoadObjectException, and fields assigned before the
     * failure keep their new values. The trailing "." and anything after the certificates are not
     * inspected.
     */
    @Override
    public void loadObject(String o) throws LoadObjectException
    {
        String[] fields = o.split("\t");

        try {
            int i = 0;
            id = Long.parseLong(fields[i++]);
            pid = nullify(fields[i++]);
            master = nullify(fields[i++]);
            forward = nullify(fields[i++]);
            myid = nullify(fields[i++]);
            hisid = nullify(fields[i++]);
            cipher = nullify(fields[i++]);
            signAlgo = nullify(fields[i++]);
            micAlg = nullify(fields[i++]);
            sslCiphers = nullify(fields[i++]);
            sslProtocols = nullify(fields[i++]);
            usessl = Integer.parseInt(fields[i++]);
            mysslkey = nullify(fields[i++]);
            usesni = Integer.parseInt(fields[i++]);
            sniServerName = nullify(fields[i++]);
            purehttp = Integer.parseInt(fields[i++]);
            formdata = Integer.parseInt(fields[i++]);
            httpuser = nullify(fields[i++]);
            httppasswd = nullify(fields[i++]);
            server = nullify(fields[i++]);
            portno = Integer.parseInt(fields[i++]);
            uri = nullify(fields[i++]);
            stl = Integer.parseInt(fields[i++]);
            ackmode = Integer.parseInt(fields[i++]);
            mdntimeout = Integer.parseInt(fields[i++]);
            email = nullify(fields[i++]);
            emailosnd = nullify(fields[i++]);
            emailorcv = nullify(fields[i++]);
            emailomdnto = nullify(fields[i++]);
            emaildryrun = nullify(fields[i++]);
            sign = Integer.parseInt(fields[i++]);
            encrypt = Integer.parseInt(fields[i++]);
            compress = Integer.parseInt(fields[i++]);
            autoack = Integer.parseInt(fields[i++]);
            smtp = Integer.parseInt(fields[i++]);
            mailsrv = nullify(fields[i++]);
            receiptMode = Integer.parseInt(fields[i++]);
            receiptText = nullify(fields[i++]);
            retryPattern = nullify(fields[i++]);
            enabled = Integer.parseInt(fields[i++]);
            descr = nullify(fields[i++]);
            interfaceRoot = Integer.parseInt(fields[i++]);
            cmdOnRecv = Integer.parseInt(fields[i++]);
            forceSingleFile = Integer.parseInt(fields[i++]);
            custNo = nullify(fields[i++]);
            version = Long.parseLong(fields[i++]);
            primaryInterfaceUsed = Integer.parseInt(fields[i++]);
            secondaryInterfaceUsed = Integer.parseInt(fields[i++]);
            primaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            secondaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            tertiaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            quaternaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            down = Integer.parseInt(fields[i++]);
            // These two gates must equal the ones in dumpObject; otherwise the certificate count
            // is read from the wrong position.
            if (srvSchemaGen > 31) {
                stopReceiving = Integer.parseInt(fields[i++]);
            }
            if (srvSchemaGen > 34) {
                legacyMDN = Integer.parseInt(fields[i++]);
            }
            i = loadPartnerCerts(fields, i);

        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | LoadException e) {
            throw new LoadObjectException(e);
        }
    }

    /**
     * Replaces the list contents: it clears the list, reads the count at i, and then lets each
     * PartnerCert.load consume its own fields and return the next index. A count of 0 or below
     * loads nothing. The returned index points just past the last certificate, and a non-numeric
     * count throws NumberFormatException, which loadObject wraps.
     */
    private int loadPartnerCerts(String[] fields, int i) throws LoadException
    {
        partnerCerts.clear();
        int size = Integer.parseInt(fields[i++]);
        while (size > 0) {
            PartnerCert partnerCert = new PartnerCert();
            i = partnerCert.load(fields, i);
            partnerCerts.add(partnerCert);
            size--;
        }
        return i;
    }

    /**
     * Casts the argument to Partner, so comparing with another DbObject type throws
     * ClassCastException. In connect mode it orders by pid, case-sensitively; otherwise it orders
     * by myid and then hisid, ignoring case, with a null id sorting first.
     */
    @Override
    public int compareTo(DbObject o)
    {
        final Partner p = (Partner) o;
        /**
         * if isConnectVersion == true we sort by PID.
         */
        if (isConnectVersion) {
            return pid.compareTo(p.pid);
        }
        // A null myid on this object returns -1 before anything else is compared, even when the
        // other myid is also null.
        if (myid == null) {
            return -1;
        }
        if (p.myid == null) {
            return 1;
        }
        // Ids that differ only in letter case, such as "ABC" and "abc", pass this test, but
        // compareToIgnoreCase then returns 0, so hisid is not consulted for them.
        if (!myid.equals(p.myid)) {
            return myid.compareToIgnoreCase(p.myid);
        }
        if (hisid == null) {
            return -1;
        }
        if (p.hisid == null) {
            return 1;
        }
        return hisid.compareToIgnoreCase(p.hisid);
    }

    /**
     * Returns pid alone, which may be null.
     */
    @Override
    public String toString() {
        return pid;
    }
    
    /**
     * Completes INSERT_STATEMENT by appending each value, formed by Database.makeSqlString, with a
     * comma after every value except the last, followed by the closing parenthesis. Values become
     * part of the statement text itself. SNI goes through getUsesni, so it is stored as 0 while
     * SSL is off, and the certificate list is not part of this statement.
     */
    public String getSqlStatement()
	{
		String statement = INSERT_STATEMENT;
		statement += Database.makeSqlString(getPid()) + ",";
		statement += Database.makeSqlString(getMaster()) + ",";
		statement += Database.makeSqlString(getForward()) + ",";
		statement += Database.makeSqlString(getMyid()) + ",";
		statement += Database.makeSqlString(getHisid()) + ",";
		statement += Database.makeSqlString(getCipher()) + ",";
		statement += Database.makeSqlString(getSignAlgo()) + ",";
		statement += Database.makeSqlString(getMicAlg()) + ",";
		statement += Database.makeSqlString(getSslCiphers()) + ",";
		statement += Database.makeSqlString(getSslProtocols()) + ",";
		statement += Database.makeSqlString(getUsessl()) + ",";
		statement += Database.makeSqlString(getMysslkey()) + ",";
		statement += Database.makeSqlString(getUsesni()) + ",";
		statement += Database.makeSqlString(getSniServerName()) + ",";
		statement += Database.makeSqlString(getPurehttp()) + ",";
		statement += Database.makeSqlString(getFormdata()) + ",";
		statement += Database.makeSqlString(getHttpuser()) + ",";
		statement += Database.makeSqlString(getHttppasswd()) + ",";
		statement += Database.makeSqlString(getServer()) + ",";
		statement += Database.makeSqlString(getPortno()) + ",";
		statement += Database.makeSqlString(getUri()) + ",";
		statement += Database.makeSqlString(getStl()) + ",";
		statement += Database.makeSqlString(getAckmode()) + ",";
		statement += Database.makeSqlString(getMdntimeout()) + ",";
		statement += Database.makeSqlString(getEmail()) + ",";
		statement += Database.makeSqlString(getEmailOSnd()) + ",";
		statement += Database.makeSqlString(getEmailORcv()) + ",";
		statement += Database.makeSqlString(getEmailOMdnTO()) + ",";
		statement += Database.makeSqlString(getEmailDryRun()) + ",";
		statement += Database.makeSqlString(getSign()) + ",";
		statement += Database.makeSqlString(getEncrypt()) + ",";
		statement += Database.makeSqlString(getCompress()) + ",";
		statement += Database.makeSqlString(getAutoack()) + ",";
		statement += Database.makeSqlString(getSmtp()) + ",";
		statement += Database.makeSqlString(getMailsrv()) + ",";
		statement += Database.makeSqlString(getReceiptMode()) + ",";
		statement += Database.makeSqlString(getReceiptText()) + ",";
		statement += Database.makeSqlString(getRetryPattern()) + ",";
		statement += Database.makeSqlString(getEnabled()) + ",";
        // Placed here, after ENABLED, to match the column list order rather than the order of
        // dumpObject.
        statement += Database.makeSqlString(getStopReceiving()) + ",";
        statement += Database.makeSqlString(getLegacyMDN()) + ",";
		statement += Database.makeSqlString(getDescr()) + ",";
		statement += Database.makeSqlString(getInterfaceRoot()) + ",";
		statement += Database.makeSqlString(getCmdOnRecv()) + ",";
		statement += Database.makeSqlString(getForceSingleFile()) + ",";
		statement += Database.makeSqlString(getCustNo()) + ",";
		statement += Database.makeSqlString(getPrimaryInterfaceUsed()) + ",";
		statement += Database.makeSqlString(getSecondaryInterfaceUsed()) + ",";
		statement += Database.makeSqlString(getPrimaryRestInterfaceUsed()) + ",";
		statement += Database.makeSqlString(getSecondaryRestInterfaceUsed()) + ",";
		statement += Database.makeSqlString(getTertiaryRestInterfaceUsed()) + ",";
		statement += Database.makeSqlString(getQuaternaryRestInterfaceUsed());
		statement += ")";
		return statement;
	}
    
	/**
	 * Builds one record of type "partner" tagged with generation 11, adding one field per setting.
	 * Flag-like ints, including ENABLED and SMTP, go through makeFieldBoolFromInt and are read
	 * back with readFieldBooleanAsInt. The certificate list, id, version and down are not written
	 * here.
	 */
	public Element asXmlElement(final XMLOutputDocument doc) {
		Element xml = doc.makeRecord(getXmlRecordType(), generation);
		xml.appendChild(doc.makeField("PID", getPid()));
		xml.appendChild(doc.makeField("MASTER", getMaster()));
		xml.appendChild(doc.makeField("FORWARD", getForward()));
		xml.appendChild(doc.makeField("MYID", getMyid()));
		xml.appendChild(doc.makeField("HISID", getHisid()));
		xml.appendChild(doc.makeField("CIPHER", getCipher()));
		xml.appendChild(doc.makeField("SIGN_ALGO", getSignAlgo()));
		xml.appendChild(doc.makeField("MICALG", getMicAlg()));
		xml.appendChild(doc.makeField("SSL_CIPHERS", getSslCiphers()));
		xml.appendChild(doc.makeField("SSL_PROTOCOLS", getSslProtocols()));
		xml.appendChild(doc.makeFieldBoolFromInt("USESSL", getUsessl()));
		xml.appendChild(doc.makeField("MYSSLKEY", getMysslkey()));
		xml.appendChild(doc.makeFieldBoolFromInt("USESNI", getUsesni()));
		xml.appendChild(doc.makeField("SNI_SERVERNAME", getSniServerName()));
		xml.appendChild(doc.makeFieldBoolFromInt("PUREHTTP", getPurehttp()));
		xml.appendChild(doc.makeFieldBoolFromInt("FORMDATA", getFormdata()));
		xml.appendChild(doc.makeField("HTTPUSER", getHttpuser()));
		xml.appendChild(doc.makeField("HTTPPASSWD", getHttppasswd()));
		xml.appendChild(doc.makeField("SERVER", getServer()));
		xml.appendChild(doc.makeField("PORTNO", getPortno()));
		xml.appendChild(doc.makeField("URI", getUri()));
		xml.appendChild(doc.makeField("STL", getStl()));
		xml.appendChild(doc.makeField("ACKMODE", getAckmode()));
		xml.appendChild(doc.makeField("MDNTIMEOUT", getMdntimeout()));
		xml.appendChild(doc.makeField("EMAIL", getEmail()));
		xml.appendChild(doc.makeField("EMAILOSND", getEmailOSnd()));
		xml.appendChild(doc.makeField("EMAILORCV", getEmailORcv()));
		xml.appendChild(doc.makeField("EMAILOMDNTO", getEmailOMdnTO()));
		xml.appendChild(doc.makeField("EMAILDRYRUN", getEmailDryRun()));
		xml.appendChild(doc.makeFieldBoolFromInt("SIGN", getSign()));
		xml.appendChild(doc.makeFieldBoolFromInt("ENCRYPT", getEncrypt()));
		xml.appendChild(doc.makeFieldBoolFromInt("COMPRESS", getCompress()));
		xml.appendChild(doc.makeFieldBoolFromInt("AUTOACK", getAutoack()));
		xml.appendChild(doc.makeFieldBoolFromInt("SMTP", getSmtp()));
		xml.appendChild(doc.makeField("MAILSRV", getMailsrv()));
		xml.appendChild(doc.makeField("RECEIPTMODE", getReceiptMode()));
		xml.appendChild(doc.makeField("RECEIPTTEXT", getReceiptText()));
		xml.appendChild(doc.makeField("RETRYPATTERN", getRetryPattern()));
		xml.appendChild(doc.makeFieldBoolFromInt("ENABLED", getEnabled()));
		xml.appendChild(doc.makeField("DESCR", getDescr()));
		xml.appendChild(doc.makeField("INTERFACE_ROOT", getInterfaceRoot()));
		xml.appendChild(doc.makeFieldBoolFromInt("CMD_ON_RECV", getCmdOnRecv()));
		xml.appendChild(doc.makeFieldBoolFromInt("FORCE_SNGL_FILE", getForceSingleFile()));
		xml.appendChild(doc.makeField("CUST_NO", getCustNo()));
		xml.appendChild(doc.makeFieldBoolFromInt("PRIMARY_USED", getPrimaryInterfaceUsed()));
		xml.appendChild(doc.makeFieldBoolFromInt("SECONDARY_USED", getSecondaryInterfaceUsed()));
		xml.appendChild(doc.makeFieldBoolFromInt("PRIMARY_REST_USED", getPrimaryRestInterfaceUsed()));
		xml.appendChild(doc.makeFieldBoolFromInt("SECONDARY_REST_USED", getSecondaryRestInterfaceUsed()));
		xml.appendChild(doc.makeFieldBoolFromInt("TERTIARY_REST_USED", getTertiaryRestInterfaceUsed()));
		xml.appendChild(doc.makeFieldBoolFromInt("QUATERNARY_REST_USED", getQuaternaryRestInterfaceUsed()));
        // STOP_RECEIVING and LEGACY_MDN are read on import only for generations above 9 and 10,
        // which this generation 11 record satisfies.
        xml.appendChild(doc.makeFieldBoolFromInt("STOP_RECEIVING", getStopReceiving()));
        xml.appendChild(doc.makeFieldBoolFromInt("LEGACY_MDN", getLegacyMDN()));
		return xml;
	}
	
	/**
	 * Accepts records exported at any generation up to 11; a generation 12 record, for example,
	 * throws ParseException before any field is touched. Each generation test matches the
	 * generation in which a field first appeared. Fields that a lower generation lacks either get
	 * a fixed default or keep whatever this object already held. Certificates created from old
	 * aliases are appended without clearing the existing list.
	 */
	public 	void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException 
	{
		int gen = n.getGeneration();
		if(gen > generation)
			throw new XMLInputDocument.ParseException(getXmlRecordType() + ": export generation too young (" + gen + ">" + generation + ")");
		
		// pid is read first so that addPartnerCert, used below for old records, stamps the
		// certificates with it.
		pid = n.readFieldAsString("PID");
		master = n.readFieldAsString("MASTER");
		forward = n.readFieldAsString("FORWARD");
		myid = n.readFieldAsString("MYID");
		hisid = n.readFieldAsString("HISID");
		
		// Records below generation 9 carry key aliases instead of certificates, and each non-blank
		// alias becomes a PartnerCert. KEYALIAS is converted even without USEALLKEYS; the other
		// three only when it is set. The first alias of each pair starts use now and the second at
		// the epoch, and the MYKEY aliases are marked as private keys.
		if(gen < 9)
		{
			// One timestamp shared by both first aliases, so they get the same start time.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			boolean useAllKeys = n.readFieldAsBoolean("USEALLKEYS");
			String alias = n.readFieldAsString("KEYALIAS");

			if (alias != null && !alias.isBlank()) {
				PartnerCert partnerCert = new PartnerCert();
				partnerCert.setKeyAlias(alias);
				partnerCert.setToUseFrom(now);
				partnerCert.setPrivateKey(false);
				addPartnerCert(partnerCert);
			}
			alias = n.readFieldAsString("KEYALIAS2");
			if (useAllKeys && alias != null && !alias.isBlank()) {
				PartnerCert partnerCert = new PartnerCert();
				partnerCert.setKeyAlias(alias);
				partnerCert.setToUseFrom(Timestamp.from(Instant.EPOCH));
				partnerCert.setPrivateKey(false);
				addPartnerCert(partnerCert);
			}

			alias = n.readFieldAsString("MYKEYALIAS");
			if (useAllKeys && (alias != null && !alias.isBlank())) {
				PartnerCert partnerCert = new PartnerCert();
				partnerCert.setKeyAlias(alias);
				partnerCert.setToUseFrom(now);
				partnerCert.setPrivateKey(true);
				addPartnerCert(partnerCert);
			}
			alias = n.readFieldAsString("MYKEYALIAS2");
			if (useAllKeys && (alias != null && !alias.isBlank())) {
				PartnerCert partnerCert = new PartnerCert();
				partnerCert.setKeyAlias(alias);
				partnerCert.setToUseFrom(Timestamp.from(Instant.EPOCH));
				partnerCert.setPrivateKey(true);
				addPartnerCert(partnerCert);
			}
		}

		// Generations up to 3 have no algorithm or SSL-list fields, and these members are left
		// unchanged. Generations 4 to 6 take the default digest from DeEnveloper.MICSpec instead
		// of reading MICALG.
		if(gen > 3)
		{
			cipher = n.readFieldAsString("CIPHER");
			signAlgo = n.readFieldAsString("SIGN_ALGO");
			if(gen > 6) {
                micAlg = n.readFieldAsString("MICALG");
            } else {
                micAlg = DeEnveloper.MICSpec.getDefaultDigestAlgorithm();
            }
            sslCiphers = n.readFieldAsString("SSL_CIPHERS");
            sslProtocols = n.readFieldAsString("SSL_PROTOCOLS");
		}
		
		usessl = n.readFieldBooleanAsInt("USESSL");
		mysslkey = n.readFieldAsString("MYSSLKEY");
		// SNI fields exist from generation 9; older records leave usesni and sniServerName as they
		// were.
		if (gen > 8) {
			usesni = n.readFieldBooleanAsInt("USESNI");
			sniServerName = n.readFieldAsString("SNI_SERVERNAME");
		}

		purehttp = n.readFieldBooleanAsInt("PUREHTTP");
		// Before generation 3, formdata is forced to 0.
		if(gen > 2)
			formdata = n.readFieldBooleanAsInt("FORMDATA");
		else
			formdata = 0;
		
		httpuser = n.readFieldAsString("HTTPUSER");
		httppasswd = n.readFieldAsString("HTTPPASSWD");
		
		server = n.readFieldAsString("SERVER");
		portno = n.readFieldAsInteger("PORTNO");
		uri = n.readFieldAsString("URI");
		stl = n.readFieldAsInteger("STL");
		ackmode = n.readFieldAsInteger("ACKMODE");
		mdntimeout = n.readFieldAsInteger("MDNTIMEOUT");
		
		email = n.readFieldAsString("EMAIL");
		emailosnd = n.readFieldAsString("EMAILOSND");
		emailorcv = n.readFieldAsString("EMAILORCV");
		emailomdnto = n.readFieldAsString("EMAILOMDNTO");
		// EMAILDRYRUN exists from generation 5; older records leave emaildryrun unchanged.
		if(gen > 4)
			emaildryrun = n.readFieldAsString("EMAILDRYRUN");
		
		sign = n.readFieldBooleanAsInt("SIGN");
		encrypt = n.readFieldBooleanAsInt("ENCRYPT");
		compress = n.readFieldBooleanAsInt("COMPRESS");
		autoack = n.readFieldBooleanAsInt("AUTOACK");
		smtp = n.readFieldBooleanAsInt("SMTP");
		mailsrv = n.readFieldAsString("MAILSRV");
		
		receiptMode = n.readFieldAsInteger("RECEIPTMODE");
		receiptText = n.readFieldAsString("RECEIPTTEXT");
		retryPattern = n.readFieldAsString("RETRYPATTERN");
		
		// Records before generation 4 have no ENABLED field and are imported as enabled (1,
		// ENABLE_BOTH).
		if(gen > 3)
			enabled = n.readFieldBooleanAsInt("ENABLED");
		else
			enabled = 1;
		
		descr = n.readFieldAsString("DESCR");
		interfaceRoot = n.readFieldAsInteger("INTERFACE_ROOT");
		cmdOnRecv = n.readFieldBooleanAsInt("CMD_ON_RECV");
		
		// Generation 1 records derive the flag from smtp, which is read above: 1 for HTTP
		// transport (smtp 0), otherwise 0. Moving this before the SMTP read would make it depend
		// on the smtp value held before the import.
		if(gen > 1)
			forceSingleFile = n.readFieldBooleanAsInt("FORCE_SNGL_FILE");
		else
			forceSingleFile = (smtp == 0? 1: 0);
		
		// CUST_NO exists from generation 5; older records leave custNo unchanged.
		if(gen > 4)
			custNo = n.readFieldAsString("CUST_NO");

		// The interface flags arrived in two steps: primary and secondary from generation 6,
		// tertiary and quaternary REST from generation 8. A generation 7 record, for example, sets
		// the first four and leaves the last two unchanged.
		if(gen > 5) {
			primaryInterfaceUsed = n.readFieldBooleanAsInt("PRIMARY_USED");
			secondaryInterfaceUsed = n.readFieldBooleanAsInt("SECONDARY_USED");
			primaryRestInterfaceUsed = n.readFieldBooleanAsInt("PRIMARY_REST_USED");
			secondaryRestInterfaceUsed = n.readFieldBooleanAsInt("SECONDARY_REST_USED");
		}

		if(gen > 7) {
			tertiaryRestInterfaceUsed = n.readFieldBooleanAsInt("TERTIARY_REST_USED");
			quaternaryRestInterfaceUsed = n.readFieldBooleanAsInt("QUATERNARY_REST_USED");
		}
		// stopReceiving is read from generation 10 and legacyMDN from generation 11; older records
		// leave them unchanged.
		if (gen > 9) {
			stopReceiving = n.readFieldBooleanAsInt("STOP_RECEIVING");
		}
		if (gen > 10) {
			legacyMDN = n.readFieldBooleanAsInt("LEGACY_MDN");
		}
	}
    
    /**
     * Record type used when writing the XML element and in the import error message.
     */
    public String getXmlRecordType()
	{
		return "partner";
	}

	/**
	 * These six getters fulfil InterfaceUsage, which lets setInterfaceUsage copy the flags from
	 * any implementation, including another Partner.
	 */
	@Override
	public int getPrimaryInterfaceUsed() {
		return primaryInterfaceUsed;
	}

	@Override
	public int getSecondaryInterfaceUsed() {
		return secondaryInterfaceUsed;
	}

	@Override
	public int getPrimaryRestInterfaceUsed() {
		return primaryRestInterfaceUsed;
	}

	@Override
	public int getSecondaryRestInterfaceUsed() {
		return secondaryRestInterfaceUsed;
	}

	@Override
	public int getTertiaryRestInterfaceUsed() {
		return tertiaryRestInterfaceUsed;
	}

	@Override
	public int getQuaternaryRestInterfaceUsed() {
		return quaternaryRestInterfaceUsed;
	}

    /**
     * Copies all six flags from the given source. A null source throws NullPointerException before
     * any field changes.
     */
    public void setInterfaceUsage(final InterfaceUsage interfaceUsage) {
        primaryInterfaceUsed = interfaceUsage.getPrimaryInterfaceUsed();
        secondaryInterfaceUsed = interfaceUsage.getSecondaryInterfaceUsed();
        primaryRestInterfaceUsed = interfaceUsage.getPrimaryRestInterfaceUsed();
        secondaryRestInterfaceUsed = interfaceUsage.getSecondaryRestInterfaceUsed();
        tertiaryRestInterfaceUsed = interfaceUsage.getTertiaryRestInterfaceUsed();
        quaternaryRestInterfaceUsed = interfaceUsage.getQuaternaryRestInterfaceUsed();
    }

	/**
	 * Resets every interface flag to 0, leaving interfaceRoot and all other settings alone.
	 */
	public void clearInterfaceUsage() {
		primaryInterfaceUsed = 0;
		secondaryInterfaceUsed = 0;
		primaryRestInterfaceUsed = 0;
		secondaryRestInterfaceUsed = 0;
		tertiaryRestInterfaceUsed = 0;
		quaternaryRestInterfaceUsed = 0;
	}

    /**
     * Opens its own Database and iterates selectPartners with the condition 1 = 1, which holds for
     * every row, so all partners are collected. The iterator signals the end by returning null and
     * is closed by try-with-resources.
     */
    @Override
    public Collection<Auditable> getAllRecordsInDatabase() {
        final Database db = new Database();
        final Collection<Auditable> partnerList = new ArrayList<>();
        try (Database.PartnerIterator pi = db.selectPartners("1 = 1")) {
            Partner p;
            while ((p = pi.next()) != null) {
                partnerList.add(p);
            }
        } catch (IOException | SQLException e) {
            // ignored; the partners read so far are returned
        }
        return partnerList;
    }

    /**
     * Identifies this record for auditing by its pid.
     */
    @Override
    public String getLocalId() {
        return getPid();
    }
}
