/*
 * Turns an inf control file into a new send transaction. The constructor obtains a transaction and
 * work-dir copy through createNewSendTransaction, then parses the file's key/value entries
 * (single-file or numbered multi-file form) into the transaction. It checks that a partner and a
 * file are named, resolves the payload paths and sizes and, for eAck payloads, takes the partner
 * id from the matching receive transaction. Unless a cluster synchronisation exception occurred,
 * the finally block writes the transaction and any multifile rows to the database. Failures set ok
 * to false.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.KeyValueFile;
import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.mime.ContentIdGenerator;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

public class SendInfItem extends SendItem {
	private String pid=null;
	private String as2From=null;
	private String as2To=null;
	private String filename=null;
	private String subject=null;
	private String as2name=null;
	
	protected SendInfItem(Database db, Path fInf, Path realFilepath) {
		super(db);
		// Set only when a missing file was turned into a cluster synchronisation exception; it
		// keeps the finally block from writing any transaction for this item.
		boolean clusterModeSynchronisationExceptionDetected = false;
		
		try {
			// --- create transaction from send directory ---
			// ---              and work on work dir     ---

			// read information from inf file ...

			try {
				createNewSendTransaction(fInf, realFilepath);
			}
			catch (NoSuchFileException e) {
				// In the cluster edition a missing inf file counts as cluster synchronisation, not
				// as an I/O error, so it skips error handling and the fatals move.
				if (eas2s.isClusterEdition())
					throw new SendItem.ClusterNodeSynchronisationException(e);
				else
					throw e;
			}
			// From here on fInf is workFilePath, which createNewSendTransaction sets; parsing,
			// error handling and deletion all act on that path.
			fInf = workFilePath;
			
			logger.info("parsing inf file '{}'", fInf.getFileName());
			transaction.setStatus(Transaction.ST_NEW_INF);

			try {
				readInfFile(fInf);
			}
			catch (NoSuchFileException e) {
				if (eas2s.isClusterEdition())
					throw new SendItem.ClusterNodeSynchronisationException(e);
				else
					throw e;
			}
			
			boolean pAvailable = isPartnerAvailable();
			// After a multi-file parse, filename is null because the read loop stops on a missing
			// entry, so subItemList is what marks a file as present.
			boolean fAvailable = (filename != null || subItemList != null);

			if (!pAvailable || !fAvailable) {
				// The return still runs the finally block, so the incomplete entry is written with
				// status ST_STPD.
				handleErrorAllowRetry(fInf, fInf.getFileName() +": inf file incomplete");
				transaction.setStatus(Transaction.ST_STPD);
				ok = false;
				return;
			}
						
			setFinalFileNames(fInf);
			if (transaction.getIsEAckFile() != 0)
				getPidFromEAckFile();
			
			waitForPermission();
			
			// The inf content now lives in the transaction, so the inf file is deleted only after
			// permission was granted.
			transaction.setStatus(0);
			FileIOInterfaceDirs.deleteFile(fInf);
			
		} catch (SendItem.ClusterNodeSynchronisationException e) {
			logger.warn("ClusterNodeSynchronisationException detected: ", e.getCause());
			clusterModeSynchronisationExceptionDetected = true;
			ok = false;
			return;
		} catch (IOException | SendPartner.UnknownPartnerException | EAckFile.EAckProcessingException e) {
			handleErrorAllowRetry(fInf, fInf.getFileName() + ": " + e.getClass().getSimpleName() + " (" + e.getMessage() + ")");
			moveFileToFatalsDir(fInf);
			transaction.setStatus(Transaction.ST_STPD);
			ok = false;
			return;
		} catch (Dispatcher.ServerStopRequestedException e) {
			// Unlike the other failures, the transaction status is not set to stopped here.
			FileIOInterfaceDirs.deleteFile(fInf);		// delete inf file
			handleErrorAllowRetry(workFilePath, e.getMessage());
			ok=false;
			return;
		} finally {
			// The finally block also runs after the returns in the catch blocks, so stopped
			// transactions are persisted as well.
			if (!clusterModeSynchronisationExceptionDetected) {
				// --- write transaction ---

				transaction.setServerId(serverId);
				db.writeTransaction(transaction);

				Logging.setTransactionParameter(transaction);

				if (subItemList != null) {
					for (MultifileSubItem si : subItemList) {
				 		// Sub items take the transaction id only after writeTransaction has run,
				 		// then each is written as its own multifile row.
				 		si.mfItem.setTid(transaction.getId());
			 			db.writeMultifile(si.mfItem);
					}
				}

				logger.trace("MARK TRANSACTION");
			}
		}
				
		if (transaction.getPid() != null)
			logger.info("new file '{}' belongs to partner '{}'", fInf.getFileName(), transaction.getPid());
		else if (transaction.getMyid() != null)
			logger.info("new file belongs to relation ( {} -> {} )", as2From, as2To);
		else
			logger.info("new file belongs to ... don't know!");
	}	

	/**
	 * A partner counts as known through P_INT_ID, through both AS2FROM and AS2TO, or through the
	 * eAck flag, whose partner id is looked up later.
	 */
	private boolean isPartnerAvailable() {
		boolean pAvailable = (pid != null);
		if (!pAvailable)
			pAvailable = as2From != null && as2To != null;
		if (!pAvailable)
			pAvailable = (transaction.getIsEAckFile() != 0);
		return pAvailable;
	}
	
	private void setFinalFileNames(Path fInf) throws IOException {
		if (subItemList == null) {
			// The name is resolved against the parent of the work dir, e.g. fInf /x/work/a.inf and
			// filename data.txt give /x/data.txt.
			Path f = fInf.getParent().resolveSibling(filename);
	
			transaction.setName(f.toAbsolutePath());
			// Without an AS2NAME entry the file's own name is used.
			if (as2name == null)
				as2name = f.toFile().getName();
			transaction.setAs2Name(as2name);
			transaction.setSize(FileIO.getFileSize(f));
			logger.info("==> file to transfer: '{}'", f.getFileName());
			
			prepareNewFileForTransfer(f, null);
			
			// Both checks run after prepareNewFileForTransfer; a failure reaches the constructor
			// as IOException and sends the inf file to the fatals dir.
			if (!Helper.isAsciiCompatible(as2name))
				throw new IOException("as2name is not compatible to ASCII character set");
			if (!Helper.isAsciiCompatible(subject))
				throw new IOException("subject is not compatible to ASCII character set");
		}
		else {
			// The transaction size is the sum of the sub file sizes, e.g. 100 and 250 bytes give
			// 350.
			long size = 0;
			
			for (MultifileSubItem si : subItemList)
				size += prepareSubItem(fInf, si); 
 
			transaction.setSize(size);
		}
	}

	private long prepareSubItem(Path fInf, MultifileSubItem subItem) throws IOException {
		Path f = fInf.getParent().resolveSibling(subItem.mfItem.getName());
	
		subItem.mfItem.setName(f.toAbsolutePath());
		if (subItem.mfItem.getAs2name() == null)
			subItem.mfItem.setAs2name(f.toFile().getName());

		long size = FileIO.getFileSize(f);
		subItem.mfItem.setSize(size);

		logger.info("==> file to transfer: '{}'", f.getFileName());

		subItem.prepareNewFileForTransfer(f);
		if (!Helper.isAsciiCompatible(subItem.mfItem.getAs2name()))
			throw new IOException("filename is not compatible to ASCII character set");
		
		return size;
	}

	private void getPidFromEAckFile() throws EAckFile.EAckProcessingException {
		logger.info("parsing eAck file");
		
		EAckFile eAckFile;
		eAckFile = new EAckFile(workFilePath);
		String originalDocumentId = eAckFile.getOriginalDocumentId();
		
		logger.debug("searching for original document id '{}'", originalDocumentId);
		Transaction originalReceiveTransaction = db.getTransactionFromOrgDocId(originalDocumentId);
		// Only a receive transaction ("R") supplies the partner id; otherwise the error is logged
		// and the pid from the inf file stays.
		if (originalReceiveTransaction != null && originalReceiveTransaction.getDir().equals("R")) {
			logger.debug("got PID from original receive transaction");
			transaction.setPid(originalReceiveTransaction.getPid());
		} else {
			logger.error("could not find original document id '{}' in queue", originalDocumentId);
		}
	}

	private void readInfFile(Path fInf) throws IOException {
		KeyValueFile inf = new KeyValueFile(fInf);
		pid = inf.get("P_INT_ID");
		as2From = inf.get("AS2FROM");
		as2To = inf.get("AS2TO");
		String m_ccadr = inf.get("M_CCADR");
		String m_bccadr = inf.get("M_BCCADR");
		String m_reply = inf.get("M_REPLY");
		filename = inf.get("FILENAME");
		String contType = inf.get("CONTENT_TYPE");
		String docid = inf.get("DOC_ID");
		String orgdocid = inf.get("ORG_DOC_ID");
		subject = inf.get("SUBJECT");
		as2name = inf.get("AS2NAME");
		String requestdr = inf.get("REQUEST_DR");
		String performErrorHandling = inf.get("PERFORM_ERROR_HANDLING");
		String drAddMdnMessage = inf.get("DR_ADD_MDN_MESSAGE");
		String dryrun = inf.get("DRY_RUN");
		String payloadIsEack = inf.get("PAYLOAD_IS_EACK");
		
		// A missing ORG_DOC_ID is drawn from the database, and a missing DOC_ID then takes that
		// same value.
		if (orgdocid == null) {
			orgdocid = db.getNextDocId(serverId);
			orgDocIdGenerated = true;
		}
		
		if (docid == null)
			docid = orgdocid;
		
		// test content type; invalid types are dropped
		contType = getValidatedContentType(contType);
	
		transaction.setPid(pid);
		transaction.setMyid(as2From);
		transaction.setHisid(as2To);
		transaction.setM_ccadr(m_ccadr);
		transaction.setM_bccadr(m_bccadr);
		transaction.setM_reply(m_reply);
		transaction.setDocid(docid);
		transaction.setOrgDocid(orgdocid);
		transaction.setSubject(subject);
		if (as2name != null)
			transaction.setAs2Name(as2name);
		if (contType != null)
			transaction.setContType(contType);
		if (requestdr != null && requestdr.equalsIgnoreCase("true"))
			transaction.setRequestdr(1);
		// Values other than complete or limited leave the error handling setting unchanged.
		if (performErrorHandling != null) {
			if (performErrorHandling.equalsIgnoreCase("complete"))
				transaction.setErrorHandling(Transaction.ERROR_HANDLING_COMPLETE);
			if (performErrorHandling.equalsIgnoreCase("limited"))
				transaction.setErrorHandling(Transaction.ERROR_HANDLING_LIMITED);
		}
		// Requestdr becomes 2 only when REQUEST_DR and DR_ADD_MDN_MESSAGE are both true.
		if (transaction.getRequestdr() == 1 && drAddMdnMessage != null)
			if (drAddMdnMessage.equalsIgnoreCase("true"))
				transaction.setRequestdr(2);

		if (dryrun != null && dryrun.equalsIgnoreCase("true"))
			transaction.setDryrun(1);
		
		if (payloadIsEack != null && payloadIsEack.equalsIgnoreCase("true"))
			transaction.setIsEAckFile(1);
		
		// The multi-file form is used only when FILENAME_2 exists; its first entry comes from the
		// unnumbered FILENAME, AS2NAME and CONTENT_TYPE keys.
		if (inf.get("FILENAME_2") == null)
			return;		// => single file file format
		
		// --- process multi file format ---

		transaction.setMultifile(1);
		// Name, as2 name and content type are cleared on the transaction because each sub item
		// carries its own.
		transaction.setName("");
		transaction.setAs2Name(null);
		transaction.setContType(null);
		
		subItemList = new ArrayList<>();
		ContentIdGenerator contentIdGenerator = new ContentIdGenerator();
		
		MultifileSubItem si = new MultifileSubItem();
		si.mfItem.setName(filename);
		if (as2name != null)
			si.mfItem.setAs2name(as2name);
		if (contType != null)
			si.mfItem.setContType(contType);
		si.mfItem.setContId(contentIdGenerator.getNextContentId());
		subItemList.add(si);
		
		int entryCount=2;
		// Reads FILENAME_n from n=2 and stops at the first gap, e.g. FILENAME_2 and FILENAME_4
		// without FILENAME_3 give two files. The loop overwrites the filename and as2name fields.
		while (true) {
			filename = inf.get("FILENAME_"+entryCount);
			as2name = inf.get("AS2NAME_"+entryCount);
			contType = inf.get("CONTENT_TYPE_"+entryCount);
			
			if (filename == null)
				break;
			
			subItemList.add(createMultifileSubItem(contType, contentIdGenerator));
			entryCount++;
		}
	}

	/**
	 * The file name and as2 name come from the fields the read loop has just set, so it must be
	 * called right after they are read.
	 */
	private MultifileSubItem createMultifileSubItem(String contType, ContentIdGenerator contentIdGenerator) {
		MultifileSubItem si = new MultifileSubItem();
		si.mfItem.setName(filename);
		if (as2name != null)
			si.mfItem.setAs2name(as2name);
		// An invalid content type is stored as null instead of failing the entry.
		si.mfItem.setContType(getValidatedContentType(contType));
		si.mfItem.setContId(contentIdGenerator.getNextContentId());
		return si;
	}

	/**
	 * Returns the string unchanged when javax.activation can parse it as a MIME type, and null
	 * when it is missing or unparsable.
	 */
	private String getValidatedContentType(String contType) {
		if (contType != null) {
			try {
				new MimeType(contType);
			}
			catch (MimeTypeParseException e) {
				contType = null;
			}
		}
		else
			contType = null;
		return contType;
	}

	private void moveFileToFatalsDir(Path f) {
		logger.warn("!! job cannot be processed --> moving '{}' to fatals dir", f);
		logger.warn("!! queue entry will be created and then stopped by RetryHandler");
		FileIOInterfaceDirs.moveToFatalsDir(f);
	}
}
