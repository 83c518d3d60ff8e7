/*
 * Turns WordKeyStream output into bytes: each 4-byte word is written big-endian into the caller's
 * array, and a word's unused bytes carry over into the next call. transformBytes instead packs
 * data into words and passes them to processWords.
 */
package GarviTia;

public class WordBlockCoder extends WordKeyStream {
	/**
	 * buffer holds the most recent word, and bufferedCount is how many of its bytes are already
	 * used, 0 to 3 between calls.
	 */
	private byte[] buffer = new byte[4];
	private int bufferedCount = 0;
	
	public WordBlockCoder() {
		super();
	}
	public WordBlockCoder(int[] wordBlock) {
		super(wordBlock);
	}

	/**
	 * Fills data with key stream bytes, continuing with the unused bytes of the previous word.
	 */
	public void processBytes(byte[] data) {
		if (data == null || data.length == 0) return;
		int dataPos = 0;
		int blockSize = 4;
		byte[] word = buffer;
		if (bufferedCount > 0) {
			// Example: with 1 byte used and data of length 5, leftover bytes 1 to 3 fill the first
			// 3 slots, then one new word supplies the last 2.
			blockSize = ( (data.length - dataPos < 4 - bufferedCount) ? data.length - dataPos : 4 - bufferedCount );
			System.arraycopy(buffer, bufferedCount, data, dataPos, blockSize);
			bufferedCount += blockSize;
			dataPos += blockSize;
		}
		while (true) {
			blockSize = data.length - dataPos;
			if (blockSize > 0) {
				writeIntBigEndian(nextWord(), word, 0);
				blockSize = ( (blockSize > 4) ? 4 : blockSize );
				System.arraycopy(word, 0, data, dataPos, blockSize);
				dataPos += blockSize;
				bufferedCount += blockSize;
			} else break;
		}
		buffer = word;
		// Keeps only the count used within the newest word; the example above gives 6, which
		// becomes 2.
		bufferedCount %= 4;
	}

	public void transformBytes(byte[] data) {
		if (data == null || data.length == 0) return;

		// Pads with zeros to a multiple of 4, so 5 bytes become 8 and two words.
		byte[] padded = new byte[ ((data.length + 3) / 4) * 4 ];
		System.arraycopy(data, 0, padded, 0, data.length);
		int[] wordData = new int[ (data.length + 3) / 4 ];
		for (int i = 0; i < wordData.length; i++) {
			wordData[i] |= readIntBigEndian(padded, i * 4);
		}
		processWords(wordData);
	}


	private static void writeIntBigEndian(int value, byte[] data, int pos) {
		data[pos] = (byte) (value >>> 24);
		data[pos+1] = (byte) (value >>> 16);
		data[pos+2] = (byte) (value >>> 8);
		data[pos+3] = (byte) (value);
	}
	private static int readIntBigEndian(byte[] data, int pos) {
		return (data[pos] << 24) | ((data[pos+1] & 0xff) << 16) | ((data[pos+2] & 0xff) << 8) | (data[pos+3] & 0xff);
	}

}
