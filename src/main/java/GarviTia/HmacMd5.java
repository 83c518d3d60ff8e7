/*
 * Builds the engine with digest name "MD5" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-MD5.
 */
public class HmacMd5 extends HmacAlgorithm {
  public HmacMd5(byte[] key) throws DecryptionException {
    super("MD5", key);
  }
}
