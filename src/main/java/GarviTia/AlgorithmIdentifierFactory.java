/*
 * Maps an EdDSA key algorithm name, matched without regard to case, to its BouncyCastle
 * AlgorithmIdentifier.
 */
package GarviTia;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The AlgorithmIdentifier of a key algorithm name (RFC 8410: Ed25519 1.3.101.112, Ed448 1.3.101.113).
 */
public class AlgorithmIdentifierFactory {
  public static AlgorithmIdentifier create(String name) {
    if (name.equalsIgnoreCase("Ed25519")) return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.101.112"));
    if (name.equalsIgnoreCase("Ed448")) return new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.101.113"));
    // Every other name, such as "RSA", is rejected; a null name fails earlier with a
    // NullPointerException.
    throw new IllegalArgumentException("Unknown key algorithm " + name + ".");
  }
}
