package GarviTia;

/**
 * One stage of a TwoStageCodec, kept as read: readFrom reads it (complete once it is whole),
 * writeTo writes it.
 */
class ByteTransform extends PacketBase {
  boolean complete;

  void writeTo(PacketBuffer buffer) {
    encode(buffer);
  }

  int readFrom(byte[] buf, int pos) {
    pos = decode(buf, pos);
    complete = decoded;
    return pos;
  }
}
