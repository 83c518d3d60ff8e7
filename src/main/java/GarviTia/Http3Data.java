/*
 * Represents an HTTP/3 DATA frame, with frame type 0, carrying a raw byte payload that is set
 * through the HttpFrame base class and printed in hex by toString.
 */
package GarviTia;

class Http3Data extends HttpFrame {

  public Http3Data() {
    this.frameType = 0;
  }

  public byte[] getPayload() {
    return payload;
  }

  public void setPayload(byte[] v) {
    setPayloadBytes(v);
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("[Http3.Data] ");
    buffer.append("Length(" + payload.length + "), Payload(" + IdGenerator.toHex(payload) + ")");
    return buffer.toString();
  }

}
