/*
 * Creates one RC2 Cipher in the constructor from numbered mode and padding codes, then reuses it
 * for every transform call. The protected constructor takes the direction, so BlockDecryptor
 * shares all setup.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypting transform of CipherSuite's cipher. Its callers do not name the algorithm: RC2 (RFC
 * 2268), the standard 64-bit block cipher with a variable key, through the JCA. Modes and paddings
 * are numbered 1 CBC, 2 ECB, 3 OFB, 4 CFB and 1 none, 2 PKCS#7.
 */
public class BlockEncryptor implements TagResult {
  /**
   * Index 0 of both tables is empty, so the codes start at 1. Mode 4 with padding 2 gives
   * "RC2/CFB/PKCS5Padding".
   */
  private static final String[] MODES = {"", "CBC", "ECB", "OFB", "CFB"};
  private static final String[] PADDINGS = {"", "NoPadding", "PKCS5Padding"};

  private final Cipher cipher;

  public BlockEncryptor(byte[] key, byte[] iv, int cipherMode, int paddingMode) throws CryptoException {
    this(Cipher.ENCRYPT_MODE, key, iv, cipherMode, paddingMode);
  }

  protected BlockEncryptor(int direction, byte[] key, byte[] iv, int cipherMode, int paddingMode) throws CryptoException {
    try {
      cipher = Cipher.getInstance("RC2/" + MODES[cipherMode] + "/" + PADDINGS[paddingMode]);
      // Mode 2 is ECB, which takes no IV, so iv is ignored only in that case.
      if (cipherMode == 2) cipher.init(direction, new SecretKeySpec(key, "RC2"));
      else cipher.init(direction, new SecretKeySpec(key, "RC2"), new IvParameterSpec(iv));
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new CryptoException("Could not create the cipher transform: " + ex.getMessage());
    }
  }

  /** Transforms the whole of data. */
  public byte[] transform(byte[] data) throws CryptoException {
    try {
      // doFinal leaves the cipher ready for its next input, so each call transforms data
      // independently.
      return cipher.doFinal(data);
    } catch (GeneralSecurityException ex) {
      throw new CryptoException(ex.getMessage());
    }
  }
}
