package GarviTia;

import java.util.Arrays;

/**
 * A big-endian byte buffer: reads take bytes from position, writes append at length.
 */
public class ByteStream {
  public int length;
  public int position;
  private byte[] buffer;

  public ByteStream() {
    buffer = new byte[64];
  }

  public ByteStream(byte[] data) {
    buffer = data;
    length = data.length;
  }

  public int remaining() {
    return length - position;
  }

  public byte readByte() {
    return readBytes(1)[0];
  }

  public short readShort() {
    byte[] b = readBytes(2);
    return (short) StringUtil.bytesToInt(b, 0, 2);
  }

  public int readInt() {
    return StringUtil.bytesToInt(readBytes(4), 0, 4);
  }

  public byte[] readBytes(int count) {
    if (count < 0 || count > remaining())
      throw new AmqpException(601, "Malformed frame; " + count + " bytes expected where " + remaining() + " remain.");
    position += count;
    return Arrays.copyOfRange(buffer, position - count, position);
  }

  public void writeByte(int value) {
    writeBytes(new byte[] {(byte) value});
  }

  public void writeShort(int value) {
    writeBytes(StringUtil.toBytes(value, 2));
  }

  public void writeInt(int value) {
    writeIntAt(length, value);
  }

  /** Writes the value over the 4 bytes at pos, or appends it when pos is the length. */
  public void writeIntAt(int pos, int value) {
    byte[] b = StringUtil.toBytes(value, 4);
    if (pos == length) writeBytes(b);
    else System.arraycopy(b, 0, buffer, pos, 4);
  }

  public void writeBytes(byte[] data) {
    if (length + data.length > buffer.length)
      buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
    System.arraycopy(data, 0, buffer, length, data.length);
    length += data.length;
  }

  public byte[] toByteArray() {
    return Arrays.copyOf(buffer, length);
  }
}
