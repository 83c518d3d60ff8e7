/*
 * Cipher stream with padding and chaining turned on, built on the base class with the IV and
 * 8-byte blocks; flushBlock passes each block to BlockCipher with the schedule from the
 * constructor key.
 */
package GarviTia;

class BlockCipherStream extends BlockStreamBase {
    private CipherKeySchedule schedule = new CipherKeySchedule();

    BlockCipherStream(byte[] key, byte[] iv, int start, int length) {
        super(iv, 8, 8, start, length);
        this.schedule.setKey(key);
        this.enabled = true;
        this.usePadding = true;
        this.useChaining = true;
    }

    @Override
    protected void flushBlock() throws Exception {
        BlockCipher.processBlock(this.block, this.schedule);
    }
}
