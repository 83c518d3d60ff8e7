/*
 * Declares the calls of a keyed hash: init with an algorithm name and key, then update for each
 * piece, then getDigest for the result.
 */
package GarviTia;

/**
 * A keyed hash chosen by name, fed in pieces; the last piece completes the digest.
 */
public interface KeyedHashAlgorithm {
  void init(String name, byte[] key) throws DecryptionException;

  void update(byte[] input, boolean last) throws DecryptionException;

  void reset() throws DecryptionException;

  byte[] getDigest();
}
