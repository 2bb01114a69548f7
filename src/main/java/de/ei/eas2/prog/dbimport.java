/*
 * Loads the license from eas2.lic, imports the database from the file named by the first argument,
 * and exits with status 1 if the import reports failure, otherwise 0. A missing argument throws
 * ArrayIndexOutOfBoundsException.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.ExportImport;

import java.nio.file.Path;
import java.nio.file.Paths;

public class dbimport
{

	@SuppressWarnings("unused")
	public dbimport(String[] args) throws Exception {
		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);

		Path impfile = Paths.get(args[0]);

		boolean ok = ExportImport.importAllWithShutdown(impfile);

		if (!ok)
			System.exit(1);

		System.exit(0);
	}

	public static void main(String[] args) throws Exception {
		new dbimport(args);
	}
}
