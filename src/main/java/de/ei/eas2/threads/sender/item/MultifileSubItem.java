/*
 * Holds one data file and its Multifile database record for a multifile transaction. A caller
 * first sets the work path through one of the two prepare methods. The file-handling methods then
 * all act on that same fData path through FileIOInterfaceDirs or FileIOOldFiles. Before a prepare
 * call, fData is null. The protected fields let other classes in this package fill mfItem
 * directly, as the retry and direct-send items do.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.FileIOOldFiles;
import de.ei.eas2.db.Multifile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * MultifileSubItem.java - container for one sub-item in a multifile transaction
 */
public class MultifileSubItem {

    /*
     * logging
     */
    private static final Logger logger = LoggerFactory.getLogger(MultifileSubItem.class);

    /**
     * Stays null until prepareNewFileForTransfer or prepareExistingFileForTransfer runs.
     */
    protected Path fData = null;         // data file
    /**
     * Starts as an empty record; package code may replace it with a record loaded from the
     * database.
     */
    protected Multifile mfItem = new Multifile();

    /**
     * fData is assigned before the move, so if Files.move throws, fData already names the work
     * path even though the file did not arrive there.
     */
    protected void prepareNewFileForTransfer(Path f) throws IOException {
        fData = SendItem.getWorkPath(f);
        Files.move(f, fData);
    }

    /**
     * Only derives the work path from a stored name; no file is moved or checked.
     */
    protected void prepareExistingFileForTransfer(String path) {
        fData = SendItem.getWorkPath(Paths.get(path));
    }

    public Path getDataFile() {
        return fData;
    }

    public Multifile getMultifile() {
        return mfItem;
    }

    protected void moveToErrorsDir() {
        logger.debug( "-- moving file '{}' to error dir --", fData);
        FileIOInterfaceDirs.moveToErrorsDir(fData);
    }

    protected void reactivateFileFromErrorsDir() {
        logger.debug( "-- re-activating file '{}' --", fData);
        FileIOInterfaceDirs.reactivateFileFromErrorsDir(fData);
    }

    protected void deleteFile() {
        logger.debug( "-- deleting file '{}' --", fData);
        FileIOInterfaceDirs.deleteFile(fData);
    }

    protected void deleteErrFile() {
        logger.debug( "-- deleting error file for '{}' --", fData);
        FileIOInterfaceDirs.removeFileFromErrorsDir(fData);
    }

    /**
     * Two steps on the same path: move into the errors directory when present, then remove it from
     * the errors directory.
     */
    protected void deepRemoveFile() {
        logger.debug( "-- removing file '{}' --", fData);
        FileIOInterfaceDirs.moveToErrorsDirIfExists(fData);
        FileIOInterfaceDirs.removeFileFromErrorsDir(fData);
    }

    protected void addWaitingFile() {
        FileIOOldFiles.addWaitingFile(fData);
    }

}
