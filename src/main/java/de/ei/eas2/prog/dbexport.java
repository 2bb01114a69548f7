/*
 * Loads the license from eas2.lic, exports the whole database to the file named by the first
 * argument, and exits with status 0. A missing argument throws ArrayIndexOutOfBoundsException.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.ExportImport;

import java.nio.file.Path;
import java.nio.file.Paths;

public class dbexport
{

	@SuppressWarnings("unused")
	public dbexport(String[] args) throws Exception {

		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);
		
		Path expfile = Paths.get(args[0]);

		System.out.println(expfile);

		ExportImport.exportAllWithShutdown(expfile);

		System.exit(0);

	}

	public static void main(String[] args) throws Exception {

		new dbexport(args);

	}
}
