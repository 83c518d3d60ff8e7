/*
 * Takes a run of bytes from an array: length bytes starting at offset.
 */
package GarviTia;

/**
 * Receives bytes: the decoded output of a 7z folder, or the text a NodeCursor writes.
 */
interface OutputSink
{
	void write(byte[] data, int offset, int length);
}
