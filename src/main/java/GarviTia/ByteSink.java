package GarviTia;

/**
 * Another name of PacketBuffer: wrap is wrapInElement, write is writeBytes.
 */
public class ByteSink extends PacketBuffer {
  public void wrap(int tag) {
    wrapInElement(tag);
  }

  public void write(byte[] bytes) {
    writeBytes(bytes);
  }
}
