/*
 * Encrypts and decrypts byte arrays with AES under a key fixed in each instance. A SHA-1 digest of
 * the plaintext is appended before encryption and compared after decryption. The Cipher and
 * MessageDigest are instance fields reused by every call, so one instance must not serve
 * concurrent calls.
 */
package de.ei.eas2.crypt;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class SymCipher {

  byte[] sk = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  private SecretKeySpec key = null;
  private Cipher cipher = null;
  private MessageDigest digest = null;

  // Create instance
  public SymCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    key = new SecretKeySpec(sk, "AES");
    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    digest = MessageDigest.getInstance("SHA-1");

  }

  // Encrypt byte array
  public byte[] encrypt(byte[] data) throws InvalidKeyException, IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    // The output is the encryption of data followed by its digest. For example, 10 data bytes plus
    // a 20-byte digest make 30 bytes, which PKCS5 padding extends to 32 bytes of ciphertext.
    int datalen = data.length;
    int hashlen = digest.getDigestLength();
    // Get hash of original data
    digest.update(data);
    // Encrypt original data along with hash
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] cipherText = new byte[cipher.getOutputSize(datalen + hashlen)];
    int len = cipher.update(data, 0, datalen, cipherText, 0);
    // digest() finishes the hash of everything passed to update and resets the digest for the next
    // call.
    len = len + cipher.update(digest.digest(), 0, hashlen, cipherText, len);
    len = len + cipher.doFinal(cipherText, len);
    return (cipherText);
  }

  // Decrypt byte array. Returns null if hashes don't match
  public byte[] decrypt(byte[] data) throws InvalidKeyException, IllegalBlockSizeException, ShortBufferException, BadPaddingException {
    int hashlen = digest.getDigestLength();
    // Decrypt data
    cipher.init(Cipher.DECRYPT_MODE, key);
    // getOutputSize can exceed the real plaintext length, so len, not the buffer size, marks where
    // the data ends.
    byte[] clearText = new byte[cipher.getOutputSize(data.length)];
    int len = cipher.update(data, 0, data.length, clearText, 0);
    len = len + cipher.doFinal(clearText, len);
    // The last hashlen bytes are the stored digest. For example, 32 bytes of ciphertext decrypt to
    // 30 bytes, split into 10 data bytes and 20 digest bytes. A plaintext shorter than the digest
    // makes this size negative and throws.
    byte[] result = new byte[len - hashlen];
    byte[] hash = new byte[hashlen];
    //  Extract original data and hash
    System.arraycopy(clearText, 0, result, 0, len - hashlen);
    System.arraycopy(clearText, len - hashlen, hash, 0, hashlen);
    //  Calculate hash of original data
    digest.update(result);
    // A mismatch returns null rather than throwing, so callers must check for null.
    if (MessageDigest.isEqual(digest.digest(), hash)) {
      return (result);
    } else {
      return null;
    }
  }

}
