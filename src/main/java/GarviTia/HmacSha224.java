/*
 * Builds the engine with digest name "SHA224" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-SHA224.
 */
public class HmacSha224 extends HmacAlgorithm {
  public HmacSha224(byte[] key) throws DecryptionException {
    super("SHA224", key);
  }
}
