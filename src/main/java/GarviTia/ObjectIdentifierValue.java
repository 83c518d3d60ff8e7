/*
 * Holds an ASN.1 object identifier under tag 6. It encodes from the dotted string, and decodes by
 * reading base-128 subidentifiers from the content bytes and joining them with dots.
 */
package GarviTia;

class ObjectIdentifierValue extends PacketBase {
  String oidString;

  public ObjectIdentifierValue() {
    tag = 6;
  }

  @Override
  public void encode(PacketBuffer packetBuffer) throws DecodeException {
    packetBuffer.writeObjectIdentifier(oidString, tag);
  }

  @Override
  protected void decodeContent() {
    oidString = formatOid(decodeSubIdentifiers());
  }

  private int[] decodeSubIdentifiers() throws DecodeException {
    final int MaxLen = 255;

    // Slot 0 is left free for the first arc, which is split from the first value below. At most
    // 254 subidentifiers fit before MaxLen is reached.
    int index = 1;
    final int oid[] = new int[MaxLen];
    int subId = 0;

    if (this.length == 0) throw new DecodeException(446, "Error decoding.");

    int dataByte = 0;
    final int dataSize = this.length;

    for (int pos = 0; pos < dataSize; ) {
      subId = 0;

      do {
        dataByte = data[pos++] & 0xFF;

        // Rejects a value whose top seven bits are set, because the next 7-bit shift would
        // overflow the int.
        if ((subId & 0xFE000000) != 0)
          throw new DecodeException(446, "Error decoding: subidentifier too loong.");

        // Each byte adds its low seven bits, and a set high bit means more bytes follow; 0x86 0x48
        // gives 6 * 128 + 72 = 840.
        subId = (subId << 7) + (dataByte & ~0x80);

      } while ((dataByte & 0x80) != 0);

      if (index == MaxLen)
        throw new DecodeException(446, "Error decoding: MaxObjID value (" + MaxLen + ") has been reached.");

      oid[index++] = subId;
    }

    /* truncate and split first integer */
    final int subIdLen = index;
    final int[] oid2 = new int[subIdLen];

    System.arraycopy(oid, 0, oid2, 0, oid2.length);

    // The first value packs two arcs as first * 40 + second, so 43 splits into 1 and 3.
    int o = oid2[1];
    oid2[0] = o / 40;
    oid2[1] = o % 40;

    return oid2;
  }

  private static String formatOid(final int oid[]) {
    final StringBuffer sb = new StringBuffer();
    final int oidLen = oid.length;

    for (int i = 0; i < oidLen; i++) {
      // Masking to long prints each value as unsigned.
      sb.append(0xFFFFFFFFl & oid[i]);

      if (i < oidLen - 1) sb.append('.');
    }

    return sb.toString();
  }
}
