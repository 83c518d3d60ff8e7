/*
 * Reads the sid of a SignerInfo. It skips the version element, decodes the next element and keeps
 * that element's content only when it is a SEQUENCE (0x30), as an IssuerAndSerialNumber is;
 * otherwise signerId stays empty.
 */
package GarviTia;

/**
 * SignerInfo (RFC 5652 5.3): SEQUENCE { version, sid, ... }. With sid an IssuerAndSerialNumber,
 * signerId holds its value; SignedDataHolder sets the signer's certificate, an X.509 certificate
 * or a PKCS#6 extended certificate.
 */
class SignerInfoHolder extends PacketBase {
  SequenceChoice certificate;
  TaggedChoice otherCertificate;
  byte[] signerId = new byte[0];

  @Override
  protected void decodeContent() {
    PacketBase sid = new PacketBase();
    sid.decode(data, new PacketBase().decode(data, 0));
    if (sid.tag == 0x30) signerId = sid.data;
  }
}
