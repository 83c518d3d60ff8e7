/*
 * Defines a block cipher whose key and block sizes may range from 8 to 2048 bits in steps of 8,
 * defaulting to a 128-bit key. Random keys are generated with sizes converted from bits to bytes,
 * and the stored mode and padding are passed to the encryptors and decryptors it creates.
 */
package GarviTia;

public class CipherSuite extends BaseCipher {

	public CipherSuite()
	{
		legalKeySizes = new TagLengthRange[] { new TagLengthRange(8, 2048, 8) };
		legalBlockSizes = new TagLengthRange[] { new TagLengthRange(8, 2048, 8) };
		
		blockSize = 64;
		macKeySize = 64;
		keySize = 128;
		
		cipherMode = 1;
		paddingMode = 1;
	}
	
	
	@Override
	public void generateEncryptionKey() throws CryptoException
	{
		// 128 bits / 8 gives 16 random bytes.
		setKey(RandomBytes.generate(keySize/8));
	}
	
	
	@Override
	public void generateMacKey() throws CryptoException
	{
		setMacKey(RandomBytes.generate(macKeySize/8));
	}
	
	
	@Override
	public TagResult createEncryptor(byte[] key, byte[] iv) throws CryptoException
	{
		return new BlockEncryptor(key, iv, cipherMode, paddingMode);
	}
	
	
	@Override
	public TagResult createDecryptor(byte[] key, byte[] iv) throws CryptoException
	{
		return new BlockDecryptor(key, iv, cipherMode, paddingMode);
	}
}
