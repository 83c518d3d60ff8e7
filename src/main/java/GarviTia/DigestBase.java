/*
 * A concrete DigestEngine with nothing added; it opens the protected constructor.
 */
package GarviTia;

/**
 * The hash of the given name, or its HMAC when a key is given.
 */
public class DigestBase extends DigestEngine {
  public DigestBase(String name, byte[] key) throws DecryptionException {
    super(name, key);
  }
}
