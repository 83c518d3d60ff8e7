/*
 * Decodes a CMS SignedData body into its signer infos, each tied to a certificate from the
 * certificates field with the same issuer and serial number. decodeContent walks the fields in
 * order and collects the certificates from the [0] field before it reads the signer set. The
 * matching therefore relies on certificates coming before signerInfos, as the SignedData layout
 * orders them. issuerAndSerial re-encodes a certificate's issuer and serial, so they can be
 * compared byte for byte with a signer's sid content.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * SignedData (RFC 5652 5.1): SEQUENCE { version, digestAlgorithms SET, encapContentInfo,
 * certificates [0] IMPLICIT SET OF ExtendedCertificateOrCertificate OPTIONAL, crls [1] OPTIONAL,
 * signerInfos SET }. Each signer info is joined to the certificate its issuer and serial number
 * name.
 */
class SignedDataHolder extends PacketBase {
  Vector<SignerInfoHolder> signerInfos = new Vector<>();

  @Override
  protected void decodeContent() {
    List<ExtendedCertificateChoice> certificates = new ArrayList<>();
    // Each decode returns the offset just past the element it read, and that offset drives both
    // loops.
    for (int pos = 0; pos < length; ) {
      PacketBase field = new PacketBase();
      pos = field.decode(data, pos);
      // 0xA0 is the constructed context tag [0], which holds the certificates.
      if (field.tag == 0xA0) {
        for (int p = 0; p < field.length; ) {
          ExtendedCertificateChoice certificate = new ExtendedCertificateChoice();
          p = certificate.decode(field.data, p);
          certificates.add(certificate);
        }
      } else if (field.tag == 0x31 && pos == length) {
        for (int p = 0; p < field.length; ) {
          SignerInfoHolder signer = new SignerInfoHolder();
          p = signer.decode(field.data, p);
          for (ExtendedCertificateChoice c : certificates) {
            // When several certificates carry the same issuer and serial, the last one matched
            // wins.
            if (c.sequenceValue != null && Arrays.equals(issuerAndSerial(c.sequenceValue), signer.signerId))
              signer.certificate = c.sequenceValue;
            else if (c.taggedValue != null && Arrays.equals(issuerAndSerial(c.taggedValue.info.certificate), signer.signerId))
              signer.otherCertificate = c.taggedValue;
          }
          signerInfos.add(signer);
        }
      }
    }
  }

  /**
   * The issuer and serial number of an X.509 certificate as an IssuerAndSerialNumber holds them:
   * the tbsCertificate starts [0] version (optional), serialNumber, signature, issuer.
   */
  private static byte[] issuerAndSerial(PacketBase certificate) {
    PacketBase tbs = new PacketBase();
    tbs.decode(certificate.data, 0);
    PacketBase[] fields = new PacketBase[4];
    for (int i = 0, pos = 0; i < fields.length; i++) {
      fields[i] = new PacketBase();
      pos = fields[i].decode(tbs.data, pos);
    }
    // A tbsCertificate that starts with [0] has a version, so the serial is field 1 and the issuer
    // field 3; without it they are fields 0 and 2.
    int serial = fields[0].tag == 0xA0 ? 1 : 0;
    PacketBuffer buffer = new PacketBuffer();
    // The issuer goes first and the serial second, the order of IssuerAndSerialNumber, so the two
    // encodings together equal the content of a signer's sid sequence.
    fields[serial + 2].encode(buffer);
    fields[serial].encode(buffer);
    return buffer.toByteArray();
  }
}
