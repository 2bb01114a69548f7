/*
 * Checks that a key pair belongs together by RSA-encrypting "ABC" with the public key, decrypting
 * it with the private key and comparing. Any failure, such as a non-RSA key or a missing BC
 * provider, becomes KeysDontMatchException.
 */
package de.ei.eas2.crypt;

import java.security.KeyPair;

import javax.crypto.Cipher;

public class KeyPairTester {
	private KeyPair kp = null;

	public KeyPairTester(KeyPair kp) {
		this.kp = kp;
	}

	public void checkKeyPair() throws KeysDontMatchException
	{
		String testInput = "ABC";
		String compare = null;
		try {
			final Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, kp.getPublic());
		    byte[] cipherText = cipher.doFinal(testInput.getBytes());
			cipher.init(Cipher.DECRYPT_MODE, kp.getPrivate());
		    byte[] plainText = cipher.doFinal(cipherText);
	    	compare = new String(plainText);
		} catch (Exception e) {
			throw new KeysDontMatchException(e);
		}
		
		if (!compare.equals(testInput))
			throw new KeysDontMatchException("crypt-decrypt test failed");
	}
}
