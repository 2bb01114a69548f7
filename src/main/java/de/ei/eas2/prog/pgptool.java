/*
 * Command-line tool for the PGP key store and for PGP file operations. main compares the first
 * argument against each command without regard to case and checks the argument count for that
 * command. Every handler and printUsageAndExit ends with System.exit, so at most one branch runs
 * and an unknown command falls through to the usage text. generate, import and delete call
 * Database.shutdown before exiting. list and export do not, and encrypt, decrypt and verify only
 * read and write files.
 */
package de.ei.eas2.prog;

import de.ei.eas2.crypt.pgp.KeyRingManager;
import de.ei.eas2.crypt.pgp.PgpDecrypter;
import de.ei.eas2.crypt.pgp.PgpEncrypter;
import de.ei.eas2.crypt.pgp.PgpPubRing;
import de.ei.eas2.crypt.pgp.PgpSecRing;
import de.ei.eas2.crypt.pgp.PgpVerifier;
import de.ei.eas2.crypt.pgp.UserID;
import de.ei.eas2.db.Database;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.mail.MessagingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.util.io.Streams;

/**
 * Use this to do local tests for your key management system
 */
public class pgptool {
	public static void main(String[] args)
			throws KeyRingManager.KeyManagementException, ParseException, IOException, PGPException,
			MessagingException {
		Security.addProvider(new BouncyCastleProvider());

		// Without a command, the usage text is printed and the tool exits with status 1.
		if (args.length < 1) {
			printUsageAndExit();
		}

		String command = args[0];

		if (command.equalsIgnoreCase("list")) {
			if (args.length > 1) {
				printUsageAndExit();
			}
			performListAndExit();
		}

		if (command.equalsIgnoreCase("generate")) {
			// generate takes a uid and an optional expiry date, so it accepts two or three
			// arguments.
			if (args.length < 2 || args.length > 3) {
				printUsageAndExit();
			}
			String uid = args[1];
			Date validTo = null;
			if (args.length > 2) {
				// SimpleDateFormat is lenient by default, so "2030-13-01" rolls over to 2031-01-01
				// at midnight in the default time zone. Text that cannot be parsed throws
				// ParseException out of main.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				validTo = sdf.parse(args[2]);
			}
			performGenerateAndExit(uid, validTo);
		}

		if (command.equalsIgnoreCase("import")) {
			if (args.length != 2) {
				printUsageAndExit();
			}
			String filename = args[1];
			performImportAndExit(filename);
		}

		if (command.equalsIgnoreCase("export")) {
			if (args.length != 3) {
				printUsageAndExit();
			}
			String uid = args[1];
			String filename = args[2];
			performExportAndExit(uid, filename);
		}

		if (command.equalsIgnoreCase("delete")) {
			if (args.length != 2) {
				printUsageAndExit();
			}
			String uid = args[1];
			performDeleteAndExit(uid);
		}

		if (command.equalsIgnoreCase("encrypt")) {
			if (args.length != 4) {
				printUsageAndExit();
			}
			String uid = args[1];
			String infilename = args[2];
			String outfilename = args[3];
			performEncryptAndExit(uid, infilename, outfilename);
		}

		if (command.equalsIgnoreCase("decrypt")) {
			if (args.length != 3) {
				printUsageAndExit();
			}
			String infilename = args[1];
			String outfilename = args[2];
			performDecryptAndExit(infilename, outfilename);
		}

		if (command.equalsIgnoreCase("verify")) {
			if (args.length != 3) {
				printUsageAndExit();
			}
			String infilename = args[1];
			String outfilename = args[2];
			performVerifyAndExit(infilename, outfilename);
		}

		// Reached only when no command matched, because every matched branch has already exited.
		printUsageAndExit();
	}

	private static void performListAndExit() throws KeyRingManager.KeyManagementException {
		KeyRingManager keyRingManager = new KeyRingManager();

		// The secret rings are looked up by the UserID of each public ring, so a secret ring
		// without a public ring is never listed.
		HashMap<UserID, PgpPubRing> pubRings = keyRingManager.getPubRings();
		HashMap<UserID, PgpSecRing> secRings = keyRingManager.getSecRings();

		for (PgpPubRing ring : pubRings.values()) {
			UserID uid = ring.getUid();
			boolean isSecretKey = secRings.containsKey(uid);

			System.out.println("key uid: '" + uid + "' " + (isSecretKey ? "(S)" : ""));

			if (uid.getCompleteUserId() != null) {
				System.out.println("    complete uid: '" + uid.getCompleteUserId() + "'");
			}
			// A null expiry date is shown as "unlimited".
			System.out.println("    valid to: " + (ring.getValidTo() == null ? "unlimited" : ring.getValidTo()));
			// The serial is shown as upper-case hex, so 255 prints as "FF" and -1 prints as
			// "FFFFFFFFFFFFFFFF".
			System.out.println("    serial: " + Long.toHexString(ring.getSerial()).toUpperCase());
			System.out.println("---");
		}

		System.exit(0);
	}

	private static void performGenerateAndExit(String uid, Date validTo) throws KeyRingManager.KeyManagementException {
		System.out.println("this will take some time - please wait");
		KeyRingManager keyRingManager = new KeyRingManager();
		// The same key sizes as the GUI's Generate dialog, passed through to the key ring manager.
		keyRingManager.generateNewKeyPair(uid, validTo, 2048, 2048);
		// HSQLDB writes its log after a delay: shut it down so the change outlives System.exit
		Database.shutdown();

		System.exit(0);
	}

	private static void performImportAndExit(String filename) throws KeyRingManager.KeyManagementException {
		KeyRingManager keyRingManager = new KeyRingManager();
		String uid = keyRingManager.importFromFile(Paths.get(filename));

		System.out.println("imported key '" + uid + "'");
		// HSQLDB writes its log after a delay: shut it down so the change outlives System.exit
		Database.shutdown();

		System.exit(0);
	}

	private static void performExportAndExit(String uid, String filename)
			throws KeyRingManager.KeyManagementException {
		// Unlike generate, import and delete, this branch exits without calling Database.shutdown.
		KeyRingManager keyRingManager = new KeyRingManager();
		keyRingManager.exportToFile(uid, Paths.get(filename));

		System.exit(0);
	}

	private static void performDeleteAndExit(String uid) throws KeyRingManager.KeyManagementException {
		KeyRingManager keyRingManager = new KeyRingManager();
		keyRingManager.delete(uid);
		// HSQLDB writes its log after a delay: shut it down so the change outlives System.exit
		Database.shutdown();

		System.exit(0);
	}

	private static void performEncryptAndExit(String uid, String infilename, String outfilename)
			throws IOException, PGPException {
		// The whole input file is read into memory before encryption.
		byte[] data = Streams.readAll(new FileInputStream(infilename));

		PgpEncrypter enc = new PgpEncrypter(null, uid);
		enc.process(data);

		try (FileOutputStream out = new FileOutputStream(outfilename)) {
			// The bytes returned by getRawProcessingResult after process are written out. An
			// existing output file is overwritten.
			out.write(enc.getRawProcessingResult());
		}

		System.exit(0);
	}

	private static void performDecryptAndExit(String infilename, String outfilename) throws IOException, PGPException {
		byte[] data = Streams.readAll(new FileInputStream(infilename));

		PgpDecrypter dec = new PgpDecrypter();
		// No key is named here. The decrypted bytes are written to the output file, replacing any
		// existing content.
		byte[] result = dec.decrypt(data);

		try (FileOutputStream out = new FileOutputStream(outfilename)) {
			out.write(result);
		}

		System.exit(0);
	}

	private static void performVerifyAndExit(String infilename, String outfilename)
			throws FileNotFoundException, IOException, PGPException, MessagingException {
		byte[] data = Streams.readAll(new FileInputStream(infilename));

		PgpVerifier ver = new PgpVerifier();
		// The output file receives the bytes returned by verify, replacing any existing content.
		byte[] result = ver.verify(data);

		try (FileOutputStream out = new FileOutputStream(outfilename)) {
			out.write(result);
		}

		System.exit(0);
	}

	private static void printUsageAndExit() {
		System.err.println("usage: pgptool <command> [<args> ...]");
		System.err.println();
		System.err.println("       pgptool list");
		System.err.println("       pgptool generate <uid> [<valid>]");
		System.err.println("       pgptool import < file>");
		System.err.println("       pgptool export <uid> < file>");
		System.err.println("       pgptool delete <uid>");
		System.err.println();
		System.err.println("       pgptool encrypt <uid> <infile> <outfile>");
		System.err.println("       pgptool decrypt <infile> <outfile>");
		System.err.println("       pgptool verify <infile> <outfile>");

		// Status 1 marks wrong usage for every path that ends here.
		System.exit(1);
	}
}
