/*
 * Decodes only the certificate of an ExtendedCertificate. decodeContent reads the info SEQUENCE,
 * skips its version and hands the rest to a SequenceChoice. The attributes, algorithm and
 * signature are not read.
 */
package GarviTia;

/**
 * The [0] branch of ExtendedCertificateOrCertificate (PKCS#7): a PKCS#6 ExtendedCertificate with
 * its tag implicit, SEQUENCE { extendedCertificateInfo, signatureAlgorithm, signature }, where
 * extendedCertificateInfo is SEQUENCE { version, certificate, attributes }.
 */
class TaggedChoice extends PacketBase {
  ExtendedCertificateInfo info;

  static class ExtendedCertificateInfo {
    SequenceChoice certificate = new SequenceChoice();
  }

  @Override
  protected void decodeContent() {
    PacketBase infoElement = new PacketBase();
    // The info SEQUENCE is the first element of the content, so decoding starts at offset 0.
    infoElement.decode(data, 0);
    info = new ExtendedCertificateInfo();
    // The decode of the first element (version) returns the position the certificate is decoded
    // from.
    info.certificate.decode(infoElement.data, new PacketBase().decode(infoElement.data, 0));
  }
}
