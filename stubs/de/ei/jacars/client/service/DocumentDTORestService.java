/*
 * Stand-in for the archive client library (de.ei.jacars.client), which no package registry serves:
 * the archive's document service (wire format in DocumentDTORestServiceImpl).
 */
package de.ei.jacars.client.service;

import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;

import org.springframework.core.io.Resource;

public interface DocumentDTORestService {

    /**
     * @param millis Connect and read timeout of the calls, in milliseconds
     */
    void setArchiveTimeout(long millis);

    /**
     * Streams the document with its metadata to the archive.
     *
     * @return The created document, holding its archive id
     */
    DocumentDTO createNewStreamedDocument(Resource document, ArchiveTransfer archiveTransfer,
            UsernamePasswordAuthentication authentication) throws JacarsRestCallException;
}
