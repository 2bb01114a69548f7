/*
 * Decrypts OpenPGP messages, and verifies them when they are signed, with keys loaded from the
 * database at construction. decryptBytes walks the packets one layer at a time and switches to a
 * new object factory after each encrypted or compressed layer, until it reaches literal data or a
 * one-pass signature. Signed content goes through verifyStream, which buffers the content and
 * returns it only if the signature holds. The signer's key ID and user ID are recorded for the
 * getters. Both public decrypt methods call decryptBytes and differ only in how they wrap its
 * stream.
 */
package de.ei.eas2.crypt.pgp;

import de.ei.eas2.as2.MimeHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpDecrypter {

	private static final Logger logger = LoggerFactory.getLogger( PgpDecrypter.class );

	private KeyRingReader krr = null;
	
	// these are set if signing was used
	private String serialNumber = null;
	/**
	 * Nothing in decryptBytes clears these fields, so after an unsigned message they still hold
	 * what an earlier call on this instance set.
	 */
	private String userId = null;
	
	public PgpDecrypter() throws PGPException {				
		// Any failure while loading the key rings from the database surfaces as a PGPException.
		try {
			krr = new KeyRingReader();			
		
		} catch ( Exception e ) {
			throw new PGPException( "can't initialize Decrypter", e );
		}
	}
	
	private InputStream decryptBytes( byte[] bb ) throws PGPException {
		PGPObjectFactory pgpF;
		
		try {		
			InputStream bin = new ByteArrayInputStream( bb );
			// getDecoderStream accepts both ASCII-armored input, as PgpEncrypter produces, and
			// binary packets.
			InputStream encin = PGPUtil.getDecoderStream( bin );
			pgpF = new PGPObjectFactory( encin, new JcaKeyFingerprintCalculator() );

			Object tempMsg;			

			// Each branch either replaces pgpF with a factory over the inner layer and loops
			// again, or returns; PgpEncrypter output arrives as encrypted data, then optional
			// compressed data, then literal data or a signature list, literal data and signature
			// list.
			while ( true ) {
				tempMsg = pgpF.nextObject();
				
				if ( tempMsg instanceof PGPEncryptedDataList ) {
					PGPEncryptedDataList enc = (PGPEncryptedDataList) tempMsg;
					
					logger.debug( "PGP decrypt" );

					// find the secret key 
					PgpSecKeyFinder skf = krr.createSecretKeyFinder();
					skf.find( enc );
				
					PGPSecretKey secKey = skf.getSecretKey();
					if ( secKey == null )
						throw new IllegalArgumentException( "PGP secret key for message decryption not found." );
					
					// The private key is unlocked with the same fixed passphrase that PgpEncrypter
					// uses for signing.
					PGPPrivateKey privKey = secKey.extractPrivateKey( 
							new JcePBESecretKeyDecryptorBuilder().setProvider( "BC" ).build( "eas2pgp".toCharArray() ) );
					
					PGPPublicKeyEncryptedData encData = skf.getEncryptedData();
					InputStream clear = encData.getDataStream( new JcePublicKeyDataDecryptorFactoryBuilder().setProvider( "BC" ).build( privKey ) );
					
					// The decrypted stream is parsed as a fresh packet sequence, so the next pass
					// sees the compressed, literal or signature layer inside.
					pgpF = new PGPObjectFactory( clear, new JcaKeyFingerprintCalculator() );
					
				} else if ( tempMsg instanceof PGPCompressedData ) {
					PGPCompressedData cData = (PGPCompressedData) tempMsg;
					logger.debug( "PGP uncompress" );
					pgpF = new PGPObjectFactory( cData.getDataStream(), new JcaKeyFingerprintCalculator() );
				
				} else if ( tempMsg instanceof PGPLiteralData ) {
					PGPLiteralData ld = (PGPLiteralData) tempMsg;
					logger.debug( "PGP literal data" );
					// Unsigned content is returned unread, so the caller reads it through the
					// still-open nested streams.
					return ld.getInputStream();
				
				} else if ( tempMsg instanceof PGPOnePassSignatureList ) {
					PGPOnePassSignatureList opsl = (PGPOnePassSignatureList) tempMsg;

					logger.debug( "PGP signature verify" );
					
					// find the public key
					PGPOnePassSignature ops = opsl.get( 0 );								
					// Only the first one-pass signature is checked, and its key ID must be present
					// in the public collection.
					PGPPublicKey pubKey = krr.getPublicKey( ops.getKeyID() );
					if ( pubKey == null ) 
						throw new IllegalArgumentException( "PGP public key for signature verification not found." );

					// For example, key ID 0x00ab12cd gives AB12CD, because toHexString drops
					// leading zeros.
					serialNumber = Long.toHexString( ops.getKeyID() ).toUpperCase();
					logger.debug( "PGP serial number {}", serialNumber );

					// find user id to remember
					UserID uid = new UserID( pubKey.getUserIDs() );
					userId = uid.toString();
					
					// get signed data
					PGPLiteralData ld = (PGPLiteralData) pgpF.nextObject();					
					InputStream ldIn = ld.getInputStream();
					
					// verify signature
					return verifyStream( pgpF, ops, pubKey, ldIn );					
				} else {
					throw new Exception( "PGP unknown message type: " + tempMsg.getClass().getName() );
				}
		    }
		} catch ( Exception e ) {
			// Every failure, including a missing key and a failed signature, is rethrown as a
			// PGPException that wraps the cause.
			throw new PGPException( "PGP decryption error", e );
		}
	}

	/**
	 * Hashes the literal data in 1024-byte chunks while copying it to memory, then checks the
	 * first signature of the list that follows the literal packet; the copy is returned only when
	 * that check passes.
	 */
	private InputStream verifyStream( PGPObjectFactory pgpF, PGPOnePassSignature ops, PGPPublicKey pubKey, InputStream ldIn ) throws IOException, SignatureException, PGPException, Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		ops.init( new JcaPGPContentVerifierBuilderProvider().setProvider( "BC" ), pubKey );

		byte[] b = new byte[ 1024 ];
		int len;
		while ((len = ldIn.read( b )) != -1) {
		    ops.update( b, 0, len );
		   out.write( b, 0, len );
	    }

	    PGPSignatureList sigList = (PGPSignatureList) pgpF.nextObject();		    
		if ( ops.verify( sigList.get( 0 ) ) ) {			
			logger.debug( "PGP signature verified." );
			return new ByteArrayInputStream( out.toByteArray() );

		} else {
			logger.error( "PGP signature verifification failed." );
			throw new Exception( "signature verification failed" );
		}
	}
	
	public byte[] decrypt( byte[] bb ) throws PGPException, IOException {
			// Reads the whole decrypted stream into an array; for signed input these are the bytes
			// already buffered by verifyStream.
			return Streams.readAll( decryptBytes( bb ) );
	}
	
	public MimeMessage decrypt( MimeHelper.BinaryMailBodyPart part ) throws IOException, MessagingException, PGPException {
			// Parses the decrypted bytes as a MIME message with no mail session.
			return new MimeMessage( null, decryptBytes( part.getContent() ) );
	}
	
	public String getSerialNumber() { 
		return serialNumber; 
	}
	
	public String getUserId() { 
		return userId;
	}
}
