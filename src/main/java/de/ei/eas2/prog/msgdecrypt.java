package de.ei.eas2.prog;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.Decrypter;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.logging.DatabaseLogger;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Use this class as a debugging tool to decrypt, verify and decompress
 * signed, encrypted and compressed AS2 messages.
 * <p>
 * Use msgdecrypt <mimefile> to dissect an AS2 Message (in Mime Format).
 * Every intermediate stage is written next to the input file.
 */
public class msgdecrypt {
	/**
	 * Turns the keystore bytes sent by the config server into a KeyStore object.
	 */
	private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();
	/**
	 * Keystores by alias. assignKeyStore fills it eagerly and keyStoreForAlias fills it lazily, so
	 * each alias is fetched from the server at most once per run.
	 */
	private final Map<String, KeyStore> keyStores = new HashMap<>();

	/**
	 * Two slots, taken from the server's DFLT1 and DFLT2 flags. Slot 0 must be present, slot 1 may
	 * stay empty.
	 */
	private Optional<String>[] defaultAliases;
	/**
	 * Set in process by the login and reused by every connectToConfigServer call, so no server
	 * request may run before it is assigned.
	 */
	private ConnectionFactory.ConfigurationSession session;

	void process(final String filename) throws Exception {
		// init log4j
		final Properties prop = new Properties();
		// The root logger is set to debug and writes to the console, and the pattern prints each
		// message indented by four spaces.
		prop.put("log4j.rootCategory", "debug, stdout");
		prop.put("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		prop.put("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		prop.put("log4j.appender.stdout.layout.ConversionPattern", "    %m%n");
		PropertyConfigurator.configure(prop);

		// stop database logging
		DatabaseLogger.forceDatabaseLoggingOff();

		// check license
		DbObject.setCompatibility(Database.getSchemaGeneration());
		// The licence is read from eas2.lic in the working directory before any server access.
		LicenseManager lm = new LicenseManager();
		lm.readLicense("eas2.lic");
		eas2s.setLicman(this, lm);

		System.out.println("connecting to server");
		this.session = ConnectionFactory.loginToConfigServer();

		System.out.println("loading default aliases from server");
		// The default aliases must be known before newDecrypter registers getGlobalDefaultAlias,
		// which reads this field.
		this.defaultAliases = loadDefaultAliasesFromServer();
		assignDefaultAliasesToKeyStore(this.defaultAliases);

		System.out.println("default alias 1: " + this.defaultAliases[0]);
		System.out.println("default alias 2: " + this.defaultAliases[1]);

		System.out.println("creating Decrypter");
		Decrypter dec = newDecrypter();
		int count = 0;

		System.out.println("reading MimeMessage");
		// From here on, count numbers the output files in order. The unchanged input becomes
		// "-0.pre".
		MimeMessage msg = new MimeMessage(null, new FileInputStream(filename));

		// write the original message
		msg.writeTo(new FileOutputStream(filename + "-" + count++ + ".pre"));

		System.out.println("parsing headers");
		// The AS2 header is preferred, with the mail header as a fallback. Only the first value of
		// a repeated header is used.
		String[] msgHeaderFrom = msg.getHeader("AS2-From");
		if (msgHeaderFrom == null) {
			msgHeaderFrom = msg.getHeader("From");
		}

		String[] msgHeaderTo = msg.getHeader("AS2-To");
		if (msgHeaderTo == null) {
			msgHeaderTo = msg.getHeader("To");
		}

		// Without both a sender and a receiver, no partner can be chosen, so the run ends before
		// anything is decrypted.
		if (msgHeaderFrom == null || msgHeaderTo == null) {
			System.out.println("headers incomplete - is this an e-AS2 IO trace?");
			return;
		}

		String as2from = Helper.removeDoubleQuotes(msgHeaderFrom[0]);
		String as2to = Helper.removeDoubleQuotes(msgHeaderTo[0]);
		System.out.println("    AS2-From: " + as2from);
		System.out.println("    AS2-To: " + as2to);

		as2from = new InternetAddress(as2from).getAddress();
		as2to = new InternetAddress(as2to).getAddress();
		System.out.println("    AS2-From: " + as2from);
		System.out.println("    AS2-To: " + as2to);

		System.out.println("loading partner profile from server");
		// The receiver is passed as our own id and the sender as the partner's id, matching MYID
		// and HISID in the server query.
		Partner p = loadPartnerProfileFromServer(as2to, as2from);
		if (p == null) {
			System.out.println("could not find partner profile - terminating");
			return;
		}
		System.out.println("    found partner: " + p.getPid());

		// load verification key
		for (final String alias : CertService.getVerifySignatureCertificateAliases(p)) {
			assignKeyStore(Optional.of(alias));
		}

		System.out.println("creating Verifier");
		final Verifier verifier = newVerifier(p);

		// The Verifier always holds the current message, and every branch below hands it the newly
		// unwrapped one.
		verifier.setMsg(msg);

		System.out.println("start processing");
		System.out.println();
		String contType;
		String smimeType;
		DeEnveloper.MICSpec ms;

		contType = msg.getContentType();
		System.out.println("Content Type: " + contType);

		// Each pass removes one layer and loops again while the result is still S/MIME. For
		// example, an encrypted message holding a signed message holding compressed data produces
		// "-1.decrypted", "-2.verified" and "-3.decompressed".
		while (msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("multipart/signed")) {
			ContentType mimeContentType = new ContentType(msg.getContentType());
			// multipart/signed has no smime-type parameter, so its base type "multipart/signed"
			// picks the verify branch. A pkcs7-mime part without the parameter yields
			// "application/pkcs7-mime", which picks the decrypt branch.
			smimeType = mimeContentType.getParameter("smime-type");
			if (smimeType == null) {
				smimeType = mimeContentType.getBaseType();
			}
			System.out.println("S/MIME Type: " + smimeType);
			verifier.setHasBeenEnveloped(true);

			if (smimeType.equalsIgnoreCase("enveloped-data")
					|| smimeType.equalsIgnoreCase("application/pkcs7-mime")) {
				System.out.println("DECRYPTING...");
				msg = dec.decrypt(msg, p);

				msg.writeTo(new FileOutputStream(filename + "-" + String.valueOf(count++) + ".decrypted"));
				verifier.setMsg(msg);

				// Only the base type before the first ";" is kept for display.
				contType = msg.getContentType().split(";")[0];
				System.out.println();
				System.out.println("Content Type: " + contType);
			} //
			else if (smimeType.equalsIgnoreCase("compressed-data")) {
				System.out.println("DECOMPRESSING...");
				// use the message content as CMSCompressedData for decompression
				CMSCompressedData compressed = new CMSCompressedData(msg.getInputStream());
				// The message content is parsed as CMS compressed data and inflated with zlib. The
				// result is parsed again as a full MIME message.
				byte[] data = compressed.getContent(new ZlibExpanderProvider());
				msg = new MimeMessage(null, new ByteArrayInputStream(data));

				msg.writeTo(new FileOutputStream(filename + "-" + String.valueOf(count++) + ".decompressed"));
				verifier.setMsg(msg);

				contType = msg.getContentType().split(";")[0];
				System.out.println();
				System.out.println("Content Type: " + contType);
			} //
			else if (smimeType.equalsIgnoreCase("multipart/signed")) {
				System.out.println("VERIFYING...");
				msg = verifier.verify();

				msg.writeTo(new FileOutputStream(filename + "-" + String.valueOf(count++) + ".verified"));
				verifier.setMsg(msg);

				contType = msg.getContentType().split(";")[0];
				ms = new DeEnveloper.MICSpec();
				// Algorithm 0 is printed as SHA1 and algorithm 1 as MD5. Both digests are taken
				// from the same verified message.
				ms.setAlg(0);
				System.out.println("    DIGEST SHA1: " + verifier.getVerifiedDigest(ms));
				ms.setAlg(1);
				System.out.println("    DIGEST MD5: " + verifier.getVerifiedDigest(ms));
				System.out.println();
				System.out.println("Content Type: " + contType);
			} //
			else {
				System.out.println("unknown smime Type: " + smimeType);
				// An unexpected type ends the loop. The message reached so far is still split into
				// body parts below.
				break;
			}
		}

		// The raw bytes of each body part go to their own ".bodypart" file, continuing the same
		// counter.
		List<MimeHelper.BinaryMailBodyPart> bodyParts = MimeHelper.convMime2BinParts(msg);
		for (MimeHelper.BinaryMailBodyPart bodyPart : bodyParts) {
			try (FileOutputStream out = new FileOutputStream(filename + "-" + count++ + ".bodypart")) {
				out.write(bodyPart.getContent());
			}
		}

		System.out.println("disconnecting from server");

		System.out.println();
		System.out.println("DONE.");
	}

	void assignDefaultAliasesToKeyStore(final Optional<String>[] dfltAliases) throws IOException {
		// Exactly two slots are required, and slot 0 must hold an alias. The value returned by
		// orElseThrow is discarded because it serves only as the presence check.
		if (dfltAliases.length != 2) {
			throw new IllegalArgumentException("2 default aliases expected.");
		}
		dfltAliases[0].orElseThrow(this::firstDefaultAliasIsMandatoryException);
		assignKeyStore(dfltAliases[0]);
		assignKeyStore(dfltAliases[1]);
	}

	/**
	 * An empty slot is skipped. A null result from readKeyStore is still stored under its alias.
	 */
	void assignKeyStore(final Optional<String> alias) throws IOException {
		if (!alias.isPresent()) {
			return;
		}
		keyStores.put(alias.get(), readKeyStore(alias.get()));
	}

	/**
	 * Protocol: send the command with the alias, read the length as text, answer "OK", then read
	 * exactly that many bytes. "OK" goes out before the length check, so the server gets it even
	 * when there is no keystore. A length of zero or less returns null, and a non-numeric answer
	 * throws NumberFormatException.
	 */
	KeyStore readKeyStore(final String alias) throws IOException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(this.session)) {
			ioH.writeString("CERTS-READ_KEYSTORE\t" + alias);
			String answer = ioH.readString();
			final int length = Integer.parseInt(answer);

			ioH.writeString("OK");

			if (length <= 0) {
				return null;
			}

			return this.keystoreOperations.readKeystore(ioH.readFile(length));
		}
	}

	Decrypter newDecrypter() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// The default alias getter is registered globally in CertService before the Decrypter is
		// built. The anonymous subclass then sends every keystore lookup to this object's cache.
		CertService.setGlobalDefaultCertAliasGetter(this::getGlobalDefaultAlias);
		return new Decrypter() {
			@Override
			protected KeyStore keyStoreForAlias(final String alias) {
				return msgdecrypt.this.keyStoreForAlias(alias);
			}
		};
	}

	private IllegalArgumentException firstDefaultAliasIsMandatoryException() {
		return new IllegalArgumentException("First default Alias is mandatory.");
	}

	/**
	 * On a cache miss the keystore is fetched and must exist. A missing alias raises
	 * IllegalArgumentException through the guard. An I/O failure is rethrown unchecked as
	 * IllegalStateException.
	 */
	KeyStore keyStoreForAlias(final String alias) {
		if (!this.keyStores.containsKey(alias)) {
			try {
				this.keyStores.put(alias, keyStoreExistsGuard(alias, readKeyStore(alias)));
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return this.keyStores.get(alias);
	}

	/**
	 * Turns a null keystore from readKeyStore into an IllegalArgumentException that names the
	 * alias.
	 */
	private KeyStore keyStoreExistsGuard(final String alias, final KeyStore ks) {
		if (ks == null) {
			throw new IllegalArgumentException("Alias " + alias + " did not exist.");
		}
		return ks;
	}

	/**
	 * Works like newDecrypter, so both the Decrypter and the Verifier share one keystore cache.
	 */
	Verifier newVerifier(final Partner p) {
		return new Verifier(p) {
			@Override
			protected KeyStore keyStoreForAlias(final String alias) {
				return msgdecrypt.this.keyStoreForAlias(alias);
			}
		};
	}

	@SuppressWarnings("unused")
	private String getGlobalDefaultAlias(final int index) {
		return defaultAliases[0].orElse(null);
	}

	/**
	 * The server returns every certificate with either flag set. When several records carry the
	 * same flag, the last one read fills that slot, and one certificate may fill both slots.
	 */
	private Optional<String>[] loadDefaultAliasesFromServer() throws IOException, DbObject.LoadObjectException {
		@SuppressWarnings("unchecked")
		final Optional<String>[] aliases = new Optional[] { Optional.empty(), Optional.empty() };
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(this.session)) {
			ioH.writeString("CERTS-LIST\tDFLT1 = 1 or DFLT2 = 1");
			final String ans = ioH.readString();
			final int size = Integer.parseInt(ans);

			for (int i = 0; i < size; i++) {
				final String record = ioH.readString();

				final As2Cert c = new As2Cert();
				c.loadObject(record);
				if (c.getDflt1() != 0) {
					aliases[0] = Optional.of(c.getAlias());
				}
				if (c.getDflt2() != 0) {
					aliases[1] = Optional.of(c.getAlias());
				}
			}
		}
		return aliases;
	}

	/**
	 * If no record matches, the result is null. If several match, each is parsed and the last one
	 * is returned.
	 */
	private Partner loadPartnerProfileFromServer(final String myid, final String hisid)
			throws IOException, DbObject.LoadObjectException {
		try (IOHandler ioH = ConnectionFactory.connectToConfigServer(this.session)) {
			// load value by inverted detail check
			ioH.writeString("PARTNERS-LIST\tMYID = '" + escapeSqlLiteral(myid) + "' and HISID = '"
					+ escapeSqlLiteral(hisid) + "'");
			final String ans = ioH.readString();
			final int size = Integer.parseInt(ans);

			Partner p = null;

			String record = "";
			for (int i = 0; i < size; i++) {
				record = ioH.readString();

				p = new Partner();
				p.loadObject(record);
			}

			return p;
		}
	}

	// doubles single quotes so header values cannot leave the quoted SQL literal
	private static String escapeSqlLiteral(final String value) {
		// For example, O'Neil becomes O''Neil. A null value passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	public static void main(final String[] args) throws Exception {
		// Exactly one argument, the MIME file, is required. Anything else exits with status 1.
		if (args.length != 1) {
			System.err.println("usage: msgdecrypt < file>");
			System.exit(1);
		}

		// BC init
		Security.addProvider(new BouncyCastleProvider());

		// go on
		msgdecrypt msgDecrypt = new msgdecrypt();
		// The BouncyCastle provider is registered before process runs, so its algorithms are
		// available to the CMS and S/MIME steps.
		msgDecrypt.process(args[0]);
	}
}
