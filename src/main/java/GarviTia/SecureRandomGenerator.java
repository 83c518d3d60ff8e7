/*
 * RandomSource backed by one java.security.SecureRandom created per instance; every byte-filling
 * method draws from it.
 */
package GarviTia;

import java.security.SecureRandom;

public class SecureRandomGenerator
extends RandomSource {
    private SecureRandom rg = null;

    public SecureRandomGenerator() {
        this.rg = new SecureRandom();
    }

    @Override
    public void nextBytes(byte[] data) {
        this.rg.nextBytes(data);
    }

    @Override
    public void generateBytes(byte[] data) {
        this.nextBytes(data);
    }

    public void fillRange(byte[] buffer, int offset, int length) {
        // Fills buffer from offset for length bytes via a temporary array; a range outside buffer
        // makes System.arraycopy throw after the random bytes have been drawn.
        byte[] data = new byte[length];
        this.nextBytes(data);
        System.arraycopy(data, 0, buffer, offset, length);
    }
}
