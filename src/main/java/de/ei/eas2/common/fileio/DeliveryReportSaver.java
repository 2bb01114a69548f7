/*
 * Writes a plain-text delivery report "DR_<transaction id>" for a transaction into every location
 * built for the "dr" data directory. When requestdr is above 1, the stored MDN message is also
 * written next to each report under the same name plus "_MDN". Each file is first fully written
 * into a temp file and then renamed to its final path, and the data directory is created just
 * before that rename. setTransaction must be called before createDeliveryReport; setSubItems is
 * optional. I/O failures on the temp file or the directory trigger a panic shutdown.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.CharsetSafeWriter;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.MultifileSubItem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryReportSaver extends FileIO {
	private static final Logger logger = LoggerFactory.getLogger(DeliveryReportSaver.class);

	private Transaction transaction;
	/**
	 * When null, the report lists the transaction's own file name and AS2 name; otherwise it lists
	 * one FILENAME/AS2NAME pair per sub-item.
	 */
	private MultifileSubItem[] subitems;

	public void setTransaction(final Transaction transaction) {
		this.transaction = transaction;
	}

	public void setSubItems(MultifileSubItem[] subitems) {
		this.subitems = subitems;
	}

	public void createDeliveryReport() {
		FilePathSpecificationBuilder filePathSpecificationBuilder = newFilePathSpecificationBuilder();
		filePathSpecificationBuilder.withInDataDir("dr"); //$NON-NLS-1$
		filePathSpecificationBuilder.withTransaction(transaction);
		filePathSpecificationBuilder.withFileName("DR_" + transaction.getId()); //$NON-NLS-1$
		// build() may yield several specifications, and one report is written for each.
		for (FilePathSpecification filePathSpecification : filePathSpecificationBuilder.build()) {
			saveDeliveryReport(filePathSpecification);
			// Example: transaction 42 with requestdr 2 gets DR_42 and DR_42_MDN; with requestdr 1
			// only DR_42 is written.
			if (transaction.getRequestdr() > 1) {
				saveMdnMessage(filePathSpecification);
			}
		}
	}

	private void saveDeliveryReport(final FilePathSpecification filePathInfo) {
		Path tempFile = createTempFile(filePathInfo.getTempDir());
		// The report is encoded with the configured result-file encoding, not the platform
		// default.
		String resEncoding = PropertyReader.getResFileEncoding();
		Charset charset = Helper.getCharsetForName(resEncoding);

		try (CharsetSafeWriter out = new CharsetSafeWriter(Files.newBufferedWriter(tempFile, charset), charset)) {
			// Each line has the form "KEY [value]" and ends in CRLF on every platform.
			out.write("TRANS_ID      [" + transaction.getId() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("CREATED       [" + transaction.getCreated() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("REPORTED      [" + Helper.genSQLTimeStamp() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("P_INT_ID      [" + transaction.getPid() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			if (subitems == null) {
				out.write("FILENAME      [" + transaction.getName() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				out.write("AS2NAME       [" + transaction.getAs2Name() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				for (MultifileSubItem msi : subitems) {
					out.write("FILENAME      [" + msi.getMultifile().getName() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
					out.write("AS2NAME       [" + msi.getMultifile().getAs2name() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			out.write("SUBJECT       [" + transaction.getSubject() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("DOC_ID        [" + transaction.getDocid() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("ORG_DOC_ID    [" + transaction.getOrgDocid() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("STATUS        [" + transaction.getStatus() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("ERROR         [" + transaction.getError() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			out.write("DESCRIPTION   [" + transaction.getDescr() + "]\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			logger.error("FATAL: can't access tempfiles directory - must terminate"); //$NON-NLS-1$
			Eas2Thread.doPanicShutdown(e);
		}

		// The directory is ensured only after the temp file is complete, just before the rename
		// that needs it.
		createDataDirIfNecessary(filePathInfo);
		FileIOInterfaceDirs.fileRename(tempFile, filePathInfo.getDataFile());
		logger.info("Delivery report ('{}') created.", filePathInfo.getDataFile());
	}

	private void createDataDirIfNecessary(final FilePathSpecification filePathInfo) {
		try {
			if (!Files.exists(filePathInfo.getDataDir())) {
				Files.createDirectories(filePathInfo.getDataDir());
			}
		} catch (IOException e) {
			logger.error("FATAL: can't create DR directory - must terminate");
			Eas2Thread.doPanicShutdown(e);
		}
	}

	private void saveMdnMessage(final FilePathSpecification filePathInfo) {
		// With no stored MDN for the transaction, no _MDN file is written.
		String mdnMessage = MdnMessages.retrieveMdnMessage(transaction.getId());
		if (mdnMessage == null) {
			return;
		}
		Path tempFile = createTempFile(filePathInfo.getTempDir());
		// Files.newBufferedWriter without a charset writes UTF-8, unlike the report itself, which
		// uses the configured encoding.
		try (BufferedWriter out = Files.newBufferedWriter(tempFile)) {
			out.write(mdnMessage);
		} catch (IOException e) {
			logger.error("FATAL: can't access tempfiles directory - must terminate");
			Eas2Thread.doPanicShutdown(e);
		}
		// "_MDN" is appended to the full report path string, so the MDN lands beside its report.
		Path mdnPath = Paths.get(filePathInfo.getDataFile() + "_MDN");
		FileIOInterfaceDirs.fileRename(tempFile, mdnPath);
		logger.info("MDN ('{}') as attachment to DR created.", mdnPath);
	}
}
