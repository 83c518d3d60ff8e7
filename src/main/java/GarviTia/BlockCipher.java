/*
 * Encrypts exactly one 8-byte block in place with the cipher held by a key schedule.
 */
package GarviTia;

import java.security.GeneralSecurityException;

/**
 * Encrypts one 8-byte block in place with a key schedule.
 */
public class BlockCipher {
  public static void processBlock(byte[] block, CipherKeySchedule schedule) throws GeneralSecurityException {
    // Input and output are the same array at offset 0, so only bytes 0 to 7 are overwritten.
    schedule.cipher.doFinal(block, 0, 8, block, 0);
  }
}
