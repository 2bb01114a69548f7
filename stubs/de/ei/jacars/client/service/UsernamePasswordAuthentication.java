/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * the credentials sent to the archive as HTTP Basic authentication.
 */
package de.ei.jacars.client.service;

public class UsernamePasswordAuthentication {

    private final String username;
    private final String password;

    public UsernamePasswordAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
