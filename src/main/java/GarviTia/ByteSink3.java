package GarviTia;

/**
 * An encoder that is driven by encode calls and hands its output to onData, which passes it to
 * the listener.
 */
interface ByteSink3 {
  int encode(byte[] data, int offset, int length) throws AmqpException;

  void setListener(ByteListener listener);

  void onData(byte[] data, int offset, int length);
}
