/*
 * Declares two methods, writeBlock and readBlock, each taking a byte array.
 */
package GarviTia;

public interface MimeBlockSink {

	void writeBlock(byte[] vector);

	void readBlock(byte[] vector);

}
