/*
 * The constructor chooses MessageDigest or Mac depending on whether a key is present, tries the
 * default providers before BouncyCastle, and initializes the Mac with the key. transformBlock then
 * feeds data, and transformFinalBlock completes the hash and stores it for getHash.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A hash (JCA MessageDigest) or, when a key is given, its HMAC (JCA Mac "Hmac" + name), fed in
 * blocks. Names the JDK lacks (RIPEMD160) come from the BouncyCastle provider. HmacAlgorithm is
 * another name of it.
 */
public abstract class DigestEngine {
  /**
   * A single shared provider instance, passed to getInstance directly; DetachedVerifier uses it
   * too.
   */
  static final BouncyCastleProvider BC = new BouncyCastleProvider();

  private MessageDigest digest;
  private Mac mac;
  /**
   * Empty until transformFinalBlock runs.
   */
  private byte[] hash = new byte[0];

  protected DigestEngine(String name, byte[] key) throws DecryptionException {
    try {
      if (key == null) {
        try {
          digest = MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException ex) {
          digest = MessageDigest.getInstance(name, BC);
        }
      } else {
        try {
          // "Hmac" plus a name such as "SHA256" gives the JCA name "HmacSHA256".
          mac = Mac.getInstance("Hmac" + name);
        } catch (NoSuchAlgorithmException ex) {
          mac = Mac.getInstance("Hmac" + name, BC);
        }
        // HMAC pads a key with zeros to the block size, so an empty key (which SecretKeySpec refuses) is one zero byte.
        mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
      }
    } catch (GeneralSecurityException | IllegalArgumentException ex) {
      throw new DecryptionException("Could not create hash algorithm \"" + name + "\": " + ex.getMessage());
    }
  }

  public void initialize() throws DecryptionException {
    // The constructor sets exactly one of digest and mac, so the else branch always has a Mac.
    if (digest != null) digest.reset();
    else mac.reset();
  }

  /**
   * Adds input[offset, offset+count) to the hash. The output buffer is not written: callers pass
   * null or their own input.
   */
  public void transformBlock(byte[] input, int offset, int count, byte[] output, int outputOffset)
      throws DecryptionException {
    if (digest != null) digest.update(input, offset, count);
    else mac.update(input, offset, count);
  }

  /** Adds the last block and completes the hash, which getHash then returns. */
  public void transformFinalBlock(byte[] input, int offset, int count) throws DecryptionException {
    transformBlock(input, offset, count, null, 0);
    // digest() and doFinal() also reset the JCA object, so a new hash can start without calling
    // initialize.
    hash = digest != null ? digest.digest() : mac.doFinal();
  }

  public byte[] getHash() {
    return hash;
  }
}
