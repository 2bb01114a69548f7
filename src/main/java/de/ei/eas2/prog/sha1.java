package de.ei.eas2.prog;

import de.ei.eas2.mime.Encoding;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Use this as a debugging tool for digests
 */
public class sha1 {
	/**
	 * Prints the SHA-1 digest of the whole file in Base64; with no argument, args[0] throws.
	 */
	public static void main(String[] args) throws IOException {
		byte[] bb = Files.readAllBytes(Paths.get(args[0]));
		System.out.println(Encoding.sha1base64(bb));
	}
}
