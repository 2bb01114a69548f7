package de.ei.eas2.db;

import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.config.audit.Auditable;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Class representing a row from table MAILSRV. This class is
 * used for manipulating rows in this table.
 * 
 */
public class MailSrv extends DbObject implements XMLExportable, XMLImportable,
		VersionAware, Identifier<Long>, Serializable, Auditable {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * getSqlStatement must append values in exactly this column order. ID is not among the
	 * columns.
	 */
	static final String INSERT = "insert into MAILSRV (SID,TYPE,HOST,PORT,"
			+ "LOGIN,PASSWD,DO_SSL,METHOD,RETRIEVE,DESCR) values ("; // no closing ")" added!

	/**
	 * Mail server type constant for SMTP.
	 */
	public static final int TYPE_SMTP = 1;
	/**
	 * Mail server type constant for POP3.
	 */
	public static final int TYPE_POP3 = 2;

	/**
	 * Mail connection method STARTTLS.
	 */
	public static final int METHOD_STARTTLS = 0;
	/**
	 * Mail connection method SSL.
	 */
	public static final int METHOD_SSL = 1;

	/**
	 * id and version travel only through dumpObject and loadObject. The INSERT statement and the
	 * XML record leave them out.
	 */
	@Id
	private Long id;
	/**
	 * Mail server ID
	 */
	private String sid;
	/**
	 * Mail server type: TYPE_SMTP or TYPE_POP3.
	 */
	private int type;
	/**
	 * Mail server host name or IP address.
	 */
	private String host;
	/**
	 * Mail server port number. 0 means use default port.
	 */
	private int port = 0;
	/**
	 * User name for authentication.
	 */
	private String user;
	/**
	 * Password for authentication in plain text.
	 */
	private String passwd;
	/**
	 * 0 means no SSL, 1 means SSL.
	 */
	private int ssl = 0;
	/**
	 * Connection method: METHOD_STARTTLS or METHOD_SSL.
	 */
	private int method = 0;
	/**
	 * Number of messages to retrieve in one session from POP3 server.
	 */
	private int retrieve = 0;
	/**
	 * Description of the mail server.
	 */
	private String descr;

	@Version
	private Long version;

	/**
	 * Applied through nullify in setDescr only. loadObject and loadXmlRecord assign descr
	 * directly.
	 */
	private static final int MAX_DESCR_SIZE = 512;

	/**
	 * Returns the mail server ID.
	 * 
	 * @return The mail server ID.
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * Sets the mail server ID.
	 * 
	 * @param sid
	 *            The mail server ID.
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Returns the mail server type.
	 * 
	 * @return The mail server type: TYPE_SMTP or TYPE_POP3.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets the mail server type.
	 * 
	 * @param type
	 *            The mail server type.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the mail server host name or IP address.
	 * 
	 * @return The mail server host name or IP address.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the mail server host name or IP address.
	 * 
	 * @param host
	 *            The mail server host name or IP address.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns the mail server port number.
	 * 
	 * @return The mail server port number. 0 means server default port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the mail server port number.
	 * 
	 * @param port
	 *            The mail server port number.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Returns the user name for authentication.
	 * 
	 * @return The user name for authentication.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the user name for authentication.
	 * 
	 * @param user
	 *            The user name for authentication.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns the password for authentication.
	 * 
	 * @return the password for authentication.
	 */
	public String getPasswd() {
		return passwd;
	}

	/**
	 * Sets the password for authentication.
	 * 
	 * @param passwd
	 *            The password for authentication.
	 */
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Returns whether SSL is used or not.
	 * 
	 * @return 0 if SSL is not used. 1 if SSL is used.
	 */
	public int getSsl() {
		return ssl;
	}

	/**
	 * Sets whether SSL is used or not.
	 * 
	 * @param ssl
	 *            0 if SSL is not used. 1 if SSL is used.
	 */
	public void setSsl(int ssl) {
		this.ssl = ssl;
	}

	/**
	 * Returns the mail connection method.
	 * 
	 * @return The mail connection method: METHOD_STARTTLS or METHOD_SSL.
	 */
	public int getMethod() {
		return method;
	}

	/**
	 * Sets the mail connection method.
	 * 
	 * @param method
	 *            The mail connection method: METHOD_STARTTLS or METHOD_SSL.
	 */
	public void setMethod(int method) {
		this.method = method;
	}

	/**
	 * Returns the number of mails to retrieve from a POP3 server.
	 * 
	 * @return The number of mails to retrieve from a POP3 server.
	 */
	public int getRetrieve() {
		return retrieve;
	}

	/**
	 * Sets the number of mails to retrieve from a POP3 server.
	 * 
	 * @param retrieve
	 *            The number of mails to retrieve from a POP3 server.
	 */
	public void setRetrieve(int retrieve) {
		this.retrieve = retrieve;
	}

	/**
	 * Returns the description of the server.
	 * 
	 * @return The description of the server.
	 */
	public String getDescr() {
		return descr;
	}

	/**
	 * Sets the description of the server.
	 * 
	 * @param descr
	 *            The description of the server.
	 */
	public void setDescr(String descr) {
		this.descr = nullify(descr, MAX_DESCR_SIZE);
	}

	/**
	 * Serializes this object to a string.
	 * 
	 * @return The serialized string.
	 */
	public String dumpObject() {
		// Field order: id, sid, type, host, port, user, passwd, ssl, method, retrieve, descr,
		// version. An absent id is written as 0. The trailing "." keeps empty fields before it
		// when the string is split on tabs.
		return String
				.valueOf(getId().orElse(0L)) + "\t" + sid + "\t" + type + "\t" + host + "\t" + port + "\t" + user + "\t" + passwd + "\t" + ssl + "\t" + method + "\t" + retrieve + "\t" + descr + "\t" + getVersion() + "\t.";
	}

	/**
	 * Loads an object from the specified string.
	 * 
	 * @param o
	 *            The serialized string.
	 * @throws LoadObjectException
	 */
	public void loadObject(String o) throws LoadObjectException {
		// Fields are read in dumpObject order, and the trailing "." is never read.
		String[] fields = o.split("\t");
		try {
			int i = 0;
			id = toLong(fields[i++]);
			sid = nullify(fields[i++]);
			type = Integer.parseInt(fields[i++]);
			host = nullify(fields[i++]);
			port = Integer.parseInt(fields[i++]);
			user = nullify(fields[i++]);
			passwd = nullify(fields[i++]);
			ssl = Integer.parseInt(fields[i++]);
			method = Integer.parseInt(fields[i++]);
			retrieve = Integer.parseInt(fields[i++]);
			descr = nullify(fields[i++]);
			version = toLong(fields[i++]);
		} catch (NumberFormatException e) {
			// A malformed number and too few fields are both reported as LoadObjectException.
			throw new LoadObjectException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new LoadObjectException(e);
		}
	}

	/**
	 * Converts the provided String {@code val} to a Long if val is not null.
	 * In case {@code val} is null, also null is returned.
	 *
	 * @param val
	 *            the string representation of a Long.
	 * @return null if {@code val}==null, or the Long representation of
	 *         {@code val} otherwise.
	 */
	Long toLong(final String val) {
		// A value that nullify maps to null gives null. Any other non-numeric value throws
		// NumberFormatException.
		if (nullify(val) == null) {
			return null;
		} else {
			return Long.valueOf(val);
		}
	}

	/**
	 * Compares this object with another object.
	 * 
	 * @param o
	 *            The other object.
	 * @return 0 if both objects are equal. Other value otherwise.
	 */
	public int compareTo(DbObject o) {
		// Another DbObject type throws ClassCastException, and a null sid on either side throws
		// NullPointerException. Case is ignored, so "Mx" and "mx" compare equal.
		MailSrv s = (MailSrv) o; // always of the same type
		return sid.compareToIgnoreCase(s.sid);
	}

	public String toString() {
		return sid;
	}

	/**
	 * Returns the SQL statement that inserts this record into the database.
	 * 
	 * @return the SQL statement that inserts this record into the database.
	 */
	public String getSqlStatement() {
		// Values follow the INSERT column order from SID to DESCR, and the closing parenthesis is
		// added last.
		String statement = INSERT;
		statement += Database.makeSqlString(getSid()) + ",";
		statement += Database.makeSqlString(getType()) + ",";
		statement += Database.makeSqlString(getHost()) + ",";
		statement += Database.makeSqlString(getPort()) + ",";
		statement += Database.makeSqlString(getUser()) + ",";
		statement += Database.makeSqlString(getPasswd()) + ",";
		statement += Database.makeSqlString(getSsl()) + ",";
		statement += Database.makeSqlString(getMethod()) + ",";
		statement += Database.makeSqlString(getRetrieve()) + ",";
		statement += Database.makeSqlString(getDescr()) + ")";
		return statement;
	}

	/**
	 * Field names match the table columns, and ssl is written as a boolean.
	 */
	public Element asXmlElement(XMLOutputDocument doc) {
		Element xml = doc.makeRecord(getXmlRecordType(), generation);
		xml.appendChild(doc.makeField("SID", getSid()));
		xml.appendChild(doc.makeField("TYPE", getType()));
		xml.appendChild(doc.makeField("HOST", getHost()));
		xml.appendChild(doc.makeField("PORT", getPort()));
		xml.appendChild(doc.makeField("LOGIN", getUser()));
		xml.appendChild(doc.makeField("PASSWD", getPasswd()));
		xml.appendChild(doc.makeFieldBoolFromInt("DO_SSL", getSsl()));
		xml.appendChild(doc.makeField("METHOD", getMethod()));
		xml.appendChild(doc.makeField("RETRIEVE", getRetrieve()));
		xml.appendChild(doc.makeField("DESCR", getDescr()));
		return xml;
	}

	public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {
		int gen = n.getGeneration();
		// Records from an older or the same generation are accepted; a newer one is rejected.
		if (gen > generation) {
			throw new XMLInputDocument.ParseException(getXmlRecordType()
					+ ": export generation too young (" + gen + ">"
					+ generation + ")");
		}
		sid = n.readFieldAsString("SID");
		type = n.readFieldAsInteger("TYPE");
		host = n.readFieldAsString("HOST");
		port = n.readFieldAsInteger("PORT");
		user = n.readFieldAsString("LOGIN");
		passwd = n.readFieldAsString("PASSWD");
		ssl = n.readFieldBooleanAsInt("DO_SSL");
		method = n.readFieldAsInteger("METHOD");
		retrieve = n.readFieldAsInteger("RETRIEVE");
		descr = n.readFieldAsString("DESCR");
	}

	public String getXmlRecordType() {
		return "mail-server";
	}

	/**
	 * Written into every exported record and compared against in loadXmlRecord.
	 */
	static final int generation = 1;

	public Collection<Auditable> getAllRecordsInDatabase() {
		Database db = new Database();
		Collection<Auditable> serverList = new ArrayList<Auditable>();
		// "1 = 1" selects every mail server row.
		try (Database.MailSrvIterator si = db.selectMailSrvs("1 = 1")) {
			MailSrv s;
			while ((s = si.next()) != null) {
				serverList.add(s);
			}
		} catch (IOException | SQLException e) {
			// errors are ignored; the records read so far are returned
		}
		return serverList;
	}

	/**
	 * The sid serves as the local identifier, the same value toString returns.
	 */
	public String getLocalId() {
		return getSid();

	}

}
