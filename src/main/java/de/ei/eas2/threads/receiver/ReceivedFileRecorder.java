package de.ei.eas2.threads.receiver;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.ChecksumAware;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.rest.service.archive.ArchiveTransferFactory;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The steps the HTTP receiver and the mail receiver share once a message has been saved: checksum,
 * archive entry and multifile rows of the saved files, and the decoded subject.
 */
public class ReceivedFileRecorder {

    private static final Logger logger = LoggerFactory.getLogger(ReceivedFileRecorder.class);

    private final Database db;
    private final ArchiveService archiveService;

    public ReceivedFileRecorder(Database db) {
        this.db = db;
        this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(),
                PropertyReader.getJacarsPort(),
                PropertyReader.getJacarsScheme(),
                PropertyReader.getJacarsUsername(),
                PropertyReader.getJacarsPassword(),
                PropertyReader.getJacarsTimeout());
    }

    public void archiveFile(Transaction transaction, Partner partner, MessageSaver.FileInfo fileInfo) {
        try {
            // Archiving failures are logged and never abort the receive.
            if (archiveService.archivingDisabled()) {
                logger.debug("Archiving is disabled, transaction will not be archived!");
            } else if (fileInfo.getFileSize() == 0) {
                logger.debug("File size is 0. The file '{}' will not be archived.", fileInfo.getAs2name());
            } else {
                Long archiveId = archiveService.createNewDocument(fileInfo.getPhysfile(),
                        ArchiveTransferFactory.createArchiveTransferReceivedTransaction(fileInfo, transaction, partner));
                fileInfo.setArchiveId(String.valueOf(archiveId));
                logger.debug("Communication archive with id '{}' has been created!", archiveId);
                TTEvent event = TTEventFactory.createArchiveEvent(transaction, partner, fileInfo);
                TTHandler.queueEvent(event);
            }
        } catch (Exception e) {
            logger.warn("Error when archiving received file", e);
        }
    }

    public static void storeChecksum(ChecksumAware checksumAwareEntity, MessageSaver.FileInfo fileInfo) {
        checksumAwareEntity.setChecksumAlgorithm(fileInfo.getChecksumAlgorithm());
        checksumAwareEntity.setChecksumDigest(fileInfo.getChecksumDigest());
    }

    public void createMultifileEntries(Transaction t, Partner partner, MessageSaver.FileInfo[] usedFileNames) {
        // Existing multifile rows are deleted first, so a re-send does not leave stale entries
        // from the earlier attempt.
        db.delMultifile(t.getId());

        for (MessageSaver.FileInfo fi : usedFileNames) {
            Multifile mf = new Multifile();
            mf.setTid(t.getId());
            mf.setName(fi.getPhysfile());
            mf.setAs2name(fi.getAs2name());
            mf.setContType(fi.getContType());
            mf.setContId(fi.getContId());
            mf.setSize(fi.getFileSize());
            storeChecksum(mf, fi);
            archiveFile(t, partner, fi);
            db.writeMultifile(mf);
        }
    }

    /**
     * An unsupported charset leaves the raw subject in place; folded line breaks are removed in
     * either case.
     */
    public static String decodeSubject(String subject) {
        if (subject != null) {
            try {
                subject = MimeUtility.decodeText(subject);
            } catch (UnsupportedEncodingException e) {
            }
            subject = subject.replace("\r\n", "");
        }
        return subject;
    }
}
