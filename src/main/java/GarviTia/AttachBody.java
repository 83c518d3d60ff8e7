package GarviTia;

/**
 * The AMQP 1.0 attach performative (0x12): name, handle, role, snd-settle-mode, rcv-settle-mode,
 * source, target, unsettled, incomplete-unsettled, initial-delivery-count, max-message-size,
 * offered-capabilities, desired-capabilities, properties.
 */
public class AttachBody extends FrameBody {

  public AttachBody() {
    super(0x12);
  }

  public String getName() {
    return getText(0);
  }

  public void setName(String name) {
    setItem(createString(name), 0);
  }

  public long getHandle() {
    return getNumber(1, 0);
  }

  public void setHandle(long handle) {
    setItem(createUInt(handle), 1);
  }

  /** false for a sender, true for a receiver. */
  public boolean getRole() {
    return getFlag(2);
  }

  public void setRole(boolean receiver) {
    setItem(createBoolean(receiver), 2);
  }

  public boolean hasSenderSettleMode() {
    return has(3);
  }

  /** 0 unsettled, 1 settled, 2 mixed (the default). */
  public int getSenderSettleMode() {
    return (int) getNumber(3, 2);
  }

  public void setSenderSettleMode(int mode) {
    setItem(createUByte(mode), 3);
  }

  public boolean hasReceiverSettleMode() {
    return has(4);
  }

  /** 0 first (the default), 1 second. */
  public int getReceiverSettleMode() {
    return (int) getNumber(4, 0);
  }

  public void setReceiverSettleMode(int mode) {
    setItem(createUByte(mode), 4);
  }

  public void setSource(AttachSource source) {
    setItem(source, 5);
  }

  public boolean hasTarget() {
    return has(6);
  }

  public void setTarget(AttachTarget target) {
    setItem(target, 6);
  }

  public boolean hasInitialDeliveryCount() {
    return has(9);
  }

  public long getInitialDeliveryCount() {
    return getNumber(9, 0);
  }

  public void setInitialDeliveryCount(long count) {
    setItem(createUInt(count), 9);
  }

  public boolean hasMaxMessageSize() {
    return has(10);
  }

  /** 0 when there is no limit. */
  public long getMaxMessageSize() {
    return getNumber(10, 0);
  }

  public void setMaxMessageSize(long size) {
    setItem(createLong(size), 10);
  }
}
