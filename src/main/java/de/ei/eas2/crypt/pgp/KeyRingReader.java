/*
 * Loads OpenPGP public and secret key ring collections from a zip file, a zip byte array or the
 * database, and indexes each ring by its UserID in two maps. Each collection is kept beside its
 * map: addKeyRings, delKeyRings and reset change both together, and save encodes the collections
 * back to the database. The path and database constructors hold KeyRingManager.keyRingLock while
 * loading. The byte-array constructor and the changing methods take no lock of their own.
 * PgpDecrypter and PgpEncrypter build a reader from the database and use its lookups, its secret
 * key finder and getPublicKey.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.common.ByteArrayBackedStream;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.PgpKeyRingCollectionStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.AddressException;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyRingReader {
	
	private static final Logger logger = LoggerFactory.getLogger(KeyRingReader.class);
	
	/**
	 * The static add and remove calls below return new collections, so these fields are
	 * reassigned, and anything holding an earlier collection keeps its old contents.
	 */
	private PGPPublicKeyRingCollection pgpPub = null;
	private PGPSecretKeyRingCollection pgpSec = null;
	
	/**
	 * A second ring with an equal UserID replaces the first in the map while both stay in the
	 * collection, so lookups see only the last one put.
	 */
	private HashMap<UserID, PgpPubRing> pubRings = new HashMap<UserID, PgpPubRing>();
	private HashMap<UserID, PgpSecRing> secRings = new HashMap<UserID, PgpSecRing>();

	public KeyRingReader( final Path f ) throws KeyRingReader.ReadKeyRingException, AddressException, IOException, PGPException {
		synchronized ( KeyRingManager.keyRingLock ) {
			// A missing file makes Files.newInputStream throw before any zip reading, which leaves
			// two empty collections and empty maps; failures inside the zip are wrapped in
			// ReadKeyRingException and propagate.
			try {
				ZipInputStream zipin = new ZipInputStream( Files.newInputStream( f ) );
				readKeyRingsFromZipStream( zipin );
				hashMapKeysFromKeyRings();
			} catch( final FileNotFoundException | NoSuchFileException e ) {
				pgpPub = new PGPPublicKeyRingCollection( new byte[ 0 ], new JcaKeyFingerprintCalculator() );
				pgpSec = new PGPSecretKeyRingCollection( new byte[ 0 ], new JcaKeyFingerprintCalculator() );
			}
		}
	}
	
	/**
	 * A store that is absent from the database is parsed as an empty byte array, which gives an
	 * empty collection of that kind.
	 */
	KeyRingReader() throws AddressException, IOException, PGPException {
		synchronized ( KeyRingManager.keyRingLock ) {
			final Database db = new Database();
			
			final Optional< PgpKeyRingCollectionStore > pubKeyStore = db.findPgpKeyRingCollectionStoreById( PgpKeyRingCollectionStore.KeyRingStoreType.Public.id() );
			final Optional< PgpKeyRingCollectionStore > secKeyStore = db.findPgpKeyRingCollectionStoreById( PgpKeyRingCollectionStore.KeyRingStoreType.Secret.id() );
			
			pgpPub = new PGPPublicKeyRingCollection( pubKeyStore.isPresent() ? pubKeyStore.get().getKeyRing() : new byte[ 0 ], new JcaKeyFingerprintCalculator() );
			pgpSec = new PGPSecretKeyRingCollection( secKeyStore.isPresent() ? secKeyStore.get().getKeyRing() : new byte[ 0 ], new JcaKeyFingerprintCalculator() );
			hashMapKeysFromKeyRings();
		}
	}
	
	/**
	 * Reads the same two-entry zip layout as the Path constructor, but from memory.
	 */
	public KeyRingReader( byte[] bb ) throws KeyRingReader.ReadKeyRingException, AddressException {
		ZipInputStream zipin = new ZipInputStream( new ByteArrayInputStream( bb ) );
		readKeyRingsFromZipStream( zipin );
		hashMapKeysFromKeyRings();
	}

	/**
	 * Returns the live map rather than a copy; reset swaps in new maps, so a map obtained earlier
	 * no longer follows this reader.
	 */
	public HashMap<UserID, PgpPubRing> getPubRings() { 
		return pubRings; 
	}
	
	public HashMap<UserID, PgpSecRing> getSecRings() { 
		return secRings; 
	}
	
	/**
	 * Returns null when no ring is indexed under a UserID equal to the one built from the string.
	 */
	public PgpPubRing getPubRing( final String uid ) throws AddressException { 
		return pubRings.get( new UserID( uid ) );
	}
	
	public PgpSecRing getSecRing( final String uid ) throws AddressException {
		return secRings.get( new UserID( uid ) );
	}
	
	private void readKeyRingsFromZipStream( final ZipInputStream zip ) throws KeyRingReader.ReadKeyRingException {
		try {
			// component file is expected to have two entries, packed in this order:
			// - public keyring
			// - secret keyring
			
			ZipEntry entry = zip.getNextEntry();

			// The entry is only logged and its name is never checked, so the first entry is always
			// parsed as public and the second as secret.
			logger.trace( "zip entry: {}", entry );
			
			ByteArrayBackedStream babs = new ByteArrayBackedStream( zip );
			pgpPub = new PGPPublicKeyRingCollection( babs, new JcaKeyFingerprintCalculator() );
			babs.close();
			
			entry = zip.getNextEntry();

			logger.trace( "zip entry: {}", entry );

			babs = new ByteArrayBackedStream( zip );
			pgpSec = new PGPSecretKeyRingCollection( babs, new JcaKeyFingerprintCalculator() );
			babs.close();
			
			zip.close();
			
		} catch ( Exception e ) {
			// Every failure is wrapped, so callers see one exception type, and pgpPub may already
			// be set when parsing pgpSec fails.
			throw new KeyRingReader.ReadKeyRingException( e );
		}
	}

	/**
	 * Adds one map entry per ring without clearing the maps first; both collections must be
	 * non-null, which each constructor ensures before calling it.
	 */
	private void hashMapKeysFromKeyRings() throws AddressException {
		logger.trace( "found {} public keys", pgpPub.size() );
		Iterator<?> rings = pgpPub.getKeyRings();
		while ( rings.hasNext() ) {
			PGPPublicKeyRing ring = (PGPPublicKeyRing) rings.next();
			PgpPubRing r = new PgpPubRing( ring );
			
			logger.trace( "pkey: {}", r.getUid() );
			
			pubRings.put( r.getUid(), r );
		}
		
		logger.trace( "found {} secret keys", pgpSec.size() );
		rings = pgpSec.getKeyRings();
		while ( rings.hasNext() ) {
			PGPSecretKeyRing ring = (PGPSecretKeyRing) rings.next();
			PgpSecRing r = new PgpSecRing( ring );

			logger.trace( "skey: {}", r.getUid() );

			secRings.put( r.getUid(), r );
		}
	}

	/**
	 * Either argument may be null so that only the other kind is added; each ring goes into both
	 * its collection and its map so the two views stay in step.
	 */
	protected void addKeyRings( final PGPPublicKeyRing pubRing, final PGPSecretKeyRing secRing ) throws AddressException {
		if ( pubRing != null ) {
			pgpPub = PGPPublicKeyRingCollection.addPublicKeyRing( pgpPub, pubRing );
			PgpPubRing pr = new PgpPubRing( pubRing );
			logger.trace( "pkey: {}", pr.getUid() );
			pubRings.put( pr.getUid(), pr );
		}
		
		if ( secRing != null ) {
			pgpSec = PGPSecretKeyRingCollection.addSecretKeyRing( pgpSec, secRing );
			PgpSecRing sr = new PgpSecRing( secRing );
			logger.trace( "skey: {}", sr.getUid() );
			secRings.put( sr.getUid(), sr );
		}		
	}

	/**
	 * Removes from both views only the ring currently in the map, so an earlier ring with the same
	 * UserID stays in the collection; a kind with no ring for the uid is left untouched.
	 */
	protected void delKeyRings( final String uid ) throws AddressException {
		UserID ruid = new UserID( uid );
		
		PgpPubRing pr = pubRings.get( ruid );
		if ( pr != null ) {
			final PGPPublicKeyRing pubRing = pr.getRing();
			pubRings.remove( ruid );
			pgpPub = PGPPublicKeyRingCollection.removePublicKeyRing( pgpPub, pubRing );
		}
		
		PgpSecRing sr = secRings.get( ruid );
		if ( sr != null ) {
			final PGPSecretKeyRing secRing = sr.getRing();
			secRings.remove( ruid );
			pgpSec = PGPSecretKeyRingCollection.removeSecretKeyRing( pgpSec, secRing );
		}
	}
	
	/**
	 * Replaces the maps instead of clearing them, so maps handed out earlier keep their entries.
	 */
	protected void reset() throws IOException, PGPException {
		pubRings = new HashMap<UserID, PgpPubRing>();
		secRings = new HashMap<UserID, PgpSecRing>();
		
		pgpPub = new PGPPublicKeyRingCollection( new byte[ 0 ], new JcaKeyFingerprintCalculator() );
		pgpSec = new PGPSecretKeyRingCollection( new byte[ 0 ], new JcaKeyFingerprintCalculator() );
	}

	/**
	 * Both collections are encoded before any database write, so an encoding failure saves
	 * nothing; the public store is written first, then the secret one.
	 */
	protected void save() throws IOException {
		Optional< PgpKeyRingCollectionStore > publicKeyRingCollectionStore = Optional.empty();
		try ( final ByteArrayOutputStream pos = new ByteArrayOutputStream() ) {
			pgpPub.encode( pos );
			publicKeyRingCollectionStore = Optional.of( PgpKeyRingCollectionStore.KeyRingStoreType.Public.build( pos.toByteArray() ) );
		}

		Optional< PgpKeyRingCollectionStore > secKeyRingCollectionStore = Optional.empty();
		try ( final ByteArrayOutputStream sos = new ByteArrayOutputStream() ) {
			pgpSec.encode( sos );
			secKeyRingCollectionStore = Optional.of( PgpKeyRingCollectionStore.KeyRingStoreType.Secret.build( sos.toByteArray() ) );
		}
		
		final Database db = new Database();
		db.savePgpKeyRingCollectionStore( publicKeyRingCollectionStore.get() );
		db.savePgpKeyRingCollectionStore( secKeyRingCollectionStore.get() );
	}
	
	/**
	 * The finder gets the current secret collection; later add, delete or reset calls replace
	 * pgpSec and do not reach a finder made earlier.
	 */
	protected PgpSecKeyFinder createSecretKeyFinder() {
		return new PgpSecKeyFinder( pgpSec );
	}
	
	/**
	 * PgpDecrypter treats a null result from this key-ID lookup as a missing key.
	 */
	protected PGPPublicKey getPublicKey( long keyid ) throws PGPException {
		return pgpPub.getPublicKey( keyid );
	}
	
	public class ReadKeyRingException extends Exception {
		public ReadKeyRingException( Exception e ) { super( e ); }
	}
}
