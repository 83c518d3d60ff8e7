package GarviTia;

/**
 * Another name of CryptoException, used by the digest, HMAC and cipher factories.
 */
public class DecryptionException extends CryptoException {
  public DecryptionException(String message) {
    super(message);
  }
}
