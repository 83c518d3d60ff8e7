/*
 * Carries only a message; DigestEngine throws it when setup fails.
 */
package GarviTia;

/**
 * Second name of CryptoException.
 */
public class DecryptionException extends CryptoException
{
	public DecryptionException(String message)
	{
		super(message);
	}
}
