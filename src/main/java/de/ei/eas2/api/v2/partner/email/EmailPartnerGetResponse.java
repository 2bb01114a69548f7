package de.ei.eas2.api.v2.partner.email;

/**
 * An e-mail partner as returned by the REST service.
 */
public class EmailPartnerGetResponse extends EmailPartnerBase {

    /**
     * When receipts are sent: never, when the partner asks for one, or always.
     */
    public enum EmailReceiptMode {
        /**
         * EmailPartnerBase also uses this enum for requests. A field that is never set stays null,
         * which is none of these three.
         */
        NEVER,
        ON_REQUEST,
        ALWAYS
    }

    /**
     * Not inherited, because the update request shares the base but must not have an id.
     */
    private String id;
    private String customerNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }
}
