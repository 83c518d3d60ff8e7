package GarviTia;

import java.io.IOException;

/**
 * A seekable input over the bytes of an archive.
 */
class ArchiveInput
{
	private final byte[] data;
	private int position;

	/**
	 * Declares IOException like every other operation of an archive input.
	 */
	public ArchiveInput(byte[] data) throws IOException
	{
		this.data = data;
	}

	public int read() throws IOException
	{
		return position < data.length ? data[position++] & 0xFF : -1;
	}

	public int read(byte[] b, int offset, int length) throws IOException
	{
		if (position >= data.length)
		{
			return -1;
		}
		int count = Math.min(length, data.length - position);
		System.arraycopy(data, position, b, offset, count);
		position += count;
		return count;
	}

	public void seek(long position) throws IOException
	{
		this.position = (int) position;
	}

	public long length() throws IOException
	{
		return data.length;
	}

	public long position() throws IOException
	{
		return position;
	}

	public void close() throws IOException
	{
	}
}
