/*
 * Base of the frame classes. Subclasses fill payload in encodeFrame and read it in decodeFrame;
 * the default hooks do nothing.
 */
package GarviTia;

/**
 * An HTTP/3 frame (RFC 9114 §7): a type and a payload. Subclasses name the type under
 * frameType or type, and encode their fields into the payload or decode them from it.
 */
class HttpFrame {
  protected int frameType;
  protected long type;
  /**
   * Empty rather than null until a payload is set.
   */
  protected byte[] payload = new byte[0];

  /**
   * Goes through setPayloadBytes, so a subclass that overrides that method sees calls to both
   * setters.
   */
  public void setPayload(byte[] payload) {
    setPayloadBytes(payload);
  }

  public void setPayloadBytes(byte[] payload) {
    this.payload = payload;
  }

  /** Writes the frame's fields into the payload; a frame without fields has nothing to write. */
  protected void encodeFrame() {
  }

  /** Reads the frame's fields from the payload; a frame without fields has nothing to read. */
  protected void decodeFrame() {
  }
}
