/*
 * Holds one partner record of the version 1 partner list as a mutable bean whose setters store
 * values without checking them. It carries the AS2 identifiers, the enable status, the HTTP
 * connection data and six per-interface values. PartnerResponse collects a list of these documents
 * next to six flags whose names match those six values. Unset fields keep the Java defaults: null
 * for the strings and the status, 0 for the ints and false for pureHttp.
 */
package de.ei.eas2.api.partner;

/**
 * A partner as listed by the version 1 partner endpoint.
 */
public class PartnerDocument {

    /**
     * The partner's enabled state: inactive, sending and receiving, sending only or receiving only.
     */
    public enum Status {
        /**
         * These are the same four constants as in PartnerGetResponse.Status, but the two are
         * separate Java types, so a value cannot be assigned across. Converting by name, e.g.
         * valueOf(other.name()), works only because the constant names match.
         */
        INACTIVE,
        BOTH,
        SEND,
        RECEIVE
    }

    private String id;
    /**
     * as2from and as2to hold the two AS2 identifiers of the partnership as plain strings, and
     * nothing here checks their format.
     */
    private String as2from;
    private String as2to;
    private String customerNumber;
    private Status status;
    /**
     * ssl is held as an int, not a boolean, unlike the Boolean ssl of the version 2
     * HttpPartnerBase, so code moving data between the two must map the number itself.
     */
    private int ssl;
    private String httpUser;
    private String httpPassword;
    /**
     * server, port and uri together form the partner's HTTP target, and port reads 0 when it was
     * never set.
     */
    private String server;
    private int port;
    private String uri;
    /**
     * The six ...Used values line up by name with the six ...Active flags of PartnerResponse:
     * primary and secondary file system, and primary to quaternary REST. They are ints, not
     * booleans, so a reader has to map the number to in use or not.
     */
    private int primaryInterfaceUsed;
    private int primaryRestInterfaceUsed;
    private int secondaryInterfaceUsed;
    private int secondaryRestInterfaceUsed;
    private int tertiaryRestInterfaceUsed;
    private int quaternaryRestInterfaceUsed;
    /**
     * pureHttp is the only boolean of the document and stays false unless it is set.
     */
    private boolean pureHttp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAs2from() {
        return as2from;
    }

    public void setAs2from(String as2from) {
        this.as2from = as2from;
    }

    public String getAs2to() {
        return as2to;
    }

    public void setAs2to(String as2to) {
        this.as2to = as2to;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getSsl() {
        return ssl;
    }

    public void setSsl(int ssl) {
        this.ssl = ssl;
    }

    public String getHttpUser() {
        return httpUser;
    }

    public void setHttpUser(String httpUser) {
        this.httpUser = httpUser;
    }

    public String getHttpPassword() {
        return httpPassword;
    }

    public void setHttpPassword(String httpPassword) {
        this.httpPassword = httpPassword;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getPrimaryInterfaceUsed() {
        return primaryInterfaceUsed;
    }

    public void setPrimaryInterfaceUsed(int primaryInterfaceUsed) {
        this.primaryInterfaceUsed = primaryInterfaceUsed;
    }

    public int getPrimaryRestInterfaceUsed() {
        return primaryRestInterfaceUsed;
    }

    public void setPrimaryRestInterfaceUsed(int primaryRestInterfaceUsed) {
        this.primaryRestInterfaceUsed = primaryRestInterfaceUsed;
    }

    public int getSecondaryInterfaceUsed() {
        return secondaryInterfaceUsed;
    }

    public void setSecondaryInterfaceUsed(int secondaryInterfaceUsed) {
        this.secondaryInterfaceUsed = secondaryInterfaceUsed;
    }

    public int getSecondaryRestInterfaceUsed() {
        return secondaryRestInterfaceUsed;
    }

    public void setSecondaryRestInterfaceUsed(int secondaryRestInterfaceUsed) {
        this.secondaryRestInterfaceUsed = secondaryRestInterfaceUsed;
    }

    public int getTertiaryRestInterfaceUsed() {
        return tertiaryRestInterfaceUsed;
    }

    public void setTertiaryRestInterfaceUsed(int tertiaryRestInterfaceUsed) {
        this.tertiaryRestInterfaceUsed = tertiaryRestInterfaceUsed;
    }

    public int getQuaternaryRestInterfaceUsed() {
        return quaternaryRestInterfaceUsed;
    }

    public void setQuaternaryRestInterfaceUsed(int quaternaryRestInterfaceUsed) {
        this.quaternaryRestInterfaceUsed = quaternaryRestInterfaceUsed;
    }

    public boolean isPureHttp() {
        return pureHttp;
    }

    public void setPureHttp(boolean pureHttp) {
        this.pureHttp = pureHttp;
    }
}
