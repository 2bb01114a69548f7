package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.RetryCandidate;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the area that detects / reports old files in the various interface folders.
 *
 */
public final class FileIOOldFiles {

	private static final Logger logger = LoggerFactory.getLogger(FileIOOldFiles.class);

	/**
	 * collection of transaction files that are waiting and must not be reported as old
	 */
	private static final TreeSet<Path> waitingFiles = new TreeSet<Path>();

	/**
	 * Private constructor
	 */
	private FileIOOldFiles() {
	}
	
	/**
	 * Populates the 'waiting' files set from the transactions waiting for an MDN.
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	public static void populateWaitingFilesSet() throws SQLException, IOException {
		// Each waiting transaction registers its own file through RetryCandidate; a transaction
		// that raises an exception stops the loop and leaves the set partly filled.
		Database db = new Database();
		try (Database.TransactionIterator ti = db.getMdnWaitTransactions(Optional.empty())) {
			Transaction t;
			// The iterator signals its end by returning null, and the try-with-resources closes it
			// even when a RetryCandidate throws.
			while ((t = ti.next()) != null) {
				RetryCandidate rc = new RetryCandidate(db, t);
				rc.addWaitingFile();
			}
		}
	}

	/**
	 * Adds a file to the waiting files set
	 * @param f
	 */
	public static void addWaitingFile(final Path f) {
		synchronized(waitingFiles) {
			// Stored as an absolute path because the scan compares against absolute paths; a
			// relative key would never match.
			waitingFiles.add(f.toAbsolutePath());
		}
	}

	/**
	 * Removes a file from the waiting files set.
	 * @param f
	 */
	public static void dropWaitingFile(final Path f) {
		synchronized(waitingFiles) {
			waitingFiles.remove(f.toAbsolutePath());
		}
	}

	
	/**
	 * This method checks for old files in the various interface folders.<br>
	 * Depending on configuration the outgoing ones or the incoming ones are checked.<br>
	 * Old files are reported in operator mails.
	 * 
	 * @param maxAge maximum age in minutes
	 * @return number of old files found
	 */
	public static int checkForOldFiles(final long maxAge) {
		// Sum of the findings of every checked area; zero when neither direction is enabled in the
		// configuration.
		int count = 0;
		// we get maxAge in minutes -- convert to milliseconds
		final long maxAgeMillis = maxAge * 60L * 1000L;

		if (PropertyReader.isOldFilesCheckOutgoing()) {
			count += checkForOldFilesInOutDirectory(maxAgeMillis);
			count += checkForOldFilesInOutMdnDirectory(maxAgeMillis);
			count += checkForOldFilesInTempfilesDirectory(maxAgeMillis);
		}
		if (PropertyReader.isOldFilesCheckIncoming()) {
			count += checkForOldFilesInInDirectory(maxAgeMillis);
			count += checkForOldFilesInInMdnDirectory(maxAgeMillis);
		}
		return count;
	}

	/**
	 * Checks the out directory (including all partner directories and the _work_ and _errors_ directories).
	 * 
	 * @param maxAge
	 * @return number of old files in the out directories incl. _work and _error_.
	 */
	private static int checkForOldFilesInOutDirectory(final long maxAge) {

		Path outDir = FileIOInterfaceDirs.getOutDataDirectoryPrimary();
		Path workDir = outDir.resolve("_work_");
		Path errorDir = outDir.resolve("_errors_");

		// The top level is scanned without descent so that partner folders are not counted here;
		// they are handled one by one below, each with its own mail.
		ArrayList<Path> findings = checkForOldFilesInDirectory(outDir, maxAge, false);
		findings.addAll(checkForOldFilesInDirectory(workDir, maxAge, false));
		findings.addAll(checkForOldFilesInDirectory(errorDir, maxAge, false));

		// send the report mail
		OperatorMailCreator.createOldFilesOperatorMail(outDir, findings);

		int count = findings.size();

		// parse the sub directories of the out directory...
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(outDir)) {
			for (Path f : ds) {
				// _work_ and _errors_ were already counted above, so skipping them here avoids
				// reporting them twice.
				if (f.endsWith("_work_") || f.endsWith("_errors_")) {
					// skip _work_ or _errors_
				} else {
					if (Files.isDirectory(f)) {
						findings = checkForOldFilesInDirectory(f, maxAge, true);
						
						// send the report mail for this partner
						OperatorMailCreator.createOldFilesOperatorMail(f, findings);
						count += findings.size();
					}
				}
			}
		} catch (IOException e) {
			// very wrong here! maybe a real bad io error
		}
		return count;
	}

	/**
	 * Checks the OutMdn directory including its subdirectories (only primary interface).
	 * 
	 * @param maxAge
	 * @return number of old files in the OutMdn directory
	 */
	private static int checkForOldFilesInOutMdnDirectory(final long maxAge) {

		Path outMdnDir = FileIOInterfaceDirs.getOutMdnDirectoryPrimary();
		ArrayList<Path> findings = checkForOldFilesInDirectory(outMdnDir, maxAge, true);
	
		// send the report mail
		OperatorMailCreator.createOldFilesOperatorMail(outMdnDir, findings);
		return findings.size();
	}

	/**
	 * Checks the tempfiles directory (one in primary interface and one in secondary interface).
	 * 
	 * @param maxAge
	 * @return number of old files in tempfiles (1x or 2x directory)
	 */
	private static int checkForOldFilesInTempfilesDirectory(final long maxAge) {
	
		// primary first
		String root = PropertyReader.getPrimaryInterfaceRoot();
		// The same findings list collects both roots, but the single mail below names only the
		// last directory assigned, which is the secondary one when it is active.
		Path tempfilesDir = Paths.get(root, "tempfiles");
		ArrayList<Path> findings = checkForOldFilesInDirectory(tempfilesDir, maxAge, true);
		
		// secondary second
		if (PropertyReader.isSecondaryInterfaceRootActive()) {
			root = PropertyReader.getSecondaryInterfaceRoot();
			tempfilesDir = Paths.get(root, "tempfiles");
			findings.addAll(checkForOldFilesInDirectory(tempfilesDir, maxAge, true));
		}
		
		// send the report mail
		OperatorMailCreator.createOldFilesOperatorMail(tempfilesDir, findings);
		return findings.size();
	}

	/**
	 * Checks the In directory (including all partner subdirectories).
	 * 
	 * @param maxAge
	 * @return the number of old files found
	 */
	private static int checkForOldFilesInInDirectory(final long maxAge) {

		Path inDir = FileIOInterfaceDirs.getInDataDirectoryPrimary();
		ArrayList<Path> findings = checkForOldFilesInDirectory(inDir, maxAge, true);
		OperatorMailCreator.createOldFilesOperatorMail(inDir, findings);

		return findings.size();
	}

	/**
	 * Checks the incoming MDN directory (only primary interface).
	 * 
	 * @param maxAge
	 * @return number of old files found in in/inmdn
	 */
	private static int checkForOldFilesInInMdnDirectory(final long maxAge) {

		Path inMdnDir = FileIOInterfaceDirs.getInMdnDirectoryPrimary();
		ArrayList<Path> findings = checkForOldFilesInDirectory(inMdnDir, maxAge, true);
		OperatorMailCreator.createOldFilesOperatorMail(inMdnDir, findings);
		return findings.size();
	}
	
	/**
	 * Searches a given directory for files that are older than the parameter and lists them.
	 * @param dir
	 * @param maxAge maximum age in milliseconds
	 * @param descent if set to true subdirectories are also included
	 */
	private static ArrayList<Path> checkForOldFilesInDirectory(final Path dir, final long maxAge, final boolean descent) {
		// Returns an empty list, never null, on a null directory or a listing failure, so callers
		// can always call addAll and size.
		ArrayList<Path> findings = new ArrayList<Path>();

		// skip null values
		if (dir == null) {
			return findings;
		}

		logger.trace("parse : {}", dir.toAbsolutePath());

		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path f : ds) {
				if (Files.isDirectory(f)) {
					if (descent) {
						// Recursion follows the same descent flag, so every nested level is
						// scanned once descent is on.
						findings.addAll(checkForOldFilesInDirectory(f, maxAge, descent));
					}
				} else {
					// (transaction) file under waiting -- skip this (one)
					if (waitingFiles.contains(f.toAbsolutePath())) {
						continue;
					}
					// _ALIVE_ _DEAD_ -- skip this (multiple)
					String name = f.toFile().getName();
					// Names are compared exactly and in any folder, so every file named _ALIVE_ or
					// _DEAD_ is exempt.
					if (name.equals("_ALIVE_") || name.equals("_DEAD_")) {
						continue;
					}
					try {
						BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
						long sysTime = System.currentTimeMillis();
						long fileTime = attr.lastModifiedTime().toMillis();
						long diff = sysTime - fileTime;
						// Strictly greater: a file exactly maxAge ms old is not reported; a
						// modification time in the future gives a negative diff and is never old.
						if (diff > maxAge) {
							// yes -- one more ...
							logger.trace("old: {}", f.toAbsolutePath());
							findings.add(f);
						}
					} catch (IOException e) {
						// what to do here? -- just skip and go on silently
					}
				}
			}
		} catch (IOException e) {
			// very wrong here! maybe a real bad io error
		}
		
		return findings;
	}

}
