/*
 * Collects interface flags from a partner or a transaction, the directory names and optional pid
 * and hisid levels, and turns them into the locations where a data file lives on each interface.
 * Callers chain the with... methods and forMdn, then call build. build returns one
 * FilePathSpecification for each interface in use. REST interfaces resolve their data directory
 * under the cache directory, and directory interfaces resolve it under the in-data directory.
 * buildOrphan, buildOnPrimaryRoot and buildTempFilePathOnPrimaryRoot ignore all flags and use the
 * primary root only. build also changes the flags it reads.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

class FilePathSpecificationBuilder {

    /**
     * Read once when the builder is created; in cluster edition, build does not fall back to the
     * primary interface, so it can return an empty collection.
     */
    private final boolean clusterEdition = eas2s.isClusterEdition();
    private final String primaryRootDir;
    private final String secondaryRootDir;
    private final String tertiaryRootDir;
    private final String quaternaryRootDir;
    private final String tempFilesDir;
    private final String orphanFilesDir;
    private final String cacheDir;

    /**
     * Per-request values set by the with... methods; pid and hisid stay null unless set, and while
     * null they add no directory level.
     */
    private String inDataDir;
    private String fileName;
    private String orphanFileName;
    private String pid = null;
    private String hisid = null;
    private boolean mdn = false;
    /**
     * Set by withPartner or withTransaction, whichever runs last; withPartner without a secondary
     * root only switches primary on and leaves the other five flags as they were.
     */
    private boolean primaryInterfaceUsed;
    private boolean secondaryInterfaceUsed;
    private boolean primaryRestInterfaceUsed;
    private boolean secondaryRestInterfaceUsed;
    private boolean tertiaryRestInterfaceUsed;
    private boolean quaternaryRestInterfaceUsed;
    /**
     * Only withPartner with a secondary root fills these; otherwise they stay null and the
     * resulting specification carries "-".
     */
    private String primaryInterfaceName;
    private String secondaryInterfaceName;
    private String primaryRestInterfaceName;
    private String secondaryRestInterfaceName;
    private String tertiaryRestInterfaceName;
    private String quaternaryRestInterfaceName;

    FilePathSpecificationBuilder(final String aPrimaryRootDir, final String aSecondaryRootDir, final String aTertiaryRootDir, final String aQuaternaryRootDir, final String aTempFilesDir, final String anOrphanFilesDir, final String cacheDir) {
        primaryRootDir = aPrimaryRootDir;
        secondaryRootDir = aSecondaryRootDir;
        tertiaryRootDir = aTertiaryRootDir;
        quaternaryRootDir = aQuaternaryRootDir;
        tempFilesDir = aTempFilesDir;
        orphanFilesDir = anOrphanFilesDir;
        this.cacheDir = cacheDir;
    }

    FilePathSpecificationBuilder withPartner(final Partner partner) {
        // Without a secondary root only the primary directory interface is used; no REST flag is
        // set and no interface name is read.
        if (StringUtils.isBlank(secondaryRootDir)) {
            primaryInterfaceUsed = true;
            return this;
        }

        // Any nonzero partner value counts as in use.
        primaryInterfaceUsed = (partner.getPrimaryInterfaceUsed() != 0);
        secondaryInterfaceUsed = (partner.getSecondaryInterfaceUsed() != 0);
        primaryRestInterfaceUsed = (partner.getPrimaryRestInterfaceUsed() != 0);
        secondaryRestInterfaceUsed = (partner.getSecondaryRestInterfaceUsed() != 0);
        tertiaryRestInterfaceUsed = (partner.getTertiaryRestInterfaceUsed() != 0);
        quaternaryRestInterfaceUsed = (partner.getQuaternaryRestInterfaceUsed() != 0);

        primaryInterfaceName = getFunctionResultWithDefault(PropertyReader::getPrimaryInterfaceName, "primary");
        secondaryInterfaceName = getFunctionResultWithDefault(PropertyReader::getSecondaryInterfaceName, "secondary");
        primaryRestInterfaceName = getFunctionResultWithDefault(PropertyReader::getPrimaryRestInterfaceName, "primary REST");
        secondaryRestInterfaceName = getFunctionResultWithDefault(PropertyReader::getSecondaryRestInterfaceName, "secondary REST");
        tertiaryRestInterfaceName = getFunctionResultWithDefault(PropertyReader::getTertiaryRestInterfaceName, "tertiary REST");
        quaternaryRestInterfaceName = getFunctionResultWithDefault(PropertyReader::getQuaternaryRestInterfaceName, "quaternary REST");

        return this;
    }

    /**
     * Replaces only null with the default; an empty string from the property is kept.
     */
    private String getFunctionResultWithDefault(Supplier<String> supplier, String defaultValue) {
        String result = supplier.get();
        if (result == null) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Sets all six flags from the transaction whether or not a secondary root exists, overwriting
     * what withPartner set.
     */
    FilePathSpecificationBuilder withTransaction(final Transaction transaction) {
        primaryInterfaceUsed = (transaction.getPrimaryInterfaceUsed() != 0);
        secondaryInterfaceUsed = (transaction.getSecondaryInterfaceUsed() != 0);
        primaryRestInterfaceUsed = (transaction.getPrimaryRestInterfaceUsed() != 0);
        secondaryRestInterfaceUsed = (transaction.getSecondaryRestInterfaceUsed() != 0);
        tertiaryRestInterfaceUsed = (transaction.getTertiaryRestInterfaceUsed() != 0);
        quaternaryRestInterfaceUsed = (transaction.getQuaternaryRestInterfaceUsed() != 0);
        return this;
    }

    FilePathSpecificationBuilder withInDataDir(final String aDataDir) {
        inDataDir = aDataDir;
        return this;
    }

    FilePathSpecificationBuilder withPid(final String aPid) {
        pid = aPid;
        return this;
    }

    FilePathSpecificationBuilder withHisid(final String aHisid) {
        hisid = aHisid;
        return this;
    }

    FilePathSpecificationBuilder withFileName(final String aFileName) {
        fileName = aFileName;
        return this;
    }

    FilePathSpecificationBuilder withOrphanFileName(final String anOrphanFileName) {
        orphanFileName = anOrphanFileName;
        return this;
    }

    FilePathSpecificationBuilder forMdn() {
        mdn = true;
        return this;
    }

    public Collection<FilePathSpecification> build() {

        Collection<FilePathSpecification> results = new ArrayList<>();

        // For an MDN the primary and secondary REST flags are moved onto the matching directory
        // interfaces and then cleared, so those cache locations become directory locations;
        // tertiary and quaternary REST stay unchanged. Example: a transaction with only primary
        // REST gives one primary directory specification.
        if (mdn) {
            setInterfaceUsedForRest();
            primaryRestInterfaceUsed = false;
            secondaryRestInterfaceUsed = false;
        }

        // Runs after the MDN mapping so it sees the final flags; outside cluster edition, a
        // request with no flag set gets the primary directory interface.
        primaryInterfaceUsedDefaultGuard();

        // The results come in a fixed order: quaternary, tertiary, secondary and primary REST,
        // then the secondary and primary directory interfaces. Example: primary plus primary REST
        // gives the primary REST cache specification first, then the primary directory one.
        if (quaternaryRestInterfaceUsed) {
            results.add(createFilePathSpecificationCache(quaternaryRootDir, quaternaryRestInterfaceName));
        }
        if (tertiaryRestInterfaceUsed) {
            results.add(createFilePathSpecificationCache(tertiaryRootDir, tertiaryRestInterfaceName));
        }
        if (secondaryRestInterfaceUsed) {
            results.add(createFilePathSpecificationCache(secondaryRootDir, secondaryRestInterfaceName));
        }
        if (primaryRestInterfaceUsed) {
            results.add(createFilePathSpecificationCache(primaryRootDir, primaryRestInterfaceName));
        }
        if (secondaryInterfaceUsed) {
            results.add(createFilePathSpecification(secondaryRootDir, secondaryInterfaceName));
        }
        if (primaryInterfaceUsed) {
            results.add(createFilePathSpecification(primaryRootDir, primaryInterfaceName));
        }

        return results;
    }

    private void setInterfaceUsedForRest() {
        if (primaryRestInterfaceUsed) {
            primaryInterfaceUsed = true;
        }
        if (secondaryRestInterfaceUsed) {
            secondaryInterfaceUsed = true;
        }
    }

    private void primaryInterfaceUsedDefaultGuard() {
        if (!isAtLeastOneInterfaceUsed() && !clusterEdition) {
            primaryInterfaceUsed = true;
        }
    }

    private boolean isAtLeastOneInterfaceUsed() {
        return isAtLeastOneDirectoryInterfaceUsed() || isAtLeastOneRestInterfaceUsed();
    }

    private boolean isAtLeastOneDirectoryInterfaceUsed() {
        return primaryInterfaceUsed || secondaryInterfaceUsed;
    }

    private boolean isAtLeastOneRestInterfaceUsed() {
        return primaryRestInterfaceUsed || secondaryRestInterfaceUsed || tertiaryRestInterfaceUsed || quaternaryRestInterfaceUsed;
    }

    public FilePathSpecification buildOrphan() {
        return buildOnPrimaryRoot(orphanFilesDir, orphanFileName);
    }

    /**
     * The data directory is root/inDir and the temp directory is root/tempFilesDir; pid and hisid
     * are not applied, and the interface name is "-".
     */
    public FilePathSpecification buildOnPrimaryRoot(final String inDir, final String aFileName) {
        Path rootDir = Paths.get(primaryRootDir);
        Path tempDir = rootDir.resolve(tempFilesDir);
        Path dataDir = rootDir.resolve(inDir);
        Path datafile = dataDir.resolve(aFileName);

        return new FilePathSpecification(datafile, dataDir, tempDir);
    }

    public Path buildTempFilePathOnPrimaryRoot() {
        Path rootDir = Paths.get(primaryRootDir);
        return rootDir.resolve(tempFilesDir);
    }

    private FilePathSpecification createFilePathSpecification(String rootDirectory, String interfaceName) {
        return getFilePathSpecification(rootDirectory, inDataDir, interfaceName);
    }

    private FilePathSpecification createFilePathSpecificationCache(String rootDirectory, String interfaceName) {
        return getFilePathSpecification(rootDirectory, cacheDir, interfaceName);
    }

    /**
     * Example: root "/r", data directory name "in", pid "P", hisid "H", file "f" and temp name
     * "tmp" give data directory /r/in/P/H, file /r/in/P/H/f and temp /r/tmp.
     */
    private FilePathSpecification getFilePathSpecification(String rootDirectory, String dataDirectoryName, String interfaceName) {
        Path rootDir = Paths.get(rootDirectory);
        Path dataDir = getDataDirectory(rootDir, dataDirectoryName);
        Path tempDir = rootDir.resolve(tempFilesDir);
        Path datafile = dataDir.resolve(fileName);

        return new FilePathSpecification(datafile, dataDir, tempDir, interfaceName);
    }

    /**
     * The pid level comes before the hisid level, and each is skipped while null.
     */
    private Path getDataDirectory(Path rootDirectory, String directoryName){
        Path dataDirectory = rootDirectory.resolve(directoryName);
        if (pid != null){
            dataDirectory = dataDirectory.resolve(pid);
        }
        if (hisid != null){
            dataDirectory = dataDirectory.resolve(hisid);
        }
        return dataDirectory;
    }
}
