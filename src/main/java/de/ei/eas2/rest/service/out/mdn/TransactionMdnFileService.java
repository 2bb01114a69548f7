/*
 * Persists an MDN document as a text file in the chosen channel's cache directory, then queues a
 * tracking event for it. save builds a name from a timestamp, an optional server id and a sequence
 * number. It writes the document's string form under a temporary suffix, renames it to the final
 * suffix, and only then queues the event. A failure to create the directory surfaces as
 * ResourceAccessException; an unknown or inactive channel raises one of the two nested exceptions.
 */
package de.ei.eas2.rest.service.out.mdn;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.rest.service.FileRepository;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
class TransactionMdnFileService {

    private final static Logger logger = LoggerFactory.getLogger(TransactionMdnFileService.class);

    /**
     * With server id 3 the name is "Rest-MDN-<timestamp>-3-<n>"; without a server id the middle
     * part is empty, giving "Rest-MDN-<timestamp>-<n>".
     */
    final static String FILE_NAME_PATTERN = "Rest-MDN-%s%s-%s";

    private final FileRepository fileRepository;

    @Autowired
    TransactionMdnFileService(final FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    public void save(TransactionMdnDocument transactionMdnDocument, String channel) {
        String filename = generateFileName();

        logger.info("got MDN send request for message id '{}' via REST API (channel: {})", transactionMdnDocument.getMessageId(), channel);
        saveFile(filename, transactionMdnDocument.toString(), channel);

        TTEvent event = TTEventFactory.createRestApiSndMdnEvent(transactionMdnDocument);
        TTHandler.queueEvent(event);
    }

    private void saveFile(final String filename, final String content, String channel) {
        try {
            // Channel checks in outDataDir fire here, before any file is written.
            Files.createDirectories(outDataDir(channel));
        } catch (IOException e) {
            throw new ResourceAccessException("Unable to create directory", e);
        }

        Path mdnOutputTmpFile = Paths.get(outDataDir(channel).toString(), Paths.get(filename) + ".tmp");
        Path mdnOutputFile = Paths.get(outDataDir(channel).toString(), Paths.get(filename) + ".mdn");
        // Content is written under the .tmp name and only then moved to the .mdn name, so the
        // final name is never the target of the write itself; the bytes use the platform default
        // charset.
        fileRepository.save(mdnOutputTmpFile, content.getBytes());
        fileRepository.move(mdnOutputTmpFile, mdnOutputFile);
    }

    private String generateFileName() {
        String serverId = RestApplication.getServerId().isPresent() ? "-"+String.valueOf(RestApplication.getServerId().get()) : "";
        return String.format(FILE_NAME_PATTERN,
                Helper.genTimeStamp(),
                serverId,
                SequenceNumber.getNext());
    }

    Path outDataDir(String channel) {
        // Matching ignores case, so "PRIMARY" also selects the primary directory; the secondary
        // directory additionally requires the secondary interface root to be active.
        switch (channel.toLowerCase()) {
            case "primary":
                return FileIOInterfaceDirs.getCacheMdnDirectoryPrimary();
            case "secondary":
                if (!PropertyReader.isSecondaryInterfaceRootActive()) {
                    throw new ChannelNotActivatedException(channel);
                }
                return FileIOInterfaceDirs.getCacheMdnDirectorySecondary();
            default:
                throw new UndefinedChannelException(channel);
        }
    }

    static class UndefinedChannelException extends RuntimeException {
        public UndefinedChannelException(String s) {
            super(s);
        }
    }

    static class ChannelNotActivatedException extends RuntimeException {
        public ChannelNotActivatedException(String s) {
            super(s);
        }
    }
}
