/*
 * Moves a zip keystore into the database by loading the license, reading the zip with
 * KeyRingReader, saving both collections, shutting the database down and renaming the zip. If the
 * path does not exist, migrate returns without doing anything.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PGPKeystoreMigrater {

	private Path keystorePath;
	
	public PGPKeystoreMigrater( final String path ) {
		this.keystorePath = Paths.get( path );
	}
	
	public void migrate() throws Exception {
		if ( Files.notExists( keystorePath ) )
			return;

		final LicenseManager lm = new LicenseManager();
		lm.readLicense( "eas2.lic" );
		eas2s.setLicman( this, lm );

		final KeyRingReader keyRingReader = new KeyRingReader( keystorePath );
		keyRingReader.save();

		Database.shutdown();

		// For example, keys.zip becomes keys.zip_migrated and replaces any earlier backup; the
		// rename runs only after the save has succeeded.
		final Path keystoreBackupPath = Paths.get( keystorePath + "_migrated" );
		
		Files.move( keystorePath, keystoreBackupPath, StandardCopyOption.REPLACE_EXISTING );
	}
	
	public static void main( final String[] args ) throws Exception {
		if ( args.length != 1 )
			throw new IllegalArgumentException( "Path to keystore expected as parameters.");
		PGPKeystoreMigrater km = new PGPKeystoreMigrater( args[ 0 ] );
		km.migrate();
	}
}
