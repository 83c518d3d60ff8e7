/*
 * Reads and writes the numbered fields of the begin body through FrameBody's getNumber and setItem
 * by position. Each getter gives a default when its field is absent. Each setter stores the value
 * as an unsigned 32-bit integer through createUInt.
 */
package GarviTia;

/**
 * The AMQP 1.0 begin performative (0x11): remote-channel, next-outgoing-id, incoming-window,
 * outgoing-window, handle-max, offered-capabilities, desired-capabilities, properties.
 */
public class BeginBody extends FrameBody {

  public BeginBody() {
    super(0x11);
  }

  /** The channel of the begin this one answers; -1 when absent (the begin starts a session). */
  public int getRemoteChannel() {
    // The default is -1, and the long is narrowed to int.
    return (int) getNumber(0, -1);
  }

  public long getNextOutgoingId() {
    return getNumber(1, 0);
  }

  public void setNextOutgoingId(long nextOutgoingId) {
    // Stores the value in field 1, next-outgoing-id, so any earlier value there is replaced.
    setItem(createUInt(nextOutgoingId), 1);
  }

  public long getIncomingWindow() {
    return getNumber(2, 0);
  }

  public void setIncomingWindow(long incomingWindow) {
    setItem(createUInt(incomingWindow), 2);
  }

  public long getOutgoingWindow() {
    return getNumber(3, 0);
  }

  public void setOutgoingWindow(long outgoingWindow) {
    setItem(createUInt(outgoingWindow), 3);
  }

  public long getHandleMax() {
    // When the field is absent, the default is the largest unsigned 32-bit value.
    return getNumber(4, 0xFFFFFFFFL);
  }

  public void setHandleMax(long handleMax) {
    setItem(createUInt(handleMax), 4);
  }
}
