/*
 * Imports every entry of a JKS file into the AS2CERT table, one row per alias, each row holding
 * its own single-entry keystore as bytes. main parses -file (required), -force and -default and
 * hands them to the constructor. The constructor loads the file with a hard-coded password and
 * opens the database. Unless forced, it stops when the table already has rows. It then walks the
 * aliases, updating the row found by alias or inserting a new one, and finally shuts the database
 * down.
 */
package de.ei.eas2.prog;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.sql.SQLException;
import java.util.Enumeration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Utility program importing the entries from one single java key store file 
 * into the database table AS2CERT.
 *   
 */
public class jksdbimport {

	private static final String PROG_NAME 	= "jksdbimport";
	private static final String DEFAULT_OPTION 	= "default";
	private static final String FILE_OPTION = "file";
	private static final String FORCE_OPTION 	= "force";

	public jksdbimport(final String jksfile,final boolean force,final String defaultKeyAlias) throws Exception {
		
		KeyStore ks = KeyStore.getInstance("JKS");
		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this,lm);
		Security.addProvider(new BouncyCastleProvider());		
		
		final String pwd = "eas2pw";
		FileInputStream infile = null;
		try {
			infile = new FileInputStream(jksfile);
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		
		try {
			ks.load(infile,pwd.toCharArray());
		} catch(Exception e) {
			System.err.println("problems accessing JKS key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}
		System.out.println("access to JKS key store OK");
		
		Database db = null;
		db = new Database();
		System.out.println("access to database OK");

		if(!force) {
			// The condition 1 = 1 selects every row; finding any row ends the run with status 0,
			// so an occupied table is treated as a normal stop rather than an error.
			try(final Database.As2CertIterator it = db.selectCerts("1 = 1")) {
				if(it.getSize() > 0) {
					System.out.println("AS2CERT table is not empty - stopping");
					System.exit(0);
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
				System.exit(1);
			}	
		}
		
		KeystoreTemplate keystoreOperation = new KeystoreTemplate();
		
		try {
			Enumeration<String> allKeys 		= ks.aliases();
			while(allKeys.hasMoreElements()) {
				String alias = allKeys.nextElement();
				
				X509CertPlus cp = keystoreOperation.readCertificate(ks,alias);
				
				// Reusing the row found by alias keeps its version, so the branch further down
				// updates it instead of inserting a duplicate.
				As2Cert existing = db.getAs2Cert(alias);
				As2Cert c = existing != null ? existing : new As2Cert(); 
				c.setAlias(cp.getAlias());
				c.setName(cp.getDnCN());
				// Flags are only ever set here, never cleared, so a reused row keeps any flags it
				// already had, and certificate-only entries get no private or default flag.
				if(ks.isKeyEntry(alias)) {
					c.setPriv(1);
					// With no default alias every key entry is marked default; with one, only the
					// matching alias is. E.g. key entries a and b with -default b: only b gets
					// both default flags.
					if(defaultKeyAlias == null || c.getAlias().equals(defaultKeyAlias)) {
						c.setDflt1(1);
						c.setDflt2(1);
						System.out.println("    ==> "+c.getAlias()+" will be the default key");
					}
				}

				// Each row gets a fresh JKS store holding just this certificate, serialized to
				// bytes for the row.
				KeyStore newKeyStore = keystoreOperation.newKeyStore("JKS");
				keystoreOperation.updateCertificate(cp,newKeyStore);
				byte[] bb = keystoreOperation.keyStoreToByteArray(newKeyStore);
				c.setKeyStore(bb);

				try {
					// A version of 0 is taken to mean the row is not yet in the database.
					if(c.getVersion() == 0) {
						db.addAs2Cert(c);
					} else {
						db.updAs2Cert(c);
					}
				} catch (SQLException e) {
					// A database failure for one alias is only printed, and the loop goes on with
					// the next alias.
					e.printStackTrace();
				}
			}
		} catch (KeyStoreException | KeystoreTemplate.KeyStoreOperationException e) {
				e.printStackTrace();
				System.err.println(e.getMessage());
				System.err.println(e.getClass());
				System.exit(1);
		}
		
		Database.shutdown();
		System.out.println("DONE.");
		
	}

	public static void main(String[] args) throws Exception {
		
		Options options = new Options();
		options.addOption(FORCE_OPTION, false, "force overwrite database");
		options.addOption(FILE_OPTION,true,"keystore file  for export");
		options.addOption(DEFAULT_OPTION, true, "default keyalias");
		
		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine line = parser.parse( options, args );
			// exit prints usage and terminates, so the constructor is never reached without a
			// file.
			if( !line.hasOption(FILE_OPTION) ) {
				System.err.println("File is required");
				exit(options);
			}
			boolean force = line.hasOption(FORCE_OPTION);
			String file = line.getOptionValue(FILE_OPTION);
			// without DEFAULT_OPTION, every key entry in the keystore gets the default flag
			String defaultKeyAlias = line.hasOption(DEFAULT_OPTION) ? line.getOptionValue(DEFAULT_OPTION) : null;
			new jksdbimport(file, force, defaultKeyAlias);
		} catch( ParseException exp ) {
			System.err.println( "Wrong Arguments: " + exp.getMessage() );
			exit(options);
		}

	}

	
	/**
	 * Prints the usage text and terminates with status 1; it never returns.
	 */
	private static void exit(final Options options) {
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( PROG_NAME, options);
		System.exit(1);

	}
	
}
