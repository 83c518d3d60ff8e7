/*
 * generateBytes only forwards to the subclass's nextBytes.
 */
package GarviTia;

/**
 * A source of random bytes.
 */
public abstract class RandomSource {
  public abstract void nextBytes(byte[] data);

  public void generateBytes(byte[] data) {
    nextBytes(data);
  }
}
