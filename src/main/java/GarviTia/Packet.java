package GarviTia;

public class Packet {

  public Packet() {
  }

  /**
   * Layout: a 4-byte size word, a 1-byte header size in 4-byte words, a 1-byte flags field and a
   * 2-byte type, then any extended header.
   */
  public Packet(byte[] thePacket) {
    ByteStream reader = new ByteStream(thePacket);
    size = reader.readInt();
    headerSize = reader.readByte() & 0xff; // amqp: uint8 - this is a 32 bit word times 4
    flags = reader.readByte() & 0xff; // amqp: uint8
    type = reader.readShort() & 0xffff; // amqp: uint16

    // skip all the extended header data
    extendedHeader = reader.readBytes(headerSize * 4 - 8);

    // A body is decoded only when bytes remain after the header; otherwise extension stays null.
    if (reader.remaining() > 0) {
      extension = parseExtension(reader);
    }

    // Whatever the extension did not consume becomes the payload, which may be empty.
    payload = reader.readBytes(reader.length - reader.position);
  }

  public int getType() {
    return type;
  }

  public byte[] getPayload() {
    return payload;
  }

  public FrameBody getExtension() {
    return extension;
  }

  public long getExtensionLength() {
    // A packet without an extension reports length 0.
    if (extension == null)
      return 0;
    return extension.getDescriptorCode();
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setExtension(FrameBody extension) {
    this.extension = extension;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public void setSession(AmqpSession session) {
    this.session = session;
  }

  public void setLink(AmqpLink link) {
    this.link = link;
  }

  public void setDelivery(AmqpDelivery delivery) {
    this.delivery = delivery;
  }

  public int getCounter() {
    return counter;
  }

  public void setCounter(int counter) {
    this.counter = counter;
  }

  public byte[] toBytes() {
    // packets start with a 4 pack 32 bit word for the size of the packet
    ByteStream writer = new ByteStream();
    writer.writeInt(0); // this value gets updated later

    // Header size counted in 4-byte words, e.g. a 4-byte extended header gives (8 + 4) / 4 = 3.
    headerSize = (8 + (extendedHeader == null ? 0 : extendedHeader.length)) / 4;

    // The size must fit in one unsigned byte, so the extended header can be at most 255 * 4 - 8 =
    // 1012 bytes.
    if (headerSize > 255) {
      throw new AmqpException(601, "Malformed frame; extended header is to large.");
    }

    writer.writeByte(headerSize);
    writer.writeByte(flags);
    writer.writeShort(type & 0xffff);
    if (extendedHeader != null)
      writer.writeBytes(extendedHeader);

    if (extension != null) {
      writer.writeBytes(extension.encode());
    }
    if (payload != null) {
      writer.writeBytes(payload);
    }

    // go update packet size
    writer.writeIntAt(0, writer.length);

    return writer.toByteArray();
  }

  public static Packet parse(ByteArrayBuilder builder) {
    // Fewer than 8 bytes cannot hold the fixed header, so null tells the caller to wait for more
    // data.
    if (builder.size() < 8)
      return null;

    // read packet size
    int packetSize = StringUtil.bytesToInt(builder.getBytes(0, 4), 0, 4);

    if (builder.size() < packetSize)
      // we don't have a full packet yet
      return null;

    // Only the bytes of this frame are parsed; any following frame stays in the builder.
    Packet packet = new Packet(builder.getBytes(0, packetSize));
    // The consumed frame is removed, so the next call starts at the next frame.
    builder.remove(0, packetSize);
    return packet;
  }

  ////////////////////////////////////////////////////////////////////
  //// private variables and methods ////
  ////////////////////////////////////////////////////////////////////

  private FrameBody parseExtension(ByteStream reader) {
    // A generic body is decoded first; its descriptor code picks the specific body type, which
    // then takes a copy of the decoded fields.
    FrameBody generic = new FrameBody();
    generic.decode(reader);
    FrameBody newExtension;
    long typeId = generic.getDescriptor().getCode();
    if (typeId == 16L) {
      newExtension = new OpenBody();
    } else if (typeId == 17L) {
      newExtension = new BeginBody();
    } else if (typeId == 18L) {
      newExtension = new AttachBody();
    } else if (typeId == 19L) {
      newExtension = new FlowBody();
    } else if (typeId == 20L) {
      newExtension = new TransferBody();
    } else if (typeId == 21L) {
      newExtension = new DispositionBody();
    } else if (typeId == 22L) {
      newExtension = new DetachBody();
    } else if (typeId == 23L) {
      newExtension = new EndBody();
    } else if (typeId == 24L) {
      newExtension = new CloseBody();
    } else if (typeId == 64L) {
      newExtension = new SaslMechanisms();
    } else if (typeId == 65L) {
      newExtension = new SaslInit();
    } else if (typeId == 68L) {
      newExtension = new SaslOutcome();
    } else {
      // Unknown descriptor codes keep the generic body.
      return generic;
    }
    newExtension.copyFrom(generic);
    return newExtension;
  }

  private int size;
  private int headerSize;
  private int flags = 0;
  private int type;
  private byte[] extendedHeader;

  private FrameBody extension;
  private byte[] payload;

  private AmqpLink link;
  private AmqpSession session;
  private AmqpDelivery delivery;
  private int counter = 0;
}
