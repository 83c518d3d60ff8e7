/*
 * Receives blocks of bytes for four kinds of transfer (read, write, send and receive), each given
 * as a slice of buffer starting at offset for length bytes, with last marking the final block.
 */
package GarviTia;

public interface ByteBlockHandler {
    public void handleRead(byte[] buffer, int offset, int length, boolean last);

    public void handleWrite(byte[] buffer, int offset, int length, boolean last);

    public void handleSend(byte[] buffer, int offset, int length, boolean last);

    public void handleReceive(byte[] buffer, int offset, int length, boolean last);
}
