/*
 * Holds one transfer record (partner, endpoint, message, file and processing-state fields) and
 * moves it between three forms. dumpObject writes it as a tab-separated line that loadObject reads
 * back, getSqlStatement builds an SQL INSERT, and printMe and printMe2 produce readable text. The
 * setters for name, direction, status, error and done recompute cached flags that say whether the
 * record may be released, retried, reparsed or stopped, and loadObject recomputes them after
 * filling the fields directly. checkForRetry reads the retry pattern, the retry count and the
 * last-change time to build a RetryStatus, which getCurrentRetryStatus returns again later. A
 * static set of ids gives each transaction id a process-wide, non-reentrant lock, and a shared
 * monitor object is also offered.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.Helper;
import de.ei.eas2.gui.GuiMain;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.TreeSet;

/**
 * Ordering, toString and locking all use the numeric id alone, so two instances with the same id
 * compare equal and share one lock entry whatever their other fields hold.
 */
public class Transaction extends DbObject implements VersionAware, InterfaceUsage,
                                                     Serializable, ChecksumAware {

    private static final long serialVersionUID = 1L;

    public boolean isInSync() {
		return inSync;
	}

	public void setInSync(boolean inSync) {
		this.inSync = inSync;
	}

	public boolean isDuplicateMessageId() {
		return duplicateMessageId;
	}

	public void setDuplicateMessageId(boolean duplicateMessageId) {
		this.duplicateMessageId = duplicateMessageId;
	}

	/**
	 * Column list used by getSqlStatement, which appends one value per column in exactly this
	 * order and then closes the parenthesis, so adding or moving a column here needs the same
	 * change there.
	 */
	static final String INSERT = "insert into TRANSACTION (ID,PID,FORWARD,MYID,HISID,M_CCADR,M_BCCADR,M_REPLY," +
        "HTTPUSER,HTTPPASSWD,SERVER,PORTNO,URI,CREATED,CHANGED,MSGID,DOCID,ORGDOCID,SUBJECT,NAME," +
        "CONTENT_TYPE,AS2NAME,SIZ,IS_EACK_FILE,IS_RELATED_TO,MIC,MICALG,DIR,MDNTIMEOUT,SIGNMDN,MDNSSL,STATUS," +
        "INPROCESS,ERROR,MDNERROR,DONE,MDNDONE,REQUESTDR,ERROR_HANDLING,DRYRUN,DIRECT_TRANSFER,MULTIFILE," +
        "SMTP,PURE_HTTP,MAILSRV,RETRIES,RETRYPATTERN,FORWARDEDFROM,DESCR,INTERFACE_ROOT," +
        "SERVER_ID,CHECKSUM_ALGORITHM,CHECKSUM_DIGEST)" +
        " values (";

    public static final String DIR_SEND = "S";
    public static final String DIR_RECV = "R";
    
    /**
     * Codes stored in status. ST_STPD and ST_RLSD feed the cached action flags, and ST_RLSD,
     * ST_STPD and ST_MDN_RLSD make checkForRetry report the retry as due at once.
     */
    public static final int ST_NEW = 0;
	public static final int ST_SENT = 1;
	public static final int ST_ACK = 2;
	public static final int ST_MDN = 3;
	public static final int ST_RLSD = 4;
	public static final int ST_STPD = 5;
	public static final int ST_FRZN = 6;
	public static final int ST_SPLT = 7;
	public static final int ST_NACK = 8;
	public static final int ST_NEW_INF = 10;
	public static final int ST_NEW_MDN = 11; 
	public static final int ST_MDN_RLSD = 12;
	public static final int ST_REPARSE = 13;
	
	public static final int REST_AVAILABLE = 0;
	public static final int REST_DELIVERED = 1;
	public static final int REST_CLEANED = 2;

    public static final int ERROR_HANDLING_DEFAULT = 0;
    public static final int ERROR_HANDLING_COMPLETE = 1;
    public static final int ERROR_HANDLING_LIMITED = 2;

    /**
     * inSync and duplicateMessageId live only in memory: dumpObject does not write them,
     * loadObject does not read them and the INSERT does not include them.
     */
    private boolean inSync = false;
    private boolean duplicateMessageId = false;

    private long id;
	private String pid;
	private String forward;
	private String myid;
	private String hisid;
	private String m_ccadr;
	private String m_bccadr;
	private String m_reply;
	private String httpuser;
	private String httppasswd;
	private String server;
	private int portno;
	private String uri;
	private Timestamp created;
	private Timestamp changed;
	private String msgid;
	private String docid;
	private String orgdocid;
	private String subject;
	private String name;
	private String contType;
	private String as2Name;
	/**
	 * size starts at -1 rather than 0, so a record whose size was never set can be told apart from
	 * an empty file.
	 */
	private long size = -1;
	private int isEAckFile = 0;
	private long isRelatedTo;
	private String mic;
	private String micalg;
	private String dir;
	private int mdntimeout = 0;
	private int signmdn = 0;
	private int mdnssl = 0;
	private int status = 0;
	private int inprocess = 0;
	private int error = 0;
	private int mdnerror = 0;
	private int done = 0;
	private int mdndone = 0;
	private int requestdr = 0;
    private int errorHandling = 0;
    private int dryrun = 0;
    private int directTransfer = 0;
    private int multifile = 0;
    private int smtp = 0;
    private int pureHttp = 0;
    private String mailsrv;
	private int retries = 0;
	private String retryPattern;
    private String forwardedFrom;
    private String descr;
    private int interfaceRoot;
    /**
     * loadObject reads version from the last value field of a dumped line, and dumpObject writes
     * it through getVersion; getSqlStatement does not insert it.
     */
    @Version
    private Long version;
    private Long serverId;
    private int primaryInterfaceUsed;
    private int secondaryInterfaceUsed;
    private int primaryRestInterfaceUsed;
    private int secondaryRestInterfaceUsed;
    private int tertiaryRestInterfaceUsed;
    private int quaternaryRestInterfaceUsed;
    private int primaryRestInterfaceDelivered;
    private int secondaryRestInterfaceDelivered;
    private int tertiaryRestInterfaceDelivered;
    private int quaternaryRestInterfaceDelivered;
    /**
     * setDescr passes this size to nullify together with the text, so every path that stores descr
     * through setDescr, including loadObject and doAutoStop, gets the same treatment.
     */
    public static final int MAX_DESCR_SIZE = 1024;

	/**
	 * Cached results of setReleasableAndReparsableAndStoppableStatus. They change only when that
	 * method runs, not when a field is assigned directly (as in doForward and doAutoStop) or set
	 * through a setter other than those for name, dir, status, error and done.
	 */
	private boolean releasable;
	private boolean retryable;
	private boolean reparsable;
    private boolean stoppable;
    private String checksumDigest;
    private String checksumAlgorithm;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = nullify(pid);
	}

	public String getForward() {
		return forward;
	}

	public void setForward(String forward) {
		this.forward = forward;
	}

	public String getMyid() {
		return myid;
	}

	public void setMyid(String myid) {
		this.myid = nullify(myid);
	}

	public String getHisid() {
		return hisid;
	}

	public void setHisid(String hisid) {
		this.hisid = nullify(hisid);
	}

	public String getM_ccadr() {
		return m_ccadr;
	}

	public void setM_ccadr(String m_ccadr) {
		this.m_ccadr = m_ccadr;
	}

	public String getM_bccadr() {
		return m_bccadr;
	}

	public void setM_bccadr(String m_bccadr) {
		this.m_bccadr = m_bccadr;
	}

	public String getM_reply() {
		return m_reply;
	}

	public void setM_reply(String m_reply) {
		this.m_reply = m_reply;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = nullify(msgid);
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getOrgDocid() {
		return orgdocid;
	}

	public void setOrgDocid(String orgdocid) {
		this.orgdocid = orgdocid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
		// Tabs and newlines both become underscores, so "a<TAB>b<LF>c" is stored as "a_b_c" and
		// the subject never holds either character.
		if(this.subject != null)
			this.subject = this.subject.replace('\t', '_').replace('\n','_');
	}

	public String getHttpuser() {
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

	public Timestamp getChanged() {
		return changed;
	}

	public void setChanged(Timestamp changed) {
		this.changed = changed;
	}

	public Timestamp getCreated() {
		return created;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public String getName() {
		return name;
	}

	/**
	 * After nullify, the platform separator becomes '/' and tabs become '_'. On Windows,
	 * "C:\in\a.txt" is stored as "C:/in/a.txt". The flags are then recomputed because releasable
	 * and retryable both require a non-null name.
	 */
	public void setName(String name) {
		this.name = nullify(name);
		if(this.name != null)
			this.name = this.name.replace(File.separatorChar, '/').replace('\t', '_');

		setReleasableAndReparsableAndStoppableStatus();
	}

    /**
     * The path is made absolute before it is stored, so a relative path is resolved against the
     * working directory at the time of the call.
     */
    public void setName(Path name) {
        setName(name.toAbsolutePath().toString());
    }

	public String getContType() {
		return contType;
	}

	/**
	 * Only tabs are replaced here, by '_'; setAs2Name below does the same for the AS2 name, while
	 * newlines stay untouched in both.
	 */
	public void setContType(String contType) {
		this.contType = contType;
		if(this.contType != null)
			this.contType = this.contType.replace('\t', '_');
	}

	public String getAs2Name() {
		return as2Name;
	}

	public void setAs2Name(String as2name) {
		as2Name = as2name;
		if(as2Name != null)
			as2Name = as2Name.replace('\t', '_');
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getIsEAckFile() {
		return isEAckFile;
	}

	public void setIsEAckFile(int isEAckFile) {
		this.isEAckFile = isEAckFile;
	}

	public long getIsRelatedTo() {
		return isRelatedTo;
	}

	public void setIsRelatedTo(long isRelatedTo) {
		this.isRelatedTo = isRelatedTo;
	}

	public String getMic() {
		return mic;
	}

	public void setMic(String mic) {
		this.mic = nullify(mic);
	}

	public String getMicalg() {
		return micalg;
	}

	public void setMicalg(String micalg) {
		this.micalg = nullify(micalg);
	}

	public String getDir() {
		return dir;
	}

	/**
	 * Null-safe comparison: a null dir makes both isSend and isReceive false, and also makes
	 * releasable, retryable and reparsable false.
	 */
	public boolean isSend() {
		return dir != null && dir.equals(DIR_SEND);
	}

	public boolean isReceive() {
		return dir != null && dir.equals(DIR_RECV);
	}

	public void setDir(String dir) {
		this.dir = nullify(dir);

		// dir decides which flags can become true: only send records ("S") can be releasable or
		// retryable, and only receive records ("R") can be reparsable.
		setReleasableAndReparsableAndStoppableStatus();
	}

	public int getMdntimeout() {
		return mdntimeout;
	}

	public void setMdntimeout(int mdntimeout) {
		this.mdntimeout = mdntimeout;
	}

	public int getSignmdn() {
		return signmdn;
	}

	public void setSignmdn(int signmdn) {
		this.signmdn = signmdn;
	}

	public int getMdnssl() {
		return mdnssl;
	}

	public void setMdnssl(int mdnssl) {
		this.mdnssl = mdnssl;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The cached flags are recomputed because ST_STPD clears all four of them and ST_RLSD clears
	 * retryable.
	 */
	public void setStatus(int status) {
		this.status = status;

		setReleasableAndReparsableAndStoppableStatus();
	}

	public int getInprocess() {
		return inprocess;
	}

	public void setInprocess(int inprocess) {
		this.inprocess = inprocess;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;

		setReleasableAndReparsableAndStoppableStatus();
	}

	public int getMdnerror() {
		return mdnerror;
	}

	public void setMdnerror(int mdnerror) {
		this.mdnerror = mdnerror;
	}

	public int getDone() {
		return done;
	}

	/**
	 * done separates releasable (done non-zero) from retryable (done zero) for failed send
	 * records, so the flags are recomputed here as well.
	 */
	public void setDone(int done) {
		this.done = done;

		setReleasableAndReparsableAndStoppableStatus();
	}

	public int getMdndone() {
		return mdndone;
	}

	public void setMdndone(int mdndone) {
		this.mdndone = mdndone;
	}

	public int getRequestdr() {
		return requestdr;
	}

	public void setRequestdr(int requestdr) {
		this.requestdr = requestdr;
	}

	public int getErrorHandling() {
        return errorHandling;
    }

	public void setErrorHandling(int errorHandling) {
        this.errorHandling = errorHandling;
    }

	public int getDryrun() {
		return dryrun;
	}

	public void setDryrun(int dryrun) {
		this.dryrun = dryrun;
	}

    public int getDirectTransfer() {
        return directTransfer;
    }

    public void setDirectTransfer(int directTransfer) {
        this.directTransfer = directTransfer;
    }

    public int getMultifile() {
        return multifile;
    }

    public void setMultifile(int multifile) {
        this.multifile = multifile;
    }

    public int getSmtp() {
		return smtp;
	}

	public void setSmtp(int smtp) {
		this.smtp = smtp;
	}

    public int getPureHttp() {
        return pureHttp;
    }

    public void setPureHttp(int pureHttp) {
        this.pureHttp = pureHttp;
    }

    public String getMailsrv() {
		return mailsrv;
	}

	public void setMailsrv(String mailsrv) {
		this.mailsrv = mailsrv;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public String getRetryPattern() {
		return retryPattern;
	}

	public void setRetryPattern(String retryPattern) {
		this.retryPattern = nullify(retryPattern);
	}

    public String getForwardedFrom() {
        return forwardedFrom;
    }

    public void setForwardedFrom(String forwardedFrom) {
        this.forwardedFrom = forwardedFrom;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * Goes through nullify with MAX_DESCR_SIZE. loadObject and doAutoStop both store descr through
     * this method rather than by direct assignment.
     */
    public void setDescr(String descr) {
        this.descr = nullify(descr, MAX_DESCR_SIZE);
    }

    public int getInterfaceRoot() {
        return interfaceRoot;
    }

    public void setInterfaceRoot(int interfaceRoot) {
        this.interfaceRoot = interfaceRoot;
    }

    public boolean isReleasable() {
		return releasable;
	}
	
	public boolean isRetryable() {
		return retryable;
	}
	
	public boolean isReparsable() {
		return reparsable;
	}

    public boolean isStoppable() {
        return stoppable;
    }

    /**
     * Computed on every call instead of cached. It is true only when mdnerror and mdndone are both
     * non-zero and done is still zero: mdnerror 1, mdndone 1, done 0 gives true, and done 1 gives
     * false.
     */
    public boolean isMdnReleasable() {
		return getMdnerror() != 0 &&
			   getMdndone()  != 0 &&
			   getDone()     == 0;
	}

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(final Long serverId) {
        this.serverId = serverId;
    }

    @Override
    public int getPrimaryInterfaceUsed() {
        return primaryInterfaceUsed;
    }

    public void setPrimaryInterfaceUsed(int primaryInterfaceUsed) {
        this.primaryInterfaceUsed = primaryInterfaceUsed;
    }

    @Override
    public int getSecondaryInterfaceUsed() {
        return secondaryInterfaceUsed;
    }

    public void setSecondaryInterfaceUsed(int secondaryInterfaceUsed) {
        this.secondaryInterfaceUsed = secondaryInterfaceUsed;
    }

    @Override
    public int getPrimaryRestInterfaceUsed() {
        return primaryRestInterfaceUsed;
    }

    public void setPrimaryRestInterfaceUsed(int primaryRestInterfaceUsed) {
        this.primaryRestInterfaceUsed = primaryRestInterfaceUsed;
    }

    @Override
    public int getSecondaryRestInterfaceUsed() {
        return secondaryRestInterfaceUsed;
    }

    public void setSecondaryRestInterfaceUsed(int secondaryRestInterfaceUsed) {
        this.secondaryRestInterfaceUsed = secondaryRestInterfaceUsed;
    }

    @Override
    public int getTertiaryRestInterfaceUsed() {
        return tertiaryRestInterfaceUsed;
    }

    public void setTertiaryRestInterfaceUsed(int tertiaryRestInterfaceUsed) {
        this.tertiaryRestInterfaceUsed = tertiaryRestInterfaceUsed;
    }

    @Override
    public int getQuaternaryRestInterfaceUsed() {
        return quaternaryRestInterfaceUsed;
    }

    public void setQuaternaryRestInterfaceUsed(int quaternaryRestInterfaceUsed) {
        this.quaternaryRestInterfaceUsed = quaternaryRestInterfaceUsed;
    }

    public int getPrimaryRestInterfaceDelivered() {
        return primaryRestInterfaceDelivered;
    }

    public void setPrimaryRestInterfaceDelivered(int primaryRestInterfaceDelivered) {
        this.primaryRestInterfaceDelivered = primaryRestInterfaceDelivered;
    }

    public int getSecondaryRestInterfaceDelivered() {
        return secondaryRestInterfaceDelivered;
    }

    public void setSecondaryRestInterfaceDelivered(int secondaryRestInterfaceDelivered) {
        this.secondaryRestInterfaceDelivered = secondaryRestInterfaceDelivered;
    }

    public int getTertiaryRestInterfaceDelivered() {
        return tertiaryRestInterfaceDelivered;
    }

    public void setTertiaryRestInterfaceDelivered(int tertiaryRestInterfaceDelivered) {
        this.tertiaryRestInterfaceDelivered = tertiaryRestInterfaceDelivered;
    }

    public int getQuaternaryRestInterfaceDelivered() {
        return quaternaryRestInterfaceDelivered;
    }

    public void setQuaternaryRestInterfaceDelivered(int quaternaryRestInterfaceDelivered) {
        this.quaternaryRestInterfaceDelivered = quaternaryRestInterfaceDelivered;
    }

    /**
     * Copies only the six "Used" counters from the source; the four "Delivered" counters keep
     * their current values. interfaceUsage must not be null.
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
     * Derives all four action flags from dir, error, done, name, inprocess, pid and status.
     * Callers must run it after changing any of these for the cached getters to stay correct.
     */
    private void setReleasableAndReparsableAndStoppableStatus() {
		// Example: dir "S", error 1, done 1, name "/out/a.txt", status ST_NACK gives releasable
		// true. The same record with status ST_STPD gives false.
		releasable = dir != null && dir.equals(DIR_SEND) && error != 0 && done != 0 && name != null && status != ST_STPD;
		// Same record shape as releasable but with done 0, and it must also not be released. dir
		// "S", error 1, done 0, name set and status ST_SENT give true, while status ST_RLSD gives
		// false.
		retryable = dir != null && dir.equals(DIR_SEND) && error != 0 && done == 0 && name != null && status != ST_STPD && status != ST_RLSD;
		// Needs a received record that failed, is done, is not in process, has no partner id and
		// is not stopped. Any non-zero inprocess or a set pid makes it false.
		reparsable = dir != null && dir.equals(DIR_RECV) && error != 0 && done != 0 && inprocess == 0 && pid == null && status != ST_STPD;
		// && binds tighter than ||, so this reads done == 0 || (done == 1 && error == 1). With
		// status ST_SENT, done 0 gives true, done 1 with error 1 gives true, and done 1 with error
		// 0 gives false.
		stoppable = status != ST_STPD && (done == 0 || done == 1 && error == 1);
	}

	@Override
	public String dumpObject() {
		// Field order here must match loadObject index by index. Null fields are written as the
		// text "null" by string concatenation. Subject, name, content type and AS2 name go through
		// Helper.base64encode, which loadObject undoes with Helper.base64decode. The final "."
		// keeps String.split in loadObject from dropping trailing empty fields.
		return id+"\t"+
            pid+"\t"+
            forward+"\t"+
            myid+"\t"+
            hisid+"\t"+
            m_ccadr+"\t"+
            m_bccadr+"\t"+
            m_reply+"\t"+
            httpuser+"\t"+
            httppasswd+"\t"+
            server+"\t"+
            portno+"\t"+
            uri+"\t"+
            created+"\t"+
            changed+"\t"+
            msgid+"\t"+
            docid+"\t"+
            orgdocid+"\t"+
            Helper.base64encode(subject)+"\t"+
            Helper.base64encode(name)+"\t"+
            Helper.base64encode(contType)+"\t"+
            Helper.base64encode(as2Name)+"\t"+
            size+"\t"+
            isEAckFile+"\t"+
            isRelatedTo+"\t"+
            mic+"\t"+
            micalg+"\t"+
            dir+"\t"+
            mdntimeout+"\t"+
            signmdn+"\t"+
            mdnssl+"\t"+
            status+"\t"+
            inprocess+"\t"+
            error+"\t"+
            mdnerror+"\t"+
            done+"\t"+
            mdndone+"\t"+
            requestdr+"\t"+
            errorHandling+"\t"+
            dryrun+"\t"+
            directTransfer+"\t"+
            multifile+"\t"+
            smtp+"\t"+
            pureHttp+"\t"+
            mailsrv+"\t"+
            retries+"\t"+
            retryPattern+"\t"+
			forwardedFrom+"\t"+
			descr+"\t"+
			interfaceRoot+"\t"+
            primaryInterfaceUsed+"\t"+
            secondaryInterfaceUsed+"\t"+
            primaryRestInterfaceUsed+"\t"+
            secondaryRestInterfaceUsed+"\t"+
            tertiaryRestInterfaceUsed+"\t"+
            quaternaryRestInterfaceUsed+"\t"+
            primaryRestInterfaceDelivered+"\t"+
            secondaryRestInterfaceDelivered+"\t"+
            tertiaryRestInterfaceDelivered+"\t"+
            quaternaryRestInterfaceDelivered+"\t"+
            getVersion()+"\t"+
            ".";
	}

	@Override
	public void loadObject(String o) throws LoadObjectException {
		// Splits on tabs and consumes fields with a running index in dumpObject's order. The
		// trailing "." element is left unread, and a line with too few fields ends in
		// ArrayIndexOutOfBoundsException.
		String fields[] = o.split("\t");
		try {
			int i = 0;
			id = Long.parseLong(fields[i++]);
			pid = nullify(fields[i++]);
			forward = nullify(fields[i++]);
			myid = nullify(fields[i++]);
			hisid = nullify(fields[i++]);
			m_ccadr = nullify(fields[i++]);
			m_bccadr = nullify(fields[i++]);
			m_reply = nullify(fields[i++]);
			httpuser = nullify(fields[i++]);
			httppasswd = nullify(fields[i++]);
			server = nullify(fields[i++]);
			portno = Integer.parseInt(fields[i++]);
			uri = nullify(fields[i++]);
			// created must be present and parseable. changed goes through nullify first and is
			// parsed only when the result is non-null, so it may stay null.
			created = Timestamp.valueOf(fields[i++]);
			String changedField = nullify(fields[i++]);
			changed = changedField == null ? null : Timestamp.valueOf(changedField);
			msgid = nullify(fields[i++]);
			docid = nullify(fields[i++]);
			orgdocid = nullify(fields[i++]);
			// These four fields were base64-encoded by dumpObject and are decoded here after
			// nullify.
			subject = Helper.base64decode(nullify(fields[i++]));
			name = Helper.base64decode(nullify(fields[i++]));
			contType = Helper.base64decode(nullify(fields[i++]));
			as2Name = Helper.base64decode(nullify(fields[i++]));
			size = Long.parseLong(fields[i++]);
			isEAckFile = Integer.parseInt(fields[i++]);
			isRelatedTo = Long.parseLong(fields[i++]);
			mic = nullify(fields[i++]);
			micalg = nullify(fields[i++]);
			dir = nullify(fields[i++]);
			mdntimeout = Integer.parseInt(fields[i++]);
			signmdn = Integer.parseInt(fields[i++]);
			mdnssl = Integer.parseInt(fields[i++]);
			status = Integer.parseInt(fields[i++]);
			inprocess = Integer.parseInt(fields[i++]);
			error = Integer.parseInt(fields[i++]);
			mdnerror = Integer.parseInt(fields[i++]);
			done = Integer.parseInt(fields[i++]);
			mdndone = Integer.parseInt(fields[i++]);
			requestdr = Integer.parseInt(fields[i++]);
            errorHandling = Integer.parseInt(fields[i++]);
            dryrun = Integer.parseInt(fields[i++]);
            directTransfer = Integer.parseInt(fields[i++]);
            multifile = Integer.parseInt(fields[i++]);
            smtp = Integer.parseInt(fields[i++]);
            pureHttp = Integer.parseInt(fields[i++]);
            mailsrv = nullify(fields[i++]);
			retries = Integer.parseInt(fields[i++]);
			retryPattern = nullify(fields[i++]);
			forwardedFrom = nullify(fields[i++]);
			// descr is stored through setDescr so that the size handling with MAX_DESCR_SIZE
			// applies to loaded values too.
			setDescr(fields[i++]);
			interfaceRoot = Integer.parseInt(fields[i++]);
            primaryInterfaceUsed = Integer.parseInt(fields[i++]);
            secondaryInterfaceUsed = Integer.parseInt(fields[i++]);
            primaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            secondaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            tertiaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            quaternaryRestInterfaceUsed = Integer.parseInt(fields[i++]);
            primaryRestInterfaceDelivered = Integer.parseInt(fields[i++]);
            secondaryRestInterfaceDelivered = Integer.parseInt(fields[i++]);
            tertiaryRestInterfaceDelivered = Integer.parseInt(fields[i++]);
            quaternaryRestInterfaceDelivered = Integer.parseInt(fields[i++]);
            version = Long.parseLong(fields[i++]);
		} catch(NumberFormatException e) {
			throw new LoadObjectException(e);
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new LoadObjectException(e);
		}

		// Fields above are assigned directly, bypassing the setters, so the cached flags must be
		// rebuilt once everything is loaded.
		setReleasableAndReparsableAndStoppableStatus();
	}

	@Override
	public int compareTo(DbObject o) {
		// The cast throws ClassCastException for any other DbObject subtype. Explicit comparisons
		// are used instead of subtracting ids, which avoids long overflow.
		Transaction t = (Transaction)o;
		if (id < t.id)
			return -1;
		if (id > t.id)
			return 1;
		return 0;
	}

	@Override
	public String toString() {
		// Returns only the id, e.g. "42", not a field dump; use printMe or printMe2 for details.
		return String.valueOf(id);
	}

	public String printMe() {
		// The CC, BCC, Reply-To, HTTP user and HTTP password lines appear only when their value is
		// non-null, and the password is always shown as dots. Created and changed carry the time
		// zone reported by Helper.
		return "Transaction ID: " + id +
			"\nPartner ID:     " + pid +
            "\nForward ID:     " + forward +
            "\nMy AS2 ID:      " + myid +
			"\nHis AS2 ID:     " + hisid +
			"\n" + (m_ccadr == null ? "" : "CC:             " + m_ccadr + "\n") +
			(m_bccadr == null ? "" : "BCC:            " + m_bccadr + "\n") +
			(m_reply == null ? "" : "Reply-To:       " + m_reply + "\n") +
			(httpuser == null ? "" : "HTTP user:      " + httpuser + "\n") +
			(httppasswd == null ? "" : "HTTP password:  ..........\n") +
			"AS2 server:     " + server + 
			"\nPort number:    " + portno +
			"\nURI:            " + uri +
			"\nCreated:        " + created + " " + Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")" +
			"\nChanged:        " + changed + " " + Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")" +
			"\nMessage ID:     " + msgid +
			"\nEdiStar-DocID:  " + docid +
			"\nES-OrgDocID:    " + orgdocid +
			"\nSubject:        " + subject +
			"\nFile name:      " + name +
			"\nContent type:   " + contType +
			"\nAS2 name:       " + as2Name +
			"\nFile size:      " + size +
			"\nIsEAckFile:     " + isEAckFile +
			"\nIsRelatedTo:    " + isRelatedTo +
			"\nMIC:            " + mic +
			"\nMIC algorithm:  " + micalg +
			"\nDirection:      " + dir +
			"\nStatus:         " + status +
			"\nSMTP:           " + smtp +
			"\nPure HTTP:      " + pureHttp +
			"\nSMTP-Server:    " + mailsrv +
			"\nInterface root: " + interfaceRoot +
			"\nRetries:        " + retries +
			"\nRetry Pattern:  " + retryPattern +
			"\n\nForwarded from: " + forwardedFrom +
			"\n\nDescription:\n" + descr;
	}

	public String printMe2() {
		// Shorter variant of printMe without partner, forwarding, mail, file name and retry
		// details, but with the MDN timeout added. The password is masked in the same way.
		return "Transaction ID: " + id +
			"\nMy AS2 ID:      " + myid +
			"\nHis AS2 ID:     " + hisid +
			"\n" + (httpuser == null ? "" : "HTTP user:      " + httpuser + "\n") +
			(httppasswd == null ? "" : "HTTP password:  ..........\n") +
			"AS2 server:     " + server +
			"\nPort number:    " + portno +
			"\nURI:            " + uri +
			"\nCreated:        " + created + " " + Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")" +
			"\nChanged:        " + changed + " " + Helper.getTimeZoneID() + " (" + Helper.getTimeZone() + ")" +
			"\nMessage ID:     " + msgid +
			"\nSubject:        " + subject +
			"\nContent type:   " + contType +
			"\nAS2 name:       " + as2Name +
			"\nFile size:      " + size +
			"\nIsEAckFile:     " + isEAckFile +
			"\nIsRelatedTo:    " + isRelatedTo +
			"\nMIC:            " + mic +
			"\nMIC algorithm:  " + micalg +
			"\nMDN timeout:    " + mdntimeout +
			"\nDescription:\n" + descr;
	}

	/**
	 * Inner, non-static result holder. All fields start false, and only the outer class's handle
	 * methods and checkForRetry set them, always on the instance held in rs.
	 */
	public class RetryStatus {
		// Standard cases:
		protected boolean elapsed = false;	// retry time elapsed: check status now if item will be retried or not
		protected boolean exceeded = false;	// max retries exceeded: cannot retry anymore
		protected boolean frozen = false;	// transaction has been frozen (retry pattern = "-")
		protected boolean forwardable = false;	// no more retries possible, but it can be forwarded to the next receiver address
		
		// Special cases for endless retry:
		protected boolean reachedEndless = false;	// reached last retry pattern, now in infinite retry mode with last given interval
		protected boolean endlessStillTrying = false;	// still retrying endlessly after the end of the pattern

		public boolean isElapsed() {
			return elapsed;
		}
		public boolean isExceeded() {
			return exceeded;
		}
		public boolean isFrozen() {
			return frozen;
		}
		public boolean isForwardable() {
			return forwardable;
		}

		public boolean reachedEndless() {
			return reachedEndless;
		}

		public boolean isEndlessStillTrying() {
			return endlessStillTrying;
		}
	}
	
	/**
	 * Result of the latest checkForRetry call. It is null until the first call, and each call
	 * replaces it with a new RetryStatus.
	 */
	private RetryStatus rs = null;
	public RetryStatus getCurrentRetryStatus() {
		return rs;
	}

	/**
	 * Checks run in a fixed order and the first match wins: a released or stopped status means
	 * retry now; no pattern or a negative retry count means no retry (forward if possible); the
	 * pattern "-" means frozen. Otherwise the pattern decides the interval.
	 */
	public RetryStatus checkForRetry() {
		rs = new RetryStatus();
		
		if(isRetryImmediately())
			return handleRetryImmediately();
		
		if(isNoRetryPatternDefined())
			return handleNoRetryPossible();

		if(isRetryDisabled())
			return handleNoRetryPossible();

		// Reached only with a non-null pattern, since the null case returned above; the exact text
		// "-" freezes the record.
		if(isTransactionFrozen())
			return handleTransactionFrozen();
		
		boolean endlessMode = false;
		// Comma-separated minutes with an optional final "*". "5,10,*" yields endless mode with
		// intervalCount 2 and intervals of 300 and 600 seconds.
		String[] pattern = retryPattern.split(",");
		int intervalCount = pattern.length;
		
		// check if endless retry is defined:
		if(pattern[intervalCount-1].equals("*")) {
			endlessMode = true;
			intervalCount--;
		}
		
		// collect intervals into array:
		long[] intervals = new long[intervalCount];
		// Minutes are converted to seconds. Entries are not trimmed, so any entry Long.parseLong
		// rejects, such as " 5", throws NumberFormatException.
		for(int i = 0 ; i < intervalCount ; i++)
			intervals[i] = 60*Long.parseLong(pattern[i]);

		// check if retries are exceeded:
		long interval;
		// retries picks the interval in use. With "5,10,*", retries 0 waits 300 s and retries 1
		// waits 600 s. Retries 2 equals intervalCount and sets reachedEndless, and retries 3 sets
		// endlessStillTrying, both with 600 s. With "5,10" and retries 2, no retry is possible.
		if(retries >= intervalCount) {
			// retries exhausted, check for endless mode:
			if(!endlessMode)
				return handleNoRetryPossible();
			
			// in endless mode, take last interval (1 minute if none is given):
			if(intervalCount > 0)
				interval = intervals[intervalCount-1];
			else
				interval = 60;
			
			// set status info, but still check whether the interval has elapsed:
			if(retries == intervalCount)
				rs.reachedEndless = true;
			else
				rs.endlessStillTrying = true;
		} else {
			// take current interval from array:
			interval = intervals[retries];
		}
		
		// check if time since last retry is elapsed:
		checkIfRetryIntervalIsElapsed(interval);

		return rs;
	}
	
	/**
	 * Whole seconds since changed, plus one. If changed was 299.5 s ago, diff is 299 + 1 = 300,
	 * which meets a 300-second interval. changed must not be null.
	 */
	private void checkIfRetryIntervalIsElapsed(long interval) {
		long now = System.currentTimeMillis();
		long diff = ((now - changed.getTime()) / 1000) + 1;
		rs.elapsed = diff >= interval;
	}

	private RetryStatus handleTransactionFrozen() {
		rs.frozen = true;
		return rs;
	}

	private boolean isTransactionFrozen() {
		return retryPattern.equals("-");
	}

	private boolean isRetryDisabled() {
		return retries < 0;
	}

	/**
	 * A non-null forward target makes the record forwardable and due at once; otherwise the
	 * retries count as exceeded. Exactly one of exceeded and forwardable ends up true.
	 */
	private RetryStatus handleNoRetryPossible() {
		rs.forwardable = forward != null;
		rs.elapsed = rs.forwardable;	// if we can forward it, we will do it right now
		rs.exceeded = !rs.forwardable;	// if we cannot forward it, retries are exceeded
		return rs;
	}

	private boolean isNoRetryPatternDefined() {
		// nullify also lets values that it maps to null count as "no pattern", not just a null
		// field.
		return nullify(retryPattern) == null;
	}

	private RetryStatus handleRetryImmediately() {
		rs.elapsed = true;
		return rs;
	}

	/**
	 * Released, stopped or MDN-released records skip all pattern and count checks and are reported
	 * as due at once.
	 */
	private boolean isRetryImmediately() {
		return status == ST_RLSD || status == ST_STPD || status == ST_MDN_RLSD;
	}
	
	/**
	 * Appends one Database.makeSqlString value per INSERT column in the column order, with commas
	 * between them and a closing parenthesis. Version, interface counters, inSync and
	 * duplicateMessageId are not part of the statement.
	 */
	public String getSqlStatement() {
		String statement = INSERT;
		statement += Database.makeSqlString(getId()) + ",";
		statement += Database.makeSqlString(getPid()) + ",";
		statement += Database.makeSqlString(getForward()) + ",";
		statement += Database.makeSqlString(getMyid()) + ",";
		statement += Database.makeSqlString(getHisid()) + ",";
		statement += Database.makeSqlString(getM_ccadr()) + ",";
		statement += Database.makeSqlString(getM_bccadr()) + ",";
		statement += Database.makeSqlString(getM_reply()) + ",";
		statement += Database.makeSqlString(getHttpuser()) + ",";
		statement += Database.makeSqlString(getHttppasswd()) + ",";
		statement += Database.makeSqlString(getServer()) + ",";
		statement += Database.makeSqlString(getPortno()) + ",";
		statement += Database.makeSqlString(getUri()) + ",";
		statement += Database.makeSqlString(getCreated()) + ",";
		statement += Database.makeSqlString(getChanged()) + ",";
		statement += Database.makeSqlString(getMsgid()) + ",";
		statement += Database.makeSqlString(getDocid()) + ",";
		statement += Database.makeSqlString(getOrgDocid()) + ",";
		statement += Database.makeSqlString(getSubject()) + ",";
		statement += Database.makeSqlString(getName()) + ",";
		statement += Database.makeSqlString(getContType()) + ",";
		statement += Database.makeSqlString(getAs2Name()) + ",";
		statement += Database.makeSqlString(getSize()) + ",";
		statement += Database.makeSqlString(getIsEAckFile()) + ",";
		statement += Database.makeSqlString(getIsRelatedTo()) + ",";
		statement += Database.makeSqlString(getMic()) + ",";
		statement += Database.makeSqlString(getMicalg()) + ",";
		statement += Database.makeSqlString(getDir()) + ",";
		statement += Database.makeSqlString(getMdntimeout()) + ",";
		statement += Database.makeSqlString(getSignmdn()) + ",";
		statement += Database.makeSqlString(getMdnssl()) + ",";
		statement += Database.makeSqlString(getStatus()) + ",";
		statement += Database.makeSqlString(getInprocess()) + ",";
		statement += Database.makeSqlString(getError()) + ",";
		statement += Database.makeSqlString(getMdnerror()) + ",";
		statement += Database.makeSqlString(getDone()) + ",";
		statement += Database.makeSqlString(getMdndone()) + ",";
		statement += Database.makeSqlString(getRequestdr()) + ",";
        statement += Database.makeSqlString(getErrorHandling()) + ",";
        statement += Database.makeSqlString(getDryrun()) + ",";
        statement += Database.makeSqlString(getDirectTransfer()) + ",";
        statement += Database.makeSqlString(getMultifile()) + ",";
        statement += Database.makeSqlString(getSmtp()) + ",";
        statement += Database.makeSqlString(getPureHttp()) + ",";
        statement += Database.makeSqlString(getMailsrv()) + ",";
		statement += Database.makeSqlString(getRetries()) + ",";
		statement += Database.makeSqlString(getRetryPattern()) + ",";
		statement += Database.makeSqlString(getForwardedFrom()) + ",";
		statement += Database.makeSqlString(getDescr()) + ",";
		statement += Database.makeSqlString(getInterfaceRoot()) + ",";
		// serverId is turned into its decimal text, or null when absent, before makeSqlString.
		statement += Database.makeSqlString(getServerId() != null ? "" + getServerId() : null) + ",";
		statement += Database.makeSqlString(getChecksumAlgorithm()) + ",";
		statement += Database.makeSqlString(getChecksumDigest()) + ")";

		return statement;
	}

    /**
     * Shifts the existing Timestamp objects in place by the client-server offset in seconds times
     * 1000, so every holder of these references sees the change. A second call shifts the times
     * again. created must not be null.
     */
    public void doTimeZoneAdjustment() {
        getCreated().setTime(getCreated().getTime() + GuiMain.getClientServerTimeOffset() * 1000);
        if (getChanged() != null)
            getChanged().setTime(getChanged().getTime() + GuiMain.getClientServerTimeOffset() * 1000);
    }

    /**
     * Chains the current partner in front of earlier ones. With pid "A", forward "B" and
     * forwardedFrom "X", the result is forwardedFrom "A, X" and pid "B". retries is reset to 0 so
     * the pattern starts over, and pid is assigned directly, so the cached flags stay as they
     * were.
     */
    public void doForward() {
        String tmp = "";
        if (forwardedFrom != null)
            tmp = ", " + forwardedFrom;

        forwardedFrom = getPid() + tmp;
        pid = forward;
        retries = 0;
    }

    /**
     * descr goes through setDescr so the marker passes through the same handling, while status and
     * done are assigned directly without recomputing the cached flags.
     */
    public void doAutoStop() {
        setDescr(getDescr() + " [AUTO-STOPPED by e-AS2]");
        status = ST_STPD;
        done = 0;
    }

    /**
     * Timeout minus the age reported by Helper.calculateAge for changed. The result turns negative
     * once that age passes mdntimeout.
     */
    public int mdnWaitRemaining() {
        int age = Helper.calculateAge(changed);
        return mdntimeout - age;

    }

    /**
     * One set shared by every instance in the JVM and guarded by synchronizing on itself. An id in
     * the set means locked.
     */
    private static final TreeSet<Long> locks = new TreeSet<>();

    public boolean lock() {
        return lock(id);
    }

    /**
     * Not reentrant: a second lock on a held id returns false, even from the same caller. A
     * successful lock must be paired with unlock, or the id stays blocked.
     */
    private static boolean lock(long tid) {
        synchronized (locks) {
            if (locks.contains(tid))
                return false;

            locks.add(tid);
            return true;
        }
    }

    /**
     * Text that is not a valid long can never be locked and yields false.
     */
    protected static boolean lock(String tid) {
        try {
            return lock(Long.parseLong(tid));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void unlock() {
        unlock(id);
    }

    private static void unlock(long tid) {
        synchronized (locks) {
            locks.remove(tid);
        }
    }

    /**
     * Text that is not a valid long is ignored, so nothing is removed.
     */
    protected static void unlock(String tid) {
        try {
            unlock(Long.parseLong(tid));
        } catch (NumberFormatException e) {
        }
    }

    public boolean isLocked() {
        return isLocked(id);
    }

    private static boolean isLocked(long tid) {
        synchronized (locks) {
            return locks.contains(tid);
        }
    }

    /**
     * Unlike lock(String), text that is not a valid long is reported as locked, which keeps
     * callers from treating such an id as free.
     */
    protected static boolean isLocked(String tid) {
        try {
            return isLocked(Long.parseLong(tid));
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * One monitor for the whole JVM. This class never synchronizes on it itself; callers share it
     * through getGlobalTransactionLock.
     */
    private static final Object globalTransactionLock = new Object();     // A general lock object.
    public static Object getGlobalTransactionLock() {
        return globalTransactionLock;
    }

    public String getChecksumDigest() {
        return checksumDigest;
    }

    /**
     * Checksum algorithm and digest are written by getSqlStatement but are not part of dumpObject
     * or loadObject.
     */
    @Override
    public void setChecksumDigest(String checksumDigest) {
        this.checksumDigest = checksumDigest;
    }

    public String getChecksumAlgorithm() {
        return checksumAlgorithm;
    }

    @Override
    public void setChecksumAlgorithm(String checksumAlgorithm) {
        this.checksumAlgorithm = checksumAlgorithm;
    }
}
