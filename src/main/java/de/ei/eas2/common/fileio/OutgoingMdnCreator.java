/*
 * Writes the text file for an outgoing MDN, named after the sanitized original message ID, into a
 * partner-specific or the primary MDN out directory. It is built from a transaction or from
 * command options; the latter gives no hisid. createMdnFile writes a msgid line plus error,
 * warning or OK text into a temp file, then creates the target directory and renames the file into
 * place.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.procexec.CommandOptions;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public class OutgoingMdnCreator extends FileIO {

	private final boolean isInterfaceOutDirectory = PropertyReader.isInterfaceOutDirectory();
	/**
	 * Static, so the setting is read once per class load rather than per instance.
	 */
	private final static boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();
	private final long tid;
	private final String origMsgid;
	private final String pid;
	private final String hisid;
	
	public OutgoingMdnCreator(Transaction t) {
		tid = t.getId();
		origMsgid = t.getMsgid();
		pid = t.getPid();
		hisid = t.getHisid();
	}
	public OutgoingMdnCreator(CommandOptions copts) {
		tid = copts.getTid();
		origMsgid = copts.getMsgid();
		pid = copts.getPid();
		// With a null hisid, the full multi-provider directory lookup is called with null.
		hisid = null;
	}
		
	public void createMdnFile(ErrorState err, String text) throws IOException {
		Path mdnFile = getMdnFileName();
		logger.debug("--->>> " + mdnFile);
		Path tempFile = createTempFile(newFilePathSpecificationBuilder().buildTempFilePathOnPrimaryRoot());
		String infEncoding = PropertyReader.getInfFileEncoding();
		Charset charset = Helper.getCharsetForName(infEncoding);
						
		try (CharsetSafeWriter mdn = new CharsetSafeWriter(Files.newBufferedWriter(tempFile, charset), charset)) {
			mdn.write("msgid: " + origMsgid + "\r\n");
			
			if (err.hasError()) {
				writeErrorMessage(err, mdn);
			} else {
				writeOkMessage(text, mdn);
			} 
		} catch (Exception e) {
			// The temp file is removed before rethrowing, so a failed write leaves no partial file
			// behind.
			Files.delete(tempFile);
			throw e;
		}
		Files.createDirectories(mdnFile.getParent());
		FileIOInterfaceDirs.fileRename(tempFile, mdnFile);
	}
	
	private Path getMdnFileName() {
		Path mdnDir;
		// The partner directory is used only with the directory out interface and a known pid;
		// otherwise the primary MDN directory is used.
		if (isInterfaceOutDirectory && pid != null) {
			if (InterfaceLogic.isFullMultiProviderModeForSend()) {
				mdnDir = FileIOInterfaceDirs.getPartnerMdnDirectory(pid, hisid);
			} else {
				mdnDir = FileIOInterfaceDirs.getPartnerMdnDirectory(pid);
			}
		} else {
			mdnDir = FileIOInterfaceDirs.getOutMdnDirectoryPrimary();
		}
		return mdnDir.resolve(sanitize(origMsgid));
	}
	
	private void writeErrorMessage(ErrorState err, CharsetSafeWriter mdn) throws IOException {
		// Duplicates are reported as warnings unless configured to count as errors.
		if (err.isDuplicateErr() && !treatDuplicateMessageAsError) {
			mdn.write("warning: " + err.getErrorMessage() + "\r\n");
			mdn.write("e-AS2 server warning - not related to EDI processing\r\n");
		} else {
			mdn.write("error: " + err.getErrorMessage() + "\r\n");
			mdn.write("e-AS2 server error - not related to EDI processing\r\n");
		}
	}
	
	private void writeOkMessage(String text, CharsetSafeWriter mdn) throws IOException {
		if (text != null) {
			// Each <br> in the caller's text becomes CRLF, and no trailing line break is added;
			// the default text ends with CRLF.
			mdn.write(text.replaceAll("<br>", "\r\n"));
		}
		else {
			mdn.write("Message received by e-integration AS2 Server.\r\n");
		}
	}
	
}
