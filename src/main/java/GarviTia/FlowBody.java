/*
 * Reads and writes the flow fields at their fixed positions in the list through FrameBody's
 * helpers. Getters give a default when a field is absent (0, or -1 for the handle, false for
 * drain), so the has methods are the only way to tell an absent field from a zero one. Number
 * setters store unsigned ints and drain stores a boolean.
 */
package GarviTia;

/**
 * The AMQP 1.0 flow performative (0x13): next-incoming-id, incoming-window, next-outgoing-id,
 * outgoing-window, handle, delivery-count, link-credit, available, drain, echo, properties.
 */
public class FlowBody extends FrameBody {

  public FlowBody() {
    // The descriptor code passed to FrameBody, which stores it as the list's tag.
    super(0x13);
  }

  public boolean hasNextIncomingId() {
    return has(0);
  }

  public long getNextIncomingId() {
    return getNumber(0, 0);
  }

  public void setNextIncomingId(long id) {
    // Positions are the order of the fields in the list, so changing an index moves the value to
    // another field.
    setItem(createUInt(id), 0);
  }

  public long getIncomingWindow() {
    return getNumber(1, 0);
  }

  public void setIncomingWindow(long window) {
    setItem(createUInt(window), 1);
  }

  public boolean hasNextOutgoingId() {
    return has(2);
  }

  public long getNextOutgoingId() {
    return getNumber(2, 0);
  }

  public void setNextOutgoingId(long id) {
    setItem(createUInt(id), 2);
  }

  public boolean hasOutgoingWindow() {
    return has(3);
  }

  public long getOutgoingWindow() {
    return getNumber(3, 0);
  }

  public void setOutgoingWindow(long window) {
    setItem(createUInt(window), 3);
  }

  /** The link's handle, or -1 for a flow of the session alone. */
  public long getHandle() {
    return getNumber(4, -1);
  }

  public void setHandle(long handle) {
    setItem(createUInt(handle), 4);
  }

  public boolean hasDeliveryCount() {
    return has(5);
  }

  public long getDeliveryCount() {
    return getNumber(5, 0);
  }

  public void setDeliveryCount(long count) {
    setItem(createUInt(count), 5);
  }

  public boolean hasLinkCredit() {
    return has(6);
  }

  public long getLinkCredit() {
    return getNumber(6, 0);
  }

  public void setLinkCredit(long credit) {
    setItem(createUInt(credit), 6);
  }

  public boolean hasAvailable() {
    return has(7);
  }

  public long getAvailable() {
    return getNumber(7, 0);
  }

  public boolean isDrain() {
    return getFlag(8);
  }

  public void setDrain(boolean drain) {
    setItem(createBoolean(drain), 8);
  }
}
