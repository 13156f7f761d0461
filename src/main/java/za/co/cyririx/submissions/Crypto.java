/*
 * Turns a PIN and salt into a 32-byte AES key with PBKDF2-HMAC-SHA256, then seals and opens byte
 * arrays with AES-GCM under that key, binding each to an associated-data string. encrypt and
 * decrypt share one layout: the nonce first, then ciphertext and tag. decrypt therefore needs
 * exactly what encrypt returned, with the same key and associated data. hash gives a lowercase hex
 * SHA-256 digest.
 */
package za.co.cyririx.submissions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** PBKDF2 key derivation, AES-GCM with associated data, and SHA-256 hex hashing. */
public final class Crypto {
  /**
   * Nonce length in bytes, used both to create the nonce and to split it off sealed data.
   */
  private static final int NONCE = 12;

  public static byte[] derive(String pin, String salt) throws Exception {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    PBEKeySpec spec =
        new PBEKeySpec(
            pin.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 310_000, 256);
    // 310,000 iterations and a 256-bit length give a 32-byte key, so encrypt and decrypt run
    // AES-256.
    return factory.generateSecret(spec).getEncoded();
  }

  /** Returns the random nonce followed by the ciphertext and tag. */
  public static byte[] encrypt(byte[] data, byte[] key, String aad) throws Exception {
    byte[] iv = new byte[NONCE];
    // A fresh random nonce on every call keeps repeated encryptions under one key from sharing a
    // nonce.
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.ENCRYPT_MODE,
        new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(128, iv));
    // The associated data is authenticated but not stored, so decrypt must be given the same
    // string or doFinal throws.
    cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
    byte[] ciphertext = cipher.doFinal(data);
    byte[] sealed = new byte[NONCE + ciphertext.length];
    System.arraycopy(iv, 0, sealed, 0, NONCE);
    System.arraycopy(ciphertext, 0, sealed, NONCE, ciphertext.length);
    return sealed;
  }

  public static byte[] decrypt(byte[] sealed, byte[] key, String aad) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 0, NONCE)));
    cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
    // doFinal checks the 128-bit tag and throws on a wrong key, altered bytes or mismatched
    // associated data.
    return cipher.doFinal(Arrays.copyOfRange(sealed, NONCE, sealed.length));
  }

  public static String hash(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
      out.append(String.format("%02x", b));
    return out.toString();
  }
}
