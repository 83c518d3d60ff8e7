package GarviTia;

/**
 * Checked failure of a cryptographic operation: a bad key, name, length or tag. DecryptionException
 * is another name of it.
 */
public class CryptoException extends Exception {
  public CryptoException(String message) {
    super(message);
  }
}
