/*
 * Builds the engine with digest name "SHA512" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-SHA512.
 */
public class HmacSha512 extends HmacAlgorithm {
  public HmacSha512(byte[] key) throws DecryptionException {
    super("SHA512", key);
  }
}
