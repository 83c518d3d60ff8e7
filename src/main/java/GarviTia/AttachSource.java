package GarviTia;

/**
 * The AMQP 1.0 source terminus (0x28): address, durable, expiry-policy, timeout, dynamic,
 * dynamic-node-properties, distribution-mode, filter, default-outcome, outcomes, capabilities.
 */
public class AttachSource extends FrameBody {

  public AttachSource() {
    super(0x28);
  }

  public void setAddress(String address) {
    setItem(createString(address), 0);
  }

  /** 0 none, 1 configuration, 2 unsettled-state. */
  public void setDurable(int durable) {
    setItem(createUInt(durable), 1);
  }

  /**
   * A message selector: the filter set holds it under "jms-selector" as the selector filter the
   * AMQP filter registry names (apache.org:selector-filter:string, code 0x0000468C00000004).
   */
  public void setFilter(String selector) {
    EncodedValue value = createString(selector);
    value.setTag(createLong(0x0000468C00000004L));
    EncodedValue filter = new EncodedValue();
    filter.setForm(0xC1);
    filter.setItem(createSymbol("jms-selector"), 0);
    filter.setItem(value, 1);
    setItem(filter, 7);
  }
}
