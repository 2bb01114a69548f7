/*
 * Runs a background loop that deletes aged tmp and orphan files, checks for old work or temp
 * files, and scans outbound interface directories for files to send, handing each non-empty batch
 * to a DirectoryTransfer thread. Each of the three tasks has its own IntervalChecker built with
 * the same pause, so one loop pass may run none, some or all of them. Scanning covers partner
 * directories (or provider/partner directories in full multi-provider connect mode), inf-file
 * directories and MDN directories. All of them go through processOneDirectory, which lists entries
 * with SendFileFilter and skips any directory whose DirProcessingFinishedNotifier reports it still
 * in progress.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IntervalChecker;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIODeletions;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.FileIOOldFiles;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.sender.dispatch.DirectoryTransfer;
import de.ei.eas2.threads.sender.dispatch.FileTransfer.SendMode;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirWatcher extends Eas2Thread
{
   private static final Logger logger = LoggerFactory.getLogger(DirWatcher.class);

   /**
    * These filters are shared by every scan; building the provider filter reads the partner list
    * from the database once, during class initialization, so partners registered later are not in
    * its set.
    */
   private static final DirectoryStream.Filter<Path> pdirOnlyFilter = new PartnerDirectoryOnlyFileFilter();
   private static final DirectoryStream.Filter<Path> provDirOnlyFilter = new ProviderDirectoryOnlyFileFilter();

   // both conditions are evaluated once at class initialization
   private static final boolean connectVersionIsRunningInFullMultiProviderMode =
         PropertyReader.isConnectVersion() && InterfaceLogic.isFullMultiProviderModeForSend();

   /**
    * Sleep time between loop passes, also given to every IntervalChecker as its second argument.
    */
   private final long pause;
   /**
    * Passed unchanged to FileIODeletions.delOldFiles.
    */
   private final int maxFileAge;
   private final int oldFilesThreashold; // minutes

   /**
    * Each checker decides whether its task runs on the current loop pass.
    */
   private final IntervalChecker deleteInterval;
   private final IntervalChecker scanInterval;
   private final IntervalChecker oldFilesInterval;

   @Override
   protected String getThreadName()
   {
      return "DIRWATCHER";
   }

   /**
    * pause must be assigned before the three checkers are built because each getter passes it to
    * IntervalChecker; a rejected interval value makes the constructor throw.
    */
   public DirWatcher() throws IntervalChecker.IntervalCheckerException
   {
      pause = PropertyReader.getDirWatcherPause();
      maxFileAge = PropertyReader.getMaxFileAge();
      oldFilesThreashold = PropertyReader.getOldFilesThresholdMinutes();
      deleteInterval = getDeleteIntervalChecker();
      scanInterval = getScanIntervalChecker();
      oldFilesInterval = getOldFilesIntervalChecker();
   }

   private IntervalChecker getDeleteIntervalChecker() throws IntervalChecker.IntervalCheckerException
   {
      long delInt = PropertyReader.getDirWatcherDeleteInterval();
      return new IntervalChecker(delInt, pause);
   }

   private IntervalChecker getScanIntervalChecker() throws IntervalChecker.IntervalCheckerException
   {
      long scanInt = PropertyReader.getDirWatcherScanInterval();
      return new IntervalChecker(scanInt, pause);
   }

   private IntervalChecker getOldFilesIntervalChecker() throws IntervalChecker.IntervalCheckerException
   {
      // A null checker disables the old-files check, which checkForOldFiles tests for.
      if (eas2s.isConnectVersion()) return null;

      long oldFilesInt = PropertyReader.getDirWatcherOldFilesInterval();
      return new IntervalChecker(oldFilesInt, pause);
   }

   @Override
   public void run()
   {
      // register returns false once requestAllThreadsToStop has run, so a watcher started during
      // shutdown exits without looping.
      boolean ok = register();
      if (!ok)
         return;

      logger.info("### START DIRECTORY WATCHER THREAD ###");
      try
      {
         // Each task tests its own interval, so this fixed order only sets the sequence on passes
         // where several are due.
         do
         {
            deleteOldFiles();
            checkForOldFiles();
            processDirectories();
            // The sleep is skipped when a stop is already requested, so a pending stop does not
            // first wait out a pause.
            if (!stopRequest.booleanValue())
               Helper.sleep(pause, stopRequest);
         } while (!stopRequest.booleanValue());
      }
      catch (IOException e)
      {
         // Any IOException from listing or deleting ends the whole process, because
         // doPanicShutdown calls System.exit(1); the end log and unregister then never run.
         Eas2Thread.doPanicShutdown(e);
      }
      logger.info("### END DIRECTORY WATCHER THREAD ###");
      unregister();
   }

   private void processDirectories() throws IOException
   {
      if (scanInterval.isElapsed())
      {
         logger.trace("# scanning outbound interface directories #");

         processDirectoryBasedInterfaces();
         processInfBasedInterfaces();
         processMdnDirectories();
      }
   }

   private void processDirectoryBasedInterfaces() throws IOException
   {
      if (PropertyReader.isInterfaceOutDirectory())
      {
         Path dataDir = FileIOInterfaceDirs.getOutDataDirectoryPrimary();

         // In full multi-provider connect mode only the primary directory is scanned, one level
         // deeper through provider subdirectories; otherwise the primary and an optional secondary
         // are scanned as partner directories.
         if (connectVersionIsRunningInFullMultiProviderMode)
         {
            processProviderDirectories(dataDir);
         }
         else
         {
            processPartnerDirectories(dataDir);

            Path dataDir2 = FileIOInterfaceDirs.getOutDataDirectorySecondary();
            // A null secondary is skipped here because processPartnerDirectories, unlike
            // processOneDirectory, does no null check.
            if (dataDir2 != null)
               processPartnerDirectories(dataDir2);
         }
      }
      else
      {
         logger.trace("((directory interface disabled))");
      }
   }

   private void processInfBasedInterfaces() throws IOException
   {
      // The cluster edition forces inf scanning even when the inf interface property is off.
      if (!PropertyReader.isInterfaceOutInfFile() && !eas2s.isClusterEdition())
      {
         logger.trace("((inf file interface disabled))");
      }
      else
      {
         Path dataDir = FileIOInterfaceDirs.getOutDataDirectoryPrimary();
         // Null or missing directories are tolerated, as processOneDirectory returns early for
         // them.
         processOneDirectory(dataDir, SendMode.INF);

         Path dataDir2 = FileIOInterfaceDirs.getOutDataDirectorySecondary();
         processOneDirectory(dataDir2, SendMode.INF);

         // processRestCacheDirectories checks for the cluster edition itself, so this call does
         // nothing outside it.
         processRestCacheDirectories();
      }
   }

   private void processRestCacheDirectories() throws IOException
   {
      if (eas2s.isClusterEdition())
      {
         final Path cacheOutDirectoryPrimary = FileIOInterfaceDirs.getCacheOutDirectoryPrimary();
         processOneDirectory(cacheOutDirectoryPrimary, SendMode.INF);

         final Path cacheOutDirectorySecondary = FileIOInterfaceDirs.getCacheOutDirectorySecondary();
         processOneDirectory(cacheOutDirectorySecondary, SendMode.INF);

         final Path cacheOutDirectoryTertiary = FileIOInterfaceDirs.getCacheOutDirectoryTertiary();
         processOneDirectory(cacheOutDirectoryTertiary, SendMode.INF);

         final Path cacheOutDirectoryQuaternary = FileIOInterfaceDirs.getCacheOutDirectoryQuaternary();
         processOneDirectory(cacheOutDirectoryQuaternary, SendMode.INF);
      }
   }

   private void processMdnDirectories() throws IOException
   {
      // MDN directories are scanned on every due scan, whatever the interface settings.
      Path outMdnDirectoryPrimary = FileIOInterfaceDirs.getOutMdnDirectoryPrimary();
      processOneDirectory(outMdnDirectoryPrimary, SendMode.MDN);

      Path outMdnDirectorySecondary = FileIOInterfaceDirs.getOutMdnDirectorySecondary();
      processOneDirectory(outMdnDirectorySecondary, SendMode.MDN);

      // Next, handle EAS2 Cluster mdn directories.
      processRestCacheMdnDirectories();
   }

   private void processRestCacheMdnDirectories() throws IOException
   {
      if (eas2s.isClusterEdition())
      {
         final Path cacheMdnDirectoryPrimary = FileIOInterfaceDirs.getCacheMdnDirectoryPrimary();
         processOneDirectory(cacheMdnDirectoryPrimary, SendMode.MDN);

         final Path cacheMdnDirectorySecondary = FileIOInterfaceDirs.getCacheMdnDirectorySecondary();
         processOneDirectory(cacheMdnDirectorySecondary, SendMode.MDN);

         final Path cacheMdnDirectoryTertiary = FileIOInterfaceDirs.getCacheMdnDirectoryTertiary();
         processOneDirectory(cacheMdnDirectoryTertiary, SendMode.MDN);

         final Path cacheMdnDirectoryQuaternary = FileIOInterfaceDirs.getCacheMdnDirectoryQuaternary();
         processOneDirectory(cacheMdnDirectoryQuaternary, SendMode.MDN);
      }
   }

   private void processProviderDirectories(Path dataDir) throws IOException
   {
      // Only subdirectories named after a registered partner id are treated as provider
      // directories.
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dataDir, provDirOnlyFilter))
      {
         for (Path providerDir : ds)
         {
            processProviderDirectory(providerDir);
         }
      }
   }

   private void processProviderDirectory(Path providerDir) throws IOException
   {
      try (DirectoryStream<Path> ds2 = Files.newDirectoryStream(providerDir, pdirOnlyFilter))
      {
         for (Path partnerDir : ds2)
         {
            processProviderPartnerDirectory(providerDir, partnerDir);
         }
      }
   }

   private void processProviderPartnerDirectory(Path providerDir, Path partnerDir) throws IOException
   {
      // The provider directory name becomes the providerId; for dataDir/P1/B2, files in B2 are
      // sent in NORMAL mode with providerId "P1" and files in B2/out_mdn in MDN mode with the same
      // id.
      processOneDirectory(partnerDir, SendMode.NORMAL, providerDir.getFileName().toString());

      // out_mdn itself is never sent as data, since SendFileFilter rejects anything that is not a
      // regular file.
      Path mdnDir = partnerDir.resolve("out_mdn");
      processOneDirectory(mdnDir, SendMode.MDN, providerDir.getFileName().toString());
   }

   private void processPartnerDirectories(Path dataDir) throws IOException
   {
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(dataDir, pdirOnlyFilter))
      {
         for (Path partnerDir : ds)
         {
            processPartnerDirectory(partnerDir);
         }
      }
   }

   private void processPartnerDirectory(Path partnerDir) throws IOException
   {
      processOneDirectory(partnerDir, SendMode.NORMAL);

      Path mdnDir = partnerDir.resolve("out_mdn");
      processOneDirectory(mdnDir, SendMode.MDN);
   }

   private void deleteOldFiles() throws IOException
   {
      if (deleteInterval.isElapsed())
      {
         logger.trace("# deleting old tmp and orphan files #");

         // A negative count means deletion was cancelled, zero means nothing was old enough.
         long num = FileIODeletions.delOldFiles(maxFileAge);
         if (num < 0)
         {
            logger.debug("# deletion of old and orphan files cancelled for security reasons #");
         }
         else if (num > 0)
         {
            logger.debug("# deleted {} old tmp and orphan files #", num);
         }
      }
   }

   private void checkForOldFiles()
   {
      if (oldFilesInterval != null) // null at the connect version
      {
         if (oldFilesInterval.isElapsed())
         {
            logger.trace("# checking for old work or temp files #");
            // The threshold is in minutes; a positive count means operator mails went out.
            long num = FileIOOldFiles.checkForOldFiles(oldFilesThreashold);
            if (num > 0)
            {
               logger.debug("# found {} old work or temp files #", num);
               logger.debug("# operator mails have been sent #");
            }
         }
      }
   }

   private void processOneDirectory(Path dir, SendMode mode) throws IOException
   {
      processOneDirectory(dir, mode, null);
   }

   /**
    * providerId is null except for provider/partner directories in full multi-provider mode.
    */
   private void processOneDirectory(Path directory, SendMode mode, String providerId) throws IOException
   {
      if (directoryNotExists(directory)) return;

      DirProcessingFinishedNotifier notifier;
      try
      {
         // InProgressException means an earlier transfer for this directory has not finished, so
         // the directory is skipped rather than sent twice.
         notifier = new DirProcessingFinishedNotifier(directory);
      }
      catch (DirProcessingFinishedNotifier.InProgressException e)
      {
         logger.debug("{} - in progress - skipping", directory.toAbsolutePath());
         return;
      }

      // INF mode accepts only .inf files; every other mode accepts all regular files except
      // _ALIVE_ and _DEAD_.
      DirectoryStream.Filter<Path> filter = new SendFileFilter(mode == SendMode.INF);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(directory, filter))
      {
         // The list is built in full before the stream closes, since the transfer thread runs
         // after this try block has closed it.
         ArrayList<Path> sendFiles = getFilesToSend(ds);

         if (sendFiles.isEmpty())
         {
            // With nothing to send no DirectoryTransfer will receive the notifier, so processing
            // is reported finished here.
            notifier.notifyProcessingFinished();
            return;
         }

         logger.debug("{} - contains files - starting directory transfer thread", directory.toAbsolutePath());
         // The notifier is handed to the transfer, which runs on its own thread.
         DirectoryTransfer dt = new DirectoryTransfer(sendFiles, mode, providerId, notifier);
         dt.start();
      }
   }

   private static ArrayList<Path> getFilesToSend(DirectoryStream<Path> ds)
   {
      var sendFiles = new ArrayList<Path>();
      for (Path f : ds)
         sendFiles.add(f);
      return sendFiles;
   }

   /**
    * Returns true for null without logging and warns for a missing path or a non-directory.
    */
   private boolean directoryNotExists(Path dir)
   {
      if (dir == null) return true;

      if (!Files.exists(dir))
      {
         logger.warn("{} - directory does not exist - skipping", dir.toAbsolutePath());
         return true;
      }
      else if (!Files.isDirectory(dir))
      {
         logger.warn("{} - this is not a directory - skipping", dir.toAbsolutePath());
         return true;
      }
      return false;
   }

   /**
    * Accepts a file only when it was last modified at least modifiedWaitMillis before this filter
    * was created, so files still being written wait for a later scan.
    */
   private static class SendFileFilter implements DirectoryStream.Filter<Path>
   {
      private final long now; // time of filter creation in milliseconds
      private boolean isInf = false;
      /**
       * Shared by all instances; -1 means the property has not been read yet.
       */
      private static long modifiedWaitMillis = -1;

      public SendFileFilter(boolean isInf)
      {
         now = System.currentTimeMillis();
         this.isInf = isInf;

         setModifiedWaitMillisOnce();
      }

      private void setModifiedWaitMillisOnce()
      {
         if (modifiedWaitMillis >= 0) return;

         try
         {
            // Set to zero before parsing so a NumberFormatException leaves zero and later
            // instances do not read the property again; a value of 30 seconds gives 30000.
            modifiedWaitMillis = 0;  // stays zero on parse errors

            long mwSeconds = PropertyReader.getDirWatcherModifiedWait();
            modifiedWaitMillis = mwSeconds * 1000L;
         }
         catch (NumberFormatException nfe)
         {
            // invalid property: no modification wait
         }
      }

      @Override
      public boolean accept(Path entry)
      {
         String filename = entry.toFile().getName();

         if (isInf)
         {
            // The suffix test ignores case, so DATA.INF is accepted.
            if (!filename.toLowerCase().endsWith(".inf"))
               return false;
         }
         else
         {
            if (filename.equals("_ALIVE_"))
               return false;

            if (filename.equals("_DEAD_"))
               return false;
         }

         // Directories such as out_mdn are rejected here.
         if (!Files.isRegularFile(entry))
            return false;

         BasicFileAttributes attr;
         try
         {
            attr = Files.readAttributes(entry, BasicFileAttributes.class);
            long lastModified = attr.lastModifiedTime().toMillis();
            // With a 30000 ms wait, a file modified 10 s before filter creation gives 10000 <
            // 30000 and is left for later; even with zero wait, a file stamped after now is
            // rejected.
            if (now - lastModified >= modifiedWaitMillis)
               return true;
            else
               return false;
         }
         catch (IOException e)
         {
            // accept the file if its attributes cannot be read
            return true;
         }
      }
   }

   /**
    * Accepts directories except _errors_, _fatal_, _work_ and names starting with a dot.
    */
   private static class PartnerDirectoryOnlyFileFilter implements DirectoryStream.Filter<Path>
   {
      @Override
      public boolean accept(Path entry)
      {
         if (!Files.isDirectory(entry))
            return false;

         if (entry.toFile().getName().equals("_errors_"))
            return false;

         if (entry.toFile().getName().equals("_fatal_"))
            return false;

         if (entry.toFile().getName().equals("_work_"))
            return false;

         // a directory name should not start with a dot
         return !entry.toFile().getName().startsWith(".");
      }
   }

   private static class ProviderDirectoryOnlyFileFilter implements DirectoryStream.Filter<Path>
   {
      /**
       * Both fields are static, so the database and id set are shared by every instance; the
       * constructor fills the set.
       */
      private static final Database db = new Database();
      private static final HashSet<String> providerIds = new HashSet<>();

      public ProviderDirectoryOnlyFileFilter()
      {
         Collections.addAll(providerIds, db.listPartners());
      }

      @Override
      public boolean accept(Path entry)
      {
         if (!Files.isDirectory(entry))
            return false;

         // all provider ids must be registered as partners
         return providerIds.contains(entry.toFile().getName());
      }
   }
}
