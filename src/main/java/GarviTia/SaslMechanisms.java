/*
 * Reads the mechanisms a sasl-mechanisms frame body offers, which may be encoded as one symbol or
 * as an array of symbols, and returns them as a string array.
 */
package GarviTia;

/**
 * The AMQP 1.0 sasl-mechanisms frame body (0x40): sasl-server-mechanisms, a symbol or an array of
 * symbols.
 */
public class SaslMechanisms extends FrameBody {

  public SaslMechanisms() {
    super(0x40);
  }

  public String[] getMechanisms() {
    // An absent item 0 gives null, not an empty array, so callers must check for null.
    if (!has(0)) return null;
    EncodedValue mechanisms = getItem(0);
    // A form code below 0xE0 is read as one symbol and gives a one-element array; any other form
    // is read as an array, item by item.
    if (mechanisms.form < 0xE0) return new String[] {mechanisms.getStringValue()};
    String[] names = new String[mechanisms.getCount()];
    for (int i = 0; i < names.length; i++) names[i] = mechanisms.getItem(i).getStringValue();
    return names;
  }
}
