/*
 * Built only from a cause, so its message is the cause's toString.
 */
package GarviTia;

/**
 * A hash could not be computed; the cause says why. It hides java.security.DigestException in
 * this package.
 */
public class DigestException extends Exception {
  public DigestException(Throwable cause) {
    super(cause);
  }
}
