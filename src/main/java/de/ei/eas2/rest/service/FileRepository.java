/*
 * Reads, writes, moves and deletes whole files by path, turning each IOException into an unchecked
 * ResourceAccessException whose message names the path. Save and read create their streams through
 * two package-private factory methods, so a subclass in the same package can substitute other
 * streams.
 */
package de.ei.eas2.rest.service;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.stereotype.Repository;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResourceAccessException;

@Repository
public class FileRepository {
    private static final String UNABLE_TO_DELETE_FILE = "Unable to delete file ";
    private static final String UNABLE_TO_READ_FILE = "Unable to read file ";

    public void save(final Path path, final byte[] content) {
        // FileOutputStream creates the file or truncates an existing one, so save replaces the
        // whole content rather than appending. Try-with-resources closes the stream even when the
        // copy fails.
        try (final OutputStream fileoutputStream = newFileOutputStream(path)) {
            StreamUtils.copy(content, fileoutputStream);
        } catch (final IOException ex) {
            throw new ResourceAccessException(String.format("Unable to create file %s", path), ex);
        }
    }

    public void move(final Path sourcePath, final Path targetPath) {
        try {
            // ATOMIC_MOVE makes the move fail with an IOException where the file system cannot
            // move atomically, for example across devices. That failure is wrapped like any other.
            Files.move(
                    sourcePath,
                    targetPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (final IOException ex) {
            throw new ResourceAccessException(String.format("Unable to move file from %s to %s", sourcePath, targetPath), ex);
        }
    }

    FileOutputStream newFileOutputStream(final Path path) throws FileNotFoundException {
        return new FileOutputStream(path.toFile());
    }

    public byte[] read(final Path path) {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream();
             final InputStream fileInputStream = newFileInputStream(path)) {

            // The whole file is buffered in memory before it is returned, so read only suits files
            // that fit on the heap.
            StreamUtils.copy(fileInputStream, os);
            return os.toByteArray();
        } catch (final IOException ex) {
            throw newResourceAccessException(ex, UNABLE_TO_READ_FILE + path);
        }
    }

    InputStream newFileInputStream(final Path path) throws FileNotFoundException {
        return new FileInputStream(path.toFile());
    }

    private ResourceAccessException newResourceAccessException(final IOException ex, final String message) {
        return new ResourceAccessException(message, ex);
    }

    public void delete(final Path filePath) {
        try {
            // Files.delete throws when the file does not exist, so deleting the same path twice
            // fails on the second call.
            Files.delete(filePath);
        } catch (final IOException ex) {
            throw newResourceAccessException(ex, UNABLE_TO_DELETE_FILE + filePath);
        }
    }
}
