/*
 * Builds an encrypting DES cipher in ECB mode without padding, so each input it processes must be
 * a whole number of 8-byte blocks.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key schedule of BlockCipher's 8-byte block cipher. Its callers do not name the algorithm: DES
 * (FIPS 46-3), the standard 64-bit block cipher, keyed with the first 8 key bytes, through the JCA.
 */
public class CipherKeySchedule {
  Cipher cipher;

  public void setKey(byte[] key) {
    try {
      cipher = Cipher.getInstance("DES/ECB/NoPadding");
      // Only bytes 0 to 7 are used, so the key needs at least 8 bytes; if it is shorter,
      // SecretKeySpec throws IllegalArgumentException, which this catch does not wrap.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
    } catch (GeneralSecurityException ex) {
      // Checked JCA failures become an unchecked CodecException, since setKey declares no
      // exceptions.
      throw new CodecException(ex);
    }
  }
}
