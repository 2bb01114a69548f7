package de.ei.eas2.mime;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.LongDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Utility class for building AS2 messages.<br>
 * Uses classes of BouncyCastle library.
 * 
 * See: <a href='http://www.bouncycastle.org/'>BouncyCastle</a>
 *
 */
public class Encoding {
	
	/**
	 * Compute the SHA1 digest of bb and returns it as a base64 String.
	 * 
	 * @param bb array of bytes to compute digest from.
	 * @return SHA1 digest base64 encoded
	 */
	public static String sha1base64(byte[] bb) {
		// SHA1Digest and SHA224/256 and MD5 extend GeneralDigest. SHA384/512 extend LongDigest, so
		// two overloads are needed.
		return digestbase64(bb, new SHA1Digest());
	}
	
	/**
	 * Compute the MD5 digest of bb and returns it as a base64 String.
	 * 
	 * @param bb array of bytes to compute digest from.
	 * @return MD5 digest base64 encoded
	 */
	public static String md5base64(byte[] bb) {
		return digestbase64(bb, new MD5Digest());
	}

	public static String sha224base64(byte[] bb) {
		return digestbase64(bb, new SHA224Digest());
	}

	public static String sha256base64(byte[] bb) {
		return digestbase64(bb, new SHA256Digest());
	}

	public static String sha384base64(byte[] bb) {
		return digestbase64(bb, new SHA384Digest());
	}

	public static String sha512base64(byte[] bb) {
		return digestbase64(bb, new SHA512Digest());
	}

	/**
	 * Calculates a digest.
	 * 
	 * @param bb bytes to calculate a digest
	 * @param digest use method to calculate digest
	 * @return digest in base64 encoding
	 */
	private static String digestbase64(byte[] bb, GeneralDigest digest) {
		// The digest object is single use. Each public method passes a new instance.
		digest.update(bb, 0, bb.length);
		int digsiz = digest.getDigestSize();
		byte[] digbytes = new byte[digsiz];
		digest.doFinal(digbytes, 0);
		byte[] b64 = Base64.encode(digbytes);
		return new String(b64);		
	}

	/**
	 * Calculates a digest.
	 * 
	 * @param bb bytes to calculate a digest
	 * @param digest use method to calculate digest
	 * @return digest in base64 encoding
	 */
	private static String digestbase64(byte[] bb, LongDigest digest) {
		digest.update(bb, 0, bb.length);
		int digsiz = digest.getDigestSize();
		byte[] digbytes = new byte[digsiz];
		digest.doFinal(digbytes, 0);
		byte[] b64 = Base64.encode(digbytes);
		return new String(b64);		
	}

	
	/**
	 * Encodes in base64 and cut in the lines of 
	 * 64 characters length with CR LF line separators.
	 * 
	 * @param bb bytes to encode
	 * @return base64 encoded bytes
	 */
	public static byte[] base64Encode(byte[] bb) {
		byte tmp[] = Base64.encode(bb);
		int linelen = 64;
		// The number of lines rounded up, e.g. 100 chars gives 2 lines and a 104 byte buffer.
		int lines = (tmp.length - 1) / linelen + 1;
		byte buf[] = new byte[tmp.length + 2*lines];
		int delta = 0;
		for (int i=0; i<tmp.length; i++) {
			buf[i+delta] = tmp[i];
			// Inserts CR LF after every 64th character, shifting later bytes by delta.
			int modulo = ((i + 1) % linelen);
			if (modulo == 0) {
				delta++;
				buf[i+delta] = 13;
				delta++;
				buf[i+delta] = 10;
			}
		}
		// Always ends with CR LF. When the length is a multiple of 64, e.g. 128, the loop already
		// wrote CR LF at 130 and 131, and these lines rewrite the same bytes.
		buf[tmp.length + 2 * lines - 2] = 13;
		buf[tmp.length + 2 * lines - 1] = 10;
		return buf;
	}

	/**
	 * Decodes from base64.
	 * 
	 * @param bb byte buffer to decode from base64
	 * @return decoded bytes
	 */
	public static byte[] base64Decode(byte[] bb) {
		return Base64.decode(bb);
	}
	
}
