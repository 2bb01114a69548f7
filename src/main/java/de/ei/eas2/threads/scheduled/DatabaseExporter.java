/*
 * Writes a full database export into a new timestamped zip file in the configured directory,
 * creating the directory when it does not exist yet. run names the thread and lowers its priority
 * before delegating to runOnce. Any exception is logged with its message only.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.ExportImport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * exports the database
 */
public class DatabaseExporter extends SchedulableThread {
	private String directory;

	public DatabaseExporter() {
		super("database exporter");
		super.setScheduledTimes(PropertyReader.getDbExportTime());
		directory = PropertyReader.getDbExportDirectory();
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("DBEXPORT");
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);	
		runOnce();
	}
	
	@Override
	public void runOnce() {
		logger.info("exporting database");
		try {
			File dir = new File(directory);
			// When the directory is missing it is created, and a failed creation ends the run
			// before any file is opened.
			if (!dir.isDirectory()) {
				boolean ok = dir.mkdirs();
				if (!ok) {
					logger.error("access to directory '{}' failed", directory);
					return;
				}
			}

			// Each run gets its own file named "dump_" plus a generated time stamp plus ".zip", so
			// earlier exports are kept.
			File f = new File(directory + File.separator + "dump_" + Helper.genTimeStamp() + ".zip");
			logger.info("saving database to '{}'", f.getPath());	
			
			ZipOutputStream zip =	new ZipOutputStream(new FileOutputStream(f));
			
			// The whole export goes into one zip entry named "eas2.dbexport", which
			// ExportImport.exportAll writes into.
			zip.putNextEntry(new ZipEntry("eas2.dbexport"));
			ExportImport.exportAll(zip);

		} catch (Exception e) {
			logger.error("database export failed: {}", e.getMessage());
		}
	}
}
