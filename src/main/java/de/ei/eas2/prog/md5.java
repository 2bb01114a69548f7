/*
 * Reads the whole file named by the first argument into memory and prints Encoding.md5base64 of
 * its bytes.
 */
package de.ei.eas2.prog;

import de.ei.eas2.mime.Encoding;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class md5 {

	public static void main(String[] args) throws IOException {
		byte[] bb = Files.readAllBytes(Paths.get(args[0]));
		System.out.println(Encoding.md5base64(bb));
	}
	
}
