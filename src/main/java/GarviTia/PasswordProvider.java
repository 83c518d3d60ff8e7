/*
 * Lets the caller supply the password of each pack stream and cache the keys derived from
 * passwords.
 */
package GarviTia;

/**
 * Supplied by the caller of SevenZipArchive.prepareCoders: the password of a packed stream, and a
 * cache of the keys derived from passwords.
 */
interface PasswordProvider
{
	String getPassword(int packStreamIndex);

	byte[] getKey(String password);

	void storeKey(String password, byte[] key);
}
