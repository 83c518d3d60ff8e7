/*
 * Holds an input, a password and an optional certificate key; encrypt or decrypt writes its result
 * to output, which both getters return. encrypt draws a fresh salt on each call and derives the
 * key and IV from the password. It runs AES through BlockCipherEngine and puts the magic and the
 * salt in front. decrypt uses only the input and the key from setCertificate.
 */
package GarviTia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;

/**
 * Encrypts a value with a password, or decrypts one with a certificate's private key. With a
 * password (mode 0), encrypt writes OpenSSL's salted form: "Salted__", an 8-byte salt, then
 * AES-256-CBC whose key and IV are the first 48 bytes of CryptoUtils.deriveKey (PBKDF2 with
 * HMAC-SHA512, 10000 rounds), as `openssl enc -aes-256-cbc -pbkdf2 -md sha512` reads it. With a
 * certificate from a store (mode 2), decrypt opens an RSA PKCS#1 v1.5 value.
 */
public class SignedRequest {
  private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);

  private SecurityKey certificate;
  /**
   * Input and output start empty, so the getters return an empty array before any run.
   */
  private byte[] input = new byte[0];
  /**
   * encrypt still runs with the empty default password.
   */
  private String password = "";
  private byte[] output = new byte[0];

  public SignedRequest() {
  }

  /** The context and lock a component is given; this one keeps no state to share. */
  public SignedRequest(Object context, Object lock) {
  }

  /** The mode follows from the key that is set (0 a password, 2 a certificate); nothing to keep. */
  public void setMode(int mode) {
  }

  public void setCertificate(int storeType, String store, String password, String subject) {
    certificate = new SecurityKey(storeType, store, password, subject);
  }

  /** The configuration ("UseInternalSecurityAPI=true") names the JCA, which is always used. */
  public void setCertificate(int storeType, String store, String password, String subject, String config) {
    setCertificate(storeType, store, password, subject);
  }

  /** The input as Base64 text. */
  public void setEncodedInput(String value) {
    input = StringUtils2.decodeBytes(value);
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void encrypt() throws SqlException {
    // A random salt makes two encryptions of the same value differ. It is written in the clear
    // after the magic, so a reader can derive the same key and IV.
    byte[] salt = CryptoUtils.randomBytes(8);
    byte[] keyAndIv = CryptoUtils.deriveKey(password.getBytes(StandardCharsets.UTF_8), salt);
    try {
      BlockCipherEngine aes = new BlockCipherEngine();
      aes.setAlgorithm(0);
      aes.setMode(0);
      // Bytes 0 to 31 are the AES-256 key and bytes 32 to 47 the IV.
      aes.setKey(keyAndIv, 0, 32);
      aes.setIv(Arrays.copyOfRange(keyAndIv, 32, 48));
      aes.setInput(input);
      aes.encrypt();
      // The output is "Salted__", the salt and the ciphertext, so the AES output starts at byte
      // 16.
      ByteArrayBuilder out = new ByteArrayBuilder(MAGIC);
      out.appendAll(salt);
      out.appendAll(aes.getOutput());
      output = out.toByteArray();
    } catch (DecryptionException ex) {
      throw new SqlException("SignedRequest", "Unable to encrypt value: " + ex.getMessage(), ex);
    }
  }

  public void decrypt() throws SqlException {
    try {
      Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      // decrypt needs setCertificate to have been called first, with a key that has a private
      // part.
      rsa.init(Cipher.DECRYPT_MODE, certificate.privateKey);
      // doFinal treats the whole input as one RSA block and returns it without the padding.
      output = rsa.doFinal(input);
    } catch (GeneralSecurityException ex) {
      throw new SqlException("SignedRequest", "Unable to decrypt value: " + ex.getMessage(), ex);
    }
  }

  public byte[] getOutputBytes() {
    return output;
  }

  public byte[] getOutput() {
    return output;
  }
}
