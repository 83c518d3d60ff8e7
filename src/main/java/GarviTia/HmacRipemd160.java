/*
 * Builds the engine with digest name "RIPEMD160" and the caller's key.
 */
package GarviTia;

/**
 * HMAC-RIPEMD160.
 */
public class HmacRipemd160 extends HmacAlgorithm {
  public HmacRipemd160(byte[] key) throws DecryptionException {
    super("RIPEMD160", key);
  }
}
