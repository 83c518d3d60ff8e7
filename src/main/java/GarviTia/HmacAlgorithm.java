/*
 * Passes each subclass's digest name and the key unchanged to DigestEngine.
 */
package GarviTia;

/**
 * Another name of DigestEngine, for the HMAC classes.
 */
public abstract class HmacAlgorithm extends DigestEngine {
  protected HmacAlgorithm(String name, byte[] key) throws DecryptionException {
    super(name, key);
  }
}
