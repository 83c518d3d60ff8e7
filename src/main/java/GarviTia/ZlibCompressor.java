package GarviTia;

import java.io.IOException;

/**
 * Compresses data using zlib deflate compression.
 */
class ZlibCompressor {
	private byte[] buffer = null;
	private DeflaterEngine deflater = null;
	/**
	 * The header is written only once, before the first output of the stream.
	 */
	private boolean headerWritten;
	private ChecksumState checksum;
	/**
	 * Fixed two-byte header.
	 */
	private static byte[] ZLIB_HEADER = {0x78, (byte)0x9C};

	/**
	 * ZlibCompressor constructor.  
	 */
	public ZlibCompressor() {
		buffer=new byte[4096];
		deflater = new ZlibDeflaterEngine();
		headerWritten = false;
		checksum = new ChecksumState();
	}

	/*
	 * Invokes the deflater once and appends its output to the outputStream.
	 */
	private int drainDeflater(ByteArrayBuilder outputStream) throws IOException {
		// One call yields at most the 4096-byte buffer, so callers loop until the deflater reports
		// the state they wait for.
		int count = deflater.deflate(buffer, 0, buffer.length);
		if( count > 0 ) {
			outputStream.append(buffer,0,count);
		}

		return count;
	}

	/**
	 * Uses deflater engine to compress data.
	 * @param input Uncompressed bytes to be deflated.
	 * @return Deflated bytes.
	 */
	public byte[] deflate(byte[] input) throws IOException {
		return deflate(input, 0 , input.length);
	}

	/**
	 * Uses deflater engine to compress data.
	 * @param input Uncompressed bytes to be deflated.
	 * @param off Offset in to the input.
	 * @param len Length of the input.
	 * @return Deflated bytes.
	 */
	public byte[] deflate(byte[] input, int off, int len) throws IOException {
		int remaining = len;
		int offset = off;
		ByteArrayBuilder deflatedBytes = new ByteArrayBuilder();

		if (!headerWritten) {
			writeHeader(deflatedBytes);
			headerWritten = true;
		}
		
		// The checksum covers the uncompressed input and is written as the trailer by finish.
		checksum.update(input, off, len);

		// Feed data in to deflater in packets of 1000 bytes.
		while (remaining > 0) {
			// E.g. 2500 bytes are fed as chunks of 1000, 1000 and 500.
			int chunk = (remaining < 1000 ? remaining : 1000);
			deflater.setInput(input, offset, chunk);

			// Each chunk must be fully consumed before setInput is called with the next one.
			while (!deflater.needsInput()) {
				int count = drainDeflater(deflatedBytes);

				// No output while input is still pending means no progress, so this throws instead
				// of looping forever.
				if (count <= 0 && !deflater.needsInput()) {
					throw new IOException("Failed to deflate input.");
				}
			}

			offset += chunk;
			remaining -= chunk;
		}

		return deflatedBytes.toByteArray();
	}
	

	/**
	 * Writes end of compressed data.
	 * @return Deflated bytes.
	 */
	public byte[] finish() throws IOException {
		ByteArrayBuilder deflatedBytes = new ByteArrayBuilder();

		// Finishing a compressor that never produced output still emits the header, so the stream
		// is complete.
		if (!headerWritten)
			writeHeader(deflatedBytes);

		// Pending input is flushed before the deflater is told to finish.
		deflatedBytes.appendAll(flush());

		// finish the deflater
		deflater.finish();

		// keep deflating until finished
		while (!deflater.isFinished()) {
			drainDeflater(deflatedBytes);
		}

		// write the trailer
		writeTrailer(deflatedBytes);

		return deflatedBytes.toByteArray();
	}
	

	/**
	 * Compresses all pending input and flushes it from the deflater.
	 * @return Compressed bytes.
	 */
	public byte[] flush() throws IOException {
		ByteArrayBuilder deflatedBytes = new ByteArrayBuilder();

		deflater.flush();

		// keep deflating until complete
		while (!deflater.isFlushed()) {
			int count = drainDeflater(deflatedBytes);

			if( count <= 0 && !deflater.isFlushed()) {
				throw new AmqpException(
					199,
					"Unable to deflate all input.");
			}
		}

		// flush any remaining data in the deflater
		int count = deflater.flushOutput(buffer, 0, buffer.length);
		deflatedBytes.append(buffer, 0, count);

		return deflatedBytes.toByteArray();
	}

	/**
	 * Write zlib header to stream.
	 */
	private void writeHeader(ByteArrayBuilder deflatedBytes) {
		// the header is fixed
		deflatedBytes.append(ZLIB_HEADER, 0, 2);
	}

	/**
	 * Write zlib trailer to stream.
	 */
	private void writeTrailer(ByteArrayBuilder deflatedBytes) {
		// The trailer is the checksum over all input passed to deflate.
		byte[] checksumBytes = checksum.getBytes();
		deflatedBytes.append(checksumBytes, 0, checksumBytes.length);
	}
}
