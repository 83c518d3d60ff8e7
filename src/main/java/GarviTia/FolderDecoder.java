/*
 * Decodes one folder to a sink; setPassword and init come first, since decode reads through the
 * buffer init allocates. decode opens the coder chain backwards from the main output stream and
 * copies exactly the folder's unpack size into the sink, and close then closes the stream decode
 * opened. IOExceptions surface as AmqpException.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a 7z folder: joins its coders by the bind pairs, reads its packed streams through them and
 * writes the main output stream to a sink.
 */
class FolderDecoder
{
	private String password;
	private byte[] buffer;
	private InputStream output;

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void init()
	{
		buffer = new byte[1 << 16];
	}

	public void decode(Folder folder, PackStreamList packStreams, ArchiveInput input, OutputSink sink)
	{
		if (folder.coderInstances.isEmpty())
		{
			// coders not prepared yet take this decoder's password
			SevenZipArchive.prepareCoders(folder, 0, null, false, password);
		}
		try
		{
			output = openOutStream(folder, packStreams, input, folder.findMainOutStream());
			for (long remaining = folder.getUnpackSize(); remaining > 0;)
			{
				// The count never exceeds the 65536-byte buffer, so the cast to int cannot
				// overflow; a negative count means the chain ended before the unpack size was
				// reached.
				int count = output.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (count < 0)
				{
					throw new AmqpException("Unexpected end of packed data");
				}
				sink.write(buffer, 0, count);
				remaining -= count;
			}
		}
		catch (IOException exception)
		{
			throw new AmqpException(exception);
		}
	}

	/**
	 * The decoded output stream of a coder. Every supported coder has one input and one output
	 * stream, so a coder's index is also the index of its streams.
	 */
	private InputStream openOutStream(Folder folder, PackStreamList packStreams, ArchiveInput input, int coderIndex) throws IOException
	{
		InputStream in;
		// A bound input reads the decoded output of another coder, found by recursion; an unbound
		// one reads the pack stream at the coder's position in packedStreams. Example: coder 0
		// bound to output 1 reads coder 1, which reads packed data.
		int bindPair = folder.findBindPairForInStream(coderIndex);
		if (bindPair >= 0)
		{
			in = openOutStream(folder, packStreams, input, folder.bindPairs.get(bindPair).outIndex);
		}
		else
		{
			PackStreamInfo packStream = packStreams.get(folder.packedStreams.indexOf(coderIndex));
			in = new RangeInputStream(input, packStream.offset, packStream.size);
		}
		return folder.coderInstances.get(coderIndex).decode(in, folder.unpackSizes.get(coderIndex));
	}

	public void close()
	{
		try
		{
			if (output != null)
			{
				output.close();
			}
		}
		catch (IOException exception)
		{
			throw new AmqpException(exception);
		}
	}
}
