package de.ei.eas2.threads.sender.item;

import de.ei.eas2.threads.sender.dispatch.FileTransfer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiFunction;

/**
 * Not reusable: subTempPathsToDelete is never cleared, so a second build would also carry the
 * paths of the first.
 */
public class OutFileSpecificationBuilder {

    private final String iRootDir;

    private final BiFunction<Path, String, String> tmpFileCreator;

    private final Collection<Path> subTempPathsToDelete = new ArrayList<>();
    private String tempDir;
    private Path originPath;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean normalSend = false;

    /**
     * Mutable builder for OutFileSpecification
     *
     * @param iRootDir the root directory for temporary files
     * @param tmpFileCreator temporary file creator acting as function to be used for file creation
     */
    public OutFileSpecificationBuilder(final String iRootDir, final BiFunction<Path, String, String> tmpFileCreator) {
        this.iRootDir = iRootDir;
        this.tmpFileCreator = tmpFileCreator;
    }

    public OutFileSpecificationBuilder withTempDir(final String aTempDir) {
        tempDir = aTempDir;
        return this;
    }

    public OutFileSpecificationBuilder withOriginPath(final Path anOriginPath) {
        originPath = anOriginPath;
        return this;
    }

    public final OutFileSpecificationBuilder withSendMode(FileTransfer.SendMode sendMode) {
        normalSend = (sendMode == FileTransfer.SendMode.NORMAL);
        return this;
    }

    /**
     * Terminal builder method, creating the specified OutFileSpecification
     *
     * @return once all parameters are set by the methods above, this build method
     * finally assembles the OutFileSpecification
     */
    public OutFileSpecification build() {
        // we know the origin; create temp dir with new name
        String tempSubDir = tmpFileCreator.apply(  Paths.get( iRootDir, tempDir ), originPath.getFileName().toString() );
        // compose path for destination file of same name as origin file
        Path temporaryFile =  (normalSend) ?
                Paths.get(iRootDir, tempDir, tempSubDir, originPath.getParent().toFile().getName(), originPath.toFile().getName())
                : Paths.get(iRootDir, tempDir, tempSubDir, originPath.toFile().getName());
        // collect subfolders for cleanup
        for (Path toBeDeleted = temporaryFile;
                ! Paths.get( iRootDir, tempDir).equals(toBeDeleted);
                toBeDeleted = toBeDeleted.getParent()) {
            subTempPathsToDelete.add(toBeDeleted);
        }
        return new OutFileSpecification(temporaryFile, originPath, subTempPathsToDelete);
    }
}
