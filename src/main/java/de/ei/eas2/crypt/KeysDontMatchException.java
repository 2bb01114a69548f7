/*
 * Checked exception reporting that a public key and a private key do not form a pair.
 */
package de.ei.eas2.crypt;

public class KeysDontMatchException extends Exception {

	public KeysDontMatchException() {
		super();
	}

	public KeysDontMatchException(Exception e) {
		super(e);
	}

	public KeysDontMatchException(String s) {
		super(s);
	}

}
