package de.ei.eas2.api.v2.mailserver;

/**
 * Query parameters of the mail server list; a null type means all servers.
 */
public class MailServerSearchRequest {

    /**
     * Reuses the response enum, so a new server type is also a new filter value.
     */
    private MailServerGetResponse.MailServerType type;

    public MailServerGetResponse.MailServerType getType() {
        return type;
    }

    public void setType(MailServerGetResponse.MailServerType type) {
        this.type = type;
    }
}
