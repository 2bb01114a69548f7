/*
 * Reads the whole file that belongs to a transaction, either its payload ("DATA") or its MDN
 * ("MDN"). setTransaction must run first; without it, or when no file is found,
 * loadDataFromFileSystem throws IOException. For each kind the work-path variant is tried first.
 * The error-path variant is tried only when the transaction records a nonzero error for that kind.
 * MDN files are looked up by message id in the partner's MDN directory and then in the global
 * primary outgoing MDN directory.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLoader extends FileIO {
	private static final Logger logger = LoggerFactory.getLogger(DataLoader.class);

	private Transaction transaction;

	public void setTransaction(final Transaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * Retrieve the byte[] - representation of the transaction's file from the
	 * work or error directory
	 */
	public byte[] loadDataFromFileSystem(final String opt) throws IOException {
		if (transaction != null) {
			// Any option other than "DATA" or "MDN" also yields null and so ends in the "file not
			// found" IOException.
			Path f = getInterfaceFileCandidate(opt);
			if (f == null) {
				String message = "file not found - may be it's gone due to further processing";
				logger.warn(message);
				throw new IOException(message);
			}
			// The entire file is loaded into memory at once.
			return Files.readAllBytes(f);
		} else {
			String message = "fatal! internal error - reason unknown!";
			logger.warn(message);
			throw new IOException(message);
		}
	}

	/**
	 * Performs search in paths where the file may be.
	 */
	private Path getInterfaceFileCandidate(final String opt) {
		if (opt.equals("DATA")) { //$NON-NLS-1$
			return getDataPath();
		}
		if (opt.equals("MDN")) { //$NON-NLS-1$
			return getMdnPath();
		}
		return null;
	}

	@SuppressWarnings("squid:S1192")
	private Path getDataPath() {
		// The transaction's name is the file path; SendItem derives the work and error variants
		// from it.
		Path f = Paths.get(transaction.getName());
		Path fWork = SendItem.getWorkPath(f);
		if (Files.exists(fWork)) {
			return fWork;
		}
		// The error copy is searched only when the transaction carries a nonzero error code.
		if (transaction.getError() != 0) {
			Path fErr = SendItem.getErrorPath(f);
			if (Files.exists(fErr)) {
				return fErr;
			}
		}
		return null;
	}

	@SuppressWarnings("squid:S1192")
	private Path getMdnPath() {
		Path partnerMdnDir = FileIOInterfaceDirs.getPartnerMdnDirectory(transaction.getPid());
		// A null partner directory skips straight to the global MDN directory.
		if (partnerMdnDir != null) {
			Path mdnPath = getMdnPath(partnerMdnDir);
			if (mdnPath != null) {
				return mdnPath;
			}
		}
		Path globalMdnDir = FileIOInterfaceDirs.getOutMdnDirectoryPrimary();
		return getMdnPath(globalMdnDir);
	}

	private Path getMdnPath(final Path mdnDir) {
		// Inside an MDN directory the file is named by the transaction's message id.
		Path f = mdnDir.resolve(transaction.getMsgid());
		Path fWork = SendItem.getWorkPath(f);
		if (Files.exists(fWork)) {
			return fWork;
		}
		// MDN files use the separate MDN error code to decide whether the error copy is searched.
		if (transaction.getMdnerror() != 0) {
			Path fErr = SendItem.getErrorPath(f);
			if (Files.exists(fErr)) {
				return fErr;
			}
		}
		return null;
	}
}
