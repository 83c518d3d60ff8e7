/*
 * Builds the engine with digest name "SHA384" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-SHA384.
 */
public class HmacSha384 extends HmacAlgorithm {
  public HmacSha384(byte[] key) throws DecryptionException {
    super("SHA384", key);
  }
}
