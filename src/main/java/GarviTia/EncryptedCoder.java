/*
 * Decrypts 7z data encrypted with AES. deriveKey builds a 32-byte key from the inherited password
 * and the salt and round count packed in the coder properties; setKey can supply a key instead.
 * decode then reads the IV from the same properties and wraps the input in an AES-CBC decrypting
 * stream. The key must be set before decode is called.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 7zAES decoder: AES-256-CBC, the key SHA-256 of (salt, UTF-16LE password, 64-bit counter)
 * repeated 2^cycles times.
 */
class EncryptedCoder extends Coder
{
	static final long METHOD_ID = 0x06F10701L;

	private byte[] key;

	EncryptedCoder(CoderInfo info)
	{
		super(info, null);
	}

	public boolean needsPassword()
	{
		return true;
	}

	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public byte[] getKey()
	{
		return key;
	}

	public void deriveKey() throws DecryptionException
	{
		byte[] properties = info.properties;
		// Property layout: bits 0-5 of the first byte hold the cycle power. The salt length is bit
		// 7 of the first byte plus the high nibble of the second; the IV length is bit 6 plus the
		// low nibble. The salt and then the IV follow from offset 2.
		int cyclesPower = properties[0] & 0x3F;
		byte[] salt = Arrays.copyOfRange(properties, 2, 2 + saltSize(properties));
		byte[] pass = password.getBytes(StandardCharsets.UTF_16LE);
		if (cyclesPower == 0x3F)
		{
			// no hashing: salt and password make the key
			key = Arrays.copyOf(salt, 32);
			System.arraycopy(pass, 0, key, salt.length, Math.min(pass.length, 32 - salt.length));
			return;
		}
		try
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] counter = new byte[8];
			for (long round = 0; round < 1L << cyclesPower; round++)
			{
				sha.update(salt);
				sha.update(pass);
				sha.update(counter);
				// The 8-byte counter is incremented little-endian with carry after each round, so
				// the loop body stays empty.
				for (int i = 0; i < 8 && ++counter[i] == 0; i++)
				{
				}
			}
			key = sha.digest();
		}
		catch (NoSuchAlgorithmException exception)
		{
			throw new DecryptionException(exception.getMessage());
		}
	}

	InputStream decode(InputStream in, long outSize) throws IOException
	{
		byte[] properties = info.properties;
		byte[] iv = new byte[16];
		// Example: properties 0x53, 0x0F give 2^19 rounds, no salt and 1 + 15 = 16 IV bytes. A
		// shorter IV leaves the rest of the 16-byte array zero.
		int ivSize = (properties[0] & 0xC0) == 0 ? 0 : ((properties[0] >> 6) & 1) + (properties[1] & 0x0F);
		System.arraycopy(properties, 2 + saltSize(properties), iv, 0, ivSize);
		try
		{
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return new CipherInputStream(in, aes);
		}
		catch (GeneralSecurityException exception)
		{
			throw new IOException(exception);
		}
	}

	private static int saltSize(byte[] properties)
	{
		return (properties[0] & 0xC0) == 0 ? 0 : ((properties[0] >> 7) & 1) + ((properties[1] & 0xFF) >> 4);
	}
}
