/*
 * A checked exception that carries only a message, with no cause.
 */
package GarviTia;

/**
 * A cryptographic operation failed.
 */
public class CryptoException extends Exception
{
	public CryptoException(String message)
	{
		super(message);
	}
}
