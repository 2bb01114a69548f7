/*
 * Holds the settings every partner kind shares, as the root of the version 2 partner beans.
 * HttpPartnerBase and EmailPartnerBase extend it, and Eas2PartnerBase extends HttpPartnerBase. The
 * create and get classes then add an id and a customer number, while the update classes add
 * nothing. Every field here is a reference type, so each starts as null and any of them can stay
 * absent.
 */
package de.ei.eas2.api.v2.partner;

import java.util.List;

/**
 * Properties shared by every kind of partner. interfaces holds the interface codes the partner
 * uses, e.g. "primary" or "secondary.rest".
 */
public abstract class PartnerBase {

    private String from;
    private String to;
    /**
     * status reuses PartnerGetResponse.Status, so the list row and the detailed partner share one
     * status type.
     */
    private PartnerGetResponse.Status status;
    private String retryPattern;
    private String description;
    /**
     * interfaces holds codes in the same form as InterfaceGetResponse.code. The setter keeps the
     * given list itself, and null and an empty list remain distinct values.
     */
    private List<String> interfaces;
    /**
     * The four emailOperator... fields take one string each, for the send, receive, MDN and
     * dry-run cases, and nothing here checks their format.
     */
    private String emailOperatorSend;
    private String emailOperatorReceive;
    private String emailOperatorMdn;
    private String emailOperatorDryRun;
    /**
     * forceSingleFile is a Boolean, not a boolean, so null stays distinct from false.
     */
    private Boolean forceSingleFile;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public PartnerGetResponse.Status getStatus() {
        return status;
    }

    public void setStatus(PartnerGetResponse.Status status) {
        this.status = status;
    }

    public String getRetryPattern() {
        return retryPattern;
    }

    public void setRetryPattern(String retryPattern) {
        this.retryPattern = retryPattern;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public String getEmailOperatorSend() {
        return emailOperatorSend;
    }

    public void setEmailOperatorSend(String emailOperatorSend) {
        this.emailOperatorSend = emailOperatorSend;
    }

    public String getEmailOperatorReceive() {
        return emailOperatorReceive;
    }

    public void setEmailOperatorReceive(String emailOperatorReceive) {
        this.emailOperatorReceive = emailOperatorReceive;
    }

    public String getEmailOperatorMdn() {
        return emailOperatorMdn;
    }

    public void setEmailOperatorMdn(String emailOperatorMdn) {
        this.emailOperatorMdn = emailOperatorMdn;
    }

    public String getEmailOperatorDryRun() {
        return emailOperatorDryRun;
    }

    public void setEmailOperatorDryRun(String emailOperatorDryRun) {
        this.emailOperatorDryRun = emailOperatorDryRun;
    }

    public Boolean getForceSingleFile() {
        return forceSingleFile;
    }

    public void setForceSingleFile(Boolean forceSingleFile) {
        this.forceSingleFile = forceSingleFile;
    }
}
