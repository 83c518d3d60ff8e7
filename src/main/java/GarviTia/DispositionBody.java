/*
 * Positional accessors for the disposition frame; the state field is decoded into, and encoded
 * from, a DeliveryState.
 */
package GarviTia;

/**
 * The AMQP 1.0 disposition performative (0x15): role, first, last, settled, state, batchable.
 */
public class DispositionBody extends FrameBody {

  public DispositionBody() {
    super(0x15);
  }

  /** false for a sender, true for a receiver. */
  public void setRole(boolean receiver) {
    setItem(createBoolean(receiver), 0);
  }

  public long getFirst() {
    return getNumber(1, 0);
  }

  public void setFirst(long first) {
    setItem(createUInt(first), 1);
  }

  /**
   * last is optional; when it is absent, the disposition covers the first delivery alone.
   */
  public boolean hasLast() {
    return has(2);
  }

  public long getLast() {
    return getNumber(2, 0);
  }

  public boolean isSettled() {
    return getFlag(3);
  }

  public void setSettled(boolean settled) {
    setItem(createBoolean(settled), 3);
  }

  /** The outcome, or null when the disposition carries none. */
  public DeliveryState getState() {
    // Builds a new DeliveryState on each call, so changes to it do not reach the frame until
    // setState is called.
    return has(4) ? new DeliveryState(getItem(4)) : null;
  }

  public void setState(DeliveryState state) {
    // The state is encoded at call time; later changes to the object are not seen by the frame.
    setItem(state.toValue(), 4);
  }
}
