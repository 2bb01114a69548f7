package de.ei.eas2.threads;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.procexec.CommandOptions;
import de.ei.eas2.common.procexec.CommandProcess;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdExecutor extends Eas2Thread {
	private static final Logger logger = LoggerFactory.getLogger(CmdExecutor.class);
	
	private long scanInterval = 0;
	private long waitTimeoutMillis = 0;
	
	/**
	 * With the res-file interface or the cluster edition the data directory is scanned directly
	 * and only .cor files are taken.
	 */
	protected static final boolean resInterface = PropertyReader.isInterfaceInResFile() ||
			                                      eas2s.isClusterEdition();

	/**
	 * In this mode the data directory has provider directories that hold the partner directories,
	 * so scanning goes two levels deep.
	 */
	private static final boolean connectVersionIsRunningInFullMultiProviderMode = 
			PropertyReader.isConnectVersion() && 
			InterfaceLogic.isFullMultiProviderModeForRecv();
	
	public CmdExecutor() throws Exception {
		// Scan interval is passed to Helper.sleep as is; the command timeout is configured in
		// seconds, e.g. 30 becomes 30000 ms.
		scanInterval =  Long.parseLong(PropertyReader.getCmdExecutorScanInterval());
		if (PropertyReader.getCommandWaitTimeout() != null)
			waitTimeoutMillis =  1000 *Long.parseLong(PropertyReader.getCommandWaitTimeout());
	}
	
	@Override
	protected String getThreadName() { return "CMDEXEC"; }
	
	@Override
	public void run() {
		boolean ok = register();
		if (!ok) return;
		
		logger.info ("### START COMMAND EXECUTOR THREAD ###");
		
		try {
			while (true) {
				// determine the directories to scan and to process the files
				// we will scan in the inbound AS2 interface directories!
				logger.trace("# scanning inbound interface directories #");
				processInterface (
						FileIOInterfaceDirs.getInDataDirectoryPrimary());
				processInterface (
						FileIOInterfaceDirs.getInDataDirectorySecondary());

				// Stop is checked both before and after the sleep so a request made while scanning
				// or sleeping ends the loop without another scan.
				if (stopRequest.booleanValue()) {
					logger.debug("# stopping on request #");
					break;
				}
				logger.trace("# sleeping a while #");
				Helper.sleep(scanInterval, stopRequest);
				logger.trace("# woke up #");
				if (stopRequest.booleanValue()) {
					logger.debug("# stopping on request #");
					break;
				}
			}
		}
		catch (Exception e) {
			// Any exception ends the loop and triggers a panic shutdown.
			doPanicShutdown(e);
		}

		logger.info ("### END COMMAND EXECUTOR THREAD ###");
		unregister();
	}

	private void processInterface(final Path dataDir) throws IOException, InterruptedException
	{
		if (dataDir == null)
			return;
		
		if (resInterface) {
			// the interface directory is directly the directory to scan...
			processOneDirectory (dataDir);	
		}
		else {
			// the interface contains sub-directories for each trading partner...
			if (connectVersionIsRunningInFullMultiProviderMode) {
				try (DirectoryStream<Path> ds = Files.newDirectoryStream (dataDir)) {
					for (Path providerDir : ds) {
						// Only directories are opened as provider directories; plain files are
						// skipped.
						if (!Files.isDirectory(providerDir))
							continue;
						try (DirectoryStream<Path> ds2 = Files.newDirectoryStream (providerDir)) {
							for (Path partnerDir : ds2) {
								processOneDirectory (partnerDir);	
							}
						}
					}
				}
			}
			else {
				try (DirectoryStream<Path> ds = Files.newDirectoryStream (dataDir)) {
					for (Path partnerDir : ds) {
						processOneDirectory (partnerDir);	
					}
				}
			}
		}
	}
	
	private void processOneDirectory (final Path dir) throws IOException, InterruptedException
	{
		// skip if the path does not exist or is not a directory
		if (!Files.exists(dir)) 
		{
			logger.debug (
					"{} - directory does not exist - skipping",
					dir.toAbsolutePath());
			return;
		}
		else if (!Files.isDirectory(dir)) 
		{
			logger.debug (
					"{} - this is not a directory - skipping",
					dir.toAbsolutePath());
			return;
		}
		
		// read the directory's contents, but skip directories
		final DirectoryStream.Filter<Path> filter = new CorFileFilter();
		
		try (DirectoryStream<Path> ds = Files.newDirectoryStream (dir, filter)) {
			for (Path f : ds) 
			{
				// execute the command on receive
				logger.debug (
						"{} - executing command on receive",
						f.toAbsolutePath());
				
				// The transaction number is set for logging during the command and always reset
				// afterwards, even on error.
				final CommandOptions copts = new CommandOptions(f);
				
				try {
					Logging.setTransactionNum (copts.getTid());
					
					executeCommand (dir, f, copts);
					
					// Returns after the current file, so the rest of the directory is left for the
					// next run.
					if (stopRequest.booleanValue()) {
						return;
					}
				}
				finally {
					Logging.resetTransactionNum();
				}
			}
		}
	}

	private void executeCommand (
			final Path   dir,
			final Path   f,
			final CommandOptions copts) throws InterruptedException, IOException {
		final CommandProcess cp = new CommandProcess (copts);
		cp.start();
		cp.join (waitTimeoutMillis);
		// do the timeout handling - if the process is in wait mode and has not been 
		// stopped even by the timeout, then we terminate it - and let the join do it AGAIN...
		if (cp.isWaitingForProcessTermination()) {
			cp.interrupt();
			cp.join();
		}
						
		Path archiveDir;

		// on success, move the files to _done_, otherwise to _errors_
		if (cp.ok()) {
			logger.info (
					"command on receive successful for '{}'",
					f.getFileName());
			
			archiveDir = dir.resolve (
					"_done_");
		}
		else {
			logger.error (
					"command on receive failed for '{}' ({})",
					f.getFileName(),
					cp.getErrorState().getErrorMessage());
			
			archiveDir = dir.resolve (
					"_errors_");
		}
		
		moveIfExists (
				copts.getAttributeFile(),
				archiveDir);

		// Multi-part messages have one data file per part, index 0 to parts-1.
		if (copts.getParts() > 1) {
			for (int i=0; i<copts.getParts(); i++) {
				moveIfExists (
						copts.getDataFile(i),
						archiveDir);
			}
		}
		else {
			moveIfExists (
					copts.getDataFile(),
					archiveDir);
		}
		
		// The postponed asynchronous MDN is created only after the command finishes, with its
		// error state.
		if (PropertyReader.isCommandPostponeAsyncMdn()) {
			final OutgoingMdnCreator omc = new OutgoingMdnCreator(copts);
			omc.createMdnFile (
					cp.getErrorState(),
					null);
		}
	}

	private void moveIfExists (
			final Path f,
			final Path dir) throws IOException {
		if (f == null)
			return;

		if (!Files.exists(f))
			return;

		// Creates only the last level; the parent must already exist.
		if (!Files.exists(dir))
			Files.createDirectory (dir);

		final Path target = dir.resolve(f.getFileName());
		// Atomic move replaces a file of the same name already in the archive.
		Files.move(
				f, 
				target, 
				StandardCopyOption.ATOMIC_MOVE, 
				StandardCopyOption.REPLACE_EXISTING);
	}
	//
	// accepts regular files only, so special directories like _done_ are skipped;
	// with the res-file interface only .cor files are accepted
	private static class CorFileFilter implements DirectoryStream.Filter<Path> 
	{
		public CorFileFilter () {}
		
		@Override
		public boolean accept(final Path entry) 
		{
			final String filename = 
					entry.toFile().getName();
			
			// The name check comes first so non-.cor entries are rejected without a file system
			// call.
			if (resInterface &&
			    !filename.toLowerCase().endsWith(".cor"))
				return false;
			
			if (!Files.isRegularFile (entry))
				return false;

			return true;
		}
	}
}
