/*
 * Returns count bytes filled from one shared SecureRandom.
 */
package GarviTia;

import java.security.SecureRandom;

/**
 * Random key material.
 */
public class RandomBytes {
  private static final SecureRandom random = new SecureRandom();

  public static byte[] generate(int count) {
    byte[] b = new byte[count];
    random.nextBytes(b);
    return b;
  }
}
