/*
 * Wraps a jacars document REST client that uploads a file as a new archive document and returns
 * its id. When every connection parameter is present, the constructor builds the client and the
 * credentials. When any of them is null, it leaves both null, which turns archiving off. Callers
 * can check archivingDisabled first; createNewDocument throws BaseException while archiving is
 * off.
 */
package de.ei.eas2.rest.service.archive;

import de.ei.commons.exception.BaseException;
import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.service.DocumentDTORestService;
import de.ei.jacars.client.service.DocumentDTORestServiceImpl;
import de.ei.jacars.client.service.JacarsRestCallException;
import de.ei.jacars.client.service.UsernamePasswordAuthentication;

import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.Assert;

/**
 * Service to archive files to jacars.
 */

public class ArchiveService {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveService.class);

    /**
     * Null exactly when archiving is disabled; archivingDisabled tests only this field.
     */
    private final DocumentDTORestService documentDTORestService;
    private final UsernamePasswordAuthentication usernamePasswordAuthentication;

    /**
     * Creates a new ArchiveService. Archiving is disabled if any connection parameter is missing.
     */
    public ArchiveService(final String host, final Integer port, final String scheme, final String username, final String password, final Integer timeout) {
        // Timeout is not among the required values; a null timeout leaves the client's own setting
        // in place.
        if (host == null || port == null || scheme == null || username == null || password == null) {
            logger.error("some of the jacars parameters are missing, archiving will be disabled");
            documentDTORestService = null;
            usernamePasswordAuthentication = null;
        } else {
            documentDTORestService = new DocumentDTORestServiceImpl(scheme, host, port);
            // timeout is given in seconds
            if (timeout != null) documentDTORestService.setArchiveTimeout(timeout * 1000L);
            usernamePasswordAuthentication = new UsernamePasswordAuthentication(username, password);
        }
    }


    /**
     * Archive a file
     *
     * @param fileToArchivePath path of the file to archive
     * @param archiveTransfer ArchiveTransfer information as argument for jacars
     * @return archive docid
     */
    @Nonnull
    public Long createNewDocument(@Nonnull Path fileToArchivePath, @Nonnull ArchiveTransfer archiveTransfer) throws JacarsRestCallException, BaseException {
        // A null archiveTransfer fails with IllegalArgumentException before the disabled check;
        // fileToArchivePath is not checked here.
        Assert.notNull(archiveTransfer, "archiveTransfer is null!");
        if (archivingDisabled()) throw new BaseException("Archiving is disabled");

        logger.trace("Create new archive for orgDocId {}", archiveTransfer.getOrgDocId());
        // The file is passed as a FileSystemResource for a streamed upload with the stored
        // credentials; the returned DTO's id is the new archive document id.
        final DocumentDTO createdArchiveDocument = documentDTORestService.createNewStreamedDocument(new FileSystemResource(fileToArchivePath), archiveTransfer, usernamePasswordAuthentication);
        return createdArchiveDocument.getId();
    }

    public boolean archivingDisabled() {
        return this.documentDTORestService == null;
    }
}
