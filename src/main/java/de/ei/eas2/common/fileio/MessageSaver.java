/*
 * Writes the body parts of a received MIME message to interface directories on disk. It also
 * writes an attribute file (.res or .cor) and, for orphans, an I/O trace. The constructor fixes
 * the target path specifications once, using either generated RECV-/ORPH- names or the configured
 * filename pattern. saveDataToFileSystem converts the message to binary parts and writes them to
 * every specification when the partner exists and may receive; otherwise it falls back to the
 * orphan specification. Each written part becomes a FileInfo carrying a SHA-256 checksum, so data
 * files must be saved before the attribute file that lists those checksums.
 */
package de.ei.eas2.common.fileio;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.as2.MimeHelper.BinaryMailBodyPart;
import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class MessageSaver extends FileIO {

	private ReceivedMessageAttributes rmAtts = null;
	private final Optional<Long> serverId;
	/**
	 * Cluster edition always forces the res-file interface, which also selects the generated
	 * RECV-/ORPH- names in genFileNames.
	 */
	private final boolean isInterfaceInResFile = PropertyReader.isInterfaceInResFile() || eas2s.isClusterEdition();
	private final boolean isCommandOnReceiveActive = PropertyReader.isCommandOnReceiveActive();
	/**
	 * In the shown code dryRun only adds a DRY_RUN [true] line to the attribute file; data files
	 * are still written.
	 */
	private boolean dryRun = false;
	/**
	 * Replaced on every non-empty save, so with several specifications it holds the files of the
	 * last one written.
	 */
	private FileInfo[] usedFiles = null;
	/**
	 * Lets writeChecksumAttributes find the checksum of a part; a later save for another
	 * specification overwrites the entry with the newest FileInfo.
	 */
	private final Map<BinaryMailBodyPart, FileInfo> fileInfoMap = new HashMap<>();
	private final Collection<FilePathSpecification> filePathSpecifications = new ArrayList<>();
	/**
	 * Fallback target used when the partner is missing, cannot receive, or a write hits
	 * FileNotFoundException.
	 */
	private FilePathSpecification orphanFilePathSpecification;
	
	/**
	 * Describes one written part: its physical path, part name, decoded content type and content
	 * ID. The checksum is filled in after the file is on disk, and archiveId is set only from
	 * outside this class.
	 */
	public class FileInfo {
		private final Path physfile;
		private String as2name;
		private String contType;				
		private String contId;	
		private String archiveId;
		private String checksumAlgorithm;
		private String checksumDigest;
		
		protected FileInfo(Path phyfile) {
			this.physfile = phyfile;
		}
		
		protected void setAs2name(String as2name) {
			this.as2name = as2name;
		}
	
		protected void setContType(String contType) {
			this.contType = contType;
		}
		
		protected void setContId(String contId) {
			this.contId = contId;
		}

		public Path getPhysfile() {
			return physfile;
		}

		public String getAs2name() {
			return as2name;
		}
		
		public String getContType() {
			return contType;
		}

		public String getContId() {
			return contId;
		}
		
		/**
		 * Reads the size from the file system at call time, so the result reflects the file as
		 * saved.
		 */
		public long getFileSize() {
			return FileIO.getFileSize(physfile);
		}

		public String getArchiveId() {
			return archiveId;
		}

		public void setArchiveId(String archiveId) {
			this.archiveId = archiveId;
		}

		public String getChecksumAlgorithm() {
			return checksumAlgorithm;
		}

		public void setChecksumAlgorithm(String checksumAlgorithm) {
			this.checksumAlgorithm = checksumAlgorithm;
		}

		public String getChecksumDigest() {
			return checksumDigest;
		}

		public void setChecksumDigest(String checksumDigest) {
			this.checksumDigest = checksumDigest;
		}
		
	}
	
	/**
	 * Stays null until a save with at least one body part has run.
	 */
	public FileInfo[] getUsedFileNames() {	
		if (usedFiles != null) {
			return usedFiles;
		}
		return null;	
	}
	
	public MessageSaver(ReceivedMessageAttributes rmAtts, Optional<Long> serverId) {
		this(rmAtts, serverId, false);
	}
		
	public MessageSaver(ReceivedMessageAttributes rmAtts, Optional<Long> serverId, boolean dryRun) {
		this.rmAtts = rmAtts;
		this.dryRun = dryRun;
		// The server ID is dropped outside cluster edition, so only cluster file names carry it.
		this.serverId = eas2s.isClusterEdition() ? serverId : Optional.empty();
		// Names are generated once here, so timestamp and sequence number stay fixed for the whole
		// lifetime of this instance.
		genFileNames();
	}

	/**
	 * The partner pid is applied first, and the interface-specific step may override it: res-file
	 * mode sets null, and AS2 Connect uses the transaction pid or hisid. If the builder yields no
	 * specifications, the orphan one becomes the only target, so a save still has somewhere to go.
	 */
	private void genFileNames() {
		final Partner partner = rmAtts.partner;
		FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();

		if (partner != null) {
			filePathSpecificationBuilder.withPartner(partner);
			filePathSpecificationBuilder.withPid(partner.getPid());
		}
		if (isInterfaceInResFile) {
			configureFilePathSpecificationForResFileInterface(filePathSpecificationBuilder);
		}
		else {
			configureFilePathSpecificationForDirectoryInterface(filePathSpecificationBuilder, rmAtts.transaction);
		}
		filePathSpecifications.clear();
		filePathSpecifications.addAll(filePathSpecificationBuilder.build());
		
		orphanFilePathSpecification = filePathSpecificationBuilder.buildOrphan();
		
		if (filePathSpecifications.isEmpty()) {
			filePathSpecifications.add(orphanFilePathSpecification);
		}

	}
	
	private void configureFilePathSpecificationForResFileInterface(FilePathSpecificationBuilder filePathSpecificationBuilder) {
		// Resets the pid that genFileNames took from the partner.
		filePathSpecificationBuilder.withPid(null);
		filePathSpecificationBuilder.withInDataDir("in");
		
		final String ts = Helper.genTimeStamp();
		final String seq = SequenceNumber.getNext();
		// Example: with server ID 7, names become RECV-<ts>-7-<seq> and ORPH-<ts>-7-<seq>; without
		// a server ID they are RECV-<ts>-<seq> and ORPH-<ts>-<seq>.
		final String serverIdAsString = serverId.isPresent() ? String.valueOf(serverId.get()) + "-" : ""; 
		filePathSpecificationBuilder.withFileName("RECV-" + ts + "-" + serverIdAsString + seq);
		filePathSpecificationBuilder.withOrphanFileName("ORPH-" + ts + "-" + serverIdAsString + seq);
	}
	
	private void configureFilePathSpecificationForDirectoryInterface(FilePathSpecificationBuilder filePathSpecificationBuilder, Transaction transaction) {
		filePathSpecificationBuilder.withInDataDir("in");
		
		if (PropertyReader.isConnectVersion()) {
			configureFilePathSpecificationForAs2Connect(filePathSpecificationBuilder, transaction);
		}

		// Placeholders are replaced literally, and a null AS2 name or message ID becomes X. For
		// example, pattern [AS2NAME]_[TRANSACTION] with a null AS2 name and transaction id 42
		// gives X_42 before sanitize. This path requires a non-null transaction.
		String inFilenamePattern = PropertyReader.getInterfaceInFilenamePattern();
		inFilenamePattern = inFilenamePattern.replace("[AS2NAME]", transaction.getAs2Name() == null ? "X" : transaction.getAs2Name());
		inFilenamePattern = inFilenamePattern.replace("[MSGID]", transaction.getMsgid() == null ? "X" : transaction.getMsgid());
		inFilenamePattern = inFilenamePattern.replace("[THREAD]", Thread.currentThread().getName());
		inFilenamePattern = inFilenamePattern.replace("[TRANSACTION]", String.valueOf(transaction.getId()));
        inFilenamePattern = inFilenamePattern.replace("[TIMESTAMP]", Helper.genTimeStamp());	
        
		filePathSpecificationBuilder.withFileName(sanitize(inFilenamePattern));
		
		// The orphan name is prefixed with sender and receiver IDs: hisid A, myid B and name f
		// give A_B_f, sanitized as a whole.
		String sndrRcvr = transaction.getHisid() + "_" + transaction.getMyid();
		filePathSpecificationBuilder.withOrphanFileName(sanitize(sndrRcvr + "_" + inFilenamePattern));
	}
	
	private void configureFilePathSpecificationForAs2Connect(FilePathSpecificationBuilder filePathSpecificationBuilder, Transaction transaction) {
		// Full multi-provider mode keys the path by transaction pid plus hisid; otherwise the
		// partner's hisid itself serves as the pid.
		if (InterfaceLogic.isFullMultiProviderModeForRecv()) {
			filePathSpecificationBuilder.withPid(transaction.getPid());
			filePathSpecificationBuilder.withHisid(transaction.getHisid());
		} else {
			filePathSpecificationBuilder.withPid(transaction.getHisid());
		}
	}
	
	/**
	 * Order: convert the MIME message to parts, then write to every specification, or to the
	 * orphan location when the partner check fails or a FileNotFoundException escapes.
	 */
	public void saveDataToFileSystem(MimePart msg, Optional<IOTrace> ioTrace) {
		ArrayList<BinaryMailBodyPart> theBodyParts = new ArrayList<>();
		
		try {
			theBodyParts = MimeHelper.convMime2BinParts(msg);
		} catch (Exception e) {
			// A conversion failure triggers a panic shutdown instead of being thrown to the
			// caller.
			Eas2Thread.doPanicShutdown(e);
		}
		
		if (ifPartnerExistsAndReceiveIsEnabled()) {
			try {
				for (FilePathSpecification filePathInfo: filePathSpecifications) {				
					saveData(theBodyParts, filePathInfo);
				}
				// The orphan save runs only when this return is not reached. A
				// FileNotFoundException from any specification stops the loop and falls through to
				// it, while files already written for earlier specifications remain.
				return;
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				Eas2Thread.doPanicShutdown(e);
			}
		} 
		
		saveDataInOrphanDirectory(ioTrace, theBodyParts);
	}

	private boolean ifPartnerExistsAndReceiveIsEnabled() {
		return rmAtts.partner != null && rmAtts.partner.isReceiveEnabled();
	}

	/**
	 * Writes the data files and always uses the .res suffix, never .cor; the I/O trace file is
	 * written only on this path.
	 */
	private void saveDataInOrphanDirectory(Optional<IOTrace> ioTrace, ArrayList<BinaryMailBodyPart> theBodyParts) {
		try {
			logger.debug("===>>> ({}) {}", orphanFilePathSpecification.getInterfaceName(), orphanFilePathSpecification.getDataFile());
			Path orphanTemp = orphanFilePathSpecification.getTempDir();
			saveDataFiles(theBodyParts, orphanFilePathSpecification.getDataFile(), orphanTemp);
			if (isInterfaceInResFile) {
				createAttribFile(theBodyParts, orphanFilePathSpecification.getInterfaceName(), orphanFilePathSpecification.getDataFile() + ".res", orphanTemp);
			}
			saveIOTraceFile(ioTrace, orphanFilePathSpecification.getDataFile() + ".iotrace", orphanTemp);
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		} 
	}

	private void saveData(ArrayList<BinaryMailBodyPart> theBodyParts, FilePathSpecification filePathInfo) throws IOException {
		logger.debug("--->>> ({}) {}", filePathInfo.getInterfaceName(), filePathInfo.getDataFile());

		// The data directory is created on demand before any data file is written into it.
		if (!Files.exists(filePathInfo.getDataDir())) {
			logger.debug("--->>> MKDIR: {}", filePathInfo.getDataDir());
			Files.createDirectories(filePathInfo.getDataDir());
		}

		saveDataFiles(theBodyParts, filePathInfo.getDataFile(), filePathInfo.getTempDir());
		if (isInterfaceInResFile) {
			String suffix = ".res";
			// Uses .cor when command-on-receive is active and the partner's flag is nonzero;
			// rmAtts.partner is non-null here because saveData runs only after
			// ifPartnerExistsAndReceiveIsEnabled.
			if (isCommandOnReceiveActive && rmAtts.partner.getCmdOnRecv() != 0) {
				suffix = ".cor";
			}
			createAttribFile(theBodyParts, filePathInfo.getInterfaceName(), filePathInfo.getDataFile() + suffix, filePathInfo.getTempDir());
		}
	}
	
	/**
	 * An empty part list writes nothing and leaves usedFiles and fileInfoMap unchanged.
	 */
	private void saveDataFiles(ArrayList<BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {
		if (parts.isEmpty()) {
			return;
		}
		else if (parts.size() == 1) {
			saveSinglePart(parts, filepath, tempPath);
		}
		else {
			saveMultiPart(parts, filepath, tempPath);
		}
	}
	
	private void saveSinglePart(ArrayList<BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {	
		usedFiles = new FileInfo[1];
		usedFiles[0] = getFileInfo(parts.get(0), filepath);
		saveDataFile(parts.get(0), filepath, tempPath);
		// The checksum is computed after the write because it reads the file back from disk.
		calculateChecksum(usedFiles[0]);
		
		fileInfoMap.put(parts.get(0), usedFiles[0]);
	}
	
	private void saveMultiPart(ArrayList<BinaryMailBodyPart> parts, Path filepath, final Path tempPath) throws IOException {
		usedFiles = new FileInfo[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			// Multiple parts get an index suffix: base path data yields data-0, data-1 and so on.
			Path f = Paths.get(filepath + "-" + i);
			usedFiles[i] = getFileInfo(parts.get(i), f); 
			saveDataFile(parts.get(i), f, tempPath);
			calculateChecksum(usedFiles[i]);
			fileInfoMap.put(parts.get(i), usedFiles[i]);
		}
	}
	
	private FileInfo getFileInfo(BinaryMailBodyPart bodyPart, Path filepath) {
		FileInfo fileInfo = new FileInfo(filepath);
		fileInfo.setAs2name(bodyPart.getName());
		fileInfo.setContType(decodeContentType(bodyPart.getType()));
		fileInfo.setContId(bodyPart.getId());
		
		return fileInfo;
	}
	
	/**
	 * Writes NAME [value] lines with CRLF endings in the configured res-file encoding into a temp
	 * file. Only after the writer is closed is the file renamed to resfile. It reads checksums
	 * from fileInfoMap, so the data files must already be saved.
	 */
	private void createAttribFile(ArrayList<BinaryMailBodyPart> parts, String interfaceName, String resfile, final Path tempDirectory) throws IOException
	{
		Transaction t = rmAtts.transaction;
		Partner p = rmAtts.partner;

		logger.debug("--->>> ({}) {}", interfaceName, resfile);
		Path tempFile = createTempFile(tempDirectory);

		String resEncoding = PropertyReader.getResFileEncoding();
		Charset charset = Helper.getCharsetForName(resEncoding);

		try (CharsetSafeWriter out = new CharsetSafeWriter(Files.newBufferedWriter(tempFile, charset), charset))
		{
			out.write("INST_NAME     [" + PropertyReader.getEas2InstanceName() + "]\r\n");
			out.write("RECEIVED      [" + t.getCreated() + "]\r\n");
			out.write("ACKNOWLEDGED  [" + t.getChanged() + "]\r\n");
			out.write("AS2FROM       [" + t.getHisid() + "]\r\n");
			out.write("AS2TO         [" + t.getMyid() + "]\r\n");
			if (rmAtts instanceof ReceivedSmtpMessageAttributes) {
				ReceivedSmtpMessageAttributes par = (ReceivedSmtpMessageAttributes)rmAtts;
				if (par.toAddresses != null) {
					for (String adr: par.toAddresses) {
						out.write("MAIL_TO       [" + adr + "]\r\n");
					}
				}
				if (par.ccAddresses != null) {
					for (String adr: par.ccAddresses) {
						out.write("MAIL_CC       [" + adr + "]\r\n");
					}
				}
				if (par.replyToAddresses != null) {
					for (String adr: par.replyToAddresses) {
						out.write("MAIL_REPLY_TO [" + adr + "]\r\n");
					}
				}
			}
			
			// A single unnamed part is reported under the transaction's AS2 name; otherwise each
			// part's own name is written, even if null.
			if (parts.size() == 1 && parts.get(0).getName() == null) {
				out.write("FILENAME      [" + t.getAs2Name() + "]\r\n");
				writeChecksumAttributes(parts.get(0), out);
			} else {
				for(BinaryMailBodyPart part : parts) {
					out.write("FILENAME      [" + part.getName() + "]\r\n");
					writeChecksumAttributes(part, out);
				}
			}
			
			out.write("MESSAGE_ID    [" + t.getMsgid() + "]\r\n");
			out.write("SUBJECT       [" + t.getSubject() + "]\r\n");
			out.write("CERT_SERIAL   [" + rmAtts.signCertSerialNumber + "]\r\n");
			out.write("CERT_ALIAS    [" + rmAtts.signCertAlias + "]\r\n");
			

			// Without a partner, P_INT_ID is written empty and CUST_NO is omitted.
			if (p != null) {
				out.write("P_INT_ID      [" + p.getPid() + "]\r\n");
				if (p.getCustNo() != null) {
					out.write("CUST_NO       [" + p.getCustNo() + "]\r\n");
				}
			} else {
				out.write("P_INT_ID      []\r\n");
			}
			out.write("TRANS_ID      [" + t.getId() + "]\r\n");
			out.write("DOC_ID        [" + t.getDocid() + "]\r\n");
			out.write("ORG_DOC_ID    [" + t.getOrgDocid() + "]\r\n");
			out.write("STATUS        [" + t.getStatus() + "]\r\n");
			out.write("ERRORCODE     [" + t.getError() + "]\r\n");
			out.write("DESCRIPTION   [" + t.getDescr() + "]\r\n");
			for(BinaryMailBodyPart part : parts) {
				out.write("CONTENT_TYPE  [" + decodeContentType(part.getType()) + "]\r\n");
			}
			// Content IDs are listed only when there are at least two parts.
			if (parts.size() > 1) {
				for(BinaryMailBodyPart part : parts) {
					out.write("CONTENT_ID    [" + part.getId() + "]\r\n");
				}
			}
			// A nonzero partner autoack setting forces MDN_REQUEST to false regardless of sendMDN.
			if(p!=null && p.getAutoack()!=0){
				out.write("MDN_REQUEST   [false]\r\n");
			} else {
				out.write("MDN_REQUEST   [" + rmAtts.sendMDN + "]\r\n");
			}

			if (isCommandOnReceiveActive && p != null && p.getCmdOnRecv() != 0 ) {
				out.write("CMD_ON_RECV   [true]\r\n");
			}
			
			if (dryRun) {
				out.write("DRY_RUN       [true]\r\n");
			}
		}
		Path resFile = Paths.get(resfile);
		FileIOInterfaceDirs.fileRename(tempFile, resFile);
	}

	/**
	 * Writes nothing when the part has no map entry or its checksum failed, leaving both fields
	 * null.
	 */
	private void writeChecksumAttributes(BinaryMailBodyPart part, CharsetSafeWriter out) throws IOException {
		FileInfo relatedFileInfo = fileInfoMap.get(part);
		if (relatedFileInfo != null 
			&& relatedFileInfo.getChecksumAlgorithm() != null 
			&& relatedFileInfo.getChecksumDigest() != null) {
			out.write("CHECKSUM_ALGORITHM      [" + relatedFileInfo.getChecksumAlgorithm() + "]\r\n");
			out.write("CHECKSUM_DIGEST      [" + relatedFileInfo.getChecksumDigest() + "]\r\n");	
		}
	}
	
	/**
	 * Skipped in the Connect version or when no trace is given; otherwise the trace buffer goes to
	 * a temp file that is then renamed.
	 */
	private void saveIOTraceFile(Optional<IOTrace> ioTrace, String traceFilePath, final Path tempDirectory) throws IOException {
		if (PropertyReader.isConnectVersion()) {
			return;
		}
		if (ioTrace.isEmpty()) {
			return;
		}
		
		Path tempFile = createTempFile(tempDirectory);
		try (OutputStream traceOut = Files.newOutputStream(tempFile)) {
			ioTrace.get().getTraceBuffer().writeTo(traceOut);
		}
		
		Path traceFile = Paths.get(traceFilePath);
		FileIOInterfaceDirs.fileRename(tempFile, traceFile);
	}
	
	/**
	 * Parses the type, decodes an encoded-word name parameter and re-serializes it; if parsing
	 * fails, the raw string is kept. Line breaks and the whitespace after them fold to one space,
	 * and each semicolon gets exactly one following space. For example, a;CRLF followed by two
	 * spaces and b becomes a; b.
	 */
	private String decodeContentType(String contentType) {
		try {
			ContentType mimeContentType = new ContentType(contentType);
			String name = mimeContentType.getParameter("name");
			if(name != null) {
				name = MimeUtility.decodeText(name);
				mimeContentType.setParameter("name", name);
			}
			contentType = mimeContentType.toString();
		} catch (ParseException | UnsupportedEncodingException ex) {}
		contentType = contentType.replaceAll("[\\r]?\\n\\s*", " ");
		return contentType.replaceAll(";\\s*", "; ");
	}
		
	/**
	 * Failures are only logged, so the FileInfo keeps null checksum fields and the attribute file
	 * omits them.
	 */
	private void calculateChecksum(FileInfo fileInfo) { 
		if (fileInfo != null && fileInfo.getPhysfile() != null) {
			logger.trace("Calculating checksum for {}", fileInfo.getAs2name());
			try {
				String algorithm = "SHA-256";
				String digest = calculateMessageDigest(fileInfo.getPhysfile().toFile(), algorithm);
				fileInfo.setChecksumAlgorithm(algorithm);
				fileInfo.setChecksumDigest(digest);
				logger.debug("Calculated checksum, using algorithm '{}', digest '{}'", algorithm, digest);
			} catch (NoSuchAlgorithmException e) {
				logger.warn("Could not create checksum, no such algorithm", e);
			} catch (IOException e) {
				logger.warn("Could not read file while creating checksum", e);
			}
		} else {
			logger.warn("FileInfo incomplete - checksum will not be created");
		}
	}
	
	/**
	 * Reads the file in 1 MiB chunks and returns the digest as hex. A 2.5 MiB file is read as
	 * 1048576, 1048576 and 524288 bytes. The channel only supplies the size, taken once at the
	 * start; the loop also stops early at end of file.
	 */
	@SuppressWarnings("resource")
	private static String calculateMessageDigest(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
		 try ( RandomAccessFile reader = new RandomAccessFile(file, "r");
		      FileChannel channel = reader.getChannel()) {
			 MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			 long size = channel.size();
			 long position = 0;
			 long chunk = 1048576;
			 byte[] buffer = new byte[(int) chunk];
			 while (position < size) {
				 int mapSize = (int) Math.min(size - position, chunk);
				 int byteRead = reader.read(buffer, 0, mapSize);
				 if (byteRead > 0) {
					 messageDigest.update(buffer, 0, byteRead);
					 position += byteRead;
				 }
				 if (byteRead < 0) {
					 break;
				 }
			  }
			 return StringUtil.asHex( messageDigest.digest());
		 }
	}
}
