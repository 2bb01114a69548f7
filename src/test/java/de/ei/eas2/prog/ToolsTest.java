/*
 * Tests the command-line tools end to end by starting each tool's main class in a separate JVM
 * that uses the test's own class path, then checking its exit code and merged output. seed()
 * builds a single seeded working directory once, running gencertbatch, jksdbimport, the Seed class
 * and pgptool in that order. Most tests then copy that database into a fresh directory through
 * workDir, so their changes stay apart. The helpers ok and fails wrap run to assert success, or a
 * nonzero exit with an expected message. Several tests check a tool's result by exporting the
 * database again or reading back the files it wrote.
 */
package de.ei.eas2.prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.crypt.KeystoreMigrater;
import de.ei.eas2.crypt.pgp.KeyRingGenerator;
import de.ei.eas2.crypt.pgp.PGPKeystoreMigrater;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line tools through their main methods in a child JVM, as a user does, in a
 * working directory holding test settings (and so the server's database below it).
 */
class ToolsTest {

	/**
	 * Because the field is static, JUnit creates this directory once for the whole class. Every
	 * working directory lives below it, and files written straight into it, such as payload.edi
	 * and pgp.keystore, are shared between tests.
	 */
	@TempDir
	static Path tmp;

	/** Holds the settings and a database with the key store of gencertbatch, a mail server and a partner. */
	static Path seeded;

	/** Runs the tool's main class in a child JVM and answers its exit code and output. */
	static String[] runTool(Class<?> tool, String... args) throws Exception {
		// A null directory lets the child inherit this JVM's working directory. A null input
		// closes the child's standard input without writing anything.
		return run(null, null, tool, args);
	}

	/** The same in working directory dir, with input on the tool's standard input. */
	static String[] run(Path dir, String input, Class<?> tool, String... args) throws Exception {
		// Starts the java executable of the running JRE with the same class path, so the tool
		// finds the test classes and all dependencies; the tool's class name serves as the main
		// class.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), tool.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into standard output, so stack traces and error messages appear
		// in the text that fails() searches.
		Process p = new ProcessBuilder(cmd).directory(dir == null ? null : dir.toFile()).redirectErrorStream(true).start();
		// Standard input is closed in every case, so a tool that reads a line or a password gets
		// end of stream instead of waiting forever.
		try (OutputStream in = p.getOutputStream()) {
			if (input != null) {
				in.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The whole output is read before waiting for the process. readAllBytes returns once the
		// child closes its output, and reading first keeps a child with a full pipe buffer from
		// stalling.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child that is still alive after 120 seconds is killed forcibly.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		// Index 0 holds the exit code as text and index 1 the combined output; callers compare
		// index 0 with "0".
		return new String[] { String.valueOf(p.exitValue()), out };
	}

	static String ok(Path dir, String input, Class<?> tool, String... args) throws Exception {
		String[] r = run(dir, input, tool, args);
		// The tool's output is the assertion message, so a failing run shows its log in the test
		// report.
		assertEquals("0", r[0], r[1]);
		return r[1];
	}

	/**
	 * Passes only if the tool, run without input, exits with a nonzero code and its output
	 * contains message.
	 */
	static void fails(String message, Path dir, Class<?> tool, String... args) throws Exception {
		String[] r = run(dir, null, tool, args);
		assertNotEquals("0", r[0], r[1]);
		assertTrue(r[1].contains(message), r[1]);
	}

	/** A working directory with test settings, holding a copy of the seeded database if copy is set. */
	static Path workDir(String name, boolean copy) throws Exception {
		// Each name gives its own directory under tmp. Files.copy without options throws if a
		// target already exists, so a name can be copied into only once.
		Path dir = tmp.resolve(name);
		TestSettings.write(dir);
		if (copy) {
			Files.createDirectories(dir.resolve("data/db"));
			// Copies the direct entries of data/db; a subdirectory would arrive as an empty
			// directory without its content.
			try (Stream<Path> files = Files.list(seeded.resolve("data/db"))) {
				// The cast turns the stream's iterator into an Iterable, so a plain for loop can
				// call Files.copy, whose checked IOException a lambda could not throw.
				for (Path f : (Iterable<Path>) files::iterator) {
					Files.copy(f, dir.resolve("data/db").resolve(f.getFileName()));
				}
			}
		}
		return dir;
	}

	/** Adds a mail server and a partner to the database. */
	public static class Seed {
		public static void main(String[] args) throws Exception {
			Database db = new Database();
			// Mail server M1 is added before partner P1, because the partner names it as its mail
			// server.
			MailSrv m = new MailSrv();
			m.setSid("M1");
			m.setType(MailSrv.TYPE_SMTP);
			m.setHost("localhost");
			m.setPort(25);
			db.addMailSrv(m);
			Partner p = new Partner();
			p.setPid("P1");
			p.setMyid("ME-AS2");
			p.setHisid("HIM-AS2");
			p.setMailsrv("M1");
			p.setRetryPattern("1,5,*");
			p.setEnabled(Partner.ENABLE_BOTH);
			db.addPartner(p);
			// the key alias columns of old versions, which MigrateToPartnerCert turns into partner certs
			p = db.getPartner("P1");
			p.setUseallkeys(1);
			p.setKeyalias("expiresin31");
			p.setMykeyalias("expiresin32");
			db.updPartner(p);
			Database.shutdown();
		}
	}

	@BeforeAll
	static void seed() throws Exception {
		// The provider is registered only in this test JVM, for the S/MIME signer built later with
		// provider "BC"; the child JVMs do not inherit it.
		Security.addProvider(new BouncyCastleProvider());
		// These steps run in order in one directory: generate the certificates, import them with
		// expiresin32 as the default key, add the mail server and partner, and generate the PGP
		// key for partner@localhost that the PGP test lists.
		seeded = workDir("seeded", false);
		// gencertbatch writes its key store to the fixed path /tmp/eas2.ks
		ok(seeded, null, gencertbatch.class);
		// The copy sits next to the settings, so jksdbimport can name it by a relative path.
		Files.copy(Path.of("/tmp/eas2.ks"), seeded.resolve("eas2.ks"));
		// 43 is the entry count that the later export and migration checks compare against.
		assertEquals(43, keyStore(seeded.resolve("eas2.ks"), "JKS").size());
		assertTrue(ok(seeded, null, jksdbimport.class, "-file", "eas2.ks", "-default", "expiresin32")
				.contains("expiresin32 will be the default key"));
		ok(seeded, null, Seed.class);
		ok(seeded, null, pgptool.class, "generate", "partner@localhost");
	}

	static KeyStore keyStore(Path file, String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			// Every key store in these tests uses the password eas2pw, both for loading and for
			// key entries.
			ks.load(in, "eas2pw".toCharArray());
		}
		return ks;
	}

	@Test
	void md5AndSha1PrintTheDigestsOfAFile() throws Exception {
		// The payload keeps its CRLF, so the digest covers those exact bytes; the expected value
		// is the Base64 text of the raw digest.
		byte[] content = "EDI payload\r\n".getBytes(StandardCharsets.US_ASCII);
		Path file = Files.write(tmp.resolve("payload.edi"), content);
		String[] md5 = runTool(md5.class, file.toString());
		assertEquals("0", md5[0], md5[1]);
		// trim drops the line end that follows the printed digest.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content)), md5[1].trim());
		String[] sha1 = runTool(sha1.class, file.toString());
		assertEquals("0", sha1[0], sha1[1]);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content)), sha1[1].trim());
		// A missing input file must end each tool with a nonzero code and print the exception
		// name.
		fails("NoSuchFileException", null, md5.class, tmp.resolve("missing").toString());
		fails("NoSuchFileException", null, sha1.class, tmp.resolve("missing").toString());
	}

	@Test
	void keyStoresMoveBetweenJksPkcs12AndTheDatabase() throws Exception {
		Path dir = workDir("keystores", true);
		// The export reports 43 entries, the same count as the seeded key store, so the database
		// import lost none.
		assertTrue(ok(dir, null, jksdbexport.class, "out.jks").contains("entries: 43"));
		KeyStore out = keyStore(dir.resolve("out.jks"), "JKS");
		assertEquals(43, out.size());
		assertTrue(out.isKeyEntry("expiresin32"));
		// The key store password eas2pw goes to the tool on standard input, ending in a newline.
		assertTrue(ok(dir, "eas2pw\n", jkstopkcs12.class, "out.jks", "out.p12").contains("DONE."));
		// Whichever alias the PKCS12 file lists first is used for the round-trip check.
		String alias = keyStore(dir.resolve("out.p12"), "PKCS12").aliases().nextElement();
		assertTrue(ok(dir, "eas2pw\n", pkcs12tojks.class, "out.p12", "back.jks").contains("found key alias " + alias));
		// The certificate that went through PKCS12 and back to JKS must equal the one in the first
		// export.
		assertEquals(out.getCertificate(alias), keyStore(dir.resolve("back.jks"), "JKS").getCertificate(alias));

		// KeystoreMigrater takes the database path itself
		Path migrated = workDir("migrated", false);
		// The database path is relative to the migrated directory, which is the child's working
		// directory.
		ok(migrated, null, KeystoreMigrater.class, dir.resolve("out.jks").toString(), "data/db/eas2");
		// The migrated database is checked by exporting it again with jksdbexport.
		assertEquals(43, keyStore(exportJks(migrated), "JKS").size());

		// Each tool called with too few or wrong arguments must fail and print its own message.
		fails("File is required", dir, jksdbimport.class);
		fails("Filename is required as parameter.", dir, jksdbexport.class);
		fails("usage: jkstopkcs12", dir, jkstopkcs12.class, "out.jks");
		fails("missing.p12 (No such file or directory)", dir, pkcs12tojks.class, "missing.p12", "x.jks");
		fails("usage: main <path-to-keystore> <path-to-database>", dir, KeystoreMigrater.class, "out.jks");
	}

	@Test
	void jksdbimportWithForceUpdatesAnAliasThatIsStored() throws Exception {
		Path dir = workDir("reimport", true);
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading with null creates an empty in-memory key store.
		ks.load(null, null);
		// The certificate of expiresin32 is put under the alias expiresin31, so the import
		// collides with an alias the database already holds.
		X509Certificate other = (X509Certificate) keyStore(seeded.resolve("eas2.ks"), "JKS").getCertificate("expiresin32");
		ks.setCertificateEntry("expiresin31", other);
		try (OutputStream out = Files.newOutputStream(dir.resolve("again.jks"))) {
			ks.store(out, "eas2pw".toCharArray());
		}
		ok(dir, null, jksdbimport.class, "-file", "again.jks", "-force");
		KeyStore stored = keyStore(exportJks(dir), "JKS");
		// The count stays 43 because the entry for expiresin31 was replaced, not added.
		assertEquals(43, stored.size());
		assertEquals(other, stored.getCertificate("expiresin31"));
	}

	/**
	 * Exports the database of dir to check.jks with jksdbexport and answers that file's path.
	 */
	static Path exportJks(Path dir) throws Exception {
		ok(dir, null, jksdbexport.class, "check.jks");
		return dir.resolve("check.jks");
	}

	@Test
	void configurationIsExportedAndImportedIntoAnEmptyDatabase() throws Exception {
		Path dir = workDir("export", true);
		// The SQL and the zip exports are both taken from the same copied database.
		ok(dir, null, dbexport.class, "config.sql");
		ok(dir, null, dbexportzip.class, "-file", "config.zip");
		String config = Files.readString(dir.resolve("config.sql"));
		// The space after PARTNER stops a table whose name only begins with PARTNER from
		// satisfying the check.
		assertTrue(config.contains("into AS2CERT") && config.contains("into MAILSRV") && config.contains("into PARTNER ")
				&& config.contains("into PGPKEYRING"), config);

		// Imported into an empty database and exported again, the SQL must match the first export
		// character for character, for the plain SQL and the zip import alike.
		Path sql = workDir("import-sql", false);
		ok(sql, null, dbimport.class, dir.resolve("config.sql").toString());
		ok(sql, null, dbexport.class, "again.sql");
		assertEquals(config, Files.readString(sql.resolve("again.sql")));

		Path zip = workDir("import-zip", false);
		ok(zip, null, dbimportzip.class, "-file", dir.resolve("config.zip").toString());
		ok(zip, null, dbexport.class, "again.sql");
		assertEquals(config, Files.readString(zip.resolve("again.sql")));

		fails("NoSuchFileException: missing.sql", dir, dbimport.class, "missing.sql");
		// dbexport without a file argument ends in an array index exception instead of a usage
		// message.
		fails("ArrayIndexOutOfBoundsException", dir, dbexport.class);
		fails("File is required.", dir, dbexportzip.class);
		// A batch size of 1 lies below the accepted range of 5 to 1000.
		fails("Wrong value for batchsize, range: [5,1000].", dir, dbimportzip.class, "-file", "config.zip", "-size", "1");
	}

	@Test
	void pgpKeysAreManagedAndOldKeyStoreFilesMigrated() throws Exception {
		Path dir = workDir("pgp", true);
		// The key generated in seed() is listed under its uid.
		assertTrue(ok(dir, null, pgptool.class, "list").contains("key uid: 'partner@localhost' (S)"));
		ok(dir, null, pgptool.class, "export", "partner@localhost", "partner.asc");
		assertTrue(Files.readString(dir.resolve("partner.asc")).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		// generated with the key sizes of the GUI's Generate dialog
		try (InputStream in = PGPUtil.getDecoderStream(Files.newInputStream(dir.resolve("partner.asc")))) {
			// Every public key in the exported ring must report 2048 bits.
			new PGPPublicKeyRing(in, new JcaKeyFingerprintCalculator()).getPublicKeys()
					.forEachRemaining(key -> assertEquals(2048, key.getBitStrength()));
		}
		Files.writeString(dir.resolve("plain.txt"), "EDI payload");
		// Encrypting with the stored key and decrypting with the database's key ring must give
		// back the plain text unchanged.
		ok(dir, null, pgptool.class, "encrypt", "partner@localhost", "plain.txt", "plain.pgp");
		ok(dir, null, pgptool.class, "decrypt", "plain.pgp", "decrypted.txt");
		assertEquals("EDI payload", Files.readString(dir.resolve("decrypted.txt")));
		// After the delete the uid is no longer listed, and importing the file exported above
		// brings the key back.
		ok(dir, null, pgptool.class, "delete", "partner@localhost");
		assertFalse(ok(dir, null, pgptool.class, "list").contains("partner@localhost"));
		assertTrue(ok(dir, null, pgptool.class, "import", "partner.asc").contains("imported key 'partner@localhost'"));

		// the key store file of old versions: a zip of the public and the secret key ring collection
		KeyRingGenerator gen = new KeyRingGenerator();
		gen.generateNewKeyRings("old@localhost", null, 1024, 768);
		Path old = tmp.resolve("pgp.keystore");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(old))) {
			zip.putNextEntry(new ZipEntry("pub"));
			zip.write(gen.getPubRing().getEncoded());
			zip.putNextEntry(new ZipEntry("sec"));
			zip.write(gen.getSecRing().getEncoded());
		}
		Path imported = workDir("pgp-imported", false);
		// pgpkeystoreimporter and PGPKeystoreMigrater both read the same zip into empty databases.
		// The migrater runs second because it renames the file to pgp.keystore_migrated, after
		// which the importer could no longer find it.
		ok(imported, null, pgpkeystoreimporter.class, old.toString());
		assertTrue(ok(imported, null, pgptool.class, "list").contains("key uid: 'old@localhost' (S)"));
		Path migrated = workDir("pgp-migrated", false);
		ok(migrated, null, PGPKeystoreMigrater.class, old.toString());
		assertTrue(ok(migrated, null, pgptool.class, "list").contains("key uid: 'old@localhost' (S)"));
		assertTrue(Files.exists(tmp.resolve("pgp.keystore_migrated")) && !Files.exists(old));

		// export without its output file argument is refused with the usage text.
		fails("usage: pgptool <command>", dir, pgptool.class, "export", "partner@localhost");
		fails("Path to keystore expected as parameters.", dir, pgpkeystoreimporter.class);
		fails("Path to keystore expected as parameters.", dir, PGPKeystoreMigrater.class);
	}

	@Test
	void sslinfoListsTheProtocolsOfTheSettings() throws Exception {
		Path dir = tmp.resolve("ssl");
		// The extra setting limits the server protocols to TLSv1.2, which must appear alone under
		// its heading, followed by a blank line.
		TestSettings.write(dir, "https.server.protocols=TLSv1.2");
		String out = ok(dir, null, sslinfo.class);
		assertTrue(out.contains("enabled server protocols:\n    TLSv1.2\n\n"), out);
		assertTrue(out.contains("enabled client cipher suites:"), out);
		Path wrong = tmp.resolve("ssl-wrong");
		// An unknown client protocol still ends with exit code 0 but prints a warning about the
		// settings file.
		TestSettings.write(wrong, "https.client.protocols=TLSv0.9");
		assertTrue(ok(wrong, null, sslinfo.class).contains("potential SSL configuration problem in EAS2.properties"));
	}

	@Test
	void filesystemTestMovesItsFilesOnceASecondRunHasStarted() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("fs"));
		// The ___other-run file exists before the tool starts, and the tool then runs its move
		// step, ending with the message checked below.
		Files.createFile(dir.resolve("___other-run"));
		assertTrue(ok(null, null, filesystemTest.class, dir.toString(), "3").contains("End  move files"));
		try (Stream<Path> left = Files.list(dir)) {
			// Afterwards only the tmp directory is left: the marker and the created files are gone
			// from dir.
			assertEquals(List.of("tmp"), left.map(f -> f.getFileName().toString()).toList());
		}
		// With the count 3, test0 and test2, the first and the last of three files, end up below
		// tmp.
		assertTrue(Files.exists(dir.resolve("tmp/test0")) && Files.exists(dir.resolve("tmp/test2")));
		// A single argument instead of two is refused.
		fails("2 Arguments expected:", null, filesystemTest.class, dir.toString());
	}

	@Test
	void migratedPartnerCertsLetMsgdecryptDissectAReceivedMessage() throws Exception {
		Path dir = workDir("msgdecrypt", true);
		// Turns the alias columns that Seed set into certificates of partner P1; msgdecrypt below
		// looks for the partner by them.
		String migration = ok(dir, null, MigrateToPartnerCert.class);
		assertTrue(migration.contains("Add public key 'expiresin31' to partner 'P1'.")
				&& migration.contains("Add private key 'expiresin32' to partner 'P1'.")
				&& migration.contains("Remove old keyalias configuration from partner 'P1'."), migration);

		// a message from HIM-AS2 to ME-AS2: compressed, then signed with the partner's key expiresin31
		KeyStore ks = keyStore(seeded.resolve("eas2.ks"), "JKS");
		// The partner's own private key signs, so the certificate migrated as P1's public key can
		// verify the signature.
		X509Certificate his = (X509Certificate) ks.getCertificate("expiresin31");
		MimeBodyPart payload = new MimeBodyPart();
		payload.setText("UNB+UNOA:1+HIM+ME'", "us-ascii");
		payload.setHeader("Content-Type", "application/edifact");
		// Compressing first and signing second gives the nesting that msgdecrypt unwraps: verify,
		// then decompress.
		MimeBodyPart compressed = new SMIMECompressedGenerator().generate(payload, new ZlibCompressor());
		SMIMESignedGenerator signer = new SMIMESignedGenerator();
		signer.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC")
				.build("SHA256withRSA", (PrivateKey) ks.getKey("expiresin31", "eas2pw".toCharArray()), his));
		// The signer's certificate also travels inside the signature.
		signer.addCertificates(new JcaCertStore(List.of(his)));
		MimeMultipart signed = signer.generate(compressed);
		MimeMessage msg = new MimeMessage(Session.getInstance(new java.util.Properties()));
		msg.setHeader("AS2-From", "HIM-AS2");
		msg.setHeader("AS2-To", "ME-AS2");
		msg.setContent(signed);
		// saveChanges updates the message headers, such as Content-Type, from the multipart before
		// the message is written out.
		msg.saveChanges();
		Path file = dir.resolve("received.msg");
		try (OutputStream out = Files.newOutputStream(file)) {
			msg.writeTo(out);
		}

		// msgdecrypt runs while a server process is up for dir; try-with-resources closes the
		// server once the tool has finished.
		try (ServerProcess server = new ServerProcess(dir)) {
			String out = ok(dir, null, msgdecrypt.class, file.toString());
			assertTrue(out.contains("found partner: P1") && out.contains("DONE."), out);
		}
		// msgdecrypt leaves one numbered file per step: the prepared message, the verified
		// content, the decompressed content and the body part, which must hold the original text.
		assertTrue(Files.exists(dir.resolve("received.msg-0.pre")));
		assertTrue(Files.exists(dir.resolve("received.msg-1.verified")));
		assertTrue(Files.exists(dir.resolve("received.msg-2.decompressed")));
		assertEquals("UNB+UNOA:1+HIM+ME'", Files.readString(dir.resolve("received.msg-3.bodypart")));
		fails("usage: msgdecrypt", dir, msgdecrypt.class);
	}
}
