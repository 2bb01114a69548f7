/*
 * Builds an ASCII-armored OpenPGP message for one recipient and wraps it in a MIME attachment. The
 * constructor takes the recipient's encryption key and the sender's signing key from the database
 * key rings. setCompress and setSign choose the inner layers before process runs. process first
 * produces either a literal packet or a one-pass signed message, compressed with ZLIB if compress
 * is set. It then encrypts that with Triple DES for the recipient and stores the armored bytes and
 * body part for the two getters.
 */
package de.ei.eas2.crypt.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PgpEncrypter implements PgpEncoder {
	
	private byte[] encryptedRaw = null;
	private MimeBodyPart mbp = null;
	/**
	 * pkey and skey stay null when the matching uid passed to the constructor is null.
	 */
	private PGPPublicKey pkey = null;
	private PGPSecretKey skey = null;
	
	private boolean compress = false;
	private boolean sign = false;
	
	public PgpEncrypter( String fromUid, String toUid ) throws PGPException {
		try {
			KeyRingReader krr = new KeyRingReader();
			
			// get the encryption (=public) key to use
			if ( toUid != null ) {
				PgpPubRing pring = krr.getPubRing( toUid );
				// A uid with no ring, or a ring without a suitable key, fails construction; an
				// AddressException from the lookup is wrapped below as well.
				if ( pring != null ) 
					pkey = pring.getEncryptionKey();
				if ( pkey == null )
					throw new PGPException( "encryption key not found" );
			}

			// get the signing (=secret) key to use
			if ( fromUid != null ) {
				PgpSecRing sring = krr.getSecRing( fromUid );
				if ( sring != null ) 
					skey = sring.getSigningKey();
				if ( skey == null ) 
					throw new PGPException( "signing key not found" );
			}
		
		} catch ( Exception e ) {
			throw new PGPException( "can't initialize Encrypter", e );
		}
	}
	
	public void setCompress( boolean b ) {
		compress = b;
	}
	
	public void setSign( boolean b ) {
		sign = b;
	}

	/**
	 * Writes a binary literal packet named DATA and stamped with the current time; the literal
	 * stream is closed before the compressor, so the compressor holds the whole packet before it
	 * finishes.
	 */
	private byte[] pgpEncode( byte[] bb ) throws IOException {		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		OutputStream os = bOut;
		
		PGPCompressedDataGenerator comData = null;
		if ( compress ) {
			comData = new PGPCompressedDataGenerator( PGPCompressedData.ZLIB );
			os = comData.open( bOut );
		}
		
		PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
		OutputStream pOut = lData.open( os, PGPLiteralData.BINARY,
				"DATA", bb.length, new Date() );
		pOut.write( bb );
		pOut.close();
		
		if ( comData != null ) 
			comData.close();
		
		return bOut.toByteArray();
	}
	
	/**
	 * Writes a one-pass signature, then the literal data, then the signature, which is the order
	 * PgpDecrypter reads; when compress is set, all three sit inside one compressed packet.
	 */
	private byte[] pgpSign( byte[] bb ) throws PGPException, IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		OutputStream os = bOut;
		
		PGPCompressedDataGenerator comData = null;
		if ( compress ) {
			comData = new PGPCompressedDataGenerator( PGPCompressedData.ZLIB );
			os = comData.open( bOut );
		}
		
		BCPGOutputStream bcpgOut = new BCPGOutputStream( os );				
		
		// The secret key is unlocked with the same fixed passphrase that PgpDecrypter uses.
		PGPPrivateKey pgpPrivKey = skey.extractPrivateKey( 
				new JcePBESecretKeyDecryptorBuilder().setProvider( "BC" ).build( "eas2pgp".toCharArray() ) );
		
		PGPPublicKey pgpPubKey = skey.getPublicKey();
				
		// The signature uses the key's own public-key algorithm with SHA-1, signing the data as a
		// binary document.
		PGPSignatureGenerator sGen = new PGPSignatureGenerator( new JcaPGPContentSignerBuilder( pgpPubKey.getAlgorithm(), PGPUtil.SHA1 ) );
		sGen.init( PGPSignature.BINARY_DOCUMENT, pgpPrivKey );

		PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
		Iterator< ? > it = pgpPubKey.getUserIDs();
		// Only the key's first user ID becomes the signer user ID subpacket, and a key without
		// user IDs gets no hashed subpackets.
		if ( it.hasNext() ) {
			spGen.addSignerUserID( false, (String) it.next() );
			sGen.setHashedSubpackets( spGen.generate() );
		}
		sGen.generateOnePassVersion( false ).encode( bcpgOut );

		PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
		OutputStream lOut = lGen.open( bcpgOut, PGPLiteralData.BINARY, 
				"DATA", bb.length, new Date() );
		
		lOut.write( bb );

		// The hash covers exactly the bytes written into the literal packet, so the verifier's
		// hash over the literal content matches.
		sGen.update( bb );

		// The literal packet is closed before the signature packet is written, so the signature
		// follows it in the stream.
		lGen.close();
		sGen.generate().encode( bcpgOut );
	  
		if ( comData != null ) 
			comData.close();

		bcpgOut.close();
		bOut.close();

		return bOut.toByteArray();
	}	

	@Override
	public void process( byte[] bb ) throws PGPException {
		try {			
			// pgpSign reads skey and the encryption step reads pkey, so the constructor must have
			// found whichever key the chosen path uses.
			byte[] bytes;
			
			// pre-sign
			if ( sign )
				bytes = pgpSign( bb );
			else 
				// encode
				bytes = pgpEncode(  bb );			
			
			// encrypt
			PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator( 
				new JcePGPDataEncryptorBuilder( PGPEncryptedData.TRIPLE_DES ).setSecureRandom( new SecureRandom() ).setProvider( "BC") );
			// The session key is wrapped for the single recipient pkey, and a new SecureRandom
			// supplies the randomness for the Triple DES session.
			encGen.addMethod( new JcePublicKeyKeyEncryptionMethodGenerator( pkey ).setProvider( "BC" ) );
			
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			// armored for mail
			ArmoredOutputStream aOut = new ArmoredOutputStream( bOut );			
			// Opening with the known length writes a fixed-length packet; cryptOut is closed
			// before aOut so the encrypted packet is complete before the armor trailer is written.
			OutputStream cryptOut = encGen.open( aOut, bytes.length );
			cryptOut.write( bytes );

			cryptOut.close();
			aOut.close();
			
			encryptedRaw = bOut.toByteArray();
			
			// PGP extension for body part
			InternetHeaders headers = new InternetHeaders();
			headers.addHeader( "Content-Type", "application/octet-stream; name=pgp-encrypted.asc" );
			headers.addHeader( "Content-Disposition", "attachment; filename=pgp-encrypted.asc" );
		
			// The body part holds the armored bytes under the two headers above; encryptedRaw and
			// mbp stay null until process gets this far.
			mbp = new MimeBodyPart( headers, encryptedRaw );
			
		} catch ( Exception e ) {
			throw new PGPException( "encryption error", e );
		}
	}
	
	@Override
	public byte[] getRawProcessingResult() { 
		return encryptedRaw; 
	}

	@Override
	public MimeBodyPart getMimeBodyPart() { 
		return mbp; 
	}
}
