package GarviTia;

/**
 * The AMQP 1.0 target terminus (0x29): address, durable, expiry-policy, timeout, dynamic,
 * dynamic-node-properties, capabilities.
 */
public class AttachTarget extends FrameBody {

  public AttachTarget() {
    super(0x29);
  }

  public void setAddress(String address) {
    setItem(createString(address), 0);
  }

  /** 0 none, 1 configuration, 2 unsettled-state. */
  public void setDurable(int durable) {
    setItem(createUInt(durable), 1);
  }
}
