/*
 * Builds a JCA Cipher from the name, key, IV, block size and feedback size set on it. It then runs
 * either the whole input or a caller-held cipher. Setters only store values. create, which encrypt
 * and decrypt call, reads all of them at once, so they must be set before encrypt or decrypt runs.
 * Each run replaces output with a new array.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric block cipher over the JCA: AES ("aes", algorithm 0) or Triple DES ("3des",
 * "tripledes", algorithm 1; a 16-byte key is two-key 3DES). Mode 0 is CBC with PKCS#5 padding; a
 * feedback size in bits gives CFB of that size without padding. Without an IV the IV is zero bytes
 * of the IV length (the block size). The named provider is used only if it is registered.
 */
public class BlockCipherEngine {
  /**
   * setAlgorithm indexes into this array: 0 gives "aes" and 1 gives "3des". Any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final String[] ALGORITHMS = {"aes", "3des"};

  protected String name = "aes";
  protected String provider;
  protected byte[] key = new byte[0];
  protected byte[] iv;
  protected int ivLength;
  protected int tagLength = 128;
  private int blockSize;
  private int feedbackSize;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];

  public BlockCipherEngine() {
  }

  public BlockCipherEngine(String name, String provider) {
    this.name = name;
    this.provider = provider;
  }

  public void setAlgorithm(int algorithm) {
    name = ALGORITHMS[algorithm];
  }

  public void setMode(int mode) throws DecryptionException {
    if (mode != 0) throw new DecryptionException("Cipher mode " + mode + " is not supported.");
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  /**
   * Copies the bytes, so later changes to the caller's array do not reach the key.
   */
  public void setKey(byte[] key, int offset, int length) {
    this.key = Arrays.copyOfRange(key, offset, offset + length);
  }

  /** The key is the UTF-8 bytes of the password. */
  public void setKeyPassword(String password) {
    key = password.getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  public void setIvLength(int ivLength) {
    this.ivLength = ivLength;
  }

  public void setBlockSize(int bits) {
    blockSize = bits;
  }

  public void setFeedbackSize(int bits) {
    feedbackSize = bits;
  }

  public void setTagLength(int bits) {
    tagLength = bits;
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public byte[] getOutput() {
    return output;
  }

  public void encrypt() throws DecryptionException {
    output = run(createEncryptor(), input);
  }

  public void decrypt() throws DecryptionException {
    output = run(createDecryptor(), input);
  }

  public Cipher createEncryptor() throws DecryptionException {
    return create(Cipher.ENCRYPT_MODE);
  }

  public Cipher createDecryptor() throws DecryptionException {
    return create(Cipher.DECRYPT_MODE);
  }

  protected Cipher create(int mode) throws DecryptionException {
    // Any name except "aes", such as "3des" or "tripledes", selects DESede.
    boolean aes = name.equals("aes");
    String algorithm = aes ? "AES" : "DESede";
    byte[] k = key;
    // Two-key Triple DES is expanded to the 24-byte form K1 K2 K1: bytes 0 to 15 are kept and
    // bytes 0 to 7 are copied again to positions 16 to 23.
    if (!aes && key.length == 16) {
      k = Arrays.copyOf(key, 24);
      System.arraycopy(key, 0, k, 16, 8);
    }
    try {
      // For example, feedbackSize 8 gives "AES/CFB8/NoPadding", and feedbackSize 0 gives
      // "AES/CBC/PKCS5Padding".
      Cipher cipher = getCipher(algorithm + (feedbackSize > 0 ? "/CFB" + feedbackSize + "/NoPadding" : "/CBC/PKCS5Padding"));
      // A block size of 0 is not checked. Otherwise it must equal the cipher's block size in bits:
      // 128 for AES, 64 for DESede.
      if (blockSize > 0 && blockSize != cipher.getBlockSize() * 8)
        throw new DecryptionException("Block size " + blockSize + " is not supported by " + algorithm + ".");
      // An explicit IV wins. Without one, the IV is zero bytes: ivLength of them if positive,
      // otherwise the cipher's block size, which is 16 for AES and 8 for DESede.
      byte[] v = iv != null ? iv : new byte[ivLength > 0 ? ivLength : cipher.getBlockSize()];
      cipher.init(mode, new SecretKeySpec(k, algorithm), new IvParameterSpec(v));
      return cipher;
    } catch (GeneralSecurityException ex) {
      throw new DecryptionException("Could not create cipher " + name + ": " + ex.getMessage());
    }
  }

  protected Cipher getCipher(String transformation) throws GeneralSecurityException {
    // The named provider is used only when it is registered. An unregistered name falls through to
    // the default lookup without an error.
    if (provider != null && Security.getProvider(provider) != null) return Cipher.getInstance(transformation, provider);
    try {
      return Cipher.getInstance(transformation);
    } catch (NoSuchAlgorithmException ex) {
      // If no installed provider knows the transformation, the lookup retries with the provider
      // DigestEngine.BC names.
      return Cipher.getInstance(transformation, DigestEngine.BC);
    }
  }

  /**
   * Encrypts or decrypts all of data in one call and rethrows any JCA failure as
   * DecryptionException with the same message.
   */
  private static byte[] run(Cipher cipher, byte[] data) throws DecryptionException {
    try {
      return cipher.doFinal(data);
    } catch (GeneralSecurityException ex) {
      throw new DecryptionException(ex.getMessage());
    }
  }
}
