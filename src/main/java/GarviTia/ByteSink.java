package GarviTia;

/**
 * Another name of PacketBuffer: wrap is writeInt, write is writeBytes.
 */
public class ByteSink extends PacketBuffer {
  public void wrap(int tag) {
    writeInt(tag);
  }

  public void write(byte[] bytes) {
    writeBytes(bytes);
  }
}
