/*
 * Serves a file opened read-only through read(byte[], int, int) and, on the way out, writes every
 * dot that begins a line twice. Unread bytes and the line-start flag are kept between calls.
 */
package GarviTia;

import java.io.IOException;
import java.io.RandomAccessFile;

class DotStuffedReader extends RandomAccessFile {

	private static final byte DOT_CHAR = '.';
	private static final byte LF_CHAR = '\n';

	/**
	 * Pending bytes read from the file but not yet copied out: they start at bufferPos and number
	 * bufferLen.
	 */
	private byte[] buffer = new byte[0];
	private int bufferPos = 0;
	private int bufferLen = 0;
	/**
	 * True at the start of the file and after each LF; it is kept across calls so a doubled dot
	 * split between two reads is not doubled again.
	 */
	private boolean atLineStart = true;

	DotStuffedReader(String fileName) throws IOException {
		super(fileName, "r");
	}

	@Override
	public int read(byte[] dataOut, int offset, int len) throws IOException {
		// The file is read only when the caller asks for more than is pending: pending bytes move
		// to the front of a new len-sized buffer and the read fills the rest. -1 is returned only
		// when the file is at its end and nothing is pending.
		if (len > bufferLen) {
			byte[] temp = buffer;
			buffer = new byte[len];
			System.arraycopy(temp, bufferPos, buffer, 0, bufferLen);
			int numRead = super.read(buffer, bufferLen, len - bufferLen);
			if (numRead == -1) {
				if (bufferLen == 0) {
					return -1;
				}
			} else {
				bufferLen += numRead;
			}
			bufferPos = 0;
		}

		int dataParsed = 0;
		int endPos = bufferPos + bufferLen;
		// Example with "a\n.b" pending and len 5: a, LF, the extra dot, the original dot, then b,
		// giving "a\n..b".
		while (dataParsed < len && bufferPos < endPos) {
			// a dot at the start of a line is written twice: the extra one here, the original on the next pass
			if (buffer[bufferPos] ==  DOT_CHAR && atLineStart) {
				dataOut[offset + dataParsed++] = DOT_CHAR;
				atLineStart = false;
			} else {
				atLineStart = buffer[bufferPos] == LF_CHAR;
				dataOut[offset + dataParsed++] = buffer[bufferPos++];
			}
		}

		// Whatever did not fit in dataOut stays pending for the next call.
		bufferLen = endPos - bufferPos;
		return dataParsed;
	}
}
