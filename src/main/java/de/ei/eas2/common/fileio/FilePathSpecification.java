/*
 * Immutable holder for one resolved location: the data file, the directory that holds it, the temp
 * directory of the same root and an interface label, as created by FilePathSpecificationBuilder.
 */
package de.ei.eas2.common.fileio;

import java.nio.file.Path;

class FilePathSpecification {
    private final Path dataFile;
    private final Path dataDir;
    private final Path tempDir;
    private final String interfaceName;

    FilePathSpecification(final Path dataFile, final Path dataDir, final Path tempDir, final String interfaceName) {
        this.dataDir = dataDir;
        this.dataFile = dataFile;
        this.tempDir = tempDir;
        // A null interface name is stored as "-", the same placeholder the three-argument
        // constructor passes, so getInterfaceName never returns null.
        this.interfaceName = ((interfaceName == null) ? "-" : interfaceName);
    }

    FilePathSpecification(final Path dataFile, final Path dataDir, final Path tempDir) {
        this(dataFile, dataDir, tempDir, "-");
    }

    Path getDataFile() {
        return dataFile;
    }

    Path getDataDir() {
        return dataDir;
    }

    Path getTempDir() {
        return tempDir;
    }

    String getInterfaceName() {
        return interfaceName;
    }
}
