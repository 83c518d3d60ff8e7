/*
 * Holds a public key's algorithm and raw key bits, and turns them into DER bytes on demand.
 */
package GarviTia;

import java.io.IOException;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A SubjectPublicKeyInfo (RFC 5280): the algorithm and the key bits, DER-encoded.
 */
public class PublicKeyInfo {
  public AlgorithmIdentifier algorithm;
  public byte[] keyData;

  public byte[] encode() {
    try {
      return new SubjectPublicKeyInfo(algorithm, keyData).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      // Rethrown unchecked, so callers of encode need no throws clause.
      throw new CodecException(ex);
    }
  }
}
