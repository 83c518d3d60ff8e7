/*
 * Abstract contract to write a long into, and read one back from, a given byte range.
 */
package GarviTia;

abstract class ByteCodec {
    public abstract void putLong(long value, byte[] buffer, int offset, int length);

    public abstract long getLong(byte[] buffer, int offset, int length);
}
