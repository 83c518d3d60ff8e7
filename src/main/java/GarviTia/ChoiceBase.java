/*
 * Adds a way to read the next tag byte, unsigned, without advancing.
 */
package GarviTia;

/**
 * Another name of PacketBase, for an ASN.1 CHOICE: it has no header of its own, so its decode
 * looks at the next tag and reads the chosen element.
 */
public class ChoiceBase extends PacketBase {
  int peekTag(byte[] data, int offset) {
    // Masking with 0xFF turns a byte such as 0xA0 into 160 instead of -96.
    return data[offset] & 0xFF;
  }
}
