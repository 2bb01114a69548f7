/*
 * Represents one server node (address, port, name, status, last update, connectable flag and an
 * optional health-check port) and round-trips it through a tab-separated line with dumpObject and
 * loadObject. getSqlStatement writes only id, ip and port. Status is an enum parsed from text.
 * isShutdown, isRunning and isRefreshRequired all return false when the status is null.
 */
package de.ei.eas2.db;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class As2Server extends DbObject implements Identifier<Long>, Serializable {

  /**
   * Only ID, IP and PORT are exported. Name, status, timestamps and flags are not.
   */
  static final String INSERT_STATEMENT = "insert into AS2SERVER (ID,IP,PORT) values (";

  private static final long serialVersionUID = 1L;

  @Id
  private Long id;

  private String ip;
  
  private int port;

  private String name; 

  private Timestamp lastUpdate;

  private Status status;

  /**
   * Boxed, so that "not set" (null) can be told apart from a value. With port 4080 and nothing
   * set, getHealthCheckPort returns 4080.
   */
  private Integer healthCheckPort;

  public As2Server() {
    super();
  }
  public As2Server(final long id, final String ip, final int port) {
    super();
    this.id = id;
    this.ip = ip;
    this.port = port;
  }
  
  public String getIp() {
    return this.ip;
  }

  public int getPort() {
    return this.port;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String value) {
    this.name = value;
  }

  public Status getStatus() {
    return this.status;
  }

  public void setStatus(Status value) {
    this.status = value;
  }

  public Timestamp getLastUpdate() {
    return this.lastUpdate;
  }

  public void setLastUpdate(Timestamp value) {
    this.lastUpdate = value;
  }

  public int getHealthCheckPort() {
    return (this.healthCheckPort == null) ? this.port 
        : this.healthCheckPort.intValue();
  }

  public void setHealthCheckPort(int value) {
    this.healthCheckPort = value;
  }

  public String getSqlStatement() {
    String statement = INSERT_STATEMENT;
    // getId reads the @Id field by reflection. A null id yields an empty Optional, and get() then
    // throws NoSuchElementException.
    statement += Database.makeSqlString(this.getId().get().longValue()) + ",";
    statement += Database.makeSqlString(this.getIp()) + ",";
    statement += Database.makeSqlString(this.getPort()) + ")";
    return statement;
  }

  public boolean isShutdown() {
    if (this.status == null) {
      return false;
    }
    return this.status == Status.Shutdown;
  }

  public boolean isRunning() {
    if (this.status == null) {
      return false;
    }
    return this.status == Status.Running;
  }

  public boolean isRefreshRequired() {
    if (this.status == null) {
      return false;
    }
    return this.status == Status.Refresh;
  }

  private boolean connectable = false;

  public boolean isConnectable() {
    return this.connectable;
  }

  public void setConnectable(boolean value) {
    this.connectable = value;
  }

  public enum Status { 
    Running, Stopped, Shutdown, Refresh;

    /**
     * Null or empty text gives a null status. Any other text must match a constant name exactly,
     * or valueOf throws IllegalArgumentException, which loadObject does not catch.
     */
    public static Status status(final String asString) {
      if (StringUtils.isEmpty(asString)) {
        return null;
      }
      return Status.valueOf(asString);
    }
  }


  @Override
  public int compareTo(final DbObject o) {
    // Compares the other object to this one, so sorting is descending by the "ip:port" text.
    return o.toString().compareTo(this.toString());
  }

  @Override
  public String dumpObject() {
    // Nulls print as "null", which loadObject turns back into null. lastUpdate prints in the
    // Timestamp format that Timestamp.valueOf parses.
    return this.id + TAB 
                + this.ip + TAB 
                + this.port + TAB 
                + this.name + TAB 
                + this.status + TAB
                + this.lastUpdate + TAB 
                + this.connectable + TAB
                + this.healthCheckPort + TAB;
  }

  @Override
  public void loadObject(final String o) throws LoadObjectException {
    String fields[] = o.split(TAB);
    int i = 0;
    try {
      this.id = Long.valueOf(fields[i++]);
      this.ip = this.nullify(fields[i++]);
      this.port = Integer.parseInt(fields[i++]);
      this.name = this.nullify(fields[i++]);
      this.status = Status.status(this.nullify(fields[i++]));
      // toTimestamp returns null for text it cannot parse, such as "null", instead of failing the
      // load.
      this.lastUpdate = this.toTimestamp(fields[i++]);
      // BooleanUtils.toBoolean accepts "true", "yes", "on" and similar words, and gives false for
      // null.
      this.connectable = BooleanUtils.toBoolean(this.nullify(fields[i++]));
      final String pingPort = this.nullify(fields[i++]);
      // An empty or "null" field leaves healthCheckPort null, so getHealthCheckPort falls back to
      // port.
      this.healthCheckPort = !StringUtils.isEmpty(pingPort) ? Integer.valueOf(pingPort) : null;
    }
    catch (NumberFormatException e) {
      throw new LoadObjectException(e);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new LoadObjectException(e);
    }
  }

  @Override
  public String toString() {
    return this.ip + ":" + this.port;
  }
  private Timestamp toTimestamp(String value) {
    try {
      return Timestamp.valueOf(value);
    }
    catch (IllegalArgumentException e) {
      return null; //ignore
    }
  }
}
