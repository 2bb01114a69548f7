/*
 * Stores the certificate carried by a received AS2 message as a file. The constructor derives two
 * target paths from the message's transaction: a .p7c file in in_cert under the primary interface
 * root and an orphan location. saveDataToFileSystem converts the MIME message to binary parts,
 * writes the first part to the certificate path and falls back to the orphan path only when the
 * certificate target cannot be opened. Any other failure triggers a panic shutdown.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.Eas2Thread;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.mail.internet.MimePart;

public class CertificateSaver extends FileIO {

	private ReceivedMessageAttributes rmAtts = null;

	private FilePathSpecification orphanFilePathSpecification;
	private FilePathSpecification certFilePathSpecification;

	public CertificateSaver(final ReceivedMessageAttributes rmAtts) {
		this.rmAtts = rmAtts;
		genFileNames();
	}

	/**
	 * Example: hisid A, myid B, AS2 name N and msgid x/1 give "A_B_x_1.p7c" and orphan name
	 * "A_B_N,x_1"; sanitize turns path-illegal characters such as "/" into "_".
	 */
	private void genFileNames() {
		Transaction t = rmAtts.transaction;

		String sndrRcvr = t.getHisid() + "_" + t.getMyid();

		FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();
		String orphFileName = sanitize(sndrRcvr + "_" + t.getAs2Name() + "," + t.getMsgid());
		filePathSpecificationBuilder.withOrphanFileName(orphFileName);

		String certFileName = sanitize(sndrRcvr + "_" + t.getMsgid() + ".p7c");
		certFilePathSpecification = filePathSpecificationBuilder.buildOnPrimaryRoot("in_cert", certFileName);
		orphanFilePathSpecification = filePathSpecificationBuilder.buildOrphan();
	}

	public void saveDataToFileSystem(final MimePart msg) {
		ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = new ArrayList<>();

		try {
			theBodyParts = MimeHelper.convMime2BinParts(msg);
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		}

		try {
			logger.debug("--->>> " + certFilePathSpecification.getDataFile());
			// Only the first body part is saved; saveDataFile writes it to a temp file and then
			// renames it to the target.
			saveDataFile(theBodyParts.get(0), certFilePathSpecification.getDataFile(),
					certFilePathSpecification.getTempDir());
			// Returning here skips the orphan fallback once the certificate file is in place.
			return;
		}

		catch (FileNotFoundException e) {
			// certificate directory not available - fall back to the orphan directory
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		}
		try {
			logger.debug("===>>> " + orphanFilePathSpecification.getDataFile());
			saveDataFile(theBodyParts.get(0), orphanFilePathSpecification.getDataFile(),
					orphanFilePathSpecification.getTempDir());
		} catch (Exception e) {
			Eas2Thread.doPanicShutdown(e);
		}
	}
}
