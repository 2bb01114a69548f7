/*
 * Spring configuration for the receive side. One bean fills an attribute map with fixed sample
 * values plus a single file entry built from the injected FileDocument, and passes it to the
 * receive document builder. The other registers message formatters on a
 * ResponseEntityConverterFactory qualified as Receive, keyed by exception type and request path
 * pattern. These formatters fill the message templates below with path variables and the
 * exception's message.
 */
package de.ei.eas2.rest.service.in;

import static de.ei.eas2.rest.service.in.TransactionReceiveAttributes.*;
import static de.ei.eas2.rest.service.in.TransactionReceiveAttributes.FileAttributes.*;

import de.ei.eas2.db.TransactionJDBCRepositoryImpl;
import de.ei.eas2.rest.service.ResponseEntityConverterFactory;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryQualifier;
import de.ei.eas2.rest.service.ResponseEntityConverterFactoryType;
import de.ei.eas2.rest.service.out.FileDocument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.ResourceAccessException;

@Configuration
public class TransactionReceiveConfiguration {

  // wrong state for Interface %s transaction %s, reason: %s
  static final String INVALID_STATE_MESSAGE = "Wrong state for Interface %s  transaction %s, reason: %s";
  // No new message(s) for %s interface.
  static final String NOTHING_TO_DO_MESSAGE = "No new message(s) for %s interface.";
  //transaction %s doesn't exist.
  static final String TRANSACTION_NOT_FOUND_MESSAGE = "Transaction %s doesn't exist.";
  //Invalid interface: %s is undefined, permitted values: primary, secondary.
  static final String INVALID_INTERFACE_MESSAGE = "Invalid interface: %s is undefined, permitted values: primary, secondary.";
  /**
   * Its single placeholder takes the exception message.
   */
  static final String ERROR_ACCESSING_FILE_MESSAGE_PREFIX = "Error accessing cached file: %s";

  @Bean
  TransactionReceiveDocument transactionReceiveDocument(final TransactionReceiveDocumentBuilder transactionReceiveDocumentBuilder, final FileDocument fileDocument) {
    Map<TransactionReceiveAttributes, Object> transactionReceiveAttributes = new HashMap<>();
    Map<TransactionReceiveAttributes.FileAttributes, Object> fileAttributes = new HashMap<>();
    fileAttributes.put(FILENAME, fileDocument.getAs2Name());
    fileAttributes.put(CONTENT_TYPE, fileDocument.getContentType());
    fileAttributes.put(CONTENT, fileDocument.getData());
    // getChecksum() must return non-null, since both checksum entries read from it.
    fileAttributes.put(CHECKSUM_ALGORITHM, fileDocument.getChecksum().getAlgorithm());
    fileAttributes.put(CHECKSUM_DIGEST, fileDocument.getChecksum().getDigest());

    // FILES holds a list with one file map; contains() excludes FILES, so it is not treated as a
    // plain attribute key.
    transactionReceiveAttributes.put(FILES, Arrays.asList(fileAttributes));
    transactionReceiveAttributes.put(INST_NAME, "Produktiv-Server");
    // The timestamps already have the 23-character "yyyy-MM-dd HH:mm:ss.SSS" form that
    // AbstractTransactionConversionServiceDocumentBuilder's String-to-Date converter parses
    // without padding or cutting.
    transactionReceiveAttributes.put(RECEIVED, "2013-07-12 13:23:24.529");
    transactionReceiveAttributes.put(ACKNOWLEDGED, "2013-07-12 13:23:24.559");
    transactionReceiveAttributes.put(AS2FROM, "partnerCompany");
    transactionReceiveAttributes.put(AS2TO, "meineKennung");
    transactionReceiveAttributes.put(MAIL_TO, "mailTo");
    transactionReceiveAttributes.put(MAIL_CC, "mailCC");
    transactionReceiveAttributes.put(MAIL_REPLY_TO, "mailReplyTo");
    transactionReceiveAttributes.put(MESSAGE_ID, "CLEOAS2-20110722_072641223@partnerCompany_meineKennung.host.example");
    transactionReceiveAttributes.put(SUBJECT, "SUBJECT");
    transactionReceiveAttributes.put(P_INT_ID, "partner_company");
    // Numeric and boolean values are given as strings.
    transactionReceiveAttributes.put(CUST_NO, "54321");
    transactionReceiveAttributes.put(TRANS_ID, "90");
    transactionReceiveAttributes.put(STATUS, "1");
    transactionReceiveAttributes.put(ERRORCODE, "0");
    transactionReceiveAttributes.put(CMD_ON_REC, "true");

    // The attributes are set on the builder before build() is called.
    return transactionReceiveDocumentBuilder.withTransactionReceiveAttributes(transactionReceiveAttributes).build();
  }

  @Bean
  @ResponseEntityConverterFactoryQualifier(ResponseEntityConverterFactoryType.Receive)
  ResponseEntityConverterFactory responseEntityConverterReceive() {
    ResponseEntityConverterFactory responseEntityConverterFactory = new ResponseEntityConverterFactory();

    // The same NoTransactionFoundException gets different text by path: on the channel-only path
    // it means there are no new messages, and on paths with a transaction id it means the
    // transaction doesn't exist.
    responseEntityConverterFactory.register(TransactionJDBCRepositoryImpl.NoTransactionFoundException.class, "/transactions/receive/{channel}", (message) -> String.format(NOTHING_TO_DO_MESSAGE,
            message.pathVariable("channel")));

    responseEntityConverterFactory.register(TransactionJDBCRepositoryImpl.NoTransactionFoundException.class, "/transactions/receive/{channel}/undeliver/{transactionId}",
            (message) -> String.format(TRANSACTION_NOT_FOUND_MESSAGE, message.pathVariable("transactionId")));

    responseEntityConverterFactory.register(TransactionJDBCRepositoryImpl.NoTransactionFoundException.class, "/transactions/receive/{channel}/{transactionId}",
            (message) -> String.format(TRANSACTION_NOT_FOUND_MESSAGE, message.pathVariable("transactionId")));

    // RestReceiveChannel.get throws UnsupportedOperationException for an unknown channel name,
    // which is reported here as an invalid interface.
    responseEntityConverterFactory.register(UnsupportedOperationException.class, new String[]{"/transactions/receive/{channel}", "/transactions/receive/{channel}/{transactionId}"},
            (message) -> String.format(INVALID_INTERFACE_MESSAGE, message.pathVariable("channel")));

    // IllegalStateException, the type deliveryStatus throws for a disabled interface, is reported
    // with its message as the reason.
    responseEntityConverterFactory.register(IllegalStateException.class, new String[]{"/transactions/receive/{channel}", "/transactions/receive/{channel}/{transactionId}"},
            (message) -> String.format(INVALID_STATE_MESSAGE, message.pathVariable("channel"), message.pathVariable("transactionId"), message.message()));

    // ResourceAccessException, from Spring's web client, is reported with its message as the
    // cached-file access error.
    responseEntityConverterFactory.register(ResourceAccessException.class, new String[]{"/transactions/receive/{channel}", "/transactions/receive/{channel}/{transactionId}"},
            (message) -> String.format(ERROR_ACCESSING_FILE_MESSAGE_PREFIX, message.message()));

    return responseEntityConverterFactory;
  }
}
