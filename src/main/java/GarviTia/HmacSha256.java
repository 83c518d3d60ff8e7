/*
 * Builds the engine with digest name "SHA256" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-SHA256.
 */
public class HmacSha256 extends HmacAlgorithm {
  public HmacSha256(byte[] key) throws DecryptionException {
    super("SHA256", key);
  }
}
