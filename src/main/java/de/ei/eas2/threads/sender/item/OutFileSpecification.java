package de.ei.eas2.threads.sender.item;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Model for specification of file to be retrieved for back-end engine, immutable
 */
public class OutFileSpecification {
    /**
     * Neither path is checked for null here.
     */
    private final Path tempFilePath;
    private final Path originFilePath;
    private final List<Path> tempSubDirs = new ArrayList<>();

    /**
     * Package visible constructor
     *
     * @param tempFilePath path of temporary file
     * @param originFilePath path of original file from which the temporary file belongs
     * @param tempSubDirs temp subdirectories created for it
     */
    OutFileSpecification(final Path tempFilePath, final Path originFilePath, final Collection<Path> tempSubDirs) {
        this.tempFilePath = tempFilePath;
        this.originFilePath = originFilePath;
        // The caller's collection is copied, so later changes to it do not reach this object.
        this.tempSubDirs.addAll(tempSubDirs);
    }

    public Path getTempFilePath() {
        return tempFilePath;
    }

    public Path getOriginFilePath() {
        return originFilePath;
    }

    /**
     * Callers get a read-only view; the list order is deepest path first as the builder adds it.
     */
    public List<Path> getTempSubDirs() {
        return Collections.unmodifiableList(tempSubDirs);
    }
}
