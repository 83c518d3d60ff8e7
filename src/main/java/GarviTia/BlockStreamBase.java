/*
 * A subclass encrypts one block of its own in place in flushBlock, and process drives it over the
 * data. The range [start, start+length) is copied out and padded. Each block is then loaded into
 * block, optionally XORed with the previous ciphertext, encrypted and copied back. The flags
 * enabled, usePadding and useChaining are read on every call.
 */
package GarviTia;

import java.util.Arrays;

/**
 * Encrypts bytes [start, start+length) of the data it is given, block by block. Each block is
 * XORed with the previous output block (the IV first) when chaining is on, the range is padded
 * PKCS#5-style to whole padding units when padding is on, and flushBlock encrypts block in place.
 * Disabled, it returns the data unchanged.
 */
abstract class BlockStreamBase {
  /**
   * Shared with the subclass: process fills it before each flushBlock call and reads the encrypted
   * bytes back afterwards.
   */
  protected byte[] block;
  protected boolean enabled;
  protected boolean usePadding;
  protected boolean useChaining;
  private final byte[] iv;
  private final int padUnit;
  private final int start;
  private final int length;

  BlockStreamBase(byte[] iv, int blockSize, int padUnit, int start, int length) {
    this.iv = iv;
    this.block = new byte[blockSize];
    this.padUnit = padUnit;
    this.start = start;
    this.length = length;
  }

  protected abstract void flushBlock() throws Exception;

  byte[] process(byte[] data) throws Exception {
    if (!enabled) return data;
    // With padUnit 8, a length of 13 gives pad 3, so out holds 16 bytes and each pad byte has the
    // value 3. A length of 16 gives a full extra unit of 8 bytes of value 8.
    int pad = usePadding ? padUnit - length % padUnit : 0;
    byte[] out = new byte[length + pad];
    System.arraycopy(data, start, out, 0, length);
    Arrays.fill(out, length, out.length, (byte) pad);
    // With chaining on, iv must be at least one block long, because the first block is XORed with
    // it.
    byte[] chain = iv;
    // Only whole blocks are encrypted.
    for (int i = 0; i + block.length <= out.length; i += block.length) {
      for (int j = 0; j < block.length; j++) block[j] = (byte) (out[i + j] ^ (useChaining ? chain[j] : 0));
      flushBlock();
      System.arraycopy(block, 0, out, i, block.length);
      // A clone is needed because block is overwritten by the next iteration.
      chain = block.clone();
    }
    return out;
  }
}
