package de.ei.eas2.db;

/**
 * An object that supports stored checksums.
 *
 */
public interface ChecksumAware {
  /**
   * sets the digest object containing the checksum.
   *
   */
  void setChecksumDigest(String value);
  /**
   * sets the property telling which MessageDigest to use.
   *
   */
  void setChecksumAlgorithm(String value);

}
