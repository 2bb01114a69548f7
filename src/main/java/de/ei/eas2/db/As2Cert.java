/*
 * Holds one certificate record (alias, name, three int flags, email, comment, raw keystore bytes
 * and an optional Eas2Cert) and converts it between several forms: a tab-separated dump line, a
 * SQL insert statement, an XML record, and the list of all database rows used for auditing.
 * loadObject reads fields in the same order that dumpObject writes them, then passes the whole
 * line and the current field index to Eas2Cert.loadObject. The XML record carries a generation
 * number, so records written by older exports still load. getSqlStatement takes the keystore from
 * the database by id, not from the keyStore field.
 */
package de.ei.eas2.db;

import de.ei.commons.xml.expimp.XMLExportable;
import de.ei.commons.xml.expimp.XMLImportable;
import de.ei.commons.xml.expimp.XMLInputDocument;
import de.ei.commons.xml.expimp.XMLOutputDocument;
import de.ei.commons.xml.expimp.XMLRecord;
import de.ei.eas2.config.audit.Auditable;
import de.ei.eas2.crypt.Eas2Cert;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

public class As2Cert extends DbObject implements XMLExportable, XMLImportable, VersionAware, Identifier<Long>, Serializable, Auditable {

  private static final long serialVersionUID = 1L;

  /**
   * XML field names shared by asXmlElement and loadXmlRecord, so a record written by one can be
   * read by the other.
   */
  static final String XML_COMMENTCERT = "COMMENTCERT";

  static final String XML_EMAILOCERT = "EMAILOCERT";

  static final String XML_DFLT2 = "DFLT2";

  static final String XML_DFLT1 = "DFLT1";

  static final String XML_PRIV = "PRIV";

  static final String XML_NAME = "NAME";

  static final String XML_ALIAS = "ALIAS";

  static final String XML_RECORD_TYPE = "certificate";

  @Id
  private Long id;

  private String alias;

  private String name;

  /**
   * priv, dflt1 and dflt2 are held as ints but written to XML as booleans by makeFieldBoolFromInt,
   * then read back by readFieldBooleanAsInt.
   */
  private int priv = 0;

  private int dflt1 = 0;

  private int dflt2 = 0;

  private String emailocert;

  private String commentCert;

  private byte keyStore[];

  @Version
  private Long version;

  private Eas2Cert cert;

  // schema generation for compatibility changes, see method loadXmlRecord.
  static final int generation = 2;

  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String value) {
    // nullify stores empty text, or "null" in any case, as null.
    this.alias = value = this.nullify(value);
  }

  public String getName() {
    return this.name;
  }

  public void setName(String value) {
    this.name = value = this.nullify(value);
  }

  public int getPriv() {
    return this.priv;
  }

  public void setPriv(int value) {
    this.priv = value;
  }

  public int getDflt1() {
    return this.dflt1;
  }

  public void setDflt1(int value) {
    this.dflt1 = value;
  }

  public int getDflt2() {
    return this.dflt2;
  }

  public void setDflt2(int value) {
    this.dflt2 = value;
  }

  public Eas2Cert getCert() {
    return this.cert;
  }

  public void setCert(Eas2Cert value) {
    this.cert = value;
  }

  public String getEmailOCert() {
    return this.emailocert;
  }

  public void setEmailOCert(String value) {
    this.emailocert = value = this.nullify(value);
  }

  public String getCommentCert() {
    return this.commentCert;
  }

  public void setCommentCert(String value) {
    // Unlike the other string setters, this stores the value as given, so an empty string stays
    // empty.
    this.commentCert = value;
  }

  public byte[] getKeyStore() {
    return this.keyStore;
  }

  /**
   * True only for a non-null array with at least one byte.
   */
  public boolean hasKeyStore() {
    return (this.keyStore != null) && (this.keyStore.length > 0);
  }

  public void setKeyStore(byte value[]) {
    this.keyStore = value;
  }

  @Override
  public String dumpObject() {
    String dump;
    // The field order here must match loadObject. A null field is written as the text "null",
    // which nullify turns back into null on load.
    dump = this.id + TAB + this.alias + TAB + this.name + TAB + this.priv + TAB
      + this.dflt1 + TAB + this.dflt2 + TAB + this.emailocert + TAB
      + this.commentCert + TAB + this.getVersion() + TAB;
    // With no cert, the line gets a "false" flag and a "." placeholder. With a cert, it gets
    // "true" followed by the cert's own dump on the same line.
    if (this.cert == null) {
      dump += "false" + TAB + ".";
    }
    else {
      dump += "true" + TAB;
      dump += this.cert.dumpObject();
    }
    return dump;
  }

  @Override
  public void loadObject(String o) throws LoadObjectException {
    // String.split drops trailing empty fields, so a short line throws
    // ArrayIndexOutOfBoundsException, which is rethrown below as LoadObjectException.
    String fields[] = o.split(TAB);
    int i = 0;
    boolean certAvailable;
    try {
      this.id = Long.valueOf(fields[i++]);
      this.alias = this.nullify(fields[i++]);
      this.name = this.nullify(fields[i++]);
      this.priv = Integer.parseInt(fields[i++]);
      this.dflt1 = Integer.parseInt(fields[i++]);
      this.dflt2 = Integer.parseInt(fields[i++]);
      this.emailocert = this.nullify(fields[i++]);
      this.commentCert = this.nullify(fields[i++]);
      // A version written as "null" fails parseLong and becomes a LoadObjectException.
      this.version = Long.parseLong(fields[i++]);
      // parseBoolean is true only for "true" in any case, so the "." placeholder or any other text
      // means there is no cert.
      certAvailable = Boolean.parseBoolean(fields[i++]);
    }
    catch (NumberFormatException e) {
      throw new LoadObjectException(e);
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new LoadObjectException(e);
    }
    if (certAvailable) {
      this.cert = new Eas2Cert();
      // i now points just past the flag, so Eas2Cert continues reading from the next field.
      this.cert.loadObject(o, i);
    }
  }

  @Override
  public int compareTo(DbObject o) {
    As2Cert c = (As2Cert) o;
    // Orders by alias. A null alias on this object throws NullPointerException.
    return this.alias.compareTo(c.alias);
  }

  @Override
  public String toString() {
    return this.alias;
  }

  /**
   * The keystore hex comes from the database row for this.id and is embedded as a HEXTORAW('...')
   * literal. Null or blank hex becomes SQL null. ID is not among the columns, and commentCert goes
   * into DESCR.
   */
  public final String getSqlStatement() {
    Database database         = this.newDatabase();
    String   hex              = database.getAs2KeyStoreAsHex(this.id);
    String   keystore = hex != null && !hex.trim().isEmpty() ?
      String.format("HEXTORAW('%s')", hex) : "null"; 
    String statement = "insert into AS2CERT (ALIAS,NAME,PRIV,DFLT1,DFLT2,EMAILOCERT,DESCR, KEYSTORE) values (";
    statement += Database.makeSqlString(this.getAlias()) + ",";
    statement += Database.makeSqlString(this.getName()) + ",";
    statement += Database.makeSqlString(this.getPriv()) + ",";
    statement += Database.makeSqlString(this.getDflt1()) + ",";
    statement += Database.makeSqlString(this.getDflt2()) + ",";
    statement += Database.makeSqlString(this.getEmailOCert()) + ",";
    statement += Database.makeSqlString(this.getCommentCert()) + ",";
    statement += keystore + ")";
    return statement;
  }
  /**
   * Package-private and non-final, so the Database used by getSqlStatement can be replaced by
   * overriding.
   */
  Database newDatabase() {
    return new Database();
  }

  @Override
  public Element asXmlElement(XMLOutputDocument doc) {
    // The keystore, version and cert are not part of the XML record.
    Element xml = doc.makeRecord(this.getXmlRecordType(), generation);
    xml.appendChild(doc.makeField(XML_ALIAS, this.getAlias()));
    xml.appendChild(doc.makeField(XML_NAME, this.getName()));
    xml.appendChild(doc.makeFieldBoolFromInt(XML_PRIV, this.getPriv()));
    xml.appendChild(doc.makeFieldBoolFromInt(XML_DFLT1, this.getDflt1()));
    xml.appendChild(doc.makeFieldBoolFromInt(XML_DFLT2, this.getDflt2()));
    xml.appendChild(doc.makeField(XML_EMAILOCERT, this.getEmailOCert()));
    xml
      .appendChild(doc.makeField(XML_COMMENTCERT, this.getCommentCert()));
    return xml;
  }

  @Override
  public void loadXmlRecord(XMLRecord n) throws XMLInputDocument.ParseException {
    int gen;
    gen = n.getGeneration();
    // Records from a newer generation are rejected, while records from this or an older generation
    // load.
    if (gen > generation) {
      throw new XMLInputDocument.ParseException(
        this.getXmlRecordType() + ": export generation too young ("
          + gen + ">" + generation + ")");
    }
    this.alias = n.readFieldAsString(XML_ALIAS);
    this.name = n.readFieldAsString(XML_NAME);
    this.priv = n.readFieldBooleanAsInt(XML_PRIV);
    this.dflt1 = n.readFieldBooleanAsInt(XML_DFLT1);
    this.dflt2 = n.readFieldBooleanAsInt(XML_DFLT2);
    this.emailocert = n.readFieldAsString(XML_EMAILOCERT);
    // COMMENTCERT is read only from generation 2 on. A generation 1 record leaves commentCert
    // unchanged.
    if (gen > 1) {
      this.commentCert = n.readFieldAsString(XML_COMMENTCERT);
    }
  }

  @Override
  public String getXmlRecordType() {
    return XML_RECORD_TYPE;
  }

  @Override
  public Collection<Auditable> getAllRecordsInDatabase() {
    Auditable                 a;
    Database                  db = new Database();
    Collection<Auditable>     certList = new ArrayList<Auditable>();
 
    // "1 = 1" selects every row. IOException and SQLException are caught and ignored, so the
    // method returns whatever rows were read before the failure, possibly none.
    try (Database.As2CertIterator ci = db.selectCerts("1 = 1")) {
      while ((a = ci.next()) != null) {
        certList.add(a);
      }
    }
    catch (IOException e) { }
    catch (SQLException e) { }

    return certList;
  }

  @Override
  public String getLocalId() {
    // The alias serves as this record's local id for auditing.
    return this.getAlias();
  }
}
