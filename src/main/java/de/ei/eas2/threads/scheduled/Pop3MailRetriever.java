/*
 * Keeps an in-memory map of POP3 accounts keyed by mail server sid, filled from the database at
 * construction and updated through the static add and remove methods. The thread fires every
 * minute; each run copies the map under its lock and, for each account whose retrieve interval
 * divides the current minute count, connects, hands every inbox message to MimeMessageProcessor,
 * flags it deleted and closes the folder with expunge. The outcome is recorded in
 * MailSrvStatusManager, and a failure also sends an operator mail. listMails reads the inbox for
 * display without flagging anything and locks on the same parameter set as retrieval.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.mime.MimeMessageProcessor;
import de.ei.eas2.stats.MailSrvStatusManager;
import de.ei.eas2.tcpip.SslTrustManager;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class Pop3MailRetriever extends SchedulableThread {
	/**
	 * Static, so it is shared by all instances; every change and the snapshot in runOnce
	 * synchronize on this map.
	 */
	private static final HashMap<String, MailParameterSet> pop3Accounts = new HashMap<>();
	
	public Pop3MailRetriever() throws SQLException, IOException {
		super("POP3 mail retriever");
		super.setCronPattern("* * * * *");
		
		populateFromDatabase();
	}
	
	private void populateFromDatabase() throws SQLException, IOException {
		Database db = new Database();
		
		try (Database.MailSrvIterator msi = db.selectMailSrvs("1 = 1")) {
			MailSrv s;
			while ((s = msi.next()) != null) {
				// A server qualifies when its type bitmask contains the POP3 bit, whatever other
				// bits are set.
				if ((s.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3) {
					pop3Accounts.put(s.getSid(), new MailParameterSet(s));
				}
			}
		}
	}
	
	public static void removePop3Account(String sid) {
		synchronized(pop3Accounts) {
			pop3Accounts.remove(sid);
		}
	}
	
	public static void addOrModifyPop3Account(MailSrv s) {
		synchronized(pop3Accounts) {
			// Removing first means a server whose type no longer has the POP3 bit drops out
			// instead of keeping its old parameters.
			pop3Accounts.remove(s.getSid());
			
			if ((s.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3) {
				pop3Accounts.put(s.getSid(), new MailParameterSet(s));
			}
		}
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("POP3MR");
		runOnce();
	}
	
	@Override
	protected void runOnce() {
		if (!isScheduled()) return;
		logger.trace("POP3 mail retrieval ...");
		
		HashMap<String, MailParameterSet> accounts;
		
		synchronized(pop3Accounts) {
			// Retrieval works on a copy, so the map lock is not held during network access and
			// concurrent add or remove calls do not disturb the iteration.
			accounts = new HashMap<>(pop3Accounts);
		}
		
		// Computed once per run so every account is tested against the same minute.
		long minutesSinceEpoch = System.currentTimeMillis() / 60000L;
		
		accounts.forEach((sid, mps) -> retrieveMails(sid, mps, minutesSinceEpoch));
	}
	
	private void retrieveMails(String sid, MailParameterSet mailParameterSet, long minutesSinceEpoch) {
		// The retrieve value is an interval in minutes, and zero or less disables the account.
		// Example: retrieve 5 fetches only when the minute count is divisible by 5, i.e. every
		// fifth minute; retrieve 1 fetches every minute.
		if (mailParameterSet.getRetrieve() <= 0) return;
		if ((minutesSinceEpoch % mailParameterSet.getRetrieve()) != 0) return;		

		// the mail server's status follows each retrieval, as it follows each SMTP transfer
		Transaction status = new Transaction();
		status.setMailsrv(sid);
		try {
			logger.info("Retrieving mails from '{}:{}' using POP3 protocol", mailParameterSet.getUser(), mailParameterSet.getHost());
			retrieveMails(mailParameterSet);
			MailSrvStatusManager.recordPOP3Success(status);
		} catch (Exception e) {
			logger.error("{} - {} - sending operator mail", e.getClass().getName(), e.getMessage());
			status.setDescr(e.getMessage());
			MailSrvStatusManager.recordPOP3Failure(status);
			OperatorMailCreator.createPop3ErrorOperatorMail(mailParameterSet);
		}
	}
	
	
	private void retrieveMails(MailParameterSet mailParameterSet) throws MessagingException, NoSuchProviderException {
		// Locking on the parameter set serialises retrieval and listMails for the same account.
		// addOrModifyPop3Account replaces the object, so the lock covers only the instance in
		// hand.
		synchronized (mailParameterSet) {
			Session s = prepareSession(mailParameterSet);
			
			Store store = s.getStore("pop3");
			store.connect(mailParameterSet.getUser(), mailParameterSet.getPasswd());
			logger.debug("Logged in '{}:{}'.", mailParameterSet.getUser(), mailParameterSet.getHost());
			
			int numberOfMessages;
			try {
				numberOfMessages = downloadAndDeleteAllMessagesFromInbox(store);
			} finally {
				store.close();
			}
			
			logger.debug("Download {} messages from '{}:{}'.", numberOfMessages, mailParameterSet.getUser(), mailParameterSet.getHost());
		}
	}
	
	private int downloadAndDeleteAllMessagesFromInbox(Store store) throws MessagingException {
		Folder folder = store.getFolder("INBOX");
		// READ_WRITE is required so the DELETED flag can be set on messages.
		folder.open(Folder.READ_WRITE);
		
		try {
			return downloadAndDeleteAllMessages(folder);
		} finally {
			// close(true) expunges, so the messages flagged before a failure are still removed
			// from the server.
			folder.close(true);
	
		}
	}
	
	private int downloadAndDeleteAllMessages(Folder folder) throws MessagingException {
		Message[] messages = folder.getMessages();
		for(Message m : messages) {
			// Each message is passed on as a MimeMessage.
			MimeMessage mm = (MimeMessage)m;
			MimeMessageProcessor mmp = new MimeMessageProcessor(mm);
			mmp.process();
			// The flag is set only after process() returns, so a message whose processing throws
			// stays on the server for the next run.
			m.setFlag(Flags.Flag.DELETED, true);
		}
		return messages.length;
	}

	/**
	 * Lists the inbox of one account for display; nothing is flagged, so the expunge on close
	 * removes nothing.
	 */
	public static Pop3Mail[] listMails(String sid) throws MessagingException {
		Pop3Mail[] mails;
		MailParameterSet mailParameterSet = pop3Accounts.get(sid);
		synchronized (mailParameterSet) {
			Session s = prepareSession(mailParameterSet);
			
			Store store = s.getStore("pop3");
			store.connect(mailParameterSet.getUser(), mailParameterSet.getPasswd());
			
			try {
				mails = listAllMessagesFromInbox(store);
			} finally {
				store.close();
			}
		}
		return mails;
	}

	private static Pop3Mail[] listAllMessagesFromInbox(Store store) throws MessagingException {
		Pop3Mail[] mails;
		Folder folder = store.getFolder("INBOX");
		folder.open(Folder.READ_WRITE);
		
		try {
			mails = listAllMessages(folder);
		} finally {
			folder.close(true);
		}
		
		return mails;
	}
	
	private static Pop3Mail[] listAllMessages(Folder folder) throws MessagingException {
		Message[] messages = folder.getMessages();
		Pop3Mail[] mails = new Pop3Mail[messages.length];
		for(int i = 0; i < messages.length; i++) {
			Pop3Mail m = new Pop3Mail();
			m.setSubject(messages[i].getSubject());
			// Only the first sender address is kept.
			m.setFrom(messages[i].getFrom()[0]);
			// A missing sent date becomes the current time in Pop3Mail.setWhen.
			m.setWhen(messages[i].getSentDate());
			mails[i] = m;
		}
		return mails;
	}
	
	private static Session prepareSession(MailParameterSet mps) throws MessagingException {
		if (mps.getPort() == null) logger.debug("no port configured - using default port");		
		
		Properties p = new Properties();
		// Disables the POP3 TOP command in JavaMail, so the client does not use TOP to read
		// headers.
		p.setProperty("mail.pop3.disabletop", "true");

		p.setProperty("mail.pop3.host", mps.getHost());

		// Without a port JavaMail uses its default port for the protocol.
		if (mps.getPort() != null) {
			p.setProperty("mail.pop3.port", mps.getPort());
		}
			
		if (mps.isSsl()) {
			configureSsl(mps, p);
		}
		
		setConnectTimeout(p);
		setReadTimeout(p);
				
		return Session.getInstance(p);
	}	
		
	private static void configureSsl(MailParameterSet mps, Properties p) throws MessagingException {		
		String method = mps.getMethod();
		// The method "SSL", in any letter case, selects implicit SSL; any other value, including
		// null, selects STARTTLS.
		if (method != null && method.equalsIgnoreCase("SSL")) {
			logger.debug("getting mail via SSL - method SSL");
			p.setProperty("mail.pop3.ssl.enable", "true");
		} else {
			logger.debug("getting mail via SSL - method STARTTLS");
			p.setProperty("mail.pop3.starttls.enable", "true");
		}
				
		try {
			// The socket factory is built with SslTrustManager as its only trust manager, so that
			// class alone decides which server certificates are accepted.
			TrustManager[] tms = new TrustManager[1]; 
			tms[0] = new SslTrustManager();
			
			SSLContext ctx = SSLContext.getInstance ("SSL");
			ctx.init(null, tms, null);
			SSLSocketFactory sf = ctx.getSocketFactory();
			p.put("mail.pop3.ssl.socketFactory", sf);
		} catch (Exception e) {
			// Any setup error is rethrown as MessagingException carrying only the original
			// message.
			throw new MessagingException(e.getMessage());
		}
	}
	
	private static void setConnectTimeout(Properties p) {
		String connTimeout = PropertyReader.getPop3ConnectTimeout();
		
		if (connTimeout != null) {
			// The property is given in seconds and JavaMail expects milliseconds, e.g. "30"
			// becomes "30000"; a missing property leaves the JavaMail default.
			long timeout = Long.parseLong(connTimeout) * 1000;
			p.setProperty("mail.pop3.connectiontimeout", Long.toString(timeout));
		}		
	}

	private static void setReadTimeout(Properties p) {
		String readTimeout = PropertyReader.getPop3ReadTimeout();
		
		if (readTimeout != null) {
			// Same seconds-to-milliseconds conversion as the connect timeout, applied to the
			// socket read timeout.
			long timeout = Long.parseLong(readTimeout) * 1000;
			p.setProperty("mail.pop3.timeout", Long.toString(timeout));
		}		
	}
	
	/**
	 * One inbox entry as listed by listMails, with a tab-separated text form for dumping and
	 * loading.
	 */
	public static class Pop3Mail extends DbObject {
		private String subject;
		private String from;
		private Timestamp when;
		
		public Pop3Mail() {
		}
		
		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(Address a) {
			this.from = a.toString();
		}

		public Timestamp getWhen() {
			return when;
		}

		public void setWhen(Date d) {
			// A null date is replaced by the current time, so compareTo has a timestamp to
			// compare.
			if (d == null) {
				this.when = new Timestamp(new Date().getTime());
				return;
			}
			
			this.when = new Timestamp(d.getTime());
		}

		/**
		 * neuere nach oben
		 */
		@Override
		public int compareTo(DbObject o) {
			Pop3Mail m = (Pop3Mail)o;
			// Comparing the other mail's time with this one's reverses the natural order, so newer
			// mails sort first.
			return m.when.compareTo(when);
		}

		@Override
		public String dumpObject() {
			// loadObject reads only the first three fields, so the trailing "." is ignored on
			// load; Timestamp.toString produces the form that Timestamp.valueOf parses back.
			return subject + '\t' +
				from + '\t' +
				when + "\t.";
		}

		@Override
		public void loadObject(String o) throws LoadObjectException {
			// With fewer than three fields the array access fails and is rethrown as
			// LoadObjectException.
			String[] fields = o.split("\t");
			int i = 0;
			
			try {
				subject = nullify(fields[i++]);
				from = nullify(fields[i++]);
				when = Timestamp.valueOf(fields[i++]);
			} catch (NumberFormatException |ArrayIndexOutOfBoundsException e) {
				throw new LoadObjectException(e);
			}
		}
		
		@Override
		public String toString() {
			return subject;
		}
	}
}
