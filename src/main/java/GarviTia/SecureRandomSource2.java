/*
 * Supplies random bytes to RandomSource callers from a SecureRandom, which is created either with
 * default seeding or with a seed the caller gives.
 */
package GarviTia;

import java.security.SecureRandom;

public class SecureRandomSource2 extends RandomSource {
    private SecureRandom random = null;

    public SecureRandomSource2() {
        random = new SecureRandom();
    }

    public SecureRandomSource2(byte[] seed) {
        random = new SecureRandom(seed);
    }

    @Override
    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
