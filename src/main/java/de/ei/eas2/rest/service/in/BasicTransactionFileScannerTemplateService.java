/*
 * Shared helpers for services that read cached transaction result files. readTokenValueFile parses
 * "KEY [value]" lines into a map, and a caller-supplied converter decides the key type and what
 * each entry stores. restReceiveChannelGuard checks that a channel is non-null and has a cache
 * directory. deliveryStatus reads a channel's per-transaction "used" flag and throws if it is 0;
 * otherwise it returns the channel's "delivered" flag. resetDescription clears the description of
 * error-free transactions.
 */
package de.ei.eas2.rest.service.in;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionRepository;
import de.ei.eas2.rest.service.FileRepository;

import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiConsumer;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class BasicTransactionFileScannerTemplateService {

  protected final FileRepository fileRepository;
  protected final TransactionRepository transactionRepository;
  protected final Map<RestReceiveChannel, Path> cacheDirectories;
  protected static final String RES_FILE_POSTFIX = ".res";

  protected BasicTransactionFileScannerTemplateService(final TransactionRepository transactionRepository, FileRepository fileRepository, final Map<RestReceiveChannel, Path> cacheDirectories) {
    this.transactionRepository = transactionRepository;
    this.fileRepository = fileRepository;
    this.cacheDirectories = cacheDirectories;
  }

  /**
   * reads a textfile and extracts the key value pairs
   *
   * <pre>
   * ASUB  [some subject]
   * AATTR [someAS2HeaderName=someAS2HeaderValue]
   * </pre>
   *
   * Each pair with a non-empty value is passed to the converter, which fills the returned map.
   */
  protected <T> Map<T, Object> readTokenValueFile(final byte[] resFileAsByteArray, BiConsumer<Map<T, Object>, Map.Entry<String, String>> converter) {
    // Bytes are decoded with the platform default charset.
    try (Scanner scanner = new Scanner(new String(resFileAsByteArray))) {
      Map<T, Object> attributes = new HashMap<>();
      processLines(scanner, attributes, converter);
      return attributes;
    }
  }

  private <T> void processLines(final Scanner scanner, Map<T, Object> attributes, BiConsumer<Map<T, Object>, Map.Entry<String, String>> converter) {
    while (scanner.hasNextLine()) {
      // Splits once at whitespace followed by '[', so "AATTR [a=b]" gives "AATTR" and "a=b]". A
      // line without that separator, including an empty line, fails the assertion with
      // IllegalArgumentException and stops parsing.
      String[] columns = scanner.nextLine().split("[ \t]+\\[", 2);
      Assert.isTrue(columns.length == 2, "Invalid res file format, 2 columns expected.");
      String key = columns[0].trim();
      // Drops the trailing ']' and the text "null", so "ASUB [null]" yields an empty value that
      // the next check skips; whitespace-only values are skipped as well.
      String value = columns[1].replace("null", "").replaceFirst("\\]$", "");
      if (!StringUtils.hasText(value)) {
        continue;
      }
      // The converter chooses the key type and whether and how the entry is stored.
      converter.accept(attributes, new AbstractMap.SimpleImmutableEntry<String, String>(key, value));
    }
  }

  protected void restReceiveChannelGuard(final RestReceiveChannel channel) {
    Assert.notNull(channel, "RestReceiveChannel is required.");
    // Channels without a configured cache directory are rejected here.
    Assert.isTrue(this.cacheDirectories.containsKey(channel), "CacheDirectory missing for: " + channel);
  }

  protected int deliveryStatus(final RestReceiveChannel channel, final Transaction transaction) {
    // Throws IllegalStateException when the channel's used flag is 0; otherwise it returns the raw
    // delivered flag.
    if (!isRestReceiveChannelEnabled(channel, transaction)) {
      throw new IllegalStateException("RestInterface is disabled.");
    }
    return getDeliveryStatusForRestReceiveChannel(channel, transaction);
  }

  protected void resetDescription(Transaction transaction) {
    // Only an error code of 0 clears the description; any other code keeps it.
    if (transaction.getError() == 0) {
      transaction.setDescr(null);
    }
  }

  private boolean isRestReceiveChannelEnabled(RestReceiveChannel channel, Transaction transaction) {
    int restInterfaceUsed = 0;
    // A null channel makes this switch throw NullPointerException.
    switch (channel) {
      case Primary:
        restInterfaceUsed = transaction.getPrimaryRestInterfaceUsed();
        break;
      case Secondary:
        restInterfaceUsed = transaction.getSecondaryRestInterfaceUsed();
        break;
      case Tertiary:
        restInterfaceUsed = transaction.getTertiaryRestInterfaceUsed();
        break;
      case Quaternary:
        restInterfaceUsed = transaction.getQuaternaryRestInterfaceUsed();
        break;
    }
    // Any non-zero flag counts as enabled.
    return restInterfaceUsed != 0;
  }

  private int getDeliveryStatusForRestReceiveChannel(RestReceiveChannel channel, Transaction transaction) {
    int restInterfaceDelivered = 0;
    switch (channel) {
      case Primary: {
        restInterfaceDelivered = transaction.getPrimaryRestInterfaceDelivered();
        break;
      }
      case Secondary: {
        restInterfaceDelivered = transaction.getSecondaryRestInterfaceDelivered();
        break;
      }
      case Tertiary: {
        restInterfaceDelivered = transaction.getTertiaryRestInterfaceDelivered();
        break;
      }
      case Quaternary: {
        restInterfaceDelivered = transaction.getQuaternaryRestInterfaceDelivered();
      }
    }
    return restInterfaceDelivered;
  }
}
