/*
 * Creates a new OpenPGP key pair for one user ID: a DSA primary key for signing, with an ElGamal
 * encryption subkey bound to it. The secret keys are protected with AES-256 under the PGP_PWD
 * passphrase. The key can have an optional expiry date, which must not lie in the past.
 * generateNewKeyRings stores the public and secret rings in fields, which the getters return.
 * Those fields are null before the first successful call, and each call replaces them. Any failure
 * reaches the caller wrapped in KeyRingManager.KeyManagementException.
 */
package de.ei.eas2.crypt.pgp;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public class KeyRingGenerator {

	private PGPPublicKeyRing pubRing = null;
	private PGPSecretKeyRing secRing = null;

	/**
	 * Passphrase that encrypts the generated secret keys; package-visible so that code in the same
	 * package can unlock them.
	 */
	static final String PGP_PWD = "eas2pgp"; 

	public PGPPublicKeyRing getPubRing() {
		return pubRing;
	}
	public PGPSecretKeyRing getSecRing() {
		return secRing;
	}

	public void generateNewKeyRings(final String uid, final Date validTo, final int dsalen, final int elglen)
			throws KeyRingManager.KeyManagementException {
		try {
			Date now = new Date();
			// A null validTo means no expiry; a date before now is rejected.
			if (validTo != null && validTo.before(now)) {
				throw new KeyRingManager.DateInvalidException(validTo);
			}

			KeyPairGenerator dsaKpg = KeyPairGenerator.getInstance("DSA", "BC");
			dsaKpg.initialize(dsalen);
			KeyPair dsaKp = dsaKpg.generateKeyPair();

			KeyPairGenerator elgKpg = KeyPairGenerator.getInstance("ELGAMAL", "BC");
			elgKpg.initialize(elglen);
			KeyPair elgKp = elgKpg.generateKeyPair();

			// Both keys get the same creation time now, which is also the base for the expiry
			// delta.
			JcaPGPKeyPair dsaPair = new JcaPGPKeyPair(PGPPublicKey.DSA, dsaKp, now);
			JcaPGPKeyPair elgPair = new JcaPGPKeyPair(PGPPublicKey.ELGAMAL_ENCRYPT, elgKp, now);

			PGPSignatureSubpacketVector subpVec = null;

			if (validTo != null) {
				// Example: validTo ten days after now gives delta = 11 days = 950,400,000 ms, so
				// 950,400 seconds after key creation; the added day keeps the key valid one day
				// beyond validTo.
				long oneDay = 24L * 60 * 60 * 1000;  // one day in milliseconds
				long delta = validTo.getTime() - now.getTime() + oneDay;
				PGPSignatureSubpacketGenerator subpGen = new PGPSignatureSubpacketGenerator();
				// The subpacket is marked critical, and its value is seconds, hence the division
				// by 1000.
				subpGen.setKeyExpirationTime(true, delta / 1000);
				subpVec = subpGen.generate();
			}

			// The SHA-1 calculator is used both for the secret key checksum and for the
			// passphrase-based key encryptor.
			PGPDigestCalculator sha1Calc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);

			// The DSA key self-certifies the user ID with a positive certification, and the expiry
			// subpackets go into its hashed area; subpVec stays null when there is no expiry.
			PGPKeyRingGenerator keyRingGen =
				new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, dsaPair, uid , sha1Calc, subpVec, null,
						new JcaPGPContentSignerBuilder(dsaPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1),
						new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1Calc).setProvider("BC").build(PGP_PWD.toCharArray()));

			// The ElGamal key becomes an encryption subkey, bound by a signature from the DSA
			// master key.
			keyRingGen.addSubKey(elgPair);

			pubRing = keyRingGen.generatePublicKeyRing();
			secRing = keyRingGen.generateSecretKeyRing();
		} catch (Exception e) {
			throw new KeyRingManager.KeyManagementException(e);
		}
	}

}
