/*
 * Builds the engine with digest name "SHA1" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-SHA1.
 */
public class HmacSha1 extends HmacAlgorithm {
  public HmacSha1(byte[] key) throws DecryptionException {
    super("SHA1", key);
  }
}
