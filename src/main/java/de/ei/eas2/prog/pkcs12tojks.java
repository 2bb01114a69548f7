/*
 * Copies the first private key entry of a PKCS12 file, with its certificate chain, into a new JKS
 * file under the same alias. The PKCS12 password is read as one line from standard input and also
 * unlocks the key. A fixed password protects both the JKS entry and the JKS store. Each step that
 * fails prints the error and exits with status 1.
 */
package de.ei.eas2.prog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class pkcs12tojks {
	public static void main(String[] args) {
		// BC init
		Security.addProvider(new BouncyCastleProvider());

		// parse args
		if (args.length != 2) {
			System.err.println("usage: pkcs12tojks <pkcs12-file> <jks-file>");
			System.exit(1);
		}

		String pkcs12file = args[0];
		String jksfile = args[1];
		FileInputStream infile = null;
		FileOutputStream outfile = null;

		try {
			infile = new FileInputStream(pkcs12file);
			// The output file is opened here, before the password is read, so it is created or
			// truncated even if a later step fails.
			outfile = new FileOutputStream(jksfile);
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}

		String pwd1 = null;
		try {
			System.out.println("Please enter password for PKCS12 store");
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			pwd1 = console.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// open PKCS12
		KeyStore ks = null;
		try {
			ks = KeyStore.getInstance("PKCS12");
			// The line read from standard input is used as-is as the store password. The same text
			// unlocks the key further down.
			ks.load(infile, pwd1.toCharArray());
		} catch (Exception e) {
			System.err.println("problems accessing PKCS12 key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}

		System.out.println("access to PKCS12 key store OK");

		// create JKS
		KeyStore ksout = null;
		try {
			ksout = KeyStore.getInstance("JKS");
			// Loading from a null stream creates an empty keystore.
			ksout.load(null, "eas2pw".toCharArray());
		} catch (Exception e) {
			System.err.println("problems creating JKS key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}

		System.out.println("empty JKS key store created");

		// now find the first private key in PKCS12 and export it under its alias
		String pwd2 = "eas2pw";
		try {
			Enumeration<String> allKeys = ks.aliases();
			// Aliases are walked in the order the KeyStore returns them. Only the first key entry
			// is copied, and if there is none an empty JKS is written.
			while (allKeys.hasMoreElements()) {
				String alias = allKeys.nextElement();
				if (ks.isKeyEntry(alias)) {
					System.out.println("found key alias " + alias);

					// get certificate chain
					Certificate[] c = ks.getCertificateChain(alias);

					// extract private key
					PrivateKey k = (PrivateKey) ks.getKey(alias, pwd1.toCharArray());

					// add key entry to JKS
					System.out.println("writing alias _eas2_ to JKS");
					// The PKCS12 alias is kept unchanged in the JKS.
					ksout.setKeyEntry(alias, k, pwd2.toCharArray(), c);

					// break out of enumeration
					break;
				}
			}
		} catch (Exception e) {
			System.err.println("problems creating JKS key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}

		// try to write JKS
		try {
			// The store is written with the same fixed password that protects the key entry.
			ksout.store(outfile, pwd2.toCharArray());
		} catch (Exception e) {
			System.err.println("problems writing JKS key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}

		System.out.println("DONE.");
	}
}
