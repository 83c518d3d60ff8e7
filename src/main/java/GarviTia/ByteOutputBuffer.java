package GarviTia;

import java.io.ByteArrayOutputStream;

/**
 * An OutputSink that keeps the bytes in memory.
 */
class ByteOutputBuffer implements OutputSink
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/**
	 * @param name
	 *            the name of the item written here (not used by an in-memory buffer)
	 */
	public ByteOutputBuffer(String name)
	{
	}

	public void write(byte[] bytes, int offset, int length)
	{
		data.write(bytes, offset, length);
	}

	public byte[] toByteArray()
	{
		return data.toByteArray();
	}

	public long size()
	{
		return data.size();
	}
}
