/*
 * Holds one AMQP message with its delivery bookkeeping and converts it between message sections,
 * frame payloads and JSON. Incoming data flows from addFrame through decode, which fills the
 * message id, content type and encoding, application properties and body. Outgoing data flows from
 * the setters through encode, which builds the sections once and caches them, to readChunk, which
 * hands them out from position onward. toJson and fromJson translate AMQP values by format code
 * using the parallel type tables, and baseForm folds alternative encodings onto one entry.
 */
package GarviTia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

/**
 * An AMQP 1.0 message (OASIS AMQP 1.0, part 3.2: properties, application-properties and a body
 * of data sections or an amqp-value) and the state of its delivery: direction 1 outgoing, 2
 * incoming; status 1 sent, 2 settled by the peer. An outgoing message is encoded once and read
 * out in chunks, one per transfer frame; an incoming one is decoded from the payloads of its
 * transfer frames. Value type 16 is a binary body (data sections); 0 is an amqp-value or
 * amqp-sequence body, given as its text or, for other values, as JSON.
 * <p>
 * JSON: a simplified value is plain JSON; otherwise each value is {"type": name, "value": v} with
 * the AMQP type name. Binary values are Base64 text; object keys are symbols, but strings in a
 * body (as JMS map messages need).
 */
public class AmqpDelivery {
  /**
   * Parallel to TYPE_FORMS: entry i names the type whose format code is TYPE_FORMS[i], for example
   * "uint" with 0x70, so both arrays must change together.
   */
  private static final String[] TYPE_NAMES = {"null", "boolean", "ubyte", "byte", "ushort", "short", "uint", "int",
    "float", "ulong", "long", "double", "timestamp", "binary", "string", "symbol", "list", "map", "array"};
  private static final int[] TYPE_FORMS = {0x40, 0x41, 0x50, 0x51, 0x60, 0x61, 0x70, 0x71,
    0x72, 0x80, 0x81, 0x82, 0x83, 0xA0, 0xA1, 0xA3, 0xC0, 0xC1, 0xE0};

  private AmqpConnection connection;
  private AmqpSession session;
  private AmqpLink link;
  private int direction;
  private int status;
  private long deliveryId;
  private boolean presettled;
  private boolean settled;
  private boolean remoteSettled;
  private String messageId = "";
  private String contentType = "";
  private String contentEncoding = "";
  /**
   * Starts empty; decode replaces it with the decoded section, and setApplicationProperties
   * replaces it with a new pair list.
   */
  private EncodedValue applicationProperties = new EncodedPairList();
  private byte[] body = new byte[0];
  private int valueType = 16;
  private final Vector frames = new Vector();
  /**
   * The cached encoding, reused until reset clears it. Setters called after the first getRemaining
   * or readChunk do not change what is sent.
   */
  private byte[] encoded;
  /**
   * Offset in encoded of the next byte readChunk hands out.
   */
  private int position;

  /** Takes over the message of another delivery; ids, frames and state stay this one's. */
  public void copyFrom(AmqpDelivery other) {
    connection = other.connection;
    presettled = other.presettled;
    messageId = other.messageId;
    contentType = other.contentType;
    contentEncoding = other.contentEncoding;
    applicationProperties = other.applicationProperties;
    body = other.body;
    valueType = other.valueType;
  }

  public void reset() {
    // Copying from a fresh delivery restores the message fields to their defaults: empty strings,
    // empty properties and a binary body. The fields copyFrom skips are then cleared one by one.
    copyFrom(new AmqpDelivery());
    session = null;
    link = null;
    direction = 0;
    status = 0;
    deliveryId = 0;
    settled = false;
    remoteSettled = false;
    frames.clear();
    encoded = null;
    position = 0;
  }

  public void setConnection(AmqpConnection value) {
    connection = value;
  }

  public AmqpSession getSession() {
    return session;
  }

  public void setSession(AmqpSession value) {
    session = value;
  }

  public AmqpLink getLink() {
    return link;
  }

  public void setLink(AmqpLink value) {
    link = value;
  }

  public void setDirection(int value) {
    direction = value;
  }

  public void setStatus(int value) {
    status = value;
  }

  public long getDeliveryId() {
    return deliveryId;
  }

  public void setDeliveryId(long value) {
    deliveryId = value;
  }

  public String getDeliveryIdString() {
    return Long.toString(deliveryId);
  }

  public boolean isPresettled() {
    return presettled;
  }

  public void setSettled(boolean value) {
    settled = value;
  }

  public boolean isRemoteSettled() {
    return remoteSettled;
  }

  public void setRemoteSettled(boolean value) {
    remoteSettled = value;
  }

  public void setMessageId(String value) {
    messageId = value;
  }

  public String getContentType() {
    return contentType;
  }

  public String getContentEncoding() {
    return contentEncoding;
  }

  public byte[] getBody() {
    return body;
  }

  public void setBody(byte[] value) {
    body = value;
  }

  public int getValueType() {
    return valueType;
  }

  public void setValueType(int value) {
    valueType = value;
  }

  /** Sets the application properties from "name=value" lines separated by CRLF. */
  public void setApplicationProperties(String lines) {
    // Example: "a=1\r\nb\r\n\r\nc=x=y" gives a → "1", b → "" and c → "x=y". Each line is split at
    // its first '=', and empty lines are skipped.
    EncodedPairList pairs = new EncodedPairList();
    for (String line : lines.split("\r\n")) {
      if (line.isEmpty()) continue;
      int eq = line.indexOf('=');
      pairs.setOrAddPair(eq < 0 ? line : line.substring(0, eq), eq < 0 ? "" : line.substring(eq + 1));
    }
    applicationProperties = pairs;
  }

  /** Names and values in alternate places; a null value is "(null)". */
  public String[] getApplicationProperties() {
    String[] result = new String[applicationProperties.getCount()];
    for (int i = 0; i < result.length; i++) result[i] = text(applicationProperties.getItem(i));
    return result;
  }

  public void addFrame(Packet packet) {
    frames.add(packet);
  }

  public Packet getFrame(int index) {
    return (Packet) frames.get(index);
  }

  public int getFrameCount() {
    return frames.size();
  }

  /** Decodes the message from the payloads of the transfer frames received. */
  public void decode() {
    // Payloads are joined in the order the frames were added, and frames without a payload are
    // skipped, since one message may span several transfers.
    ByteStream payload = new ByteStream();
    for (int i = 0; i < frames.size(); i++) {
      byte[] part = getFrame(i).getPayload();
      if (part != null) payload.writeBytes(part);
    }
    ByteStream in = new ByteStream(payload.toByteArray());
    ByteStream data = new ByteStream();
    while (in.remaining() > 0) {
      EncodedValue section = new EncodedValue();
      section.decode(in);
      // A section without a descriptor gets code -1 and is skipped, like any unknown code.
      int code = section.getDescriptor() == null ? -1 : section.getDescriptor().getCode();
      // Descriptors follow the AMQP 1.0 message format. 0x73 is properties, whose items 0, 6 and 7
      // are message-id, content-type and content-encoding; 0x74 is application-properties, 0x75
      // data, 0x76 amqp-sequence and 0x77 amqp-value.
      if (code == 0x73) {
        messageId = item(section, 0);
        contentType = item(section, 6);
        contentEncoding = item(section, 7);
      } else if (code == 0x74) {
        applicationProperties = section;
      } else if (code == 0x75) {
        // Several data sections are appended into one body, and valueType follows the last body
        // section read.
        data.writeBytes(section.getContent());
        valueType = 16;
      } else if (code == 0x76 || code == 0x77) {
        Object value = section.getValue();
        // Without a connection, the simplified JSON form is used.
        boolean simplified = connection == null || connection.isSimplifiedJsonFormat();
        // A string value is taken as its bare text, without JSON quotes; any other value becomes
        // JSON.
        String textValue = value instanceof String ? (String) value : toJson(section, simplified).toString();
        data.writeBytes(textValue.getBytes(StandardCharsets.UTF_8));
        valueType = 0;
      }
    }
    body = data.toByteArray();
  }

  /** Bytes of the encoded message not read out yet. */
  public long getRemaining() {
    return encode().length - position;
  }

  public long getPosition() {
    return position;
  }

  /** Copies the next bytes of the encoded message into data, at most max of them. */
  public void readChunk(byte[] data, int max) {
    // Example: with 300 encoded bytes, position 256 and max 256 into a 512-byte array, n is 44 and
    // position ends at 300.
    int n = (int) Math.min(Math.min(data.length, max), getRemaining());
    System.arraycopy(encoded, position, data, 0, n);
    position += n;
  }

  private byte[] encode() {
    if (encoded != null) return encoded;
    ByteStream out = new ByteStream();
    // The properties section carries only the message-id and is left out when that is empty;
    // content type and encoding are not written.
    if (!StringUtil.isNullOrEmpty(messageId)) {
      FrameBody properties = new FrameBody(0x73);
      properties.setItem(EncodedValue.createString(messageId), 0);
      out.writeBytes(properties.toBytes());
    }
    if (applicationProperties.getCount() > 0) out.writeBytes(applicationProperties.toBytes());
    // As decode reads them: a binary body is a data section, any other an amqp-value.
    EncodedValue section = valueType == 16 ? EncodedValue.createBinary(body) : textValue(new String(body, StandardCharsets.UTF_8));
    section.setTag(EncodedValue.createLong(valueType == 16 ? 0x75 : 0x77));
    out.writeBytes(section.toBytes());
    encoded = out.toByteArray();
    return encoded;
  }

  /** The map or list of a JSON object or array, as decode gives them; other text is a string. */
  private static EncodedValue textValue(String text) {
    // Only a top-level JSON object or array becomes structured, with string keys. A scalar such as
    // 42 or true is sent as the whole text string, and text that fails to parse reaches the same
    // string through the catch.
    try {
      JsonElement json = JsonParser.parseString(text);
      if (json.isJsonObject() || json.isJsonArray()) return fromJson(json, false);
    } catch (JsonParseException e) {
      // Not JSON: the text is the string.
    }
    return EncodedValue.createString(text);
  }

  private static String item(EncodedValue list, int index) {
    // An index past the end of the list, or a null item, gives "" instead of "(null)".
    return index < list.getCount() && list.getItem(index).getValue() != null ? text(list.getItem(index)) : "";
  }

  /** A value as text: strings and numbers as they are, null as "(null)", other values as JSON. */
  private static String text(EncodedValue value) {
    Object plain = value.getValue();
    if (plain == null) return "(null)";
    return plain instanceof EncodedValue ? toJson(value, true).toString() : plain.toString();
  }

  static JsonElement toJson(EncodedValue value, boolean simplified) {
    // Narrow and wide encodings are folded first, so that one table entry names each type.
    int form = baseForm(value.form);
    JsonElement plain;
    if (form == 0xC0 || form == 0xE0) {
      JsonArray array = new JsonArray();
      for (int i = 0; i < value.getCount(); i++) array.add(toJson(value.getItem(i), simplified));
      plain = array;
    } else if (form == 0xC1) {
      JsonObject map = new JsonObject();
      // Items alternate key and value, and an odd trailing key is dropped. Keys pass through text,
      // so a null key becomes "(null)".
      for (int i = 0; i + 1 < value.getCount(); i += 2) map.add(text(value.getItem(i)), toJson(value.getItem(i + 1), simplified));
      plain = map;
    } else {
      // Values that are not null, boolean, number or string, such as binary, are written as Base64
      // of their raw content.
      Object o = value.getValue();
      if (o == null) plain = JsonNull.INSTANCE;
      else if (o instanceof Boolean) plain = new JsonPrimitive((Boolean) o);
      else if (o instanceof Number) plain = new JsonPrimitive((Number) o);
      else if (o instanceof String) plain = new JsonPrimitive((String) o);
      else plain = new JsonPrimitive(Base64.getEncoder().encodeToString(value.getContent()));
    }
    if (simplified) return plain;
    JsonObject typed = new JsonObject();
    int type = indexOf(TYPE_FORMS, form);
    // A form missing from the table is named by its hex code, so form 0x98 gives "0x98". Each
    // nested item carries its own wrapper too.
    typed.addProperty("type", type < 0 ? "0x" + Integer.toHexString(form) : TYPE_NAMES[type]);
    typed.add("value", plain);
    return typed;
  }

  /** Reads JSON in either form, with symbol keys. */
  static EncodedValue fromJson(String json) {
    return fromJson(JsonParser.parseString(json), true);
  }

  /**
   * JSON null becomes AMQP null and an array becomes a list (0xC0). An object becomes a map of
   * alternating key and value items unless it is a typed wrapper. A number becomes a long when its
   * text is an integer (3 gives long 3) and a double otherwise (3.5 or 1e3).
   */
  private static EncodedValue fromJson(JsonElement json, boolean symbolKeys) {
    if (json.isJsonNull()) return EncodedValue.createNull();
    EncodedValue value = new EncodedValue();
    if (json.isJsonArray()) {
      value.setForm(0xC0);
      for (JsonElement e : json.getAsJsonArray()) value.setItem(fromJson(e, symbolKeys), value.getCount());
      return value;
    }
    if (json.isJsonObject()) {
      JsonObject object = json.getAsJsonObject();
      // Any object with exactly the keys type and value is read as a typed wrapper, even one meant
      // as a plain two-entry map.
      if (object.size() == 2 && object.has("type") && object.has("value"))
        return typed(object.get("type").getAsString(), object.get("value"), symbolKeys);
      value.setForm(0xC1);
      for (String key : object.keySet()) {
        value.setItem(symbolKeys ? EncodedValue.createSymbol(key) : EncodedValue.createString(key), value.getCount());
        value.setItem(fromJson(object.get(key), symbolKeys), value.getCount());
      }
      return value;
    }
    JsonPrimitive p = json.getAsJsonPrimitive();
    if (p.isBoolean()) return EncodedValue.createBoolean(p.getAsBoolean());
    if (p.isString()) return EncodedValue.createString(p.getAsString());
    if (p.getAsString().matches("-?\\d+")) return EncodedValue.createNumber(0x81, p.getAsLong());
    return EncodedValue.createNumber(0x82, Double.doubleToLongBits(p.getAsDouble()));
  }

  private static EncodedValue typed(String type, JsonElement value, boolean symbolKeys) {
    int index = indexOf(TYPE_NAMES, type);
    // Type names match without regard to case; an unknown name fails with code 202.
    if (index < 0) throw new AmqpException(202, "Unknown AMQP type '" + type + "'.");
    int form = TYPE_FORMS[index];
    // A JSON null value, or the type "null", gives AMQP null whatever type is declared.
    if (value.isJsonNull() || form == 0x40) return EncodedValue.createNull();
    switch (form) {
      case 0x41: return EncodedValue.createBoolean(value.getAsBoolean());
      // Floats and doubles are carried as their IEEE bit patterns.
      case 0x72: return EncodedValue.createNumber(form, Float.floatToIntBits(value.getAsFloat()));
      case 0x82: return EncodedValue.createNumber(form, Double.doubleToLongBits(value.getAsDouble()));
      case 0xA0: return EncodedValue.createBinary(Base64.getDecoder().decode(value.getAsString()));
      case 0xA1: return EncodedValue.createString(value.getAsString());
      case 0xA3: return EncodedValue.createSymbol(value.getAsString());
      case 0xC0: case 0xC1: case 0xE0: return fromJson(value, symbolKeys);
      // Every remaining form, the integer types and timestamp, takes the value as a long; for
      // example {"type":"ubyte","value":7} gives form 0x50 with 7.
      default: return EncodedValue.createNumber(form, value.getAsLong());
    }
  }

  /** The form a type is named by: narrow, wide and constant forms fold into one. */
  private static int baseForm(int form) {
    // For example, the one-byte smalluint 0x52 and the constant uint0 0x43 both become uint 0x70.
    switch (form) {
      case 0x42: case 0x56: return 0x41;
      case 0x43: case 0x52: return 0x70;
      case 0x44: case 0x53: return 0x80;
      case 0x54: return 0x71;
      case 0x55: return 0x81;
      case 0x45: return 0xC0;
      default:
        int high = form & 0xF0;
        // The 32-bit width variants sit 0x10 above their 8-bit forms, so str32 0xB1 becomes str8
        // 0xA1 and list32 0xD0 becomes list8 0xC0.
        return high == 0xB0 || high == 0xD0 || high == 0xF0 ? form - 0x10 : form;
    }
  }

  /**
   * Linear search that returns the first match or -1.
   */
  private static int indexOf(int[] values, int value) {
    for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
    return -1;
  }

  /**
   * Names match without regard to case, so "UINT" finds "uint".
   */
  private static int indexOf(String[] values, String value) {
    for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(value)) return i;
    return -1;
  }
}
