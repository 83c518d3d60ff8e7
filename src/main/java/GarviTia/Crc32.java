/*
 * Wraps java.util.zip.CRC32; getValue casts the unsigned checksum to int, so large values come out
 * negative.
 */
package GarviTia;

import java.util.zip.CRC32;

/**
 * CRC-32 (the one 7z uses) with the value as an int.
 */
class Crc32
{
	private final CRC32 crc = new CRC32();

	public void update(byte[] data, int offset, int length)
	{
		crc.update(data, offset, length);
	}

	public int getValue()
	{
		return (int) crc.getValue();
	}

	public void reset()
	{
		crc.reset();
	}
}
