/*
 * Wraps the bytes from one JCA AEAD call and provides the helper that makes that call. The helper
 * creates the named cipher, sets the key and parameters, feeds any associated data, and then
 * processes the whole input in a single doFinal.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The result of an AEAD operation: ciphertext followed by the 16-byte tag after encryption, the
 * plaintext after decryption.
 */
public class CipherOutput implements TagResult {
  private final byte[] output;

  public CipherOutput(byte[] output) {
    this.output = output;
  }

  public byte[] getOutput() {
    // Returns the array itself, not a copy.
    return output;
  }

  /** Runs the JCA transformation over data with the associated data (null for none). */
  static CipherOutput seal(String transformation, int mode, SecretKeySpec key, AlgorithmParameterSpec spec,
      byte[] aad, byte[] data) throws CryptoException {
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(mode, key, spec);
      // Associated data has to go in before doFinal; null skips this step.
      if (aad != null) cipher.updateAAD(aad);
      return new CipherOutput(cipher.doFinal(data));
    } catch (GeneralSecurityException ex) {
      // Any JCA failure, a bad tag included, becomes a CryptoException carrying the transformation
      // name and the original message.
      throw new CryptoException(transformation + " failed: " + ex.getMessage());
    }
  }
}
