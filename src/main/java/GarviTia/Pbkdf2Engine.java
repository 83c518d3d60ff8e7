/*
 * Holds the PBKDF2 inputs, set one at a time through setters; deriveKey then fills the key that
 * getKey returns. The hash, iterations, key length, password and salt must all be set before
 * deriveKey runs. A DigestBase keyed with the password serves as the PRF, and each output block is
 * the XOR of its iteration chain.
 */
package GarviTia;

/**
 * Password-based key derivation. Algorithm 1 is PBKDF2 (RFC 8018) with HMAC of the hash chosen by
 * id: 0 SHA1, 1 SHA224, 2 SHA256, 3 SHA384, 4 SHA512 (the callers' id 4 with a 512-bit key is one
 * SHA-512 block). The key length is in bits.
 */
public class Pbkdf2Engine {
  private static final String[] HASHES = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

  private String hash;
  private int iterations;
  private int keyLength;
  private byte[] password = new byte[0];
  private byte[] salt = new byte[0];
  private byte[] key = new byte[0];

  public void setAlgorithm(int algorithm) {
    if (algorithm != 1) throw new IllegalArgumentException("Key derivation algorithm " + algorithm + " is not supported.");
  }

  public void setHashAlgorithm(int id) {
    // The id indexes HASHES directly, so an id outside 0 to 4 throws
    // ArrayIndexOutOfBoundsException.
    hash = HASHES[id];
  }

  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public void setKeyLength(int bits) {
    keyLength = bits;
  }

  public void setPassword(byte[] password) {
    this.password = password;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  /** T_i = U_1 ^ ... ^ U_c, U_1 = PRF(P, S || INT(i)), U_j = PRF(P, U_{j-1}); the key is T_1 || T_2 ... cut to length. */
  public void deriveKey() {
    try {
      DigestEngine prf = new DigestBase(hash, password);
      // Bits are truncated to whole bytes: 512 gives 64 bytes and 100 gives 12.
      key = new byte[keyLength / 8];
      for (int block = 1, done = 0; done < key.length; block++) {
        // The salt is fed only here, before the first iteration, and in that iteration u is still
        // the block index, so U_1 covers S followed by INT(i).
        prf.initialize();
        prf.transformBlock(salt, 0, salt.length, null, 0);
        // INT(i) is four bytes, big-endian: block 1 is 00 00 00 01.
        byte[] u = {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block};
        byte[] t = null;
        for (int i = 0; i < iterations; i++) {
          prf.transformFinalBlock(u, 0, u.length);
          u = prf.getHash();
          if (t == null) t = u.clone();
          else for (int j = 0; j < t.length; j++) t[j] ^= u[j];
        }
        // The last block is cut to fit: a 40-byte key with SHA-256, whose blocks are 32 bytes,
        // takes 32 bytes from block 1 and then 8 from block 2.
        int n = Math.min(t.length, key.length - done);
        System.arraycopy(t, 0, key, done, n);
        done += n;
      }
    } catch (CryptoException ex) {
      throw new CodecException(ex);
    }
  }

  public byte[] getKey() {
    return key;
  }
}
