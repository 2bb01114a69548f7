/*
 * Reads a license, loads every keystore blob stored in the database, merges them with
 * KeystoreTemplate into one keystore and writes that to the file named on the command line under a
 * hard-coded password. The constructor does all the work; main only checks that exactly one
 * argument is given and exits with status 1 otherwise.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Collection;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility program exporting the contents of the database table AS2CERT 
 * to one single Java key store file.  
 */
public class jksdbexport {

	jksdbexport(final String jksfile) throws Exception {
		
		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this,lm);
		
		Security.addProvider(new BouncyCastleProvider());   
		final String pwd = "eas2pw";
		KeystoreTemplate keystoreOperations = new KeystoreTemplate();
		Database database = new Database();
		System.out.println("access to database OK");

		Collection<byte[]> keys = database.getAs2KeyStores();

		KeyStore ks = keystoreOperations.mergeKeyStores(keys);	
		try (FileOutputStream os = new FileOutputStream(jksfile) ) {
			ks.store(os, pwd.toCharArray());
		} 
		// The count shown is the number of blobs read from the database, not a count of aliases in
		// the merged store.
		System.out.println(String.format("Keystore exported to filesystem: path: %s, entries: %s.",jksfile,keys.size()));
		Database.shutdown();
		System.out.println("DONE.");
		
	}

	public static void main(final String[] args) throws Exception {

		if(args.length != 1) {
			System.err.println("Filename is required as parameter.");
			System.exit(1);
		}
		new jksdbexport(args[0]);
		
	}

}
