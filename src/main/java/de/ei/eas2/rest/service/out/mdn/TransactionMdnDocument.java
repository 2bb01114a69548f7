/*
 * Holds the MDN payload posted to the REST endpoint: a message id, an optional error text and the
 * MDN body. Bean-validation rules reject a blank id or body. Fluent package-private setters and a
 * demo filler build instances, and toString renders the text the file service writes to disk.
 */
package de.ei.eas2.rest.service.out.mdn;

import javax.validation.constraints.NotBlank;

public class TransactionMdnDocument
{
    static final String MESSAGE_ID_MANDATORY_MESSAGE = "MessageId must not be empty";
    static final String MDN_BODY_MANDATORY_MESSAGE = "MdnBody must not be empty";
    private static final String SAMPLE_MESSAGE_ID = "EAS2-20171228112537-104-3-000001@203.0.113.10-mailhost.example";
    private static final String SAMPLE_ERROR_TEXT = "product-not-available";
    private static final String SAMPLE_MDN_BODY = "Unable to add order to application system.\n\n" +
                                                  "     The following products are not found:\n" +
                                                  "             No. 4711\n" +
                                                  "             No. 8199\n\n" +
                                                  "     Please review your order!\n";

    @NotBlank(message = MESSAGE_ID_MANDATORY_MESSAGE)
    private String messageId;
    /**
     * Not validated, so it may be null or blank; toString drops its line only when it is null.
     */
    private String errorText;
    @NotBlank(message = MDN_BODY_MANDATORY_MESSAGE)
    private String mdnBody;

    public String getMessageId() {
        return messageId;
    }

    TransactionMdnDocument withMessageId(String aMessageId) {
        messageId = aMessageId;
        return this;
    }

    public String getErrorText() {
        return errorText;
    }

    TransactionMdnDocument withErrorText(String anErrorText) {
        errorText = anErrorText;
        return this;
    }

    public String getMdnBody() {
        return mdnBody;
    }

    TransactionMdnDocument withMdnBody(String anMdnBody) {
        mdnBody = anMdnBody;
        return this;
    }

    TransactionMdnDocument withDemoData() {
        messageId = SAMPLE_MESSAGE_ID;
        errorText = SAMPLE_ERROR_TEXT;
        mdnBody = SAMPLE_MDN_BODY;

        return this;
    }

    @Override
    public String toString()
    {
        // With id "a", no error text and body "b", this yields "msgid: a\nb\n"; a non-null error
        // text "e" adds "error: e\n" after the id line.
        return "msgid: " + messageId + "\n" +
               (errorText != null ? ("error: " + errorText + "\n") : "") +
               mdnBody + "\n";
    }
}
