/*
 * Provides only a case-insensitive name comparison; the constructor ignores both of its arguments.
 */
package GarviTia;

/**
 * Base of the cipher-name checks.
 */
class CipherBase {
  CipherBase(Object cipher, Object blockMode) {
  }

  /** Whether the configured name is the cipher's, ignoring case. */
  protected boolean matchesCipher(String name, String cipher) {
    return name.equalsIgnoreCase(cipher);
  }
}
