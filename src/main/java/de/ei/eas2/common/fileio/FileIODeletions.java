/*
 * Deletes files older than a given number of days from the trace directory under the working
 * directory and from the primary interface root's orphan directory, and returns how many entries
 * it deleted. The orphan directory is cleaned only when it lies below the working directory;
 * otherwise the method returns -1. A recursive helper walks each tree, deletes aged regular files
 * and tries to delete every subdirectory it has emptied.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has logic for deletions in the interface root directories
 */
public final class FileIODeletions {

    private static final Logger logger = LoggerFactory.getLogger(FileIODeletions.class);

    private FileIODeletions() {
    }

    /**
     * Deletes old files in the orphan directory and the trace file directory.
     *
     * @param maxAge max age in days
     * @return number of deleted files
     *         -1 on 'too riscy relative path' condition
     * @throws IOException in case of disk file problems
     */
    public static int delOldFiles(long maxAge) throws IOException {
        int count = 0;
        // Days become milliseconds so they can be compared with file ages: 7 gives 7 * 86,400,000
        // = 604,800,000 ms.
        maxAge = maxAge * 24 * 60 * 60 * 1000;
        Path currentDir = Paths.get(System.getProperty("user.dir"));
        logger.debug("delOldFiles - working directory: {}", currentDir);
        Path orphanDir = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), FileIOInterfaceDirs.orphanDir).toAbsolutePath();
        Path ioTraceDirectory = currentDir.resolve(IOTrace.ioTraceDirectory).toAbsolutePath();
        // The trace directory is cleaned before the orphan path check, so its deletions happen
        // even when the method then returns -1.
        count = count + delOldFilesInDirectory(ioTraceDirectory, maxAge);
        try {
            // relativize gives a path starting with '..' when the orphan directory is outside the
            // working directory, e.g. /app to /data/orphan gives ../data/orphan. It throws
            // IllegalArgumentException when the two paths have different roots.
            if (currentDir.relativize(orphanDir).startsWith("..")) {
                logger.debug("{}: path not subpath - too riscy - cancelling delete operation", orphanDir);
                return -1;
            }
        } catch (IllegalArgumentException e) { // path is on different volume
            logger.debug("{}: path is on different volume - too riscy - cancelling delete operation", orphanDir);
            return -1;
        }
        count = count + delOldFilesInDirectory(orphanDir, maxAge);
        return count;
    }

    /**
     * A null directory counts as zero deletions. A missing directory makes newDirectoryStream
     * throw, and a failed attribute read also throws; either one ends the whole scan.
     */
    private static int delOldFilesInDirectory(Path dir, long maxAge) throws IOException {
        if (dir == null)
            return 0;
        logger.debug("parse : {}", dir);
        int count = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path f : ds) {
                // Links are not followed here, so a link to a directory is handled as a file and
                // aged by its target's modification time; deleting it removes only the link.
                if (Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS)) {
                    // Deletion of poss. subdirectories
                    count = count + delOldFilesInDirectory(f, maxAge);
                    logger.debug("delete: {}", f);
                    try {
                        // A subdirectory is deleted whatever its age; the delete fails and is only
                        // logged if newer files remain inside.
                        Files.delete(f);
                    } catch (IOException e) {
                        logger.warn("deletion of file '{}' failed - reason: {}", f, e.getClass().getSimpleName());
                    }
                    count ++;
                } else {
                    // Deletion of old files
                    BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
                    long sysTime = System.currentTimeMillis();
                    long fileTime = attr.lastModifiedTime().toMillis();
                    long diff = sysTime - fileTime;
                    // Only entries strictly older than maxAge are deleted.
                    if (diff > maxAge) {
                        logger.debug("delete: {}", f);
                        try {
                            Files.delete(f);
                        } catch (IOException e) {
                            logger.warn("deletion of file '{}' failed - reason: {}", f, e.getClass().getSimpleName());
                        }
                        count++;
                    }
                }
            }
        }
        return count;
    }

}
