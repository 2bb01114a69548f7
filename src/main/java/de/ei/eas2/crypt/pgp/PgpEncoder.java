/*
 * Contract for PGP processors: call process on the input bytes, then read the raw result or a MIME
 * body part.
 */
package de.ei.eas2.crypt.pgp;

import javax.mail.internet.MimeBodyPart;

public interface PgpEncoder {
	public void process( byte[] input ) throws Exception;
	
	public byte[] getRawProcessingResult();	
	public MimeBodyPart getMimeBodyPart();
}
