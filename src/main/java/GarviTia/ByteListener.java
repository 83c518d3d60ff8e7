package GarviTia;

/**
 * Receives the bytes an encoder produces.
 */
interface ByteListener {
  void onBytes(byte[] data, int offset, int length);
}
