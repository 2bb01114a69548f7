/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * the archive's answer to a created document, read from its JSON {"id": ...}.
 */
package de.ei.jacars.client.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentDTO {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
