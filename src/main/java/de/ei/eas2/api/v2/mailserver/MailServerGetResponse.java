/*
 * Describes one mail server for the REST service: an id, a free text description, host, port, and
 * a type of SMTP, POP3 or NONE. The setters store values unchecked.
 */
package de.ei.eas2.api.v2.mailserver;

/**
 * A configured mail server as returned by the REST service. Login data is not part of it.
 */
public class MailServerGetResponse {

    public enum MailServerType {
        SMTP,
        POP3,
        NONE
    }

    private String id;
    private String description;
    private String host;
    /**
     * port is a primitive, so a server whose port was never set reports 0, not null.
     */
    private int port;
    private MailServerType type;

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public MailServerType getType() {
        return type;
    }

    public void setType(MailServerType type) {
        this.type = type;
    }
}
