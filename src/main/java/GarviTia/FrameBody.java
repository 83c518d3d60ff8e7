/*
 * Subclasses pass their descriptor code once at construction and read fields through has and the
 * typed getters; each getter checks presence first and returns a default (null, false or the given
 * number) for an absent field.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * An AMQP 1.0 performative or other described list (OASIS AMQP 1.0, part 2): a list whose
 * descriptor code names its type. The fields are the list's items in order; an absent field is a
 * null item or lies past the end of the list.
 */
public class FrameBody extends EncodedValue {

  public FrameBody() {
    setForm(0x45);
  }

  protected FrameBody(long code) {
    this();
    setTag(createLong(code));
  }

  /** The descriptor code, which names the performative; Packet reports it as the frame type. */
  public long getDescriptorCode() {
    return getDescriptor().getCode();
  }

  public byte[] encode() {
    return toBytes();
  }

  protected boolean has(int field) {
    // Absent means past the end of the list or an item of form 0x40.
    return field < getCount() && getItem(field).form != 0x40;
  }

  protected long getNumber(int field, long defaultValue) {
    return has(field) ? getItem(field).getLongValue() : defaultValue;
  }

  protected boolean getFlag(int field) {
    return has(field) && getItem(field).getBooleanValue();
  }

  protected String getText(int field) {
    return has(field) ? getItem(field).getStringValue() : null;
  }

  /** A map field (fields, info) keyed by its symbols; entries with a null value are left out. */
  protected Hashtable<String, Object> getTable(int field) {
    if (!has(field)) return null;
    EncodedValue map = getItem(field);
    Hashtable<String, Object> table = new Hashtable<>();
    // Keys sit at even indexes with their values after them, and a trailing key without a value is
    // skipped, so 5 items give two entries. A later duplicate key replaces the earlier one; null
    // values are left out because Hashtable rejects them.
    for (int i = 0; i + 1 < map.getCount(); i += 2) {
      Object value = map.getItem(i + 1).getValue();
      if (value != null) table.put(map.getItem(i).getStringValue(), value);
    }
    return table;
  }

  /** An error field (amqp:error:list), or null when it is absent. */
  protected ErrorBody getError(int field) {
    if (!has(field)) return null;
    ErrorBody error = new ErrorBody(null, null);
    error.copyFrom(getItem(field));
    return error;
  }
}
