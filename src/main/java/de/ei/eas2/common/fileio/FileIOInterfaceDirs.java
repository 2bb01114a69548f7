/*
 * Builds and addresses the file interface directory trees under up to four configured roots, and
 * moves, renames and deletes files inside them. At startup createInterfaceDirs creates the base
 * directories per root, per-partner out directories listed in the database, and _ALIVE_ or _DEAD_
 * marker files that flag whether a directory is in use. The path getters only compute locations
 * from the current configuration and create nothing. Error handling moves a file into the _errors_
 * or _fatal_ directory beside its parent directory; rename and delete failures are logged and sent
 * as operator mail instead of being thrown.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class has logic for the creation of interface directories
 */
public final class FileIOInterfaceDirs {

    private static final Logger logger = LoggerFactory.getLogger(FileIOInterfaceDirs.class);

    /**
     * Marker file names; createDeadOrAliveMarker keeps one of the two in a directory.
     * createDeadMarkers skips names starting with '_', and these markers and the underscored
     * directory names below all start that way.
     */
    public static final String markAlive = "_ALIVE_";
    public static final String markDead = "_DEAD_";
    public static final String errorDir = "_errors_";
    public static final String fatalsDir = "_fatal_";
    public static final String workDir = "_work_";
    public static final String doneDir = "_done_";
    public static final String outMdnDir = "out_mdn";
    public static final String outDataDir = "out";
    static final String inMdnDir = "in_mdn";
    public static final String inCertDir = "in_cert";
    static final String inDataDir = "in";
    static final String orphanDir = "orphan";
    public static final String tempFilesDir = "tempfiles";
    static final String drDir = "dr";
    /**
     * The cache entries contain a '/' and so name two levels, e.g. root/cache/in.
     */
    static final String inCacheDir = "cache/in";
    static final String outCacheDir = "cache/out";
    static final String mdnCacheDir = "cache/out_mdn";

    private FileIOInterfaceDirs() {
    }

    /**
     * Startup helper: creates all interface and partner directories
     *
     * @throws IOException in case of problems creating directories
     */
    public static void createInterfaceDirs() throws IOException {
        String primaryInterfaceRoot = PropertyReader.getPrimaryInterfaceRoot();
        String secondaryInterfaceRoot = PropertyReader.getSecondaryInterfaceRoot();
        String tertiaryInterfaceRoot = PropertyReader.getTertiaryInterfaceRoot();
        String quaternaryInterfaceRoot = PropertyReader.getQuaternaryInterfaceRoot();
        boolean outDirectory = PropertyReader.isInterfaceOutDirectory();
        boolean outInfFile = PropertyReader.isInterfaceOutInfFile() || eas2s.isClusterEdition();
        createInterfaceDirectoriesForGivenInterfaceRoot(primaryInterfaceRoot, outInfFile, false);
        if (PropertyReader.isConnectVersion() && "SINGLE".equals(eas2s.getProviderMode())) {
            // connect in single provider mode needs no further directories
            return;
        }
        Database db = new Database();
        createPerPartnerDirsAndMarkers(primaryInterfaceRoot, outDirectory, db);
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            createInterfaceDirectoriesForGivenInterfaceRoot(secondaryInterfaceRoot, outInfFile, false);
            createPerPartnerDirsAndMarkers(secondaryInterfaceRoot, outDirectory, db);
        }
        if (PropertyReader.isTertiaryInterfaceRootActive()) {
            createInterfaceDirectoriesForGivenInterfaceRoot(tertiaryInterfaceRoot, outInfFile, true);
        }
        if (PropertyReader.isQuaternaryInterfaceRootActive()) {
            createInterfaceDirectoriesForGivenInterfaceRoot(quaternaryInterfaceRoot, outInfFile, true);
        }
    }

    /**
     * Files.createDirectories succeeds when a directory already exists and creates missing
     * parents, so running this at every startup is repeatable. With restOnly set, only tempfiles
     * is made. The out_mdn marker is always set to alive; the out marker is set only when
     * outInfFile is true.
     */
    private static void createInterfaceDirectoriesForGivenInterfaceRoot(String interfaceRoot, boolean outInfFile,
                                                                        boolean restOnly) throws IOException {
        Files.createDirectories(Paths.get(interfaceRoot, tempFilesDir));
        if (restOnly) {
            return;
        }
        Files.createDirectories(Paths.get(interfaceRoot, inDataDir));
        Files.createDirectories(Paths.get(interfaceRoot, outDataDir));
        Files.createDirectories(Paths.get(interfaceRoot, orphanDir));
        Files.createDirectories(Paths.get(interfaceRoot, drDir));
        Files.createDirectories(Paths.get(interfaceRoot, inMdnDir));
        Files.createDirectories(Paths.get(interfaceRoot, inCertDir));
        Files.createDirectories(Paths.get(interfaceRoot,outMdnDir,errorDir));
        Files.createDirectories(Paths.get(interfaceRoot,outMdnDir,workDir));
        createDeadOrAliveMarker(Paths.get(interfaceRoot,outMdnDir), true);
        if (outInfFile) {
            Files.createDirectories(Paths.get(interfaceRoot,outDataDir,errorDir));
            Files.createDirectories(Paths.get(interfaceRoot,outDataDir,workDir));
            createDeadOrAliveMarker(Paths.get(interfaceRoot,outDataDir), true);
        }
    }

    /**
     * Partner directories are made only when the out directory option is on. The dead-marker pass
     * runs whenever this is not the connect version, and with the option off it marks every
     * partner directory under out as dead.
     */
    private static void createPerPartnerDirsAndMarkers(String interfaceRoot, boolean outDirectory, Database db)
            throws IOException {
        Path interfaceOutDirectory = Paths.get(interfaceRoot, outDataDir);
        if (outDirectory) {
            createPerPartnerInterfaceDirectories(interfaceOutDirectory, db);
        }
        // Last job: create markers for dead partners
        // (not useful for connect)
        if (!PropertyReader.isConnectVersion())
            createDeadMarkers(outDirectory, interfaceOutDirectory, db);
    }

    /**
     * Creates interface directories for all partners
     *
     * @param interfaceOutDirectory interface root Out path
     * @param db                    database object
     * @throws IOException in case of problems accessing directories
     */
    private static void createPerPartnerInterfaceDirectories(Path interfaceOutDirectory, Database db) throws IOException {
        // In connect single provider send mode no partner directory is needed
        if (PropertyReader.isConnectVersion() && InterfaceLogic.isSingleProviderModeForSend())
            return;
        // Each partner id is used as a directory name under out exactly as the database returns
        // it.
        for (String partner : db.listPartners()) {
            createPartnerInterfaceDirectories(interfaceOutDirectory, partner);
        }
    }

    /**
     * createDirectories also creates the partner and out_mdn parents while making _errors_, _work_
     * and out_mdn/_work_, so both marker targets exist before the markers are written. Example for
     * partner P1 under root /r: /r/out/P1/_errors_, /r/out/P1/_work_ and /r/out/P1/out_mdn/_work_,
     * with _ALIVE_ in /r/out/P1 and in /r/out/P1/out_mdn.
     */
    private static void createPartnerInterfaceDirectories(Path interfaceOutDirectory, String partner) throws IOException {
        Path partnerDirectory = interfaceOutDirectory.resolve(partner);
        Path partnerErrorDirectory = partnerDirectory.resolve(errorDir);
        Path partnerWorkDirectory = partnerDirectory.resolve(workDir);
        Path partnerMdnDirectory = partnerDirectory.resolve(outMdnDir);
        Path partnerMdnWorkDirectory = partnerMdnDirectory.resolve(workDir);
        if (PropertyReader.isConnectVersion()) {
            // In connect, a primary partner directory is sufficient
            Files.createDirectories(partnerDirectory);
        } else {
            Files.createDirectories(partnerErrorDirectory);
            Files.createDirectories(partnerWorkDirectory);
            Files.createDirectories(partnerMdnWorkDirectory);
            createDeadOrAliveMarker(partnerDirectory, true);
            createDeadOrAliveMarker(partnerMdnDirectory, true);
        }
    }

    /**
     * Walks the direct entries of out, skipping names starting with '_' and plain files, which
     * leaves the partner directories. A directory counts as alive only when the out directory
     * option is on and the database knows the partner; otherwise it gets _DEAD_, and so does its
     * out_mdn directory if present. Example: out/OLD with no partner record gets out/OLD/_DEAD_
     * and, if it exists, out/OLD/out_mdn/_DEAD_.
     */
    private static void createDeadMarkers(boolean outDirectory, Path outdir, Database db) throws IOException {
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(outdir)) {
            for (Path f : directoryStream) {
                String strFileName = f.toFile().getName();
                if (strFileName.startsWith("_"))
                    continue;
                if (!Files.isDirectory(f))
                    continue;
                boolean partnerExists = db.getPartner(strFileName) != null;
                boolean alive = outDirectory && partnerExists;
                if (alive) {
                    // no marker for this partner
                    continue;
                }
                // No partner existing for this directory -> create marker
                createDeadOrAliveMarker(f, false);
                Path mdndir = f.resolve(outMdnDir);
                if (!Files.isDirectory(mdndir)) {
                    // no mdn path to care about
                    continue;
                }
                createDeadOrAliveMarker(mdndir, false);
            }
        }
    }

    /**
     * Both markers are removed before one is created, because createFile fails when the file
     * already exists. After success exactly one marker remains, and in between neither does. Any
     * IO failure here, such as a missing directory, prints to stderr and calls the panic shutdown
     * instead of throwing.
     */
    private static void createDeadOrAliveMarker(Path where, boolean alive) {
        Path markerAlive = where.resolve(markAlive);
        Path markerDead = where.resolve(markDead);
        try {
            Files.deleteIfExists(markerAlive);
            Files.deleteIfExists(markerDead);
            if (alive) {
                Files.createFile(markerAlive);
            } else {
                Files.createFile(markerDead);
            }
        } catch (IOException e) {
            System.err.println("ERROR - could not create marker file");
            Eas2Thread.doPanicShutdown(e);
        }
    }

    /**
     * Creates the partner's tree only under the primary root and only when the out directory
     * option is on; otherwise it does nothing. It reuses the startup helper, so the connect
     * version gets just the partner directory.
     */
    public static void createPartnerDirectory(String pid) throws IOException {
        boolean outDirectory = PropertyReader.isInterfaceOutDirectory();
        if (outDirectory) {
            Path interfaceOutDirectory = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outDataDir);
            createPartnerInterfaceDirectories(interfaceOutDirectory, pid);
        }
    }

    /**
     * Marks only the primary root's partner and out_mdn directories as dead; the connect version
     * has no out_mdn directory to mark. If the partner directory is missing, creating the marker
     * fails and leads to a panic shutdown.
     */
    public static void deactivatePartnerDirectory(String pid) {
        // With the out directory option off, nothing is marked.
        boolean outDirectory = PropertyReader.isInterfaceOutDirectory();
        if (outDirectory) {
            Path partnerDirectory  = Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outDataDir, pid);
            Path mdnDirectory = partnerDirectory.resolve(outMdnDir);
            createDeadOrAliveMarker(partnerDirectory, false);
            if (Files.isDirectory(mdnDirectory)) {
                createDeadOrAliveMarker(mdnDirectory, false);
            }
        }
    }

    /**
     * Returns null for a null pid or when the out directory option is off. Example with primary
     * root /r: pid P1 gives /r/out/P1, and hisid H adds a level, giving /r/out/P1/H. Nothing
     * checks that the directory exists.
     */
    public static Path getPartnerDirectory(String pid, String hisid) {
        if (pid == null) return null;
        boolean outDirectory = PropertyReader.isInterfaceOutDirectory();
        if (outDirectory) {
            if (hisid == null)
                return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outDataDir, pid);
            return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outDataDir, pid, hisid);
        }
        return null;
    }

    public static Path getPartnerMdnDirectory(String pid) {
        return getPartnerMdnDirectory(pid, null);
    }

    /**
     * A null partner directory stays null; otherwise out_mdn is appended, e.g. /r/out/P1/out_mdn.
     */
    public static Path getPartnerMdnDirectory(String pid, String hisid) {
        Path pdir = getPartnerDirectory(pid ,hisid);
        if (pdir != null)
            return pdir.resolve(outMdnDir);
        return null;
    }

    public static Path getOutMdnDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outMdnDir);
    }

    /**
     * The secondary getters return null while the secondary root is inactive, so callers must
     * check for null before resolving against the result.
     */
    public static Path getOutMdnDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), outMdnDir);
        }
        return null;
    }

    public static Path getOutDataDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outDataDir);
    }

    public static Path getOutDataDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), outDataDir);
        }
        return null;
    }

    public static Path getInDataDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), inDataDir);
    }

    public static Path getInDataDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), inDataDir);
        }
        return null;
    }

    public static Path getInMdnDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), inMdnDir);
    }

    /**
     * Returns the first file that exists, or null if there is none. The partner step is skipped
     * when getPartnerMdnDirectory gives null, e.g. for a null pid or with the out directory option
     * off. Example: pid P1 and msgid M1 check /r/out/P1/out_mdn/_work_/M1, then
     * /r/out_mdn/_work_/M1.
     */
    public static Path mdnFile(String pid, String msgid) {
        // look in the partner's MDN work directory first, then in the primary out_mdn work directory
        Path fil = null;
        Path outMdn = getPartnerMdnDirectory(pid);
        if (outMdn != null ) {
            fil = outMdn.resolve(workDir).resolve(msgid);
            if (!Files.exists(fil))
                fil = null;
        }
        if (fil == null) {
            outMdn = getOutMdnDirectoryPrimary();
            fil = outMdn.resolve(workDir).resolve(msgid);
            if (!Files.exists(fil))
                fil = null;
        }
        return fil;
    }

    /**
     * Same two-step lookup as mdnFile but in the _errors_ directories, so a partner copy is found
     * before a primary one.
     */
    private static Path mdnFileInErrors(String pid, String msgid) {
        Path fil = null;
        Path outMdn = getPartnerMdnDirectory(pid);
        if (outMdn != null) {
            fil = outMdn.resolve(errorDir).resolve(msgid);
            if (!Files.exists(fil))
                fil = null;
        }
        if (fil == null) {
            outMdn = getOutMdnDirectoryPrimary();
            fil = outMdn.resolve(errorDir).resolve(msgid);
            if (!Files.exists(fil))
                fil = null;
        }
        return fil;
    }

    /**
     * Computes the _work_ path beside the _errors_ directory holding the file, without moving
     * anything. Example: /r/out/P1/out_mdn/_errors_/M1 climbs two parents to /r/out/P1/out_mdn and
     * gives /r/out/P1/out_mdn/_work_/M1. Returns null when no errors copy exists.
     */
    public static Path mdnFileForRelease(String pid, String msgid) {
        Path fil = mdnFileInErrors(pid, msgid);
        if (fil != null) {
            fil = fil.getParent().getParent().resolve(workDir).resolve(msgid);
        }
        return fil;
    }

    /**
     * The file is removed from waiting tracking before the move. The rename's errors go to an
     * operator mail, and the source is kept if the move did not succeed.
     */
    public static void moveToErrorsDir(final Path file) {
        if (file == null)
            return;
        FileIOOldFiles.dropWaitingFile(file);
        // The errors directory is a sibling of the file's parent: /r/out/P1/_work_/F goes to
        // /r/out/P1/_errors_/F.
        Path errdir = file.getParent().resolveSibling(errorDir);
        FileIO.createDirectory(errdir);
        Path err = errdir.resolve(file.getFileName());
        fileRename(file, err);
    }

    /**
     * Moves the file, and any file of the same name in the sibling _errors_ directory, into the
     * sibling _fatal_ directory. Each rename runs only if its source exists; when both exist, the
     * errors copy is moved second onto the same target name.
     */
    public static void moveToFatalsDir(final Path file) {
        Path fatdir = file.getParent().resolveSibling(fatalsDir);
        FileIO.createDirectory(fatdir);
        Path fat = fatdir.resolve(file.getFileName());
        fileRenameIfExists(file, fat);
        Path errdir = file.getParent().resolveSibling(errorDir);
        Path err = errdir.resolve(file.getFileName());
        fileRenameIfExists(err, fat);
    }

    public static void moveToErrorsDirIfExists(Path file) {
        if (!Files.exists(file))
            return;
        moveToErrorsDir(file);
    }

    /**
     * Deletes the _errors_ twin of the given path, not the path itself; a missing twin only logs a
     * warning.
     */
    public static void removeFileFromErrorsDir(Path file) {
        Path err = file.getParent().resolveSibling(errorDir).resolve(file.getFileName());
        removeFileWithChecks(err);
    }

    /**
     * Reverses moveToErrorsDir by moving the _errors_ twin back to the given path, with failures
     * reported by fileRename.
     */
    public static void reactivateFileFromErrorsDir(Path file) {
        if (file == null)
            return;
        Path err = file.getParent().resolveSibling(FileIOInterfaceDirs.errorDir).resolve(file.getFileName());
        fileRename(err, file);
    }

    /**
     * As in moveToErrorsDir, waiting tracking is dropped before the file is touched.
     */
    public static void deleteFile(Path f) {
        FileIOOldFiles.dropWaitingFile(f);
        removeFileWithChecks(f);
    }

    /**
     * Never throws. A null path is ignored, a file that is already gone only logs a warning, and a
     * failed delete is logged and sent as an error operator mail.
     */
    private static void removeFileWithChecks(Path f) {
        if (f == null)
            return;
        try {
            if (!Files.deleteIfExists(f)) {
                logger.warn("VERY STRANGE! File '{}' has to be deleted, but does not exist!",
                        f.toAbsolutePath());
            }
        } catch (IOException e) {
            String logmsg = "Attention! File '" + f.toAbsolutePath() +
                    "' cannot to be deleted! Reason: " + e.getClass().getSimpleName();
            logger.warn(logmsg);
            String errmessage = "Unexpected file IO problem!\n" + logmsg + "\n";
            OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.ERROR, errmessage);
        }
    }

    /**
     * Removes both the work copy and the errors copy of an MDN. Each lookup gives null for an
     * absent copy, which removeFileWithChecks ignores, so a missing copy causes no warning.
     */
    public static void removeMdnFileFromErrorsDir(String pid, String msgid) {
        removeFileWithChecks(mdnFile(pid, msgid));
        removeFileWithChecks(mdnFileInErrors(pid, msgid));
    }

    /**
     * Each string is turned into a path and deleted on its own; one failure does not stop the
     * rest, since removeFileWithChecks catches IO errors.
     */
    public static void removeListOfFiles(List<String> files) {
        files.forEach( f -> removeFileWithChecks(Paths.get(f)));
    }

    /**
     * Safe file rename, two error handling levels possible.
     * This is an OS file rename with REPLACE_EXISTING
     *
     * @param src  source path
     * @param dest destination path
     */
    public static void fileRename(Path src, Path dest) {
        try {
            // Callers get no exception, so they cannot tell whether the rename happened; when it
            // failed, the source stays where it was.
            fileRenameWithException(src, dest);
        } catch (IOException e) {
            String logmsg = "rename failed (" + e.getClass().getSimpleName() + "): " + src + " --> " + dest;
            logger.error(logmsg);
            String errmessage = "Unexpected file IO problem!\n" + logmsg + "\n";
            OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.ERROR, errmessage);
        }
    }

    /**
     * @param src  source path
     * @param dest destination path
     * @see #fileRename(Path src, Path dest)
     */
    public static void fileRenameIfExists(Path src, Path dest) {
        // A missing source is skipped without an error mail.
        if (Files.exists(src))
            fileRename(src, dest);
    }

    /**
     * With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException when the move cannot be
     * atomic, for example between file stores; such errors reach the caller here.
     */
    public static void fileRenameWithException(Path src, Path dest) throws IOException {
        Files.move(src, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the relative name cache/in, not a path under any root.
     */
    public static String getCacheInSubDirectory() {
        return inCacheDir;
    }

    /**
     * The cache getters share one pattern: the primary path is always returned, and the other
     * roots give null while inactive. No cache directory is created anywhere in this class.
     */
    public static Path getCacheOutDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), outCacheDir);
    }

    public static Path getCacheOutDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), outCacheDir);
        }
        return null;
    }

    public static Path getCacheOutDirectoryTertiary() {
        if (PropertyReader.isTertiaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getTertiaryInterfaceRoot(), outCacheDir);
        }
        return null;
    }

    public static Path getCacheOutDirectoryQuaternary() {
        if (PropertyReader.isQuaternaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getQuaternaryInterfaceRoot(), outCacheDir);
        }
        return null;
    }

    public static Path getCacheInDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), inCacheDir);
    }

    public static Path getCacheInDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), inCacheDir);
        }
        return null;
    }

    public static Path getCacheInDirectoryTertiary() {
        if (PropertyReader.isTertiaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getTertiaryInterfaceRoot(), inCacheDir);
        }
        return null;
    }

    public static Path getCacheInDirectoryQuaternary() {
        if (PropertyReader.isQuaternaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getQuaternaryInterfaceRoot(), inCacheDir);
        }
        return null;
    }

    public static Path getCacheMdnDirectoryPrimary() {
        return Paths.get(PropertyReader.getPrimaryInterfaceRoot(), mdnCacheDir);
    }

    public static Path getCacheMdnDirectorySecondary() {
        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getSecondaryInterfaceRoot(), mdnCacheDir);
        }
        return null;
    }

    public static Path getCacheMdnDirectoryTertiary() {
        if (PropertyReader.isTertiaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getTertiaryInterfaceRoot(), mdnCacheDir);
        }
        return null;
    }

    /**
     * Like the tertiary root, the quaternary root gets only tempfiles at startup, so this path may
     * not exist even when the root is active.
     */
    public static Path getCacheMdnDirectoryQuaternary() {
        if (PropertyReader.isQuaternaryInterfaceRootActive()) {
            return Paths.get(PropertyReader.getQuaternaryInterfaceRoot(), mdnCacheDir);
        }
        return null;
    }

}
