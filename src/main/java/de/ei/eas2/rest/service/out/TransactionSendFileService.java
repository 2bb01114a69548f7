/*
 * Writes a send request to the outbound cache directory of a named channel and then queues an
 * event for it. save first writes each file's bytes as a .dat file, then one .inf file holding
 * "NAME\t[value]" lines for the global attributes and for each file's attributes, and finally
 * queues the event built from the same attribute map. All names share one generated base name, and
 * the .inf file is written via a .tmp name and then moved into place. The channel name selects the
 * directory; an unknown or inactive channel throws before anything is written.
 */
package de.ei.eas2.rest.service.out;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.rest.service.FileRepository;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;

@Service
class TransactionSendFileService {

    private static final Logger logger = LoggerFactory.getLogger(TransactionSendFileService.class);

    /**
     * Arguments are partner, timestamp, server id (with its leading dash, or empty) and sequence
     * number; with partner "P1" and server id 3 the name is
     * "Rest-SND-P1-<timestamp>-3-<sequence>".
     */
    final static String FILE_NAME_PATTERN = "Rest-SND-%s-%s%s-%s";

    private final FileRepository fileRepository;

    @Autowired
    TransactionSendFileService(final FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /**
     * Expects P_INT_ID as a String and FILES as a list of maps whose CONTENT is a byte array;
     * other types fail with ClassCastException, and a missing FILES entry fails on size().
     */
    public void save(final Map<TransactionSendAttribute, Object> transactionSendAttributes, String channel) {
        final String pid = (String) transactionSendAttributes.get(TransactionSendAttribute.P_INT_ID);
        final String filename = generateFileName(pid);
        @SuppressWarnings("unchecked") final List<Map<TransactionSendAttribute, Object>> fileAttributes =
                (List<Map<TransactionSendAttribute, Object>>) transactionSendAttributes.get(TransactionSendAttribute.FILES);

        // The first file becomes "<base>.dat" and the second "<base>_2.dat", matching the names
        // written into the .inf lines.
        IntStream.range(0, fileAttributes.size())
                .mapToObj(index -> new AbstractMap.SimpleImmutableEntry<>(
                        String.format("%s%s.dat", filename, filePostFix(index)),
                        (byte[]) fileAttributes.get(index).get(TransactionSendAttribute.CONTENT)))
                .forEach(entry -> saveFile(entry, channel));

        // Global attribute lines come first, then one block per file, joined by newlines.
        final String transactionSendAttributesString = reduce(Arrays.asList(
                globalAttributesToString(transactionSendAttributes),
                handleFileAttributes(filename, fileAttributes)).stream());

        logger.info("got send request for partner '{}' via REST API (channel: {})", pid, channel);

        // The .inf file is written only after every .dat file has been saved.
        saveFile(filename, transactionSendAttributesString, channel);

        TTEvent event = TTEventFactory.createRestApiSndEvent(transactionSendAttributes);
        TTHandler.queueEvent(event);
    }

    /**
     * Content is stored under ".tmp" and then moved, so the ".inf" name appears only once the
     * bytes are written; getBytes uses the platform default charset.
     */
    private void saveFile(final String filename, final String content, String channel) {
        try {
            // createDirectories succeeds when the directory already exists; outDataDir may still
            // throw the channel exceptions.
            Files.createDirectories(outDataDir(channel));
        } catch (IOException e) {
            throw new ResourceAccessException("Unable to create directory", e);
        }
        final Path infOutputTmpFile = Paths.get(outDataDir(channel).toString(), Paths.get(filename) + ".tmp");
        final Path infOutputFile = Paths.get(outDataDir(channel).toString(), Paths.get(filename) + ".inf");
        fileRepository.save(infOutputTmpFile, content.getBytes());
        fileRepository.move(infOutputTmpFile, infOutputFile);
    }

    /**
     * Data files go straight to their final name, with no temporary step.
     */
    private void saveFile(final Map.Entry<String, byte[]> entry, String channel) {
        try {
            Files.createDirectories(outDataDir(channel));
        } catch (IOException e) {
            throw new ResourceAccessException("Unable to create directory", e);
        }
        final Path filePath = Paths.get(outDataDir(channel).toString(), entry.getKey());
        fileRepository.save(filePath, entry.getValue());
    }

    /**
     * Each file block starts with a FILENAME line carrying the postfix and the .dat name, then
     * that file's own attributes with the same postfix; for index 1 both use "_2".
     */
    private String handleFileAttributes(final String filename, final List<Map<TransactionSendAttribute, Object>> files) {
        final Collection<String> results = new ArrayList<>();
        IntStream.range(0, files.size()).forEach(index -> {
            final String filePostFix = filePostFix(index);
            results.add(
                    reduce(Arrays.asList(String.format("%s%s\t[%s%s.dat]",
                            TransactionSendAttribute.FILENAME, filePostFix, filename, filePostFix),
                            fileAttributesToString(files.get(index), filePostFix)).stream()));
        });

        return reduce(results.stream());
    }

    /**
     * Only attributes listed in global() and present in the map are written; a null value prints
     * as "null".
     */
    private String globalAttributesToString(final Map<TransactionSendAttribute, Object> transactionSendAttributes) {
        return reduce(
                TransactionSendAttribute.global().stream()
                        .filter(infAttribute -> transactionSendAttributes.containsKey(infAttribute))
                        .map(infAttribute -> String.format("%s\t[%s]", infAttribute.name(), transactionSendAttributes.get(infAttribute)))
        );
    }

    private String fileAttributesToString(final Map<TransactionSendAttribute, Object> transactionSendAttributes, final String postFix) {
        return reduce(
                TransactionSendAttribute.forFile().stream()
                        .filter(infAttribute -> transactionSendAttributes.containsKey(infAttribute))
                        .map(infAttribute -> String.format("%s%s\t[%s]",
                                infAttribute.name(),
                                postFix,
                                transactionSendAttributes.get(infAttribute)))
        );
    }

    /**
     * Joins with newlines and no leading separator; an empty stream gives "", and ["x", "y"] gives
     * "x\ny".
     */
    private String reduce(final Stream<String> stream) {
        return stream.reduce("", (a, b) -> a.length() > 0 ? a + "\n" + b : b);
    }

    /**
     * Index 0 gives "", index 1 gives "_2", index 2 gives "_3".
     */
    private String filePostFix(int index) {
        return index != 0 ? "_" + (index + 1) : "";
    }

    private String generateFileName(final String partner) {
        // The server id part is "-" plus the id when one is present, otherwise empty.
        final String serverId = RestApplication.getServerId().isPresent()
                ? "-" + String.valueOf(RestApplication.getServerId().get())
                : "";
        return String.format(FILE_NAME_PATTERN, partner, Helper
                .genTimeStamp(), serverId, SequenceNumber.getNext());
    }

    /**
     * The match ignores case, so "Primary" and "PRIMARY" both select the primary directory, while
     * a null channel throws NullPointerException. Primary needs no activation check; each of the
     * other three channels needs its interface root to be active.
     */
    Path outDataDir(String channel) {
        switch (channel.toLowerCase()) {
            case "primary": return FileIOInterfaceDirs.getCacheOutDirectoryPrimary();
            case "secondary":
                if (!PropertyReader.isSecondaryInterfaceRootActive()) {
                    throw new ChannelNotActivatedException(channel);
                }
                return FileIOInterfaceDirs.getCacheOutDirectorySecondary();
            case "tertiary":
                if (!PropertyReader.isTertiaryInterfaceRootActive()) {
                    throw new ChannelNotActivatedException(channel);
                }
                return FileIOInterfaceDirs.getCacheOutDirectoryTertiary();
            case "quaternary":
                if (!PropertyReader.isQuaternaryInterfaceRootActive()) {
                    throw new ChannelNotActivatedException(channel);
                }
                return FileIOInterfaceDirs.getCacheOutDirectoryQuaternary();
            default:
                throw new UndefinedChannelException(channel);
        }
    }

    /**
     * Carries the unknown channel name as its message.
     */
    static class UndefinedChannelException extends RuntimeException {

        public UndefinedChannelException(String s) {
            super(s);
        }

    }

    /**
     * Carries the inactive channel name as its message.
     */
    static class ChannelNotActivatedException extends RuntimeException {

        public ChannelNotActivatedException(String s) {
            super(s);
        }
    }

}
