/*
 * Records the offset, size and CRC of one packed stream as plain public fields.
 */
package GarviTia;

/**
 * A packed stream of a 7z archive: where it starts in the input, its size and its CRC.
 */
class PackStreamInfo
{
	public long offset;
	public long size;
	public int crc;
}
