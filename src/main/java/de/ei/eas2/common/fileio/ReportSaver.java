/*
 * Writes the body parts of a received MDN to the file system. The constructor derives all target
 * paths from the transaction and partner in the received attributes, and saveDataToFileSystem then
 * converts the MIME message to binary parts and writes their concatenated content to every
 * principal and archive location, or to a single orphan location when no partner is known. Each
 * data file is first written to a temporary file in the location's temp directory and then handed
 * to FileIOInterfaceDirs.fileRename for its final name. In res-file interface mode, a ".res" text
 * file with the transaction attributes is written next to each data file in the same way.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import javax.mail.internet.MimePart;

/**
 * class for saving elements of received MDNs to the file system
 */
public class ReportSaver extends FileIO {
    /**
     * Supplied by the receiver; the transaction must be non-null because genFileNames dereferences
     * it, while a null partner selects the orphan path in saveDataToFileSystem.
     */
    private final ReceivedMessageAttributes rmAtts;
    /**
     * Filled by genFileNames with one specification per target location; saveDataToFileSystem
     * writes the report once for each entry.
     */
    private final Collection<FilePathSpecification> filePathSpecifications = new ArrayList<>();
    private FilePathSpecification orphanFilePathSpecification;
    /**
     * Fixed once per instance and true when the property is set or the cluster edition runs; it
     * selects the short file name, skips directory creation and adds the .res files.
     */
    private final boolean isInterfaceInResFile = PropertyReader.isInterfaceInResFile() || eas2s.isClusterEdition();

    public ReportSaver(ReceivedMessageAttributes rmAtts) {
        this.rmAtts = rmAtts;
        genFileNames();
    }

    /**
     * generate file names for the various parts of this report
     */
    private void genFileNames() {

        Transaction t = rmAtts.transaction;
        Partner p = rmAtts.partner;
        // For example, hisid "A" and myid "B" give "A_B".
        String senderReceiver = t.getHisid() + "_" + t.getMyid();

        FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();
        // The orphan name joins sender/receiver and message id with a comma, e.g. "A_B,123" for
        // msgid "123", so it differs from the regular name "A_B_123".
        filePathSpecificationBuilder.withOrphanFileName(sanitize(senderReceiver + "," + t.getMsgid())).forMdn();

        // Without a partner the builder gets no partner, and saveDataToFileSystem uses only the
        // orphan specification.
        if (p != null)
            filePathSpecificationBuilder.withPartner(p);

        // subdir 'in_mdn'
        filePathSpecificationBuilder.withInDataDir("in_mdn");
        // In res-file mode the sender and receiver ids go into the .res file, so the data file
        // name is only the message id; otherwise it is e.g. "A_B_123".
        if (isInterfaceInResFile) {
            filePathSpecificationBuilder.withFileName(sanitize(t.getMsgid()));
        } else {
            filePathSpecificationBuilder.withFileName(sanitize(senderReceiver + "_" + t.getMsgid()));
        }

        // Clearing first means a repeated call replaces the specifications instead of adding a
        // second set.
        filePathSpecifications.clear();
        filePathSpecifications.addAll(filePathSpecificationBuilder.build());
        orphanFilePathSpecification = filePathSpecificationBuilder.buildOrphan();
    }

    /**
     * saves the MDN to the file system.<br>
     * If the sending party cannot be determined, save to an orphaned file name.<br>
     * If the sending party can be determined, then save according to the settings
     * of business partner, archive, and dual transfer directory options.
     *
     * @param msg Payload of mail message
     */
    public void saveDataToFileSystem(MimePart msg) {
        // Starts empty, so if conversion throws and the panic-shutdown call returns, the later
        // writes see an empty list rather than null.
        ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = new ArrayList<>();
        try {
            theBodyParts = MimeHelper.convMime2BinParts(msg);
        } catch (Exception e) {
            Eas2Thread.doPanicShutdown(e);
        }

        // A known partner means the report goes to every principal and archive location; otherwise
        // only the orphan location is written.
        if (rmAtts.partner != null) {
            // write to all principal and archive locations
            for (FilePathSpecification filePathSpecification : filePathSpecifications) {
                saveReport(theBodyParts, filePathSpecification);
            }
        } else {
            try {
                logger.debug("===>>> {}", orphanFilePathSpecification.getDataFile());
                saveDataFileMultiToOne(theBodyParts, orphanFilePathSpecification.getDataFile(), orphanFilePathSpecification.getTempDir());
                if (isInterfaceInResFile) {
                    createAttribFile(orphanFilePathSpecification.getDataFile() + ".res", orphanFilePathSpecification.getTempDir());
                }
            } catch (Exception e) {
                Eas2Thread.doPanicShutdown(e);
            }
        }
    }

    private void saveReport(ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts, FilePathSpecification filePathInfo) {
        try {
            logger.debug("--->>> {}", filePathInfo.getDataFile());

            // Outside res-file mode the data directory is created on demand; Files.createDirectory
            // creates only the last path level.
            if (!isInterfaceInResFile && !Files.exists(filePathInfo.getDataDir())) {
                logger.debug("--->>> MKDIR: {}", filePathInfo.getDataDir());
                Files.createDirectory(filePathInfo.getDataDir());
            }

            saveDataFileMultiToOne(theBodyParts, filePathInfo.getDataFile(), filePathInfo.getTempDir());

            if (isInterfaceInResFile) {
                createAttribFile(filePathInfo.getDataFile() + ".res", filePathInfo.getTempDir());
            }
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            Eas2Thread.doPanicShutdown(e);
        }
    }

    /**
     * saves all mail body parts into a single file
     *
     * @param targetFile filename (full path)
     * @throws IOException I/O Error
     */
    private void saveDataFileMultiToOne(ArrayList<MimeHelper.BinaryMailBodyPart> bodyParts, Path targetFile, Path tempDir) throws IOException {
        // The content is written completely into this temporary file before fileRename gives it
        // the target name.
        Path tmpFile = createTempFile(tempDir);

        try (OutputStream out = Files.newOutputStream(tmpFile)) {
            // Parts are written back to back in list order with no separator between them.
            for (MimeHelper.BinaryMailBodyPart part : bodyParts) {
                out.write(part.getContent());
            }
        }
        FileIOInterfaceDirs.fileRename(tmpFile, targetFile);
    }

    /**
     * Generates a *.res file that is used by interfaces to process the contents
     * of the *.dat file. It takes over the information that would otherwise be
     * available in the 'rest interface' from e-AS2 to a flat text file.<br>
     */
    private void createAttribFile(String resFile, final Path tempDir) throws IOException {
        // Each line has the form "KEY [value]" with the key padded to a fixed width and ended by
        // CRLF; the charset comes from the configured res-file encoding.
        Transaction t = rmAtts.transaction;
        Partner p = rmAtts.partner;

        logger.debug("--->>> {}", resFile);

        Path tempFile = createTempFile(tempDir);

        final String resEncoding = PropertyReader.getResFileEncoding();
        Charset resCharset = Helper.getCharsetForName(resEncoding);

        try (CharsetSafeWriter out = new CharsetSafeWriter(Files.newBufferedWriter(tempFile, resCharset), resCharset)) {
            out.write("AS2FROM       [" + t.getHisid() + "]\r\n");
            out.write("AS2TO         [" + t.getMyid() + "]\r\n");
            // Mail address lines appear only for SMTP attributes; each null collection is skipped
            // and every address gets its own line.
            if (rmAtts instanceof ReceivedSmtpMessageAttributes) {
                ReceivedSmtpMessageAttributes par = (ReceivedSmtpMessageAttributes) rmAtts;
                if (par.toAddresses != null) {
                    for (String adr : par.toAddresses) {
                        out.write("MAIL_TO       [" + adr + "]\r\n");
                    }
                }
                if (par.ccAddresses != null) {
                    for (String adr : par.ccAddresses) {
                        out.write("MAIL_CC       [" + adr + "]\r\n");
                    }
                }
                if (par.replyToAddresses != null) {
                    for (String adr : par.replyToAddresses) {
                        out.write("MAIL_REPLY_TO [" + adr + "]\r\n");
                    }
                }
            }
            out.write("MESSAGE_ID    [" + t.getMsgid() + "]\r\n");
            // In the orphan case there is no partner, so the line is written with empty brackets.
            if (p != null) {
                out.write("P_INT_ID      [" + p.getPid() + "]\r\n");
            } else {
                out.write("P_INT_ID      []\r\n");
            }
            out.write("DOC_ID        [" + t.getDocid() + "]\r\n");
            out.write("ORG_DOC_ID    [" + t.getOrgDocid() + "]\r\n");
            out.write("STATUS        [" + t.getStatus() + "]\r\n");
            out.write("ERRORCODE     [" + t.getError() + "]\r\n");
            out.write("DESCRIPTION   [" + t.getDescr() + "]\r\n");
        }

        // The try-with-resources block has already closed the writer, so the renamed .res file
        // holds the full content.
        Path resFilePath = Paths.get(resFile);
        FileIOInterfaceDirs.fileRename(tempFile, resFilePath);
    }
}
