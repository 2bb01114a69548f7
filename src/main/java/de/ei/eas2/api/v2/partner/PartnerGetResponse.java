/*
 * Gives the generic row of the partner list: id, description, customer number and type. It also
 * hosts the Status and AckMode enums that PartnerBase, Eas2PartnerBase and EmailPartnerBase use.
 */
package de.ei.eas2.api.v2.partner;

/**
 * A partner of any kind in the generic shape of the partner list; type tells which endpoint
 * serves its details.
 */
public class PartnerGetResponse {

    /**
     * The Type values match the three partner packages: EMAIL the email beans, AS2 the eas2 beans
     * and HTTP the http beans.
     */
    public enum Type {
        EMAIL,
        AS2,
        HTTP
    }

    public enum Status {
        INACTIVE,
        BOTH,
        SEND,
        RECEIVE
    }

    public enum AckMode {
        NONE,
        SYNC,
        ASYNC,
        MAIL
    }

    private String id;
    private String description;
    private String customerNumber;
    private Type type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
