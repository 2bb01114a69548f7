/*
 * Adds to PartnerBase the settings of an e-mail partner: acknowledgement mode, MDN address and
 * timeout, the mail server to use, and the receipt text and mode. All fields are references or
 * boxed values and start as null.
 */
package de.ei.eas2.api.v2.partner.email;

import de.ei.eas2.api.v2.partner.PartnerBase;
import de.ei.eas2.api.v2.partner.PartnerGetResponse;

/**
 * Properties of a partner reached by e-mail (AS1 over SMTP).
 */
public abstract class EmailPartnerBase extends PartnerBase {

    /**
     * ackMode, mdnEmail and mdnTimeout match the fields of Eas2PartnerBase by name and type, but
     * they are declared here separately.
     */
    private PartnerGetResponse.AckMode ackMode;
    private String mdnEmail;
    private Integer mdnTimeout;
    private String emailServer;
    private String emailReceiptText;
    /**
     * The receipt mode type is nested in EmailPartnerGetResponse, a subclass of this class, so
     * this base class depends on that subclass for the enum.
     */
    private EmailPartnerGetResponse.EmailReceiptMode emailReceiptMode;

    public PartnerGetResponse.AckMode getAckMode() {
        return ackMode;
    }

    public void setAckMode(PartnerGetResponse.AckMode ackMode) {
        this.ackMode = ackMode;
    }

    public String getMdnEmail() {
        return mdnEmail;
    }

    public void setMdnEmail(String mdnEmail) {
        this.mdnEmail = mdnEmail;
    }

    public Integer getMdnTimeout() {
        return mdnTimeout;
    }

    public void setMdnTimeout(Integer mdnTimeout) {
        this.mdnTimeout = mdnTimeout;
    }

    public String getEmailServer() {
        return emailServer;
    }

    public void setEmailServer(String emailServer) {
        this.emailServer = emailServer;
    }

    public String getEmailReceiptText() {
        return emailReceiptText;
    }

    public void setEmailReceiptText(String emailReceiptText) {
        this.emailReceiptText = emailReceiptText;
    }

    public EmailPartnerGetResponse.EmailReceiptMode getEmailReceiptMode() {
        return emailReceiptMode;
    }

    public void setEmailReceiptMode(EmailPartnerGetResponse.EmailReceiptMode emailReceiptMode) {
        this.emailReceiptMode = emailReceiptMode;
    }
}
