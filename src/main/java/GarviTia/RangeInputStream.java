/*
 * Serves the window [offset, offset + size) of a shared ArchiveInput as a stream, keeping its own
 * position.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads size bytes of an ArchiveInput from offset on; several may share one input.
 */
class RangeInputStream extends InputStream
{
	private final ArchiveInput input;
	private long position;
	private final long end;

	public RangeInputStream(ArchiveInput input, long offset, long size)
	{
		this.input = input;
		this.position = offset;
		this.end = offset + size;
	}

	public int read()
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
	}

	public int read(byte[] b, int offset, int length)
	{
		if (position >= end)
		{
			return -1;
		}
		try
		{
			// The seek comes before every read because other streams may have moved the shared
			// input; the length is capped at what is left, so offset 10, size 5, position 13 and
			// length 8 reads at most 2 bytes.
			input.seek(position);
			int count = input.read(b, offset, (int) Math.min(length, end - position));
			if (count > 0)
			{
				position += count;
			}
			return count;
		}
		catch (IOException exception)
		{
			throw new AmqpException(exception);
		}
	}
}
