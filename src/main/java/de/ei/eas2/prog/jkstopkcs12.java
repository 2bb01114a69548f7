/*
 * Copies the first private-key entry of a JKS file into a new PKCS12 file. main takes both paths
 * as arguments and opens both files. It reads the JKS password from standard input, loads the JKS,
 * copies one key entry with its chain, and stores the PKCS12 file. Each stage prints a message and
 * exits with status 1 on failure.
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

public class jkstopkcs12 {

    public static void main(String[] args) {
		
		Security.addProvider(new BouncyCastleProvider());
		
		if(args.length != 2) {
			System.err.println("usage: jkstopkcs12 <jks-file> <pkcs12-file>");
			System.exit(1);
		}
		
		String jksfile = args[0];
		String pkcs12file = args[1];

		FileInputStream infile = null;
		FileOutputStream outfile = null;
		try {
			infile = new FileInputStream(jksfile);
			// Opening the output here creates or empties it before the JKS has been read.
			outfile = new FileOutputStream(pkcs12file);
		} catch (FileNotFoundException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		
		String pwd = null;
		
		try {
			System.out.println("Please enter password for JKS store");
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			// At end of input readLine gives null; the later toCharArray then throws inside the
			// load block and is reported as a key store access problem.
			pwd = console.readLine();
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		
		KeyStore ks = null;
		
		try {
			ks = KeyStore.getInstance("JKS");
			ks.load(infile,pwd.toCharArray());
		} catch(Exception e) {
			System.err.println("problems accessing JKS key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}
		System.out.println("access to JKS key store OK");
		
		KeyStore ksout = null;
		
		try {
			ksout = KeyStore.getInstance("PKCS12");
			// This password only serves to initialize the empty store; the file itself is written
			// with the JKS password.
			ksout.load(null,"eas2pw".toCharArray());
		} catch(Exception e) {
			System.err.println("problems creating PKCS12 key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}
		System.out.println("empty PKCS12 key store created");
		
		try {
			Enumeration<String> allKeys = ks.aliases();
			while(allKeys.hasMoreElements()) {
				String alias = allKeys.nextElement();
				
				// Certificate-only entries are skipped and the loop stops at the first key entry
				// in enumeration order; with no key entry the PKCS12 file is written empty.
				if(ks.isKeyEntry(alias)) {
					System.out.println("found key alias "+alias);
					Certificate[] c = ks.getCertificateChain(alias);
					// The key is read with the store password, so a key protected by a different
					// password makes getKey fail and the run exit.
					PrivateKey key = (PrivateKey)ks.getKey(alias,pwd.toCharArray());
					System.out.println("writing alias _eas2_ to PKCS12");
					ksout.setKeyEntry(alias,key,pwd.toCharArray(),c);
					break;  // only first
				}
				
			}
		} catch (Exception e) {
				System.err.println("problems creating PKCS12 key store");
				System.err.println(e.getMessage());
				System.err.println(e.getClass());
				System.exit(1);
		}
		
		try {
			ksout.store(outfile,pwd.toCharArray());
		} catch (Exception e) {
			System.err.println("problems writing PKCS12 key store");
			System.err.println(e.getMessage());
			System.err.println(e.getClass());
			System.exit(1);
		}

		
		System.out.println("DONE.");
		
	}
	
}
