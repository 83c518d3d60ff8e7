/*
 * Parses DER bytes into a ContentInfo kept in contentInfo. Signed-data content is decoded further
 * into a SignedDataHolder; any other content type leaves content null.
 */
package GarviTia;

/**
 * Reads a PKCS#7 / CMS ContentInfo (RFC 5652) from DER; signed-data content becomes a
 * SignedDataHolder.
 */
class ParserHolder {
  private static final String SIGNED_DATA = "1.2.840.113549.1.7.2";

  ContentInfo contentInfo;

  public void parse(byte[] der) {
    // A new ContentInfo on each call, so an earlier result is replaced, not merged.
    contentInfo = new ContentInfo();
    contentInfo.decode(der, 0);
  }

  /** ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY }. */
  static class ContentInfo extends PacketBase {
    Object content;

    @Override
    protected void decodeContent() {
      ObjectIdentifierValue contentType = new ObjectIdentifierValue();
      PacketBase explicit = new PacketBase();
      // contentType.decode returns the position after the OID, where the [0] wrapper starts;
      // explicit then holds the wrapper's value, which is the signed data itself.
      explicit.decode(data, contentType.decode(data, 0));
      if (contentType.oidString.equals(SIGNED_DATA)) {
        SignedDataHolder signedData = new SignedDataHolder();
        signedData.decode(explicit.data, 0);
        content = signedData;
      }
    }
  }
}
