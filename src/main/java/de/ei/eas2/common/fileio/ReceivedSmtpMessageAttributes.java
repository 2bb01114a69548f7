package de.ei.eas2.common.fileio;

import java.util.Collection;

/**
 * class to transport additional pieces of information from the SMTP receiver
 * to the saver objects. This particular version is for storing SMTP messages.
 */
public class ReceivedSmtpMessageAttributes extends ReceivedMessageAttributes {
    /**
     * Each address list stays null until its setter runs; the res-file writer skips a null list,
     * so null and empty both produce no MAIL_ lines.
     */
    protected Collection<String> toAddresses = null;
    protected Collection<String> ccAddresses = null;
    protected Collection<String> replyToAddresses = null;

    public void setToAddresses(Collection<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public void setCcAddresses(Collection<String> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public void setReplyToAddresses(Collection<String> replyToAddresses) {
        this.replyToAddresses = replyToAddresses;
    }
}
