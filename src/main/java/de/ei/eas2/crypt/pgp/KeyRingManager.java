/*
 * Manages stored OpenPGP key rings through a KeyRingReader: it generates, imports, exports and
 * deletes them. Each change first updates the reader's rings and then calls save() to persist
 * them. Imports go through PGPUtil.getDecoderStream, so they accept armored or binary data.
 * Exports write ASCII armor and close the stream so that the armor trailer is written. Failures
 * are wrapped in KeyManagementException. The public-key import and delete instead pass
 * OptimisticLockingException through unwrapped.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.db.OptimisticLockingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;

import javax.mail.internet.AddressException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

public class KeyRingManager {
	
	private KeyRingReader krr = null;

	protected final static Object keyRingLock = new Object();
	
	/**
	 * Any failure while creating the reader is wrapped.
	 */
	public KeyRingManager() throws KeyManagementException {
	    try { 
	    	krr = new KeyRingReader();
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}


	public HashMap<UserID, PgpPubRing> getPubRings() {
		return krr.getPubRings();
	}
	public HashMap<UserID, PgpSecRing> getSecRings() {
		return krr.getSecRings();
	}


	public void generateNewKeyPair(String uid, Date validTo, int dsalen, int elglen) throws KeyManagementException {
		try {
			// A duplicate is detected only by an existing secret ring for the same uid; the
			// KeyAlreadyExistsException is then wrapped by the catch below.
			if (krr.getSecRing(uid) != null) {
				throw new KeyAlreadyExistsException(uid);
			}

			KeyRingGenerator krg = new KeyRingGenerator();

			krg.generateNewKeyRings(uid, validTo, dsalen, elglen);

			PGPPublicKeyRing pubRing = krg.getPubRing();
			PGPSecretKeyRing secRing = krg.getSecRing();

			saveNewKeyPair(pubRing, secRing);
		} catch (Exception e){
			throw new KeyManagementException(e);
		}
	}

	/**
	 * Adds the rings without a duplicate check and persists them at once.
	 */
	public void saveNewKeyPair(PGPPublicKeyRing pubRing, PGPSecretKeyRing secRing) throws AddressException, IOException {
		krr.addKeyRings(pubRing, secRing);
		saveKeystore();
	}

	private String importFromStream(InputStream in) throws KeyManagementException {
		try {
			// Reads a single public key ring; the stream is closed before the ring is added.
			PGPPublicKeyRing pubRing = new PGPPublicKeyRing(in, new JcaKeyFingerprintCalculator());
			in.close();
			try {
				// A null secret ring means only the public part is stored; an
				// IllegalArgumentException from the reader becomes KeyAlreadyExistsException with
				// its message, which the outer catch wraps again.
				krr.addKeyRings(pubRing, null);
			} catch (IllegalArgumentException e) {
				throw new KeyAlreadyExistsException(e.getMessage());
			}
			saveKeystore();

			PgpPubRing pr = new PgpPubRing(pubRing);
			// Returns the user ID of the imported ring as text.
			return pr.getUid().toString();

		} 
		catch (OptimisticLockingException oe) {
			throw oe;
		}
		catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}
	private String importSecretKeyFromStream(InputStream in) throws KeyManagementException {
		try {

			// Same flow as the public import, but for a secret ring; every exception, including
			// OptimisticLockingException, is wrapped here.
			PGPSecretKeyRing secRing = new PGPSecretKeyRing(in, new JcaKeyFingerprintCalculator());
			in.close();

			try {
				krr.addKeyRings(null, secRing);
			} catch (IllegalArgumentException e) {
				throw new KeyAlreadyExistsException(e.getMessage());
			}
			saveKeystore();

			PgpSecRing sr = new PgpSecRing(secRing);

			return sr.getUid().toString();


		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}

	public String importFromFile(Path f) throws KeyManagementException {
		InputStream in;
		try {
			in = PGPUtil.getDecoderStream(Files.newInputStream(f));
		} catch (IOException e) {
			throw new KeyManagementException(e);
		}
		return importFromStream(in);
	}	

	public String importFromByteArray(byte[] bb) throws KeyManagementException {
		InputStream in;
		try {
			in = PGPUtil.getDecoderStream(new ByteArrayInputStream(bb));
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
		return importFromStream(in);
	}
	public String importSecretKeyFromByteArray(byte[] bb) throws KeyManagementException {
		InputStream in;
		try {
			in = PGPUtil.getDecoderStream(new ByteArrayInputStream(bb));
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
		return importSecretKeyFromStream(in);
	}


	private void exportToStream(String uid, OutputStream out) throws KeyManagementException {
		try {
			// An unknown uid raises KeyNotFoundException, which is wrapped like any other failure.
			PgpPubRing ring = krr.getPubRing(uid);

			if (ring == null) {
				throw new KeyNotFoundException(uid);
			}
			ring.encode(out);

			// Closing an ArmoredOutputStream writes the armor footer, so the output is complete
			// only after this.
			out.close();
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}	

	private void exportSecretKeyToStream(String uid, OutputStream out) throws KeyManagementException {
		try {
			PgpSecRing ring = krr.getSecRing(uid);

			if (ring == null) {
				throw new KeyNotFoundException(uid);
			}
			ring.encode(out);

			out.close();
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}	


	public void exportToFile(String uid, Path f) throws KeyManagementException {
		ArmoredOutputStream aos;
		try {
			aos = new ArmoredOutputStream(Files.newOutputStream(f));
		} catch (IOException e) {
			throw new KeyManagementException(e);
		}
		exportToStream(uid, aos);
	}

	public byte[] exportToByteArray(String uid) throws KeyManagementException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ArmoredOutputStream aos = new ArmoredOutputStream(bout);
		exportToStream(uid, aos);
		// Read only after exportToStream has closed aos, so the bytes include the armor footer.
		return bout.toByteArray();
	}
	public byte[] exportSecretKeyToByteArray(String uid) throws KeyManagementException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ArmoredOutputStream aos = new ArmoredOutputStream(bout);
		exportSecretKeyToStream(uid, aos);
		return bout.toByteArray();
	}


	public void delete(String uid) throws KeyManagementException {
		try {
			// Removes the rings under this uid from the reader, then persists the change.
			krr.delKeyRings(uid);
			saveKeystore();
		} catch (OptimisticLockingException oe){
			throw oe;
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
	}
	
    public void deleteAllKeys() throws KeyManagementException {
		try {
			 // The reader's rings are reset, and the result is saved in the same step.
			 krr.reset();
			 saveKeystore();
		} catch (Exception e) {
			throw new KeyManagementException(e);
		}
    }
	

	private void saveKeystore() throws IOException {
		krr.save();
	}



	/**
	 * The message is the uid that already exists.
	 */
	public static class KeyAlreadyExistsException extends Exception {
		protected KeyAlreadyExistsException(String uid) {
			super(uid);
		}
	}

	/**
	 * The message is the uid that was not found.
	 */
	public static class KeyNotFoundException extends Exception {
		protected KeyNotFoundException(String uid) {
			super(uid);
		}
	}

	public static class DateInvalidException extends Exception {
		protected DateInvalidException(Date d) {
			super("date may not be in the past: "+d);
		}
	}

	/**
	 * Single checked wrapper through which every key management failure reaches callers.
	 */
	public static class KeyManagementException extends Exception {
		public KeyManagementException(String s) {
			super(s);
		}
		public KeyManagementException(Exception e) {
			super(e);
		}
	}

}
