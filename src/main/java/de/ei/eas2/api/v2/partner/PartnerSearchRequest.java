package de.ei.eas2.api.v2.partner;

/**
 * Query parameters of the partner list; blank values mean no filter.
 */
public class PartnerSearchRequest {

    /**
     * Either field may be null or blank; both mean no filter on that field.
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
