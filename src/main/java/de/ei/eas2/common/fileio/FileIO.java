/*
 * Provides the file-handling base for the savers and loaders: file-name sanitizing, temp-file
 * creation, writing a MIME part via a temp file and rename, and factories for path-specification
 * builders drawn from the configured interface roots. Temp files are created with POSIX
 * permissions where the file system supports them and with default permissions otherwise. An I/O
 * failure while creating temp files, temp directories or directories calls doPanicShutdown, while
 * deleteIfExists and getFileSize report failures through their return values.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.NativeLineBreakingOutputStream;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.OutFileSpecificationBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileIO {
	protected static final Logger logger = LoggerFactory.getLogger(FileIO.class);

	public static final String CRLF = "\r\n"; //$NON-NLS-1$
	public static final String QUOTE = "\""; //$NON-NLS-1$

	/**
	 * A null name becomes the text "null"; each of \ / ? : * " < > | becomes "_", e.g. "a/b:c"
	 * gives "a_b_c".
	 */
	public static String sanitize(final String name) {
		if (name == null) {
			return "null"; //$NON-NLS-1$
		}
		
		return name.replaceAll("[\\\\/?:*\"<>|]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@SuppressWarnings("squid:S1192")
	protected void saveDataFile(final MimeHelper.BinaryMailBodyPart part, final Path target, final Path tempDir) throws IOException {
		Path tempFile = createTempFile(tempDir);
		// startsWith also matches types with parameters such as "text/plain; charset=..."; those
		// parts go through NativeLineBreakingOutputStream, and all others are written byte for
		// byte.
		try (FileOutputStream out = part.getType().startsWith("text/plain") ? //$NON-NLS-1$
				new NativeLineBreakingOutputStream(tempFile.toFile()) : new FileOutputStream(tempFile.toFile())) {
			out.write(part.getContent());
		}
		// The rename runs only after the stream is closed, so the target receives complete
		// content.
		FileIOInterfaceDirs.fileRename(tempFile, target);
	}

	protected Path createTempFile(final Path tempDir) {
		try {
			// Owner and group may read and write, others may only read (rw-rw-r--).
			EnumSet<PosixFilePermission> perms = EnumSet.of(PosixFilePermission.OWNER_WRITE,
					PosixFilePermission.OWNER_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
					PosixFilePermission.OTHERS_READ);
			FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
			// With a null suffix, Files.createTempFile names the file "_temp" plus a random part
			// and ".tmp".
			return Files.createTempFile(tempDir, "_temp", null, attr); //$NON-NLS-1$
		} catch (UnsupportedOperationException e) {
			// do nothing - non POSIX - may be Windows
		} catch (IOException e) {
			System.err.println("FATAL: can't access TEMP directory - must terminate"); //$NON-NLS-1$
			Eas2Thread.doPanicShutdown(e);
		}

		try {
			return Files.createTempFile(tempDir, "_temp", null); //$NON-NLS-1$
		} catch (IOException e) {
			System.err.println("FATAL: can't access TEMP directory - must terminate"); //$NON-NLS-1$
			Eas2Thread.doPanicShutdown(e);
		}
		// Reached only if doPanicShutdown returns, in which case the caller receives null.
		return null;
	}
	
	FilePathSpecificationBuilder newFilePathSpecificationBuilder() {
		String prim = PropertyReader.getPrimaryInterfaceRoot();
		String sec = PropertyReader.getSecondaryInterfaceRoot();
		String tert = PropertyReader.getTertiaryInterfaceRoot();
		String quat = PropertyReader.getQuaternaryInterfaceRoot();
		
		// The four configured roots plus the relative names of the temp, orphan and incoming cache
		// directories.
		return new FilePathSpecificationBuilder(prim, sec, tert, quat, "tempfiles", "orphan", "cache/in");
	}

	public static OutFileSpecificationBuilder newOutFilePathSpecificationBuilder() {
		String interfaceDir = PropertyReader.getPrimaryInterfaceRoot();
		// createTempDirectory is passed as the callback the builder uses to make temp directories
		// under its temp dir.
		return new OutFileSpecificationBuilder(interfaceDir, FileIO::createTempDirectory)
				.withTempDir("tempfiles"); //$NON-NLS-1$
	}

	public static boolean deleteIfExists(final Path path) {
		try {
			return Files.deleteIfExists(path);
		} catch (IOException e) {
			// A deletion error is logged and reported as false, just like a path that did not
			// exist.
			logger.warn("Can't delete temp directory or file: {}", path); //$NON-NLS-1$
			return false;
		}
	}

	private static String createTempDirectory(final Path rootPath, final String name) {
		try {
			// Only the new directory's last name component is returned, not its full path.
			return Files.createTempDirectory(rootPath, name).toFile().getName();
		} catch (IOException e) {
			System.err.println("FATAL: can't create TEMP directory - must terminate"); //$NON-NLS-1$
			Eas2Thread.doPanicShutdown(e);
		}
		return null;
	}

	public static void createDirectory(final Path path) {
		try {
			if (!Files.exists(path)) {
				logger.trace("Creating directory: {}", path); //$NON-NLS-1$
				Files.createDirectories(path);
			}
		} catch (IOException e) {
			// Any failure to create the directory, including a missing parent that cannot be
			// created, shuts down.
			Eas2Thread.doPanicShutdown(e);
		}
	}
	
	public static long getFileSize(final Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			// A missing or unreadable file reports 0, which looks the same as an empty file.
			return 0L;
		}
	}
}
