package GarviTia;

/**
 * Another name of PacketBase, whose steps carry other names here: parse reads an element (valid
 * once it is whole), decode then reads its value and decodeContent(buf, pos) what follows in it;
 * encode writes to a ByteSink.
 */
public class BaseCodec extends PacketBase {
  boolean valid;

  public void encode(ByteSink sink) throws AmqpException {
    super.encode(sink);
  }

  protected int parse(byte[] buf, int pos) {
    pos = super.decode(buf, pos);
    valid = decoded;
    return pos;
  }

  @Override
  protected void decodeContent() {
    decode(data, 0);
  }

  @Override
  protected int decode(byte[] buf, int pos) {
    return decodeContent(buf, pos);
  }
}
