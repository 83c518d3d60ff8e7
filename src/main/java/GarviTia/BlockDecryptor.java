/*
 * Builds the same RC2 transform as BlockEncryptor but in decrypt mode, using the shared protected
 * constructor.
 */
package GarviTia;

import javax.crypto.Cipher;

/**
 * Decrypting transform of CipherSuite's cipher (see BlockEncryptor).
 */
public class BlockDecryptor extends BlockEncryptor {
  public BlockDecryptor(byte[] key, byte[] iv, int cipherMode, int paddingMode) throws CryptoException {
    super(Cipher.DECRYPT_MODE, key, iv, cipherMode, paddingMode);
  }
}
