/*
 * Keys of transaction receive attribute maps, with nested FileAttributes keys for the maps inside
 * the FILES list. The two checks compare text case-sensitively against constant names and exclude
 * FILES and CONTENT, so "SUBJECT" matches while "FILES", "CONTENT" and "subject" do not.
 */
package de.ei.eas2.rest.service.in;

import java.util.Arrays;

/**
 * Enumeration of list of ReceiveAttributes entries.
 *
 */
public enum TransactionReceiveAttributes {
  INST_NAME,
  RECEIVED,
  ACKNOWLEDGED,
  AS2FROM,
  AS2TO,
  MAIL_TO,
  MAIL_CC,
  MAIL_REPLY_TO,
  MESSAGE_ID,
  SUBJECT,
  CERT_SERIAL,
  CERT_ALIAS,
  P_INT_ID,
  CUST_NO,
  TRANS_ID,
  DOC_ID,
  ORG_DOC_ID,
  STATUS,
  ERRORCODE,
  DESCRIPTION,
  MDN_REQUEST,
  CMD_ON_REC,
  DRY_RUN,
  FILES;

  static boolean contains(final String value) {
    return Arrays.stream(TransactionReceiveAttributes.values()).anyMatch((a) -> a.name().equals(value) && a != FILES);
  }

  static boolean containsFileAttribute(final String value) {
    return Arrays.stream(FileAttributes.values()).anyMatch((a) -> a.name().equals(value) && a != FileAttributes.CONTENT);
  }

  /**
   * Enumeration of list of FileAttributes entries.
   */
  public enum FileAttributes {
    FILENAME,
    CONTENT_TYPE,
    CONTENT,
    CHECKSUM_ALGORITHM,
    CHECKSUM_DIGEST;
  }
}
