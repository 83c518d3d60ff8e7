/*
 * Holds one AMQP value as a small tree and converts it to and from bytes. Factories pick the
 * narrowest format code for a primitive and store its data. toBytes fixes a compound's form from
 * its item count and content size, then writes the constructor (an optional 0x00 and descriptor,
 * then the form byte) and the body built by getContent. decode reverses this, filling content for
 * primitives or items for lists, maps and arrays. toBytes rewrites form in place, so encoding can
 * change a value's form.
 */
package GarviTia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An AMQP 1.0 value as the OASIS AMQP 1.0 specification (part 1, types) encodes it: a format code
 * (the form) and its data, optionally described by a descriptor (the tag). The high nibble of the
 * form gives the data's shape: 0x4-0x9 fixed width (0, 1, 2, 4, 8, 16 bytes), 0xA/0xB variable
 * width, 0xC/0xD compound (list, map), 0xE/0xF array, each with a 1-byte or a 4-byte size. Lists,
 * maps and arrays hold their elements as items; a map holds keys and values alternately.
 */
public class EncodedValue {
  private EncodedValue tag;
  int form = 0x40;
  private byte[] content = new byte[0];
  private final ArrayList<EncodedValue> items = new ArrayList<>();
  // The constructor shared by the elements of an array.
  private EncodedValue element;

  public static EncodedValue createNull() {
    return create(0x40, new byte[0]);
  }

  /** An AMQP ulong in its narrowest form: ulong0 (0x44), smallulong (0x53) or ulong (0x80). */
  public static EncodedValue createLong(long value) {
    if (value == 0) return create(0x44, new byte[0]);
    // Example: 200 fits in one byte and becomes form 0x53 with data C8; 300 or a negative number
    // takes the 8-byte 0x80 form.
    return value > 0 && value < 256 ? number(0x53, value, 1) : number(0x80, value, 8);
  }

  /** An AMQP uint in its narrowest form: uint0 (0x43), smalluint (0x52) or uint (0x70). */
  static EncodedValue createUInt(long value) {
    if (value == 0) return create(0x43, new byte[0]);
    return value > 0 && value < 256 ? number(0x52, value, 1) : number(0x70, value, 4);
  }

  static EncodedValue createUByte(int value) {
    return number(0x50, value, 1);
  }

  static EncodedValue createUShort(int value) {
    return number(0x60, value, 2);
  }

  /** A fixed-width number of the given form (0x5x one byte ... 0x8x eight bytes). */
  static EncodedValue createNumber(int form, long value) {
    // The width comes from the high nibble: 0x5x gives 1 << 0 = 1 byte, 0x6x 2, 0x7x 4, and 0x8x 1
    // << 3 = 8.
    return number(form, value, 1 << ((form >> 4) - 5));
  }

  static EncodedValue createBoolean(boolean value) {
    return create(value ? 0x41 : 0x42, new byte[0]);
  }

  /** An AMQP string, str8 (0xA1) or str32 (0xB1); null gives the null value. */
  public static EncodedValue createString(String value) {
    return value == null ? createNull() : variable(0xA1, value.getBytes(StandardCharsets.UTF_8));
  }

  /** An AMQP symbol, sym8 (0xA3) or sym32 (0xB3). */
  static EncodedValue createSymbol(String value) {
    return variable(0xA3, value.getBytes(StandardCharsets.US_ASCII));
  }

  /** AMQP binary, vbin8 (0xA0) or vbin32 (0xB0). */
  static EncodedValue createBinary(byte[] value) {
    return variable(0xA0, value);
  }

  private static EncodedValue variable(int form8, byte[] data) {
    // Payloads of up to 255 bytes use the form with a 1-byte size. Adding 0x10 moves to the
    // 4-byte-size form, so 0xA1 becomes 0xB1.
    return create(data.length <= 255 ? form8 : form8 + 0x10, data);
  }

  private static EncodedValue number(int form, long value, int size) {
    return create(form, StringUtil.toBytes(value, size));
  }

  private static EncodedValue create(int form, byte[] data) {
    EncodedValue v = new EncodedValue();
    v.form = form;
    v.content = data;
    return v;
  }

  public EncodedValue getDescriptor() {
    return tag;
  }

  public void setTag(EncodedValue descriptor) {
    tag = descriptor;
  }

  public void setForm(int formatCode) {
    form = formatCode;
  }

  public int getCount() {
    return items.size();
  }

  public EncodedValue getItem(int index) {
    return items.get(index);
  }

  /** Sets the item at index; the items before it that are missing become null values. */
  public void setItem(EncodedValue value, int index) {
    while (items.size() <= index) items.add(createNull());
    items.set(index, value);
  }

  /**
   * The data that the size field counts: the value bytes of a primitive; the count and the
   * elements of a list or map; the count, the element constructor and the elements of an array.
   */
  public byte[] getContent() {
    if (form < 0xC0) return content;
    ByteStream out = new ByteStream();
    writeWidth(out, items.size());
    if (form >= 0xE0) {
      // Array elements share one constructor, written once, so each item writes only its body.
      element.writeConstructor(out);
      for (EncodedValue item : items) item.writeBody(out);
    } else {
      // Each list or map item carries its own constructor, so its full encoding is appended.
      for (EncodedValue item : items) out.writeBytes(item.toBytes());
    }
    return out.toByteArray();
  }

  /** The encoded value; a list, map or array takes its narrowest form (list0, 1-byte or 4-byte size). */
  public byte[] toBytes() {
    // Any list form becomes list0 (0x45) when empty, else the 1-byte list form 0xC0. Other
    // compound forms clear the 0x10 bit, so they start from their 1-byte form.
    if (form == 0x45 || form == 0xC0 || form == 0xD0) form = items.isEmpty() ? 0x45 : 0xC0;
    else if (form >= 0xC0) form &= 0xEF;
    // The 4-byte form is set when the count or the content size would not fit in one byte. For
    // example, a list of 300 items moves from 0xC0 to 0xD0.
    if (form >= 0xC0 && (items.size() > 255 || getContent().length > 255)) form |= 0x10;
    ByteStream out = new ByteStream();
    writeConstructor(out);
    writeBody(out);
    return out.toByteArray();
  }

  /** Reads one encoded value, its descriptor included, from the stream into this value. */
  public void decode(ByteStream in) {
    readConstructor(in);
    readBody(in);
  }

  public String getStringValue() {
    return form == 0x40 ? null : new String(content, StandardCharsets.UTF_8);
  }

  /** An integer of any width; byte, short, int, long and their small forms keep their sign. */
  long getLongValue() {
    long value = 0;
    for (byte b : content) value = (value << 8) | (b & 0xff);
    boolean signed = form == 0x51 || form == 0x54 || form == 0x55 || form == 0x61 || form == 0x71;
    int shift = 64 - 8 * content.length;
    // Bytes are read big-endian. Shifting left, then arithmetic right, by 64 minus the bit width
    // extends the sign: one byte FF gives -1 in form 0x51 but stays 255 in form 0x50.
    return signed && content.length > 0 ? (value << shift) >> shift : value;
  }

  boolean getBooleanValue() {
    return form == 0x41 || (form == 0x56 && content[0] != 0);
  }

  /** The value as a code number, such as the code of a descriptor. */
  public int getCode() {
    return (int) getLongValue();
  }

  /** The value as Java sees it: null, Boolean, Long, Float, Double or String; other types stay encoded. */
  Object getValue() {
    switch (form) {
      case 0x40: return null;
      case 0x41: case 0x42: case 0x56: return getBooleanValue();
      case 0x72: return Float.intBitsToFloat((int) getLongValue());
      case 0x82: return Double.longBitsToDouble(getLongValue());
      case 0xA1: case 0xB1: case 0xA3: case 0xB3: return getStringValue();
      case 0x43: case 0x44: case 0x50: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55:
      case 0x60: case 0x61: case 0x70: case 0x71: case 0x80: case 0x81: case 0x83:
        return getLongValue();
      default: return this;
    }
  }

  /** Takes over the descriptor, form and data of another value. */
  public void copyFrom(EncodedValue other) {
    tag = other.tag;
    form = other.form;
    // The item list is new, but it holds the same item objects, and content is the same array, so
    // changes to these show in both values.
    content = other.content;
    element = other.element;
    items.clear();
    items.addAll(other.items);
  }

  private void writeConstructor(ByteStream out) {
    if (tag != null) {
      // A 0x00 byte marks a described value; the descriptor's full encoding follows, then this
      // value's own form byte.
      out.writeByte(0);
      out.writeBytes(tag.toBytes());
    }
    out.writeByte(form);
  }

  private void writeBody(ByteStream out) {
    byte[] data = getContent();
    if (form >= 0xA0) writeWidth(out, data.length);
    out.writeBytes(data);
  }

  // Sizes and counts take 1 byte in the forms 0xA0, 0xC0, 0xE0 and 4 bytes in 0xB0, 0xD0, 0xF0.
  private void writeWidth(ByteStream out, int value) {
    if ((form & 0x10) != 0) out.writeInt(value);
    else out.writeByte(value);
  }

  private int readWidth(ByteStream in) {
    return (form & 0x10) != 0 ? in.readInt() : in.readByte() & 0xff;
  }

  private void readConstructor(ByteStream in) {
    form = in.readByte() & 0xff;
    // Form 0 means a descriptor comes first. The descriptor is decoded as a whole value, then the
    // real form byte is read, recursively if descriptors nest.
    if (form == 0) {
      tag = new EncodedValue();
      tag.decode(in);
      readConstructor(in);
    }
  }

  private void readBody(ByteStream in) {
    items.clear();
    element = null;
    if (form < 0xA0) {
      // Forms below 0x50 have no data; higher fixed forms read 1 << (high nibble - 5) bytes, so
      // 0x70 reads 4.
      content = in.readBytes(form < 0x50 ? 0 : 1 << ((form >> 4) - 5));
      return;
    }
    // The size counts everything after it, so the whole body is read first and the items are
    // parsed from that slice.
    byte[] data = in.readBytes(readWidth(in));
    if (form < 0xC0) {
      content = data;
      return;
    }
    ByteStream body = new ByteStream(data);
    int count = readWidth(body);
    if (form >= 0xE0) {
      element = new EncodedValue();
      element.readConstructor(body);
    }
    for (int i = 0; i < count; i++) {
      EncodedValue item = new EncodedValue();
      if (element == null) {
        item.decode(body);
      } else {
        // Array items have no constructor of their own, so each takes the shared element's
        // descriptor and form and reads only a body.
        item.tag = element.tag;
        item.form = element.form;
        item.readBody(body);
      }
      items.add(item);
    }
  }
}
