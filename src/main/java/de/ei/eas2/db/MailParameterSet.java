package de.ei.eas2.db;

import de.ei.eas2.common.PropertyReader;

/**
 * Defines mail connection parameters.
 *
 */
public class MailParameterSet extends DbObject {

  /**
   * The mail server host name or IP address.
   */
  protected String host = null;
  /**
   * The mail server port number. If <code>null</code>, the default value has to be used.
   */
  protected String port = null;
  /**
   * The user name for (e. g. SMTP user) authentication. May be <code>null</code>if authentication is not required.
   */
  private String user = null;
  /**
   * The password for the user named <code>user</code> in plain format. May be <code>null</code>if authentication is
   * not required.
   */
  private String passwd = null;
  /**
   * <code>true</code>, if an SSL connection has to be selected. Otherwise an unprotected connection will be used.
   */
  private boolean ssl = false;
  /**
   * The SSL method in case of selecting an SSL connection. May be either STARTTLS or SSL.
   */
  private String method = null;
  /**
   * Only used in case of POP3. 0 means to retrieve all mails. Other values mean to retrieve only so many mails as
   * specified.
   */
  private int retrieve = 0;
  /**
   * If <code>true</code>, a mail delivery report has to be requested. Currently only used for SMTP.
   */
  protected boolean requestDR = false;

  /**
   * Constructs a <code>MailParameterSet</code> from the configured mail properties.
   */
  public MailParameterSet() {
    // Passing null makes every value come from PropertyReader.
    this(null);
  }

  public MailParameterSet(MailSrv s) {
    // Without a mail server, fall back to the configured mail properties
    if (s == null) {
      host = PropertyReader.getMailHost();
      port = PropertyReader.getMailPort();
      user = PropertyReader.getMailUser();
      passwd = PropertyReader.getMailPasswd();
      ssl = PropertyReader.isMailSsl();
      method = PropertyReader.getMailSslMethod();
      return;
    }
    host = s.getHost();
    // A port of 0 or less leaves port null, so the default port applies.
    if (s.getPort() > 0) port = String.valueOf(s.getPort());
    user = s.getUser();
    passwd = s.getPasswd();
    // Any nonzero value counts as SSL, not just 1.
    ssl = s.getSsl() != 0;
    // A method other than METHOD_SSL or METHOD_STARTTLS leaves method null.
    if (s.getMethod() == MailSrv.METHOD_SSL) method = "SSL";
    if (s.getMethod() == MailSrv.METHOD_STARTTLS) method = "STARTTLS";
    retrieve = s.getRetrieve();
  }

  /**
   * Returns the mail server host name or IP address.
   *
   * @return The mail server host name.
   */
  public String getHost() {
    return host;
  }

  /**
   * Returns the mail server port number.
   *
   * @return The mail server port number.
   */
  public String getPort() {
    return port;
  }

  /**
   * Returns the user for authentication.
   *
   * @return The user.
   */
  public String getUser() {
    return user;
  }

  /**
   * Return the password for authentication in plain format.
   *
   * @return The password.
   */
  public String getPasswd() {
    return passwd;
  }

  /**
   * Returns <code>true</code>, if SSL has to be used.
   *
   * @return <code>true</code>, if SSL has to be used. Otherwise <code>false</code>.
   */
  public boolean isSsl() {
    return ssl;
  }

  /**
   * Returns the SSL method to be used.
   *
   * @return The SSL method to be used.
   */
  public String getMethod() {
    return method;
  }

  /**
   * Returns the number of mails to be retrieved. This parameter is only used in case of POP3.
   *
   * @return The number of mails to be retrieved. A value of 0 means: retrieve all.
   */
  public int getRetrieve() {
    return retrieve;
  }

  /**
   * Returns <code>true</code> if a mail delivery report has to be requested. Currently this parameter is only used for
   * SMTP transfer.
   *
   * @return <code>true</code> if a mail delivery report has to be requested.
   */
  public boolean isRequestDR() {
    return requestDR;
  }

  /**
   * Formats this object as string.
   *
   * @return The formatted string.
   */
  public String printMe() {
    // The password is always masked here, while the other fields are printed as they are and null
    // prints as "null".
    return "Host:      " + host + "\nPort:      " + port + "\nUser:      " + user + "\nPasswd:    ..........\nSSL:" +
        "       " + ssl + "\nMethod:    " + method + "\nRetrieve:  " + retrieve + "\nRequestDR: " + requestDR + "\n";
  }

  public String dumpObject() {
    return null;
  }

  public void loadObject(String o) throws LoadObjectException {
  }

  public String toString() {
    return null;
  }

  public int compareTo(DbObject o) {
    return 0;
  }

} // end of class MailParameterSet
