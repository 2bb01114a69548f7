package de.ei.eas2.db;

import java.sql.Timestamp;

/**
 * Base for table rows that can be dumped to one tab-separated line and read back with loadObject.
 */
abstract public class DbObject implements Comparable<DbObject> {

  @SuppressWarnings("serial")
  public class LoadObjectException extends Exception {
    public LoadObjectException() {
      super();
    }
    public LoadObjectException(Exception e) {
      super(e);
    }
  }

  protected static final String TAB = "\t";

  protected static final String LF = "\n";

  /**
   * dump(s) this Object to a single line of text.
   */
  public abstract String dumpObject();

  /**
   * reverses the effects of dump(s).
   * 
   * @throws LoadObjectException
   */
  public abstract void loadObject(String o) throws LoadObjectException;

  @Override
  public abstract String toString();

  /**
   * turns an empty string or the text "null" into null, returns s otherwise.
   */
  public String nullify(String s) {
    if (s == null) {
      return null;
    }
    if (s.isEmpty()) {
      return null;
    }
    // Needed because dumpObject writes null fields as the text "null"; a real value "null" in any
    // case is lost.
    if (s.equalsIgnoreCase("null")) {
      return null;
    }
    return s;
  }

  /**
   * truncates a string to a maximum length, and nullifies it.
   */
  public String nullify(String s, int maxSize) {
    s = this.nullify(s);
    if (s == null) {
      return s;
    }
    // Example: "abcdef" with maxSize 4 gives "abcd".
    if (s.length() > maxSize) {
      s = s.substring(0, maxSize);
    }
    return s;
  }

  public String denullify(String s) {
    if (s == null) {
      return "";
    }
    return s;
  }

  public Timestamp timestampOrNull(String s) {
    if (this.nullify(s) == null) {
      return null;
    } else {
      // Throws IllegalArgumentException when s is not in JDBC timestamp format.
      return Timestamp.valueOf(s);
    }
  }

  protected static int srvSchemaGen = 0;

  public static void setCompatibility(String serverSchemaGeneration) {
    // Throws NumberFormatException for non-numeric input, leaving the previous generation in
    // place.
    srvSchemaGen = Integer.parseInt(serverSchemaGeneration);
  }

}
