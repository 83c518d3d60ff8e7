/*
 * Reads and writes the fields of a transfer body by their position in its field list: handle 0,
 * delivery-id 1, delivery-tag 2, settled 4, more 5, rcv-settle-mode 6 and aborted 9. Each field is
 * stored through FrameBody's typed item creators, and readers pass a default for a missing field.
 */
package GarviTia;

/**
 * The AMQP 1.0 transfer performative (0x14): handle, delivery-id, delivery-tag, message-format,
 * settled, more, rcv-settle-mode, state, resume, aborted, batchable. The message bytes follow it
 * in the frame.
 */
public class TransferBody extends FrameBody {

  public TransferBody() {
    super(0x14);
  }

  public long getHandle() {
    return getNumber(0, 0);
  }

  public void setHandle(long handle) {
    setItem(createUInt(handle), 0);
  }

  public boolean hasDeliveryId() {
    // Tells an absent delivery-id apart from one of 0, which getDeliveryId alone cannot do.
    return has(1);
  }

  public long getDeliveryId() {
    return getNumber(1, 0);
  }

  public void setDeliveryId(long id) {
    setItem(createUInt(id), 1);
  }

  public void setDeliveryTag(byte[] tag) {
    setItem(createBinary(tag), 2);
  }

  public boolean isSettled() {
    return getFlag(4);
  }

  public void setSettled(boolean settled) {
    setItem(createBoolean(settled), 4);
  }

  public boolean isMore() {
    return getFlag(5);
  }

  public void setMore(boolean more) {
    setItem(createBoolean(more), 5);
  }

  /** 0 first, 1 second; 0 when absent. */
  public int getReceiverSettleMode() {
    // The second argument of getNumber is the value returned when the field is absent.
    return (int) getNumber(6, 0);
  }

  public void setReceiverSettleMode(int mode) {
    setItem(createUByte(mode), 6);
  }

  public void setAborted(boolean aborted) {
    setItem(createBoolean(aborted), 9);
  }
}
