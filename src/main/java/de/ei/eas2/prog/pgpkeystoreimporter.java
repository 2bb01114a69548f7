/*
 * Reads the PGP keyring file named by the single argument with KeyRingReader and stores it by
 * calling that reader's declared save method through reflection. The database is then shut down.
 * The licence must be loaded before the reader is created.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.pgp.KeyRingReader;
import de.ei.eas2.db.Database;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;

class pgpkeystoreimporter {
	private Path keystorePath;

	public pgpkeystoreimporter(final String path) {
		this.keystorePath = Paths.get(path);
	}

	public void migrate() throws Exception {
		// check license
		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);

		// read existing keystore file
		KeyRingReader keyRingReader = new KeyRingReader(this.keystorePath);

		// call persistence method
		Method method = keyRingReader.getClass().getDeclaredMethod("save");
		// setAccessible lets invoke call save even when it is not public.
		method.setAccessible(true);
		method.invoke(keyRingReader);

		Database.shutdown();
	}

	public static void main(final String[] args) throws Exception {
		if (args.length != 1) { throw new IllegalArgumentException("Path to keystore expected as parameters."); }

		pgpkeystoreimporter km = new pgpkeystoreimporter(args[0]);
		km.migrate();
	}
}
