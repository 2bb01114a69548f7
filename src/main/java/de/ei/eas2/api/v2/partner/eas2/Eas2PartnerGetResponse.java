/*
 * Adds the partner id and customer number to the inherited AS2 settings. The create request
 * declares the same two fields separately, and the update request has neither.
 */
package de.ei.eas2.api.v2.partner.eas2;

/**
 * An AS2 partner as returned by the REST service.
 */
public class Eas2PartnerGetResponse extends Eas2PartnerBase {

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
