/*
 * Takes its id from the second tab-separated column of the message, so "Partner\tABC\t" gives
 * "ABC". A null, empty or single-column message gives "?". dump writes the class name and id in
 * that same layout, so a message built from dump parses back to the same id.
 */
package de.ei.eas2.db;

import org.apache.commons.lang3.StringUtils;

public class DuplicateKeyException extends IllegalStateException implements Identifier<String> {

  private static final long serialVersionUID = 1L;

  static final String UNKOWN_ID = "?";

  @Id
  private final String id;

  static final String TAB = "\t";

  public DuplicateKeyException(final String message) {
    super(message);
    if (StringUtils.isEmpty(message)) {
      this.id = UNKOWN_ID;
      return;
    }
    final String[] cols = message.split(DuplicateKeyException.TAB);
    if (cols.length > 1) {
      this.id = cols[1];
    }
    else {
      this.id = DuplicateKeyException.UNKOWN_ID;
    }
  }
  
  public String dump() {
    return this.getClass().getName() + DuplicateKeyException.TAB + this.id + DuplicateKeyException.TAB;
  }
}
